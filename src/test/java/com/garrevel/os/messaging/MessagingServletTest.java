/*
 * Drives the messaging servlet end to end against the shared embedded webapp, through real agent
 * clients and raw requests. Registering gives an agent identity; creating and subscribing link it
 * to a channel; publishing queues messages, which the subscriber reads. Each publish is also
 * recorded in the RDF store, where the tests check it with ASK queries. The server and store stay
 * alive across tests, so each test uses its own agent names and channel URIs to keep their data
 * apart.
 */
package com.garrevel.os.messaging;

import static com.garrevel.os.WebappServer.ask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garrevel.os.WebappServer;
import com.garrevel.os.messaging.agent.AgentManager;
import com.garrevel.os.messaging.channel.ContentChannelWithStore;
import com.garrevel.os.messaging.channel.Message;
import com.garrevel.os.messaging.client.MessagingClient;
import com.garrevel.os.messaging.utils.MessageSender;
import com.garrevel.os.rdfstore.SPARQLstoreClient;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class MessagingServletTest {

	/**
	 * Set once before the tests run; every helper builds its request URLs from it.
	 */
	protected static String m_url;
	
	@BeforeClass
	public static void start() throws Exception {
		m_url = WebappServer.getURL();
	}
	
	/**
	 * Agent URIs are built from the name under one fixed prefix. A test must register an agent
	 * before it publishes, since unregistered publishers are refused.
	 */
	protected static MessagingClient register(String name) throws Exception {
		MessagingClient client = new MessagingClient(m_url, "http://ex.org/agents/" + name);
		client.register();
		return client;
	}
	
	/**
	 * Registers an agent that subscribes to the channel, created if new
	 */
	protected static MessagingClient subscribe(String name, URI channel) throws Exception {
		MessagingClient subscriber = register(name);
		subscriber.createChannel(channel);
		subscriber.subscribe(channel);
		return subscriber;
	}
	
	/**
	 * Sends a request with the given headers (null leaves it out) and returns the lines of the answer
	 */
	protected static List<String> send(String path, URI agentURI, URI channelURI) throws Exception {
		// This client only carries the request. The optional headers decide whether a list is
		// filtered by agent or by channel.
		MessageSender sender = new MessageSender(new MessagingClient(m_url, "http://ex.org/agents/sender"));
		if (agentURI != null) {
			sender.setHeader(MessagingServlet.HEADER_AGENT_URI, agentURI.toString());
		}
		if (channelURI != null) {
			sender.setHeader(MessagingServlet.HEADER_CHANNEL_URI, channelURI.toString());
		}
		// Trimming first makes a blank answer an empty list rather than [""]. The split takes both
		// line endings, so "a\r\nb\n" becomes [a, b].
		String rez = sender.sendMessage(m_url + "/messaging/" + path, null).trim();
		return rez.isEmpty() ? Arrays.<String>asList() : Arrays.asList(rez.split("\\r?\\n"));
	}
	
	@Test
	public void agentsRegisterAndList() throws Exception {
		MessagingClient agent = register("listed");
		assertTrue(send("agents/list", null, null).contains(agent.getURI().toString()));
		// A URI that never registered must not show up in the list.
		assertFalse(send("agents/list", null, null).contains("http://ex.org/agents/unregistered"));
	}
	
	@Test
	public void channelsAddAndList() throws Exception {
		MessagingClient reader = register("channelreader");
		MessagingClient other = register("channelother");
		URI subscribed = URI.create("http://ex.org/channels/listed1");
		URI notSubscribed = URI.create("http://ex.org/channels/listed2");
		reader.createChannel(subscribed);
		reader.createChannel(notSubscribed);
		reader.subscribe(subscribed);
		
		List<String> all = send("channels/list", null, null);
		assertTrue(all.contains(subscribed.toString()));
		assertTrue(all.contains(notSubscribed.toString()));
		// With an agent header, channels/list returns only that agent's subscriptions. The agent
		// with none gets an empty list, which relies on send turning a blank answer into an empty
		// list.
		assertEquals(Arrays.asList(subscribed.toString()), send("channels/list", reader.getURI(), null));
		assertEquals(Arrays.asList(), send("channels/list", other.getURI(), null));
		// With a channel header, agents/list returns that channel's subscribers, here only the
		// reader.
		assertEquals(Arrays.asList(reader.getURI().toString()), send("agents/list", null, subscribed));
	}
	
	@Test
	public void subscriberReadsEachPublishedMessageOnce() throws Exception {
		URI channel = URI.create("http://ex.org/channels/news");
		MessagingClient publisher = register("publisher");
		MessagingClient subscriber = subscribe("subscriber", channel);
		publisher.publish(channel, "first");
		publisher.publish(channel, "second");
		
		// Both messages come back in publish order, each carrying its sender and its channel.
		Queue<Message> messages = subscriber.readMessages(channel);
		assertEquals(2, messages.size());
		Message first = messages.poll();
		assertEquals("first", first.getTextContent());
		assertEquals(publisher.getURI(), first.getFrom());
		assertEquals(channel, first.getChannel());
		assertEquals("second", messages.poll().getTextContent());
		// A second read returns null instead of an empty queue, which shows that reading consumes
		// the messages.
		assertNull(subscriber.readMessages(channel));
		
		MessagingClient stranger = new MessagingClient(m_url, "http://ex.org/agents/stranger");
		// An unregistered publisher gets a text refusal rather than an exception, and nothing
		// reaches the subscriber.
		assertTrue(stranger.publish(channel, "intruder").contains("is not registered to the system"));
		assertNull(subscriber.readMessages(channel));
	}
	
	@Test
	public void publishedMessagesAndAgentsAreRecordedInTheStore() throws Exception {
		URI channel = URI.create("http://ex.org/channels/recorded");
		MessagingClient publisher = register("recordedpublisher");
		MessagingClient subscriber = subscribe("recordedsubscriber", channel);
		// The backslash and the apostrophe test escaping into the store. The Java text holds
		// C:\data with one backslash, and the query below writes it as the SPARQL escape \\ to
		// match it.
		publisher.publish(channel, "kept in C:\\data for the agents'");
		
		String ns = ContentChannelWithStore.URIM.getOntologyNamespace().toString();
		// The channel URI names the graph. The message is typed Message and holds its content and
		// publisher. A separate MsgPublished node links back to it and names the recipient.
		assertEquals("true", ask("ASK { GRAPH <" + channel + "> { "
				+ "?m a <" + ns + "Message> ; <" + ns + "content> \"kept in C:\\\\data for the agents'\" ; <" + ns + "hasPublisher> <" + publisher.getURI() + "> . "
				+ "?p a <" + ns + "MsgPublished> ; <" + ns + "forMessage> ?m ; <" + ns + "publishedTo> <" + subscriber.getURI() + "> } }"));
		// Registered agents are typed Agent in the agent manager's ontology graph.
		assertEquals("true", ask("ASK { GRAPH <" + AgentManager.URIM.getOntologyURI() + "> { "
				+ "<" + subscriber.getURI() + "> a <" + AgentManager.URIM.getURI("Agent") + "> } }"));
	}
	
	@Test
	public void datasetResetClearsMessagesAndItsGraph() throws Exception {
		URI channel = URI.create("http://ex.org/channels/reset");
		MessagingClient publisher = register("resetpublisher");
		MessagingClient subscriber = subscribe("resetsubscriber", channel);
		publisher.publish(channel, "queued");
		
		// A fresh servlet instance is used only to map the dataset id to the graph name the reset
		// will clear.
		String graph = new MessagingServlet().getGraphURIforDataset("ds1");
		SPARQLstoreClient store = new SPARQLstoreClient(m_url + "/rdfstore");
		// Triples go into the dataset graph and into an unrelated graph, so the test can show that
		// the reset touches only the first.
		store.executeDatasetUpdateSPARQL("INSERT DATA { GRAPH <" + graph + "> { <http://ex.org/r> <http://ex.org/p> \"x\" } "
				+ "GRAPH <http://ex.org/kept> { <http://ex.org/r> <http://ex.org/p> \"x\" } }");
		
		// The reset must drop pending channel messages as well as the dataset graph, while the
		// unrelated graph survives.
		send("dataset/reset/ds1", null, null);
		assertNull(subscriber.readMessages(channel));
		assertEquals("false", ask("ASK { GRAPH <" + graph + "> { ?s ?p ?o } }"));
		assertEquals("true", ask("ASK { GRAPH <http://ex.org/kept> { ?s ?p ?o } }"));
	}
	
	@Test
	public void serverWritesItsLogFile() throws Exception {
		register("logged");
		// The log is written inside the temporary copy of the webapp, not under src.
		File logFile = new File(WebappServer.getWebappDir(), "WEB-INF/logs/os.log");
		assertTrue(FileUtils.readFileToString(logFile, "UTF-8").contains("Registering agent with URI http://ex.org/agents/logged"));
	}
}
