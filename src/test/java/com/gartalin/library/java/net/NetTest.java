/*
 * Tests TCPServer and TCPClient over loopback, Printer against a plain ServerSocket, and HTTPPost
 * against the JDK's HttpServer. Each socket test takes the accepted connection as a second
 * TCPClient, peer, so both ends go through the library. Timeouts make a missing peer fail the test
 * instead of hanging it.
 */
package com.gartalin.library.java.net;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;

public class NetTest {

	private static final String LOCAL = "127.0.0.1";

	/**
	 * Port 0 lets the system pick a free port, and the 5 s timeout bounds accept.
	 */
	private static TCPServer server() throws IOException {
		TCPServer server = new TCPServer(0, 1, InetAddress.getByName(LOCAL));
		server.setSoTimeout(5000);
		return server;
	}

	@Test(timeout = 10000)
	public void clientAndServerExchangeDataAndAcks() throws Exception {
		try (TCPServer server = server()) {
			TCPClient client = new TCPClient();
			client.Connect(new InetSocketAddress(LOCAL, server.getLocalPort()), 5000);
			TCPClient peer = new TCPClient();
			peer.FromTCPServer(server.accept());
			assertTrue(client.isConnected() && peer.isConnected());
			// The peer's raw stream is read with DataInputStream, which is big-endian, to check
			// the byte layout of each Write overload.
			DataInputStream in = new DataInputStream(peer.getSocket().getInputStream());

			client.Write("hello");
			client.Write((short) 513);
			client.Write(70000);
			client.Write((byte) 7);
			client.Flush();
			byte[] text = new byte[5];
			in.readFully(text);
			assertEquals("hello", new String(text, "US-ASCII"));
			assertEquals(513, in.readShort());
			assertEquals(70000, in.readInt());
			assertEquals(7, in.readByte());

			peer.Write("world");
			assertEquals("world", client.Read(5));
			String batches = "0123456789".repeat(300);
			peer.Write(batches);
			// ReadC(3000) must keep reading until all 3000 characters have come, rather than
			// return what one read gives.
			assertEquals(batches, new String(client.ReadC(3000)));
			peer.SendASCIIAck();
			assertTrue(client.ReadASCIIAck());
			peer.SendBinaryAck();
			assertTrue(client.ReadBinaryAck());
			peer.Write((byte) 0x15);
			// A different byte makes ReadBinaryAck return false.
			assertFalse(client.ReadBinaryAck());

			peer.Close();
			// Once the peer has closed, a read is expected to throw.
			assertThrows(IOException.class, () -> client.Read(1));
			client.Close();
		}
	}

	/**
	 * Writes and flushes the text after 100 ms on its own thread, so the reader sees the data
	 * arrive in two parts; exceptions are ignored.
	 */
	private static void writeLater(TCPClient peer, String text) {
		new Thread(() -> {
			try {
				Thread.sleep(100);
				peer.Write(text);
				peer.Flush();
			} catch (Exception e) {
			}
		}).start();
	}

	@Test(timeout = 10000)
	public void readsKeepOnlyReceivedBytesInTheGivenCharset() throws Exception {
		try (TCPServer server = server()) {
			TCPClient client = new TCPClient("UTF-8");
			client.Connect(new InetSocketAddress(LOCAL, server.getLocalPort()), 5000);
			TCPClient peer = new TCPClient("UTF-8");
			peer.FromTCPServer(server.accept());

			client.Write("caf\u00e9!");
			client.Flush();
			// In UTF-8 "café!" is 6 bytes, because é takes two.
			assertArrayEquals("caf\u00e9!".getBytes("UTF-8"), peer.ReadB(6));

			peer.Write("caf");
			peer.Flush();
			writeLater(peer, "\u00e9!");
			// Read(6) returns with only the 3 bytes sent so far and gives "caf" with no padding,
			// while ReadB and ReadC below wait for the full count across the delayed write.
			assertEquals("caf", client.Read(6));
			assertEquals("\u00e9!", client.Read(3));

			peer.Write("hel");
			peer.Flush();
			writeLater(peer, "lo");
			assertArrayEquals("hello".getBytes("UTF-8"), client.ReadB(5));
			peer.Write("wor");
			peer.Flush();
			writeLater(peer, "ld");
			assertEquals("world", new String(client.ReadC(5)));
			client.Close();
			peer.Close();
		}
	}

	@Test(timeout = 10000)
	public void printerConnectsWritesAndGivesUpAfterAttempts() throws Exception {
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName(LOCAL))) {
			ss.setSoTimeout(5000);
			Printer printer = new Printer(LOCAL, ss.getLocalPort(), 2, 3);
			assertTrue(printer.Connect());
			try (Socket s = ss.accept()) {
				assertTrue(printer.WriteLine("^XA^XZ"));
				byte[] buf = new byte[6];
				new DataInputStream(s.getInputStream()).readFully(buf);
				assertEquals("^XA^XZ", new String(buf, "US-ASCII"));
				printer.Disconnect();
			}
		}
		// Opening and closing a server socket leaves a port with nothing listening, so Connect is
		// expected to return false rather than throw.
		int closedPort;
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName(LOCAL))) {
			closedPort = ss.getLocalPort();
		}
		assertFalse(new Printer(LOCAL, closedPort, 1, 3).Connect());
	}

	@Test(timeout = 10000)
	public void httpPostSendsOnlyTheEncodedBody() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress(LOCAL, 0), 0);
		http.createContext("/echo", ex -> {
			byte[] body = ex.getRequestBody().readAllBytes();
			byte[] reply = ("got " + body.length + ":" + new String(body, "UTF-8")).getBytes("UTF-8");
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		http.start();
		try {
			String url = "http://" + LOCAL + ":" + http.getAddress().getPort() + "/echo";
			// "a=hello world" is 13 characters and the echo reports 13, so the body goes out as
			// given, with nothing added or encoded.
			assertEquals("got 13:a=hello world", new HTTPPost(2).doPost(url, "a=hello world"));
			// The server has no /none context, so it answers 404 and doPost is expected to throw.
			assertThrows(IOException.class, () -> new HTTPPost(2).doPost(url.replace("echo", "none"), "x"));
			assertThrows(IllegalArgumentException.class, () -> new HTTPPost(0).doPost("https://" + LOCAL + "/", "x"));
		} finally {
			http.stop(0);
		}
	}
}
