/*
 * Wraps the shared log channel so that an owning agent can publish text to it. `debug` encodes the
 * text as UTF-8 and publishes it with the owner as sender, and `LogAgent` receives it as a
 * subscriber.
 */
package com.garrevel.os.log;

import com.garrevel.os.messaging.MessagingServer;
import com.garrevel.os.messaging.agent.Agent;
import com.garrevel.os.messaging.channel.ContentChannel;
import com.garrevel.os.messaging.channel.Message;
import com.garrevel.os.utils.URImanager;

import java.io.UnsupportedEncodingException;
import java.net.URI;

public class LogChannel {

	/**
	 * Reuses the URI manager that `LogAgent` inherits from `Agent`.
	 */
	public static final URImanager URIM = LogAgent.URIM;
	
	public static final String ENCODING = "UTF-8";
	
	protected ContentChannel m_channel = null;
	
	protected Agent m_owner = null;
	
	public static final URI URI = URIM.getURI(LogChannel.class.getSimpleName());
	
	public LogChannel(Agent owner) {
		super();
		m_owner = owner;
		init();
	}
	
	/**
	 * Asks the server to create the channel at `URI`; `MessagingServer.init` calls this before
	 * constructing `LogAgent`.
	 */
	protected void init() {
		m_channel = MessagingServer.getInstance().createChannel(URI);
	}
	
	public void debug(String content) {
		try {
			// Every Java platform must support UTF-8, so the empty catch below is not reached.
			Message msg = new Message(content.getBytes(ENCODING), m_owner.getURI());
			m_channel.publish(msg, m_owner);
		} catch (UnsupportedEncodingException e) {
		}
	}
	
}
