/*
 * Buffers delivered messages in per-channel FIFO queues so that a client can poll for them later.
 * receive appends each message to the queue for its channel and creates that queue on first use.
 * hasMsgForChannel checks whether anything is pending. readAllForChannel returns a copy of the
 * queue and then drops it, so each message is handed out once.
 */
package com.garrevel.os.messaging.agent;

import com.garrevel.os.messaging.channel.Message;
import com.garrevel.os.messaging.exception.MsgProcessingException;
import com.garrevel.os.messaging.exception.MsgReceivingException;

import java.net.URI;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * Pull agent for HTTP based clients
 * What are client does?
 * - Have mechanism to hold message in queue
 * - Messages can be read per channel - all to be read
 *
 */
public class PullHttpAgent extends Agent
{
	protected Map<URI, Queue<Message>> m_messagesPerChannel = new HashMap<URI, Queue<Message>>();
	
	public PullHttpAgent(URI uri)
	{
		super(uri);
	}

	@Override
	public void receive(Message message) throws MsgReceivingException, MsgProcessingException
	{
		// ContentChannel stamps the channel field before delivery, so a message arriving that way
		// is filed under the channel that sent it.
		URI messageChannel = message.getChannel();
		
		Queue<Message> current = m_messagesPerChannel.get(messageChannel);
		
		if(current == null)
		{
			current = new LinkedList<Message>();
			
			m_messagesPerChannel.put(messageChannel, current);
		}
		
		current.add(message);
	}
	
	public Queue<Message> readAllForChannel(URI channelURI)
	{
		Queue<Message> messages = null;
		
		if(m_messagesPerChannel.containsKey(channelURI))
		{
			messages = new LinkedList<Message>(m_messagesPerChannel.get(channelURI));
			
			m_messagesPerChannel.remove(channelURI);
		}
		
		// Returns null, not an empty queue, when nothing is pending for the channel.
		return messages;
	}
	
	public Boolean hasMsgForChannel(URI channelURI)
	{
		Boolean rez = false;
		if(m_messagesPerChannel.containsKey(channelURI))
		{
			int size = m_messagesPerChannel.get(channelURI).size();
			if(size>0)
			{
				log.debug("Has msgs " + size + ". Last msg " + m_messagesPerChannel.get(channelURI).peek().getTextContent());
				rez = true;
			}
			else
			{
				rez = false;
			}
		}
		
		return rez;
	}
}
