/*
 * Agent base for components that turn a raw string into a `DataSet`; subclasses supply `process`.
 */
package com.garrevel.os.dataprocessing;

import com.garrevel.os.messaging.agent.Agent;

import java.net.URI;

public abstract class DataProcessor extends Agent {

	public DataProcessor(URI publisherURI) {
		super(publisherURI);
	}
	
	public abstract DataSet process(String input) throws Exception;
	
}
