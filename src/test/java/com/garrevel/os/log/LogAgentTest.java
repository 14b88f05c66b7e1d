/*
 * Checks that the server's log agent does not block the messaging path once its message queue is
 * full. The test overfills the queue, checks that it stays capped, and then checks that a new
 * channel still delivers a published message.
 */
package com.garrevel.os.log;

import static org.junit.Assert.assertEquals;

import com.garrevel.os.WebappServer;
import com.garrevel.os.messaging.MessagingServer;
import com.garrevel.os.messaging.agent.Agent;
import com.garrevel.os.messaging.channel.Message;
import com.garrevel.os.messaging.client.MessagingClient;

import java.net.URI;

import org.junit.Test;

public class LogAgentTest {

	@Test
	public void fullLogQueueDoesNotStopPublishing() throws Exception {
		MessagingClient client = new MessagingClient(WebappServer.getURL(), "http://ex.org/agents/logreader");
		client.register();
		
		// the server's own log agent, the one that gets every publish
		LogAgent logAgent = (LogAgent) MessagingServer.getInstance().getAgent(Agent.URIM.getURI(LogAgent.class.getSimpleName()));
		// The loop runs MSG_QUEUE_SIZE + 1 times, so one receive arrives after the queue is full.
		// With a size of 3, four receives still leave three queued, as the next assertion expects.
		for (int i = 0; i <= LogAgent.MSG_QUEUE_SIZE; i++) {
			logAgent.receive(new Message("log".getBytes(), logAgent.getURI()));
		}
		assertEquals(LogAgent.MSG_QUEUE_SIZE, logAgent.m_msgQueue.size());
		
		URI channel = URI.create("http://ex.org/channels/afterfulllog");
		client.createChannel(channel);
		client.subscribe(channel);
		client.publish(channel, "still delivered");
		// Delivery after the overfill is the point of the test: a blocked log agent would stop
		// this publish from reaching the subscriber.
		assertEquals("still delivered", client.readMessages(channel).peek().getTextContent());
	}
}
