/*
 * Process-wide hub that ties the channel manager and agent manager together and routes published
 * data. `getInstance` builds it lazily, then `init` registers the server's own publisher agent and
 * creates the log channel and log agent. `publish` looks up the sender and the channel, reads the
 * whole input into a `Message`, and either broadcasts it or sends it to one receiver, echoing each
 * message on the log channel. `MessagingServlet` reaches into the managers and the files path
 * directly.
 */
package com.garrevel.os.messaging;

import com.garrevel.os.log.LogAgent;
import com.garrevel.os.log.LogChannel;
import com.garrevel.os.messaging.agent.Agent;
import com.garrevel.os.messaging.agent.AgentManager;
import com.garrevel.os.messaging.agent.PublisherAgent;
import com.garrevel.os.messaging.agent.PullHttpAgent;
import com.garrevel.os.messaging.agent.Subscriber;
import com.garrevel.os.messaging.channel.ContentChannel;
import com.garrevel.os.messaging.channel.ContentChannelManager;
import com.garrevel.os.messaging.channel.Message;
import com.garrevel.os.messaging.exception.MsgPublishingException;
import com.garrevel.os.rdfstore.SPARQLstore;
import com.garrevel.os.rdfstore.SPARQLstoreServlet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class MessagingServer {

	public static final Logger log = Logger.getLogger(MessagingServer.class);
	
	public static final Charset UTF8 = Charset.forName("UTF-8");
	
	private static MessagingServer m_singleton = null;
	
	/**
	 * Defaults to the classpath root; `MessagingServlet.init` replaces it with the web app's files
	 * directory.
	 */
	protected String m_filesPath = MessagingServer.class.getResource("/").getFile();
	
	protected ContentChannelManager m_channelsManager = null;
	
	protected AgentManager m_agentManager = null;
	
	/**
	 * The MessagingServer acts as an Agent.
	 */
	protected Agent m_me = null;
	
	/**
	 * Debugging/log channel 
	 */
	protected LogChannel m_log = null;
	
	protected LogAgent m_logAgent = null;
	
	private MessagingServer() {
		m_channelsManager = ContentChannelManager.getInstance();
		m_agentManager = AgentManager.getInstance();
		
		// create a private agent (a PublisherAgent)
		m_me = new PublisherAgent(Agent.URIM.getURI(MessagingServer.class.getSimpleName()));
	}
	
	/**
	 * Runs after the singleton field is set, so the `getInstance()` calls made by `LogChannel` and
	 * `LogAgent` return this server instead of building another. The log channel must exist before
	 * `LogAgent` subscribes to it.
	 */
	protected void init() {
		// register the server's own agent
		m_agentManager.register(m_me);
		
		m_log = new LogChannel(m_me);
		m_logAgent = new LogAgent();
	}
	
	
	/**
	 * Broadcasts the data to the subscribers of the channel.
	 * @param in
	 * @param channelURI
	 * @param senderAgentURI
	 * @throws MsgPublishingException
	 */
	public void publish(InputStream in, URI channelURI, URI senderAgentURI) throws MsgPublishingException {
		publish(in, channelURI, senderAgentURI, null);
	}
	
	/**
	 * Sends the data only to the given receiver ({@code receiverURI})
	 * @param in
	 * @param channelURI
	 * @param senderAgentURI
	 * @param receiverURI
	 * @throws MsgPublishingException
	 */
	public void publishTo(InputStream in, URI channelURI, URI senderAgentURI, URI receiverURI) throws MsgPublishingException {
		publish(in, channelURI, senderAgentURI, receiverURI);
	}
	
	/**
	 * The sender must be registered and the channel must exist, or `MsgPublishingException` is
	 * thrown before anything is read. A null stream becomes an empty message, and a read failure
	 * is rethrown as `MsgPublishingException`. A null `receiverURI` means broadcast to all
	 * subscribers.
	 */
	private void publish(InputStream in, URI channelURI, URI senderAgentURI, URI receiverURI) throws MsgPublishingException {
		log.debug("Publishing data to channel " + channelURI + " from " + senderAgentURI);
		Agent sender = m_agentManager.getAgent(senderAgentURI);
		if (sender == null) {
			throw new MsgPublishingException("Agent with uri " + senderAgentURI + " is not registered to the system.");
		}
		ContentChannel channel = m_channelsManager.get(channelURI);
		if (channel == null) {
			throw new MsgPublishingException("Channel with uri " + channelURI + " does not exists");
		}
		if (in == null) {
			in = new ByteArrayInputStream(new byte[0]);
		}
		Message message;
		try {
			// The whole stream is read into memory before delivery.
			message = new Message(IOUtils.toByteArray(in), sender.getURI());
		} catch (IOException e) {
			log.error("Error in reading input stream. Error " + e);
			throw new MsgPublishingException("Could not read from input stream.");
		}
		if (receiverURI == null) {
			// This goes through `LogChannel`, not through this method, so logging a publish does
			// not trigger another publish.
			m_log.debug("Agent " + sender + " is publishing message " + message.getTextContent());
			channel.publish(message, sender);
		} else {
			channel.publishTo(message, sender, receiverURI);
			m_log.debug("Agent " + sender + " is publishing message " + message.getTextContent() + " to the receiver " + receiverURI);
		}
	}
	
	/**
	 * This is plain concatenation. The classpath default ends with '/', but the path set from
	 * `File.getAbsolutePath` has no trailing separator, so after servlet init a name such as
	 * "a.txt" needs a leading separator.
	 */
	public String getFilePath(String relativePath) {
		return m_filesPath + relativePath;
	}
	
	public SPARQLstore getStore() {
		return SPARQLstoreServlet.getStore();
	}
	
	
	/**
	 * Does nothing if the channel or the agent is unknown, or if the agent is already subscribed,
	 * so repeated calls are harmless.
	 */
	public void subscribe(URI channelURI, URI subscriberURI) {
		Agent subscriber = m_agentManager.getAgent(subscriberURI);
		
		ContentChannel channel = m_channelsManager.get(channelURI);
		
		if ((channel != null) && (subscriber != null) && (!channel.isSubscribed(subscriberURI))) {
			channel.subscribe(subscriberURI);
		}
	}
	
	/**
	 * Reading a pull agent's queue empties it, so the returned messages are discarded. Any
	 * exception stops the loop and is only logged, which can leave some queues uncleared.
	 */
	public void clearAllMessages() {
		// iterate through the subscribers of all channels and, for pull agents,
		// drain their queue for that channel
		try {
			log.debug("Clearing messages for all agents on all channels");
			Collection<URI> chs = m_channelsManager.getAllChannels();
			
			for (URI chStr : chs) {
				ContentChannel ch = m_channelsManager.get(chStr);
				
				Set<URI> subs = ch.getSubsribers();
				
				for (URI sub : subs) {
					Subscriber subscriberObj = getAgent(sub);
					if ((subscriberObj != null) && (subscriberObj instanceof PullHttpAgent)) {
						PullHttpAgent pa = (PullHttpAgent) subscriberObj;
						pa.readAllForChannel(chStr);
					}
				}
			}
			
			log.debug("All messages cleared");
		} catch (Exception e) {
			log.error("Error in clearing messages");
		}
	}
	
	public void registerAgent(Agent agent) {
		m_agentManager.register(agent);
	}
	
	public Agent getAgent(URI agentURI) {
		return m_agentManager.getAgent(agentURI);
	}
	
	public ContentChannel getChannel(URI channelURI) {
		return m_channelsManager.get(channelURI);
	}
	
	public ContentChannel createChannel(URI channelURI) {
		return m_channelsManager.create(channelURI);
	}
	
	/**
	 * Builds the instance without locking; the field is assigned before `init`, so re-entrant
	 * calls during `init` see it.
	 */
	public static MessagingServer getInstance() {
		if (m_singleton == null) {
			m_singleton = new MessagingServer();
			m_singleton.init();
		}
		return m_singleton;
	}
	
	public Charset charset() {
		return UTF8;
	}
	
}
