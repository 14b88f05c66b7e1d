/*
 * HTTP front end for `MessagingServer` that decodes `/{resource}/{operation}/{subresource}` from
 * the path info and takes agent and channel URIs from headers. Channel requests create and list
 * channels, publish a request body, subscribe, and let pull agents drain their queued messages.
 * Agent requests register an HTTP agent as a `PullHttpAgent` and list agents or subscribers. A
 * dataset reset clears every pull queue and empties the dataset's RDF graph. Listing output is one
 * URI per line; reads return a Java-serialized queue of messages.
 */
package com.garrevel.os.messaging;

import com.hp.hpl.jena.query.ParameterizedSparqlString;
import com.garrevel.os.exceptions.RequestException;
import com.garrevel.os.messaging.agent.Agent;
import com.garrevel.os.messaging.agent.PullHttpAgent;
import com.garrevel.os.messaging.channel.ContentChannel;
import com.garrevel.os.messaging.channel.Message;
import com.garrevel.os.messaging.exception.MsgPublishingException;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Collections;
import java.util.Queue;
import java.util.Set;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class MessagingServlet extends HttpServlet {
	
	public static final Logger log = Logger.getLogger(MessagingServlet.class);
	
	public static final String SERVLET_MAPPING_NAME = "messaging";
	
	/*
	 * Configuration
	 */
	public static final String INIT_PARAM_SPECTRUM_SENSOR = "spectrumSensor";
	public static final String INIT_PARAM_SPECTRUM_SENSOR_VAL_BANDWIDTH = "bandwidth";
	
	public static final Charset UTF8 = Charset.forName("UTF-8");
	
	
	public static final String HEADER_AGENT_URI = "agenturi";
	public static final String HEADER_CHANNEL_URI = "channeluri";
	
	public static final String RESOURCE_CHANNEL = "channel";
	public static final String RESOURCE_CHANNELS = "channels";
	public static final String RESOURCE_AGENTS = "agents";
	public static final String RESOURCE_DATASET = "dataset";
	
	public static final String RES_CHANNEL_OP_PUBLISH = "publish";
	public static final String RES_CHANNEL_OP_SUBSCRIBE = "subscribe";
	public static final String RES_CHANNEL_OP_READ = "read";
	public static final String RES_CHANNELS_OP_ADD = "add";
	public static final String RES_CHANNELS_OP_LIST = "list";
	public static final String RES_DATASET_OP_RESET = "reset";
	public static final String RES_AGENTS_OP_REGISTER = "register";
	public static final String RES_AGENTS_OP_LIST = "list";
	
	protected static MessagingServer m_server = null;
	
	@Override
	public void init() {
		m_server = MessagingServer.getInstance();
		
		// register files path
		String relativeWebPath = "/WEB-INF/files/";
		File filesPath = new File(getServletContext().getRealPath(relativeWebPath));
		if (!filesPath.exists()) {
			filesPath.mkdir();
		}
		m_server.m_filesPath = filesPath.getAbsolutePath();
	}
	
	@Override
	public void destroy() {
	}
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		doIncoming(request, response);
	}

	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		doIncoming(request, response);
	}

	
	/**
	 * Both GET and POST come here, so the HTTP method does not change the outcome. Unmatched
	 * resources or operations end with an empty response.
	 */
	public void doIncoming(HttpServletRequest request, HttpServletResponse response) throws IOException {
		OutputStream out = response.getOutputStream();
		ServletInputStream inputStream = request.getInputStream();
		
		String requestPath = request.getPathInfo();
		
		//Path must be of the following form:
		// /{resource}/operation/{subresource}
		String requestPathParts[] = {""};
		// Without path info, the single empty part leaves the resource "" and nothing matches.
		if (requestPath != null) {
			// The leading '/' yields an empty first element, so "/channel/read/x" gives ["",
			// "channel", "read", "x"]. Index 0 is skipped below.
			requestPathParts = requestPath.split("/");
		}
		
		// get parameters
		String resource = "";
		String operation = "";
		String subRes = null;
		
		for (int i = 0; i < requestPathParts.length; i++) {
			String requestpart = requestPathParts[i];
			if (i == 1) resource = requestpart; else
			if (i == 2) operation = requestpart; else
			if (i == 3) subRes = requestpart;
		}

		
		URI agentURI = null;
		if (request.getHeader(HEADER_AGENT_URI) != null) {
			// `URI.create` throws `IllegalArgumentException` on malformed header text.
			agentURI = URI.create(request.getHeader(HEADER_AGENT_URI));
		}
		
		URI channelURI = null;
		if (request.getHeader(HEADER_CHANNEL_URI) != null) {
			channelURI = URI.create(request.getHeader(HEADER_CHANNEL_URI));
		}
		
		log.debug("Request for path " + requestPath + "(agent " + agentURI + ", channel " + channelURI + ")");
		if (resource.equals(RESOURCE_CHANNELS)) {
			if (operation.equals(RES_CHANNELS_OP_ADD)) {
				m_server.m_channelsManager.create(channelURI);
			} else if (operation.equals(RES_CHANNELS_OP_LIST)) {
				
				// Without an agent header every channel is printed; with one, only the channels
				// that list that URI as a subscriber are printed.
				if (agentURI == null) {
					// list all channels
					Collection<URI> existingChannels = m_server.m_channelsManager.getAllChannels();
					
					PrintStream pout = new PrintStream(out);
					for (URI cURI : existingChannels) {
						pout.println(cURI);
					}
					return;
				} else {
					// list all channels that the agent is subscribed to
					Collection<URI> existingChannels = m_server.m_channelsManager.getAllChannels();
					
					PrintStream pout = new PrintStream(out);
					for (URI cURI : existingChannels) {
						ContentChannel channel = m_server.getChannel(cURI);
						if (channel.isSubscribed(agentURI)) {
							pout.println(cURI);
						}
					}
					return;
				}
			}
			
		} else if (resource.equals(RESOURCE_CHANNEL)) {
			
			// operations on a channel
			if (operation.equalsIgnoreCase(RES_CHANNEL_OP_PUBLISH)) {
				try {
					// The request body becomes the message payload. Failures are rethrown as
					// `IOException` and left for the container to report.
					m_server.publish(inputStream, channelURI, agentURI);
				} catch (MsgPublishingException e) {
					throw new IOException(e.getMessage());
				}
			}
			
			// subscribe to a channel
			if (operation.equalsIgnoreCase(RES_CHANNEL_OP_SUBSCRIBE)) {
				m_server.subscribe(channelURI, agentURI);
			}
			
			
			if (operation.equals(RES_CHANNEL_OP_READ)) {
				if (agentURI == null) {
					throw new IOException("Agent URI is missing");
				}
				if (channelURI == null) {
					throw new IOException("Channel URI is missing");
				}
				
				Agent reader = m_server.m_agentManager.getAgent(agentURI);
				
				log.debug("Reading message for agent " + agentURI);
				
				if (reader instanceof PullHttpAgent) {
					log.debug("Reading message for agent " + agentURI + " as Pull agent");
					PullHttpAgent pullAgent = (PullHttpAgent) reader;
					// Draining removes the messages, so a second read returns only messages
					// published since. A null result writes an empty body.
					Queue<Message> messages = pullAgent.readAllForChannel(channelURI);
					if (messages != null) {
						log.debug("Agent " + agentURI + " has " + messages.size());
						// The queue is sent with Java serialization, so the client must
						// deserialize it as a `Queue` of `Message`.
						ObjectOutputStream oos = new ObjectOutputStream(out);
						oos.writeObject(messages);
						oos.flush();
						oos.close();
					}
				} else {
					throw new IOException("Message reading is not allowed for agent");
				}
				
			}
			
			
		} else if (resource.equals(RESOURCE_AGENTS)) {
			// agent registration
			if (operation.equals(RES_AGENTS_OP_REGISTER)) {
				log.debug("Registering agent with URI " + agentURI);
				
				// refresh anyway
				Agent currAgent = m_server.m_agentManager.getAgent(agentURI);
				if (currAgent != null) {
					m_server.m_agentManager.unregister(currAgent);
				}
				
				// register a new agent
				Agent agent = new PullHttpAgent(agentURI);
				m_server.registerAgent(agent);
			}
			
			// list all agents or the subscribers of a channel
			if (operation.equals(RES_AGENTS_OP_LIST)) {
				log.debug("Listing agents");
				
				PrintStream ps = new PrintStream(out);
				// Without a channel header all registered agent URIs are printed; otherwise the
				// channel's subscribers are printed.
				if (channelURI == null) {
					Collection<URI> agentURIs = m_server.m_agentManager.getAgentsURIs();
					for (URI currAgent : agentURIs) {
						ps.println(currAgent);
					}
					return;
				} else {
					ContentChannel channel = m_server.getChannel(channelURI);
					
					// a channel that does not exist has no subscribers
					Set<URI> subs = channel == null ? Collections.<URI>emptySet() : channel.getSubsribers();
					for (URI currAgent : subs) {
						ps.println(currAgent);
					}
					return;
				}
				
			}
		} else if (resource.equals(RESOURCE_DATASET)) {
			// clear the queued messages and the dataset's graph
			if (operation.equals(RES_DATASET_OP_RESET)) {
				log.debug("Resetting dataset " + subRes);
				// Queues are cleared before the graph, so no reader gets messages from before the
				// reset.
				m_server.clearAllMessages();
				try {
					// the graph URI is set as a parameter, which refuses a value that ends the IRI
					ParameterizedSparqlString update = new ParameterizedSparqlString("CLEAR SILENT GRAPH ?graph");
					update.setIri("graph", getGraphURIforDataset(subRes));
					// The update runs against the store that `SPARQLstoreServlet` holds; its
					// `RequestException` is rethrown as `IOException`.
					m_server.getStore().executeDatasetUpdateSPARQL(update.toString());
				} catch (RequestException e) {
					throw new IOException(e.getMessage());
				}
			}
		}

		
	}
	
	
	/**
	 * Sets status 500 and writes the exception message encoded with the platform default charset.
	 */
	protected void writeExceptionToResponse(Exception e, OutputStream out, HttpServletResponse response) throws IOException {
		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		out.write(e.getMessage().getBytes());
	}
	

	/**
	 * Appends the dataset name to a fixed base IRI; "ds1" gives that base followed by "ds1".
	 */
	public String getGraphURIforDataset(String dsName) {
		return "http://www.graphstore.example/resources/" + dsName;
	}
	

}
