// LibraryExample: a small caller of the bundled com.gartalin.library.java library.
// It starts a TCPServer on 127.0.0.1, connects a TCPClient, exchanges a string and an ACK,
// formats phone numbers with StringUtils and encrypts/decrypts with CryptoObject (Triple DES).
// Run after `mvn -q compile`:
//   java --add-exports java.base/com.sun.crypto.provider=ALL-UNNAMED -cp target/classes examples/LibraryExample.java

import com.gartalin.library.java.crypto.CryptoObject;
import com.gartalin.library.java.net.TCPClient;
import com.gartalin.library.java.net.TCPServer;
import com.gartalin.library.java.utils.StringUtils;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class LibraryExample {
	public static void main(String[] args) throws Exception {
		try (TCPServer server = new TCPServer(0, 1, InetAddress.getByName("127.0.0.1"))) {
			server.setSoTimeout(5000);
			TCPClient client = new TCPClient();
			client.Connect(new InetSocketAddress("127.0.0.1", server.getLocalPort()), 5000);
			TCPClient peer = new TCPClient();
			peer.FromTCPServer(server.accept());
			System.out.println("Connected to server on 127.0.0.1:" + server.getLocalPort());

			client.Write("PING!");
			client.Flush();
			System.out.println("Server read: " + peer.Read(5));
			peer.SendASCIIAck();
			System.out.println("Client got ACK: " + client.ReadASCIIAck());
			client.Close();
			peer.Close();
		}

		for (String phone : new String[] { "5551234", "5555551234", "15555551234", "1555555123499" })
			System.out.println("Phone " + phone + " -> " + StringUtils.FriendlyPhone(phone));

		CryptoObject crypto = new CryptoObject("my secret key 16".getBytes(), "initvect".getBytes(),
				CryptoObject.KEY_ALGORITHM.TripleDES, CryptoObject.CIPHER_ALGORITHM.TripleDES);
		byte[] secret = crypto.Encrypt("meet at noon".getBytes());
		StringBuilder hex = new StringBuilder();
		for (byte b : secret) hex.append(String.format("%02x", b));
		System.out.println("Encrypted \"meet at noon\" -> " + hex);
		System.out.println("Decrypted -> \"" + new String(crypto.Decrypt(secret)) + "\"");
	}
}
