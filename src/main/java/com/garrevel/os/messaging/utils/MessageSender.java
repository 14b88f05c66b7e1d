/*
 * Sends one HTTP POST per call, with an optional string body and the headers gathered so far with
 * setHeader, and returns the reply body as bytes or decoded text. Headers must be set before
 * sending and stay in place for later sends from the same instance. Each send creates its own HTTP
 * client and shuts it down when done.
 */
package com.garrevel.os.messaging.utils;

import com.garrevel.os.messaging.MessagingServer;
import com.garrevel.os.messaging.client.MessagingClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;

/**
 * Used to send messages to a messaging server
 *
 */
public class MessageSender {

	public static final Logger log = Logger.getLogger(MessageSender.class);
	
	protected MessagingClient m_client;	
	/**
	 * Setting a name again replaces its value.
	 */
	protected Map<String, String> m_headers = new HashMap<String, String>();
	
	public MessageSender(MessagingClient messagingC) {
		m_client = messagingC;
	}	
	
	public void setHeader(String name, String value) {
		
		m_headers.put(name, value);
	}
	
	/**
	 * Send a message to a given URL with a POST method
	 * @param url
	 * @param content
	 * @return
	 * @throws IOException 
	 */
	public String sendMessage(String url, String content) throws IOException {

		// An empty reply decodes to an empty string.
		return IOUtils.toString(sendMessageBin(url, content), MessagingServer.UTF8.toString());
	}	

	public byte[] sendMessageBin(String url, String content) throws IOException {
	
		HttpClient client = new DefaultHttpClient();	    
	    HttpPost request = new HttpPost(url);
	    
		try {
		    
		    // With a null client the stored headers are not sent.
		    if (m_client != null) {
		    	
		    	for (String key : m_headers.keySet()) {
		    		
		    		request.addHeader(key, m_headers.get(key));
		    	}
		    }
			
			if (content != null) {
				
			    HttpEntity entity = new ByteArrayEntity(content.getBytes(MessagingServer.UTF8));
			    
			    request.setEntity(entity);				    
			    
			    // The logged length counts the characters of content, not the encoded bytes.
			    log.debug("Sending POST data to the server " + url + ". Data length is " + content.length());
			} else {
				
			    log.debug("Sending POST data to the server " + url + ". No data is send");
			}
		    
		    HttpResponse response = client.execute(request);
	    
		    InputStream in = response.getEntity().getContent();
		    
		    // Buffers the whole reply before releasing the connection, so the array stays valid
		    // afterwards.
		    byte[] binaryResponse = IOUtils.toByteArray(in);
		    
		    request.releaseConnection();
		    
		    return binaryResponse;
		} catch (ClientProtocolException e) {
				
			// TO DO ERROR HANDLING
			throw e;
		} catch (IOException e) {

		    // TO DO ERROR HANDLING
			throw e;
		} finally {
			
			// Runs on success and on failure alike.
			client.getConnectionManager().shutdown();
		}
	}
	
}
