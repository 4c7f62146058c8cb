/*
 * Wraps a Socket with data streams and charset-based text conversion. Connect or FromTCPServer
 * must run first: openStreams creates the reader and writer only for a connected socket, and the
 * read and write methods use them. Writes go through a DataOutputStream that is flushed when the
 * bytes would exceed the socket's send buffer size. Reads come in batches of at most 1448 bytes,
 * and text is decoded with the configured charset. Every stream error from the batch readers is
 * rethrown as an IOException whose message names the stage that failed.
 */
package com.gartalin.library.java.net;

import com.gartalin.library.java.utils.CharsetEncoderDecoder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

public class TCPClient{
	
	private Socket socket = new Socket();
	
	
	/**
	 * The writer and reader are null until openStreams runs on a connected socket.
	 */
	private DataOutputStream writer;
	private final CharsetEncoderDecoder charsetencdec;
	private DataInputStream reader;
	
	public TCPClient(){
		this("US-ASCII");
	}
	
	public TCPClient(String charSet){
		// CharsetEncoderDecoder knows these six charsets by their place in this list; any other
		// charset falls back to US-ASCII there.
		Charset cs = Charset.forName(charSet);
		// cs.name() is the canonical name, so an alias such as "utf8" still matches "UTF-8". An
		// unlisted charset gives -1. Charset.forName throws for names it does not know.
		charsetencdec = new CharsetEncoderDecoder(Arrays.asList("US-ASCII", "ISO-8859-1", "UTF-8", "UTF-16", "UTF-16BE", "UTF-16LE").indexOf(cs.name()));
		// Bytes or characters that cannot be converted become a space instead of causing an error.
		charsetencdec.SetDecodingReplaceInvalidWith(" ");
		charsetencdec.SetEncodingReplaceInvalidWith(" ".getBytes(cs));
		
		socket = new Socket();
	}
	
	/**
	 * Adopts a socket that is already connected, such as one returned by TCPServer.accept.
	 */
	public void FromTCPServer(Socket sock) throws IOException {
		socket = sock;
		
		 openStreams();
		
	}
	
	public Socket getSocket() {
		return socket;
	}
	
	public boolean isConnected() {
		// Socket.isConnected stays true after the socket is closed.
		return socket.isConnected();
	}
	
	
	public void Connect(SocketAddress socketAddress) throws IOException{
		// A timeout of 0 waits without limit, and the buffers default to 4096 bytes.
		Connect(socketAddress, 0, 4096);
	}
	
	
	public void Connect(SocketAddress socketAddr, int timeout) throws IOException{
		Connect(socketAddr, timeout, 4096);
	}
	
	public void Connect(SocketAddress socketAddr, int timeout, int bufSize) throws IOException {
		//enforce a minimum buffer size
		if(bufSize < 1024) bufSize = 1024;
		// The buffer sizes are set before connect so they apply to the new connection.
		socket.setSendBufferSize(bufSize);
		socket.setReceiveBufferSize(bufSize);
		
		socket.connect(socketAddr, timeout);
		openStreams();
	}
	
	public void setKeepAlive(boolean keepAlive) throws SocketException {
		socket.setKeepAlive(keepAlive);
	}
		
	public void setTimeout(int miliSeconds) throws SocketException {
		// Blocking reads then throw SocketTimeoutException after this many milliseconds.
		// Keep-alive is switched on as well.
		socket.setSoTimeout(miliSeconds);
		socket.setKeepAlive(true);
	}
	
	public int getTimeout() throws SocketException {
		return socket.getSoTimeout();
	}
	
	public void setLinger(boolean on, int sec) throws SocketException {
		socket.setSoLinger(on, sec);
	}
	
	public void Close() throws IOException{
		if(socket != null)
			if(socket.isConnected()) { 
				// Cleanup runs only for a connected socket, closing the reader, then the writer,
				// then the socket.
				reader.close();
				writer.close();
				socket.close();
			}
	}
	
	public void SendASCIIAck() throws IOException{
		if(socket.isConnected() && writer != null) { 
			this.Write("A");
			Flush();
		}
	}
	
	public boolean ReadASCIIAck() throws IOException {
		if(socket.isConnected() && reader != null) {
			// Up to 10 single-character reads are made, with a 50 ms pause after each empty one.
			// The loop breaks after the tenth read without pausing.
			int retryReads = 10;
			String ack = "";
			while(ack.length() == 0 && retryReads > 0){
				ack = this.Read(1);
				retryReads--;
				if(retryReads == 0) break;
				if(ack.length() == 0) {
					try {
						Thread.sleep(50);
					} catch(InterruptedException ine) {}
				} 
			}
			// A lowercase or uppercase A both count as an acknowledgement.
			return ack.toLowerCase().equals("a");
		} else return false;
	}
	
	public void SendBinaryAck() throws IOException{
		if(socket.isConnected() && writer != null) { 
			this.Write((byte)0x06);
			Flush();
		}
	}
	
	public boolean ReadBinaryAck() throws IOException {
		if(socket.isConnected() && reader != null) {
			// The read blocks for one byte. Only the byte SendBinaryAck writes returns true, and
			// end of stream (-1) returns false.
			int ack = reader.read();
			if(ack == 0x06) return true;
			else return false;
			
		} else return false;
	}
	
