/*
 * A channel that records each delivery attempt to a subscriber in an RDF store, in a named graph
 * whose URI equals the channel URI. For each delivery it writes a Message node with the publisher
 * and the text content. It also writes a new publication node linking the message, the time and
 * the subscriber, all sent as one INSERT DATA update. When no store is configured, delivery still
 * happens and nothing is recorded.
 */
package com.garrevel.os.messaging.channel;

import com.garrevel.os.exceptions.RequestException;
import com.garrevel.os.messaging.MessagingServer;
import com.garrevel.os.messaging.agent.Publisher;
import com.garrevel.os.rdf.DataPropertyTriplet;
import com.garrevel.os.rdf.Triplets;
import com.garrevel.os.rdfstore.SPARQLstore;
import com.garrevel.os.utils.URImanager;

import java.net.URI;
import java.util.Date;

public class ContentChannelWithStore extends ContentChannel
{
	public static final URImanager URIM = new URImanager("http://www.ontology.example/tsc/osmessaging");
	
	///////////////////////////////////////////
	
	protected URI m_chGraphURI=null;
	
	protected ContentChannelWithStore(URI uri)
	{
		super(uri); m_chGraphURI = uri;
	}
	
	protected void writeToStore(Message msg, Publisher publisher, URI subscriberURI)
	{
		try
		{
		
	SPARQLstore store = MessagingServer.getInstance().getStore();
	
	if(store==null) { return; }
	
	Date now = new Date();
	
	// The timestamp is taken when the record is written, not when the message was created.
	String nowStr = DataPropertyTriplet.getDateRepresentation(now);
			
	Triplets triplets = new Triplets();
	
		// Message
		
		triplets.addObjectTypeTriplet(msg.getURI().toString(), "http://www.w3.org/1999/02/22-rdf-syntax-ns#type", URIM.getURI("Message").toString());
	
		triplets.addObjectTypeTriplet(msg.getURI().toString(), URIM.getURI("hasPublisher").toString(), publisher.getURI().toString());
		triplets.addDataTypeTriplet(msg.getURI().toString(), URIM.getURI("content").toString(), msg.getTextContent(), null);
		
		// Msg published
		
		String pubid = URIM.getRandomURI().toString();
		triplets.addObjectTypeTriplet(pubid, "http://www.w3.org/1999/02/22-rdf-syntax-ns#type", URIM.getURI("MsgPublished").toString());
		triplets.addObjectTypeTriplet(pubid, URIM.getURI("forMessage").toString(), msg.getURI().toString());
		triplets.addDataTypeTriplet(pubid, URIM.getURI("atTime").toString(), nowStr, null);
		triplets.addObjectTypeTriplet(pubid, URIM.getURI("publishedTo").toString(), subscriberURI.toString());
	
	StringBuilder queryBuilder = new StringBuilder();
	
	queryBuilder.append("INSERT DATA { GRAPH <" + m_chGraphURI + "> { ");
	queryBuilder.append(triplets.getTTL());
	queryBuilder.append("} }");
	
	try
	{
		store.executeDatasetUpdateSPARQL(queryBuilder.toString());
	} catch (RequestException e) { e.printStackTrace(); }
	
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	////////////////////////////////////

	/**
	 * Forward the message to the provided subscriber
	 * @param message
	 * @param publisher
	 * @param subscriberURI
	 */
	@Override
	public void publishTo(final Message message, final Publisher publisher, final URI subscriberURI)
	{
		// Delivery runs first and the store write follows it, even when the subscriber was not
		// found or delivery failed, because the parent publishTo only logs those cases.
		super.publishTo(message, publisher, subscriberURI);
		
		// Create the Message, Publication triplets description
		
		writeToStore(message, publisher, subscriberURI);
	}
}
