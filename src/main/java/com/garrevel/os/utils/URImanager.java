package com.garrevel.os.utils;

import java.net.URI;
import java.util.UUID;

/**
 * Manager of Uniform Resource Identifiers (URI));
 * The manager keeps the ontology URI and manufactures different types of 
 * URIs with this ontology URI
 */

public class URImanager {

	public URI ontologyURI = null;
	
	
	public URImanager(String ontURI)
	{
		ontologyURI = URI.create(ontURI);
	}

	public URI getOntologyURI() {
		return ontologyURI;
	}
	
	/**
	 * ontology namespace is ontologyURI + "/"
	 * @return
	 */	
	public URI getOntologyNamespace() {
		// This appends "/" without checking, so an ontology URI that already ends in "/" gives
		// "//".
		return URI.create(getOntologyURI()+"/");
	}
	
	/**
	 *  generate random URI
	 *  getOntologyURI() + "/" + guid
	 * @return
	 */
	public URI getRandomURI() {
		UUID guid = UUID.randomUUID();					
		return getURI(guid.toString()); 
	}
	
	/**
	 * create URI with specified name (URI/name)
	 * @param name
	 * @return
	 */
	public URI getURI(String name) {
		// The name is inserted unescaped, so URI.create throws IllegalArgumentException for
		// characters such as spaces. Random UUID names use only hex digits and hyphens.
		return URI.create(getOntologyNamespace() + name);
	}
	
	

	
}
