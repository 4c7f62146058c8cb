/*
 * Posts a string over plain HTTP and returns the response body as a String. The request body is
 * encoded, and the response decoded, with the CharsetEncoderDecoder chosen by index. The
 * connection is disconnected whether the exchange succeeds or throws.
 */
package com.gartalin.library.java.net;

import com.gartalin.library.java.utils.CharsetEncoderDecoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.ArrayList;

/***
 * Simple plain-HTTP POST helper that encodes the request and decodes the response
 * with the selected character set.
 */
public class HTTPPost {
	
	private final CharsetEncoderDecoder charEncDec;
	
	public HTTPPost(int charSet){
		// Any index outside 0 to 5 is replaced with 0.
		if(charSet < 0 ||
				charSet > 5)
			charSet = 0;
		charEncDec = new CharsetEncoderDecoder(charSet);
		
		
	}
	
	public String doPost(String url, String postData) throws IOException {
			
		    URL urlToOpen = new URL(url);
		   
		    // The check ignores case and matches "https" anywhere in the URL. It runs after new
		    // URL, so a malformed URL throws MalformedURLException first.
		    if(url.toLowerCase().contains("https"))
		    	throw new IllegalArgumentException("HTTPS Posting not yet implemented");
		    String str;
		    HttpURLConnection conn = null;
		    try {
			    conn = (HttpURLConnection)urlToOpen.openConnection();
			    // With output enabled, HttpURLConnection sends the request as a POST.
			    conn.setDoOutput(true);
			    conn.setDoInput(true);
			    
			    OutputStream out = new BufferedOutputStream(conn.getOutputStream());
			    CharBuffer cb = CharBuffer.wrap(postData);
			    ByteBuffer eb = charEncDec.Encode(cb);
			    // Only the encoded bytes between position and limit are sent.
			    out.write(eb.array(), eb.position(), eb.remaining());
			    out.flush();
			    
			    
			    // getInputStream throws IOException for HTTP error statuses.
			    InputStream in = new BufferedInputStream(conn.getInputStream());

			    //read the raw response bytes and decode them with our own decoder
			    ArrayList<Byte> byteList = new ArrayList<>();
			    int curRead;				    
				while((curRead = in.read()) != -1) {
					byteList.add((byte)curRead);
				}
				
				// The whole body is collected before decoding, so a multibyte character is never
				// split between decode calls.
				byte[] byteArr = new byte[byteList.size()];
				for(int i = 0; i < byteList.size(); i++)
					byteArr[i] = byteList.get(i);
				
				ByteBuffer bb = ByteBuffer.wrap(byteArr);
				str = charEncDec.Decode(bb).toString();
		    } finally {
		    	if(conn != null) conn.disconnect();
		    }
			return str;
	
	}
}