	public String Read(int numChars) throws IOException {
		String readChars = "";
		// set names the current stage, so the rethrown error shows where the read failed.
		String set = "";
		try {
			int charsLeft = numChars;
			while(charsLeft > 0) {
				set = "Data";
				//can't guarantee socket will hold our data in one read, so read in batches
				int readSize = 1448;
				if(charsLeft <= readSize)
					readSize = charsLeft;
				set = "byte array";
				byte[] batchData = new byte[readSize];
				set = "read from socket";
				// One read per batch: a packet shorter than the batch comes back short, with
				// only the bytes received.
				int received = reader.read(batchData);
				if(received == -1) throw new IOException("Nothing received from socket!");
				
				set = "from byte to string";
				readChars += charsetencdec.Decode(ByteBuffer.wrap(batchData, 0, received)); 
				
				charsLeft -= readSize;
			}
		} catch(IOException e) {
			// Every IOException, SocketTimeoutException included, is rethrown as a plain
			// IOException with the stage prepended.
			String errMsg = "tcpClient.Read" + set + "\n" + e.toString();
			throw new IOException(errMsg);
		}
		return readChars;
	}
	
	public byte[] ReadB(int numBytes) throws IOException{
		ByteBuffer bArray = ByteBuffer.allocate(numBytes);
		String set = "";
		try {
			int byteLeft = numBytes;
			while(byteLeft > 0) {
				
				//can't guarantee socket will hold our data in one read, so read in batches
				int readSize = 1448; 
				if(byteLeft <= readSize)
					readSize = byteLeft;
				set = "byte array";
				byte[] batchData = new byte[readSize];
				set = "read from socket";
				int received = reader.read(batchData);
				if(received == -1) throw new IOException("Nothing received from socket!");
				set = "resize array";
				// Batches fill the buffer in order until all numBytes have been received.
				bArray.put(batchData, 0, received); 
				// The count drops by the bytes actually received, so short reads keep looping
				// until numBytes have arrived.
				byteLeft = byteLeft - received;
			}
		} catch(Exception e) {
			String errMsg = "tcpClient.ReadB" + set + "\n" + e.toString();
			throw new IOException(errMsg);
		}
		
		// The returned array is exactly numBytes long.
		return bArray.array();
	}
	
	/**
	 * Reads available bytes from the socket into the given array.
	 * @param byteToRead  destination array
	 * @return  number of bytes read, or -1 at end of stream
	 * @throws IOException  if the read fails
	 */
	public int ReadToByteArray(byte[] byteToRead) throws IOException{
		try {
			// This returns as soon as any bytes are available, possibly fewer than the array
			// holds.
			return reader.read(byteToRead);
		} catch(Exception e) {
			String errMsg = "TCPClient.ReadBSafe\n" + e.toString();
			throw new IOException(errMsg);
		}
	}
    
    public char[] ReadC(int numBytes) throws IOException {
    	// The capacity is numBytes characters. A multibyte charset can decode fewer, and array()
    	// returns the whole backing array, so unused trailing slots stay '\0'.
    	CharBuffer cArray = CharBuffer.allocate(numBytes);
		String set = "";
		try {
			int byteLeft = numBytes;
			while(byteLeft > 0) {
				//can't guarantee socket will hold our data in one read, so read in batches
				int readSize = 1448; 
				if(byteLeft <= readSize)
					readSize = byteLeft;
				set = "byte array";
				byte[] batchData = new byte[readSize];
				set = "read from socket";
				int received = reader.read(batchData);
				if(received == -1) throw new IOException("Nothing received from socket!");
				set = "from byte to char";
				cArray.put(charsetencdec.Decode(ByteBuffer.wrap(batchData, 0, received)));
				
				byteLeft -= received;
			}
		} catch(Exception e) {
			String errMsg = "tcpClient.ReadC" + set + "\n" + e.toString();
			throw new IOException(errMsg);
		}
		
		return cArray.array();
    }
    
    
    public void Write(byte value) throws IOException {
    	flushIfNeeded(1);
    	// The raw byte is written without charset conversion.
    	writer.writeByte((int)value);
    }
    
    public void Write(char value) throws IOException {
    	flushIfNeeded(2);
    	// writeChar sends two big-endian bytes and bypasses the configured charset.
    	writer.writeChar((int)value);
    }
    
    public void Write(short value) throws IOException {
    	flushIfNeeded(2);
    	writer.writeShort((int)value);
    }
    
    public void Write(int value) throws IOException {
    	flushIfNeeded(4);
    	writer.writeInt(value);
    }
	
	public void Write(String inChars) throws IOException{
		// Strings are the only writes converted through the configured charset.
		ByteBuffer nB = charsetencdec.Encode(CharBuffer.wrap(inChars));
    	flushIfNeeded(nB.remaining());
    	writer.write(nB.array(), nB.position(), nB.remaining());	
    }
    
    
	
	public void Flush() throws IOException {
		
		writer.flush();
		try {
			// Each flush, including automatic ones from flushIfNeeded, pauses 10 ms.
			Thread.sleep(10);
		} catch(InterruptedException ine) { }
	
	}
    
    private void openStreams() throws IOException {
    	// For an unconnected socket the existing streams are left as they are.
    	if(socket.isConnected()) {
    		writer = new DataOutputStream(socket.getOutputStream());
    		reader = new DataInputStream(socket.getInputStream());
    	} 
    }
    
    private void flushIfNeeded(int write) throws IOException {
    	// DataOutputStream.size() counts every byte written since the stream opened, and flushing
    	// does not reset it. Example: with a 4096-byte send buffer and 4000 bytes written, writing
    	// 100 more triggers Flush.
    	if((writer.size() + write) > socket.getSendBufferSize())
    		this.Flush();
    }
}
