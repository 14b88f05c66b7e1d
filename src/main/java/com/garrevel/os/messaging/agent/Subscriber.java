/*
 * Contract for delivery targets: a URI used for lookup, and receive, which may fail while
 * receiving or while processing a message.
 */
package com.garrevel.os.messaging.agent;

import com.garrevel.os.messaging.channel.Message;
import com.garrevel.os.messaging.exception.MsgProcessingException;
import com.garrevel.os.messaging.exception.MsgReceivingException;

import java.net.URI;

public interface Subscriber
{
	public void receive(Message message) throws MsgReceivingException, MsgProcessingException;
	
	public URI getURI();
}
