/*
 * Tests the HTTP client of the RDF store against the rdfstore servlet of the shared webapp. It
 * covers updates and queries in several output formats, how failed requests map to exceptions,
 * named queries with arguments, and reloading the ontology. One client serves all tests, and each
 * test writes to its own graph so their data does not mix.
 */
package com.garrevel.os.rdfstore;

import static com.garrevel.os.WebappServer.ask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.garrevel.os.WebappServer;
import com.garrevel.os.exceptions.NotFoundException;
import com.garrevel.os.exceptions.RequestException;
import com.garrevel.os.exceptions.ServerError;
import com.garrevel.os.servlet.ServletClient.RequestType;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class SPARQLstoreClientTest {

	protected static SPARQLstoreClient m_store;
	
	@BeforeClass
	public static void start() throws Exception {
		m_store = new SPARQLstoreClient(WebappServer.getURL() + "/rdfstore");
	}
	
	/**
	 * Writes the answer into a buffer and decodes it as UTF-8; the null last argument is passed on
	 * unchanged.
	 */
	protected static String query(String query, String outFormat) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		m_store.executeDatasetSPARQL(query, out, outFormat, null);
		return out.toString("UTF-8");
	}
	
	@Test
	public void updateThenQueryAsJsonCsvAndRdf() throws Exception {
		m_store.executeDatasetUpdateSPARQL("INSERT DATA { GRAPH <http://ex.org/g1> { <http://ex.org/a> <http://ex.org/p> \"v1\" } }");
		
		// The JSON answer is parsed back with Jena so the test can check the bound subject, not
		// just the text.
		ResultSet rs = ResultSetFactory.fromJSON(new ByteArrayInputStream(
				query("SELECT ?s ?o WHERE { GRAPH <http://ex.org/g1> { ?s <http://ex.org/p> ?o } }", "json").getBytes("UTF-8")));
		assertTrue(rs.hasNext());
		assertEquals("http://ex.org/a", rs.next().getResource("s").getURI());
		assertFalse(rs.hasNext());
		
		String csv = query("SELECT ?s ?o WHERE { GRAPH <http://ex.org/g1> { ?s ?p ?o } }", "csv");
		// CSV has a header row and CRLF line endings, and writes the literal v1 without quotes.
		assertEquals("s,o\r\nhttp://ex.org/a,v1\r\n", csv);
		
		// The rdf format is expected to produce RDF/XML.
		assertTrue(query("SELECT ?s ?o WHERE { GRAPH <http://ex.org/g1> { ?s ?p ?o } }", "rdf").contains("<rdf:RDF"));
	}
	
	@Test
	public void failedRequestsThrow() throws Exception {
		assertEquals("Query is update not select", assertThrows(RequestException.class, () -> query("SELECT WHERE { ?s", "json")).getMessage());
		// An unreachable SERVICE endpoint and a truncated update must both come back as
		// RequestException.
		assertThrows(RequestException.class, () -> query("SELECT * WHERE { SERVICE <http://localhost:1/sparql> { ?s ?p ?o } }", "json"));
		assertThrows(RequestException.class, () -> m_store.executeDatasetUpdateSPARQL("INSERT DATA { <http://ex.org/a> "));
		
		Map<String, String> args = new HashMap<String, String>();
		// A request with no parameters is rejected. So is a query sent together with a
		// default-graph parameter.
		assertThrows(RequestException.class, () -> m_store.sendRequest(args, "", RequestType.POST));
		args.put(RDFstoreServlet.REQUEST_PARAM_QUERY, "SELECT * WHERE { ?s ?p ?o }");
		args.put(RDFstoreServlet.REQUEST_PARAM_DEFAULT_GRAPHS, "http://ex.org/g1");
		assertThrows(RequestException.class, () -> m_store.sendRequest(args, "", RequestType.POST));
		
		// With nothing answering at the base URL, the failure appears as an unchecked
		// RuntimeException.
		assertThrows(RuntimeException.class, () -> new SPARQLstoreClient("http://localhost:1/rdfstore").getExistingQueries());
	}
	
	@Test
	public void namedQueriesOnAFreshStore() throws Exception {
		m_store.setQueryContent("byval", "SELECT ?s WHERE { GRAPH <http://ex.org/g2> { ?s <http://ex.org/p> ?val } }");
		m_store.setQueryContent("addval", "INSERT DATA { GRAPH <http://ex.org/g2> { <http://ex.org/b> <http://ex.org/p> ?val } }");
		assertTrue(m_store.getExistingQueries().contains("byval"));
		assertTrue(m_store.getExistingQueries().contains("addval"));
		
		Map<String, String> args = new HashMap<String, String>();
		args.put("val", "\"v2\"");
		// The stored text can come back with surrounding whitespace, so it is trimmed before the
		// exact match.
		assertEquals("SELECT ?s WHERE { GRAPH <http://ex.org/g2> { ?s <http://ex.org/p> \"v2\" } }", m_store.getQueryContent("byval", args).trim());
		
		// Before addval runs, nothing in g2 matches, so the lookup starts out empty.
		assertFalse(m_store.executeQuery("byval", args).hasNext());
		m_store.executeUpdateQuery("addval", args);
		ResultSet rs = m_store.executeQuery("byval", args);
		assertEquals("http://ex.org/b", rs.next().getResource("s").getURI());
		assertFalse(rs.hasNext());
		
		// Unknown query names raise NotFoundException for both running and reading.
		assertThrows(NotFoundException.class, () -> m_store.executeQuery("nosuchquery", args));
		assertThrows(NotFoundException.class, () -> m_store.getQueryContent("nosuchquery"));
		String tooLongName = String.join("", Collections.nCopies(300, "q"));
		// A 300-character name is refused with ServerError.
		assertThrows(ServerError.class, () -> m_store.setQueryContent(tooLongName, "SELECT * WHERE { ?s ?p ?o }"));
	}
	
	@Test
	public void ontologyIsLoadedAtStartAndOnResetData() throws Exception {
		// The graph is named by the ontology file's URL, which WebappServer passes to the servlet
		// as resetOntos.
		String graph = WebappServer.getOntologyURL();
		String fileTriple = "ASK { GRAPH <" + graph + "> { <http://ex.org/onto#Sensor> <http://www.w3.org/2000/01/rdf-schema#label> \"Sensor\" } }";
		String extraTriple = "ASK { GRAPH <" + graph + "> { <http://ex.org/onto#Extra> ?p ?o } }";
		assertEquals("true", ask(fileTriple));
		
		m_store.executeDatasetUpdateSPARQL("INSERT DATA { GRAPH <" + graph + "> { <http://ex.org/onto#Extra> <http://ex.org/p> \"x\" } }");
		assertEquals("true", ask(extraTriple));
		
		// Opening and closing the stream is enough to send the GET that triggers the reset.
		InputStream in = new URL(WebappServer.getURL() + "/rdfstore/resetData").openStream();
		in.close();
		// After the reset the graph again holds exactly the file's content: the original triple
		// returns and the added one is gone.
		assertEquals("true", ask(fileTriple));
		assertEquals("false", ask(extraTriple));
	}
}
