/*
 * Acts as an agent-side HTTP client of a messaging server. Each server operation builds a fresh
 * MessageSender bound to this agent, sets the agenturi header (plus channeluri for channel calls)
 * and POSTs to a path under the server URL. readMessages decodes the binary reply as a
 * Java-serialized queue of messages and accepts only a fixed set of class names; the other calls
 * return or drop the reply text. getSemanticDescription works locally, turning a serialized data
 * set file into Turtle.
 */
package com.garrevel.os.messaging.client;

import com.garrevel.os.dataprocessing.DataSet;
import com.garrevel.os.messaging.MessagingServer;
import com.garrevel.os.messaging.agent.Agent;
import com.garrevel.os.messaging.channel.Message;
import com.garrevel.os.messaging.exception.MsgProcessingException;
import com.garrevel.os.messaging.exception.MsgReceivingException;
import com.garrevel.os.messaging.utils.MessageSender;
import com.garrevel.os.semantic.SemanticDataBuilder;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.io.IOUtils;

public class MessagingClient extends Agent {

	/**
	 * The classes of a serialized queue of messages
	 */
	protected static final Set<String> MESSAGES_CLASSES = new HashSet<String>(Arrays.asList(
			LinkedList.class.getName(), Message.class.getName(), URI.class.getName(), byte[].class.getName()));
	
	/**
	 * Request URLs are this value followed by "/messaging/...", so a server URL S gives
	 * S/messaging/channel/read.
	 */
	protected String m_serverURL = null;	
	
	public MessagingClient(String serverURL, String clientURI) {
		// URI.create throws IllegalArgumentException for a malformed clientURI, before the server
		// URL is stored.
		super(URI.create(clientURI));
		m_serverURL = serverURL;
	}
	 
	/**
	 * Returns null for an empty reply and the deserialized queue otherwise; any decoding failure
	 * is logged and rethrown as IOException.
	 */
	public Queue<Message> readMessages(URI channelURI) throws IOException {

		MessageSender sender = new MessageSender(this);
		sender.setHeader("channeluri", channelURI.toString());
		sender.setHeader("agenturi", getURI().toString());
		
		// The binary send is used because the body is an object stream, not text.
		byte[] rezBin = sender.sendMessageBin(m_serverURL + "/" 
				+ "messaging" + "/" 
				+ "channel" + "/" + "read", null);

		Queue<Message> rez = null;
		
		// the server answers nothing when there are no messages
		if (rezBin.length == 0) {
			return null;
		}
		
		try {			
			// only the classes of a queue of messages are read
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(rezBin)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// LinkedList is the only collection listed, so a stream holding an ArrayDeque
					// fails with InvalidClassException even though it is a Queue.
					if (!MESSAGES_CLASSES.contains(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Not a class of a queue of messages");
					}
					return super.resolveClass(desc);
				}
			};
			
			try {
				
				// At runtime the cast checks only Queue. A stream whose top object is a single
				// Message passes the filter but throws ClassCastException, which the outer catch
				// turns into IOException.
				rez = (Queue<Message>) ois.readObject();
			} catch (ClassNotFoundException e) {
				
				throw new IOException("Object is not of expected type. Error " + e);
			}
		} catch (Exception e) {
			
			// This catch also wraps the IOException thrown just above, so its text is nested
			// twice.
			log.error("Error in reading message as object input stream. Error " + e);
			throw new IOException("Messages could not be read. Error " + e);
		}
		
		return rez;
	}

	/**
	 * Has no effect; this class obtains messages only through readMessages.
	 */
	@Override
	public void receive(Message message) throws MsgReceivingException, MsgProcessingException {
		// nothing to do	
	}

	/**
	 * Uses the plural channels/add path, unlike the per-channel calls, and discards the reply.
	 */
	public void createChannel(URI channelURI) throws IOException {
		
		MessageSender sender = new MessageSender(this);
		sender.setHeader("channeluri", channelURI.toString());
		sender.setHeader("agenturi", getURI().toString());
		sender.sendMessage(m_serverURL + "/" 
									+ "messaging" + "/" 
									+ "channels" + "/" + "add", null);
	}
	
	
	public String publish(URI channelURI, String content) throws IOException {
		
		MessageSender sender = new MessageSender(this);
		sender.setHeader("channeluri", channelURI.toString());
		sender.setHeader("agenturi", getURI().toString());
		
		return sender.sendMessage(m_serverURL + "/" 
				+ "messaging" + "/" 
				+ "channel" + "/" + "publish", content);
	}

	public String subscribe(URI channelURI) throws IOException {
		
		MessageSender sender = new MessageSender(this);
		sender.setHeader("channeluri", channelURI.toString());
		sender.setHeader("agenturi", getURI().toString());
		
		return sender.sendMessage(
				m_serverURL + "/" + "messaging" + "/" + "channel" + "/" + "subscribe", null);
	}

	public void register() throws IOException {
		
		MessageSender sender = new MessageSender(this);
		sender.setHeader("agenturi", getURI().toString());
		sender.sendMessage(m_serverURL + "/" 
							+ "messaging" + "/" 
							+ "agents" + "/" + "register", null);

	}
	

	/**
	 * Reads the whole file with MessagingServer.UTF8 and closes it before parsing. Returns the
	 * Turtle that the shared SemanticDataBuilder builds from the DataSet with URIM.
	 */
	public String getSemanticDescription(String source) throws FileNotFoundException, IOException {

		String dataStr = null;
		try (FileInputStream fis = new FileInputStream(source)) {
			dataStr = IOUtils.toString(fis, MessagingServer.UTF8);
		}
		DataSet dataSet = DataSet.deserializeFromString(dataStr);
		
		return SemanticDataBuilder.getInstance().buildFromDataset(dataSet, URIM).getTTL();
	}

}
