package com.gartalin.library.java.net;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Base class to provide a socket to a printer.
 */

public class Printer {
	protected final String IP;
	protected final int Port;
	protected final int Timeout;
	protected final int Attempts;
	
	private TCPClient socket = new TCPClient();
	
	public Printer(String printerIP, int printerPort, int connectTimeoutInSeconds, int connectionAttempts){
		IP = printerIP;
		Port = printerPort;
		Timeout = connectTimeoutInSeconds;
		Attempts = connectionAttempts;
		
		socket = new TCPClient();
		
	}
	 
	/**
	 * Attempts to connect to the printer.
	 */
	public boolean Connect() throws Exception {
		// Timeout is given in seconds. For example, 5 becomes 5000 ms for both the read and
		// connect timeouts.
		int retryCounter = Attempts;
		while(!socket.isConnected() && retryCounter > 0) {
			// Each connect attempt uses a fresh TCPClient. A failed attempt counts down and the next
			// one is tried; false is returned once all have failed.
			socket = new TCPClient();
			socket.setTimeout(Timeout * 1000);
			retryCounter--;
			try {
				socket.Connect(new InetSocketAddress(IP, Port), Timeout * 1000);
			} catch(IOException e) {}
		}
		
		return socket.isConnected();
	}
	
	public boolean WriteLine(String str) throws IOException {
		socket.Write(str);
		// Returns true once written. Write failures surface as IOException.
		return true;
	}
	
	public void Disconnect() throws Exception {
		socket.Close();
	}
}
