/*
 * Subscribes an agent to the log channel and buffers each log message it receives in a bounded
 * in-memory queue. It is constructed from `MessagingServer.init`, after the log channel exists,
 * because `subscribe` does nothing for a channel that is not there.
 */
package com.garrevel.os.log;

import com.garrevel.os.messaging.MessagingServer;
import com.garrevel.os.messaging.agent.Agent;
import com.garrevel.os.messaging.channel.Message;
import com.garrevel.os.messaging.exception.MsgProcessingException;
import com.garrevel.os.messaging.exception.MsgReceivingException;

import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.log4j.Logger;

public class LogAgent extends Agent {

	protected static final int MSG_QUEUE_SIZE = 5000;
	
	/**
	 * With 5000 messages held, `offer` returns false and the incoming message is dropped instead
	 * of blocking.
	 */
	protected Queue<Message> m_msgQueue = new ArrayBlockingQueue<Message>(MSG_QUEUE_SIZE);
	
	public static final Logger log = Logger.getLogger(LogAgent.class);
	
	public LogAgent() {
		// The agent's URI is built from the class's simple name, so every instance gets the same
		// URI.
		super(Agent.URIM.getURI(LogAgent.class.getSimpleName()));
		init();
	}
	
	/**
	 * Registration must come before subscribing, since `MessagingServer.subscribe` ignores URIs
	 * that no registered agent has.
	 */
	protected void init() {
		MessagingServer.getInstance().registerAgent(this);
		MessagingServer.getInstance().subscribe(LogChannel.URI, getURI());
	}
	
	@Override
	public void receive(Message message) throws MsgReceivingException, MsgProcessingException {
		log.debug("LOG AGENT RECEIVE: " + message.getTextContent());
		m_msgQueue.offer(message);
	}
}
