/*
 * A named channel that fans messages out to subscriber URIs. publish walks the subscriber set and
 * calls publishTo for each URI. publishTo stamps a copy of the message with this channel and the
 * target, resolves the URI to a live agent through the messaging server, and calls that agent's
 * receive. A failure at one subscriber is logged and does not stop delivery to the others.
 */
package com.garrevel.os.messaging.channel;

import com.garrevel.os.messaging.MessagingServer;
import com.garrevel.os.messaging.agent.Publisher;
import com.garrevel.os.messaging.agent.Subscriber;
import com.garrevel.os.messaging.exception.MsgProcessingException;
import com.garrevel.os.messaging.exception.MsgReceivingException;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class ContentChannel
{
	public static final Logger log = Logger.getLogger(ContentChannel.class);
	
	////////////////////////////////
	
	protected Set<URI> m_subscribers;
	
	protected URI m_uri;
	
	protected ContentChannel(URI uri)
	{
		m_uri = uri;
		
		m_subscribers = new HashSet<URI>();
	}
	
	public URI getURI() { return m_uri; }
	
	public void subscribe(URI subscriber)
	{
		// The subscribers are held in a set, so subscribing the same URI twice has no effect.
		m_subscribers.add(subscriber);
	}
	
	public boolean isSubscribed(URI subscriberURI)
	{
		for(URI curr: m_subscribers)
		{
			if(curr.equals(subscriberURI))
			{
				return true;
			}
		}
		return false;
	}
	
	public Set<URI> getSubsribers()
	{
		// Returns the live set, not a copy, so a caller that changes it also changes who receives
		// messages.
		return m_subscribers;
	}
	
	public void publish(final Message message, final Publisher publisher)
	{
		
		log.debug("Channel " + getURI() + " is publishing message from publisher " + publisher.getURI() + " to " + m_subscribers.size() + " subscribers");
		
		for(URI subscriber: m_subscribers)
		{
			publishTo(message, publisher, subscriber);
		}
	}
	
	/**
	 * Forward the message to the provided subscriber
	 * @param message
	 * @param publisher
	 * @param subscriberURI
	 */
	public void publishTo(final Message message, final Publisher publisher, final URI subscriberURI)
	{
		if(subscriberURI==null) { return; }
		
		// Delivery happens only when the URI is in the subscriber set; a URI that is not there is
		// skipped without any message.
		for(URI subscriber: m_subscribers)
		{
			if(subscriber.equals(subscriberURI))
			{
				log.debug("Channel " + getURI() + " is publishing message from publisher " + publisher.getURI() + " to " + subscriberURI + " subscriber");
				
				// Each subscriber gets its own copy, so setting the recipient does not change the
				// caller's message.
				Message msgCopy = prepareMsgForSend(message, subscriber);
				
				try
				{
					Subscriber subscriberObj = MessagingServer.getInstance().getAgent(subscriberURI);
					
					// A subscribed URI that has no registered agent is skipped without error.
					if(subscriberObj!=null)
					{
						subscriberObj.receive(msgCopy);
					}
						
				} catch (MsgReceivingException e) {
					log.error("Subscriber " + subscriber + " was not able to receive message. Error " + e);
				} catch (MsgProcessingException e) {
					log.error("Subscriber " + subscriber + " have problem processing the message. Error " + e);
				}
				
			}
		}
	}
	
	// Helper functions
	
	protected Message prepareMsgForSend(Message originalMsg, URI subscriberURI)
	{
		Message msgCopy = originalMsg.copy();
		
		msgCopy.setChannel(m_uri);
		
		msgCopy.setFor(subscriberURI);
		
		return msgCopy;
	}
}
