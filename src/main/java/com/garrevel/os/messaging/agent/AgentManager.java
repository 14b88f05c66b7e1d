/*
 * Keeps an in-memory registry of agents keyed by URI, reached through a lazily created singleton.
 * Registering a new URI adds the agent to the map and records it in the SPARQL store's agents
 * graph with an INSERT DATA update. Unregistering only removes the agent from the map.
 * readFromStore queries that graph for resources typed as Agent and parses the JSON result through
 * Jena.
 */
package com.garrevel.os.messaging.agent;

import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFactory;
import com.garrevel.os.exceptions.RequestException;
import com.garrevel.os.messaging.MessagingServer;
import com.garrevel.os.rdf.Triplets;
import com.garrevel.os.rdfstore.SPARQLstore;
import com.garrevel.os.utils.URImanager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Contains the list of currently active agents
 *
 */
public class AgentManager
{
	public static final URImanager URIM = new URImanager("http://www.ontology.example/tsc/osmessagingagents");
	
	private static AgentManager m_singleton;
	
	/////////////////////////////
	
	protected Map<URI, Agent> m_agents = new HashMap<URI, Agent>();
	
	/////
	
	private AgentManager()
	{
		
	}
	
	/**
	 * Returns a copy of the key set, so callers can iterate over it or change it without touching
	 * the registry.
	 */
	public Collection<URI> getAgentsURIs(){ return new HashSet<URI>(m_agents.keySet()); }
	
	public void register(Agent agent)
	{
		// A URI that is already present keeps its first agent. A second agent with the same URI is
		// ignored, and nothing is written to the store for it.
		if(!exists(agent.getURI()))
		{
			m_agents.put(agent.getURI(), agent);
		
			writeAgentToStore(agent);
		}
	}
	
	public boolean exists(URI agentURI) { return m_agents.containsKey(agentURI); }
	
	public void unregister(Agent agent) { m_agents.remove(agent.getURI()); }
	
	public Agent getAgent(URI uri) { return m_agents.get(uri); }
	
	public static AgentManager getInstance()
	{
		// The instance is built on the first call and reused on every later call.
		if(m_singleton == null)
		{
			m_singleton = new AgentManager();
		}
		return m_singleton;
	}
	
	// Store - read and write
	
	protected static Map<String, Agent> readFromStore()
	{
		Map<String, Agent> rez = new HashMap<String, Agent>();
		
		SPARQLstore store = MessagingServer.getInstance().getStore();
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		// Selects every subject typed as the ontology's Agent class inside the graph named by the
		// ontology URI.
		String querystr = "SELECT ?agent " +
				"WHERE { " +
				"GRAPH <" + URIM.getOntologyURI() + "> { " +
				"?agent a <" + URIM.getURI("Agent").toString() + "> " +
				"} }";
		
		try
		{
			// The store writes the results as JSON into the byte buffer, which is then read back
			// as a Jena result set.
			store.executeDatasetSPARQL(querystr, baos, "json", null);
			
			ResultSet rs = ResultSetFactory.fromJSON(new ByteArrayInputStream(baos.toByteArray()));
			
			while(rs.hasNext())
			{
				QuerySolution qs = rs.next();
				
				if(qs.contains("agent"))
				{
					qs.get("agent").asResource().getURI();
				}
			}
		}
		catch (RequestException e) { e.printStackTrace(); }
		
		return rez;
	}
	
	protected static void writeAgentToStore(Agent agent)
	{
		try {
		
		SPARQLstore store = MessagingServer.getInstance().getStore();
		
		// With no store configured nothing is written, and the agent stays registered in memory
		// only.
		if(store==null) { return; }
		
		Triplets triplets = new Triplets();
			
			// Adds two triples: an rdf:type link to the Agent class, and a literal holding the
			// agent's Java class name under the same predicate.
			triplets.addObjectTypeTriplet(agent.getURI().toString(), "http://www.w3.org/1999/02/22-rdf-syntax-ns#type", URIM.getURI("Agent").toString());
			
			triplets.addDataTypeTriplet(agent.getURI().toString(), "http://www.w3.org/1999/02/22-rdf-syntax-ns#type", agent.getClass().getName(), null);
			
		StringBuilder b = new StringBuilder();
		
		b.append("INSERT DATA { GRAPH <" + URIM.ontologyURI + "> { ");
		
		b.append(triplets.getTTL());
		
		b.append("} } ");
		
		try
		{
			store.executeDatasetUpdateSPARQL(b.toString());
		} catch (RequestException e) { e.printStackTrace(); }

		} catch (Exception e) { e.printStackTrace(); }
	}

}
