/*
 * A payload of raw bytes carrying a sender, a recipient, a channel and its own URI; text access
 * decodes the bytes as UTF-8. copy makes an independent byte array but keeps the same message URI.
 * As a result, the copies sent to different subscribers still identify one message.
 */
package com.garrevel.os.messaging.channel;

import com.garrevel.os.utils.URImanager;

import java.io.Serializable;
import java.net.URI;
import java.nio.charset.Charset;

/**
 * Message transferred between agents
 *
 */
public class Message implements Serializable
{
	public static final URImanager URIM = new URImanager("http://www.ontology.example/tsc/osmessaging");
	
	////////////////////////////

	public static final Charset ENCODING = Charset.forName("UTF-8");
	
	//////////
	
	protected byte[] m_bytes;
	
	protected URI m_for;
	
	protected URI m_from;
	
	protected URI m_channel;
	
	protected URI m_uri;
	
	////////
	
	public Message(byte[] content, URI from)
	{
		m_bytes = content;
		
		m_from = from;
		
		// Each new message gets a random URI; copy overwrites it with the URI of the original.
		m_uri = URIM.getRandomURI();
	}
	
	/**
	 * Returns a clone, so callers cannot change the stored bytes through the array they receive.
	 */
	public byte[] getBinaryContent() { return m_bytes.clone(); }
	
	public String getTextContent() { return new String(m_bytes, ENCODING); }
	
	public URI getChannel() { return m_channel; }
	
	public void setChannel(URI channelURI) { m_channel = channelURI; }
	
	public URI getFor() { return m_for; }
	
	public URI getFrom() { return m_from; }
	
	public void setFor(URI uri) { m_for = uri; }
	
	public URI getURI() { return m_uri; }

	public Message copy()
	{
		Message rez = new Message(getBinaryContent(), getFrom());
		
		rez.m_for = m_for;
		
		rez.m_from = m_from;
		
		rez.m_uri = m_uri;
		
		rez.m_channel = m_channel;
		
		return rez;
	}
}
