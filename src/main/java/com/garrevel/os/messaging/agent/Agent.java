/*
 * Base class for messaging endpoints. Each agent is identified by a URI, which is also its string
 * form, and each subclass decides what receive does with a delivered message. The agent does not
 * hold its subscriptions: isSubscribedTo looks up the channel in the channel registry and checks
 * whether this URI is in that channel's subscriber set.
 */
package com.garrevel.os.messaging.agent;

import com.garrevel.os.messaging.MessagingServer;
import com.garrevel.os.messaging.channel.ContentChannel;
import com.garrevel.os.messaging.channel.ContentChannelManager;
import com.garrevel.os.messaging.channel.Message;
import com.garrevel.os.messaging.exception.MsgProcessingException;
import com.garrevel.os.messaging.exception.MsgReceivingException;
import com.garrevel.os.utils.URImanager;

import java.net.URI;

import org.apache.log4j.Logger;

public abstract class Agent implements Subscriber, Publisher
{
	public static final Logger log = Logger.getLogger(Agent.class);
	
	public static final URImanager URIM = new URImanager("http://www.ontology.example/tsc/osmessagingagents");
	
	/////////////////////////
	
	protected URI m_uri;
	
	//////////
	
	public Agent(URI uri) { m_uri = uri; }
	
	public URI getURI() { return m_uri; }
	
	/**
	 * Every agent reaches the server through the shared singleton, so no server reference has to
	 * be passed in.
	 */
	public static MessagingServer getServer() { return MessagingServer.getInstance(); }
	
	/**
	 * Return true, if agent is subscribed to given channel, false otherwise
	 * @param channelURI
	 * @return
	 */
	public boolean isSubscribedTo(URI channelURI)
	{
		ContentChannel channel = ContentChannelManager.getInstance().get(channelURI);
		
		log.debug("Channel " + channelURI + " exists in the system");
		
		// A channel URI that is not in the registry counts as "not subscribed" instead of raising
		// an error.
		if(channel == null) { return false; }
		
		else { return channel.isSubscribed(m_uri); }
	}
	
	@Override
	public String toString()
	{
		return getURI().toString(); 
	}
	
	@Override
	public abstract void receive(Message message) throws MsgReceivingException, MsgProcessingException;
}
