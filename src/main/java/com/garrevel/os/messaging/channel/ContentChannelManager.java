/*
 * Registry of channels keyed by URI, behind a lazily created singleton. Calling create twice with
 * the same URI gives the same channel: an existing URI returns the stored channel. Otherwise a new
 * store-backed channel is added, so every channel created here also records its deliveries.
 */
package com.garrevel.os.messaging.channel;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Manages the list of currently existing channels
 *
 */

public class ContentChannelManager
{
	protected Map<URI, ContentChannel> m_channels = new HashMap<URI, ContentChannel>(); 
	
	protected static ContentChannelManager m_singletonInstance;
	
	private ContentChannelManager()
	{
		
	}
	
	public ContentChannel get(URI channelURI)
	{
		return m_channels.get(channelURI);
	}
	
	public Collection<URI> getAllChannels()
	{
		// Copies the keys so callers get a snapshot that later creates do not change.
		Collection<URI> rez = new HashSet<URI>();
		
		rez.addAll(m_channels.keySet());
		
		return rez;
	}
	
	public boolean exists(URI uri) { return m_channels.containsKey(uri); }
	
	public ContentChannel create(URI uri)
	{
		if(exists(uri))
		{
			return get(uri);
		}
		
		else
		{
			ContentChannel channel = new ContentChannelWithStore(uri);
			m_channels.put(uri, channel);
			return get(uri);
		}
	}
	
	public static ContentChannelManager getInstance()
	{
		if(m_singletonInstance == null)
		{
			m_singletonInstance = new ContentChannelManager();
		}
		
		return m_singletonInstance;
	}
}
