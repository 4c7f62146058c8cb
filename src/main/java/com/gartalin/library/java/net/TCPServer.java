package com.gartalin.library.java.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A ServerSocket whose constructors pass their arguments straight through.
 */
public class TCPServer extends ServerSocket {
	
	public TCPServer() throws IOException{
		super();
	}
	
	public TCPServer(int port) throws IOException {
		super(port);
	}
	
	public TCPServer(int port, int backlog) throws IOException {
		super(port, backlog);
	}
	
	public TCPServer(int port, int backlog, InetAddress hostAddress) throws IOException{
		super(port, backlog, hostAddress);
	}
	
	/**
	 * Waits until there is a connection and returns it.
	 * @return  connected socket object
	 * @throws  IOException:  the connection timed out or other error
	 */
	@Override
	public Socket accept() throws IOException {
		// Blocks until a client connects, or throws SocketTimeoutException if SO_TIMEOUT is set.
		// The returned socket can be given to TCPClient.FromTCPServer.
		return super.accept();
	}
	
}
