/*
 * Exercises the store directly on a temporary folder, without the servlet. Each test calls init,
 * stores named queries, runs them with variable arguments, and calls destroy in a finally block so
 * the store is released even when an assertion fails.
 */
package com.garrevel.os.rdfstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.garrevel.os.exceptions.RequestException;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFormatter;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JenaSPARQLstoreTest {

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();
	
	@Test
	public void namedQueriesRunWithTheirArguments() throws Exception {
		JenaSPARQLstore store = new JenaSPARQLstore(m_folder.getRoot().getPath());
		store.init();
		try {
			store.executeDatasetUpdateSPARQL("INSERT DATA { GRAPH <http://ex.org/g> { <http://ex.org/a> <http://ex.org/p> \"v1\" . <http://ex.org/b> <http://ex.org/p> \"v2\" } }");
			store.setQueryContent("byval", "SELECT ?s WHERE { GRAPH ?g { ?s <http://ex.org/p> ?val } }");
			store.setQueryContent("addval", "INSERT DATA { GRAPH <http://ex.org/g> { <http://ex.org/c> <http://ex.org/p> ?val } }");
			
			// Arguments map a variable name to SPARQL term text with its quotes. Here ?val becomes
			// "v1", so only the subject a matches.
			ResultSet rs = store.executeQuery("byval", Collections.singletonMap("val", "\"v1\""));
			assertEquals("http://ex.org/a", rs.next().getResource("s").getURI());
			assertFalse(rs.hasNext());
			
			Map<String, String> args = Collections.singletonMap("val", "\"v3\"");
			store.executeUpdateQuery("addval", args);
			rs = store.executeQuery("byval", args);
			assertEquals("http://ex.org/c", rs.next().getResource("s").getURI());
			assertFalse(rs.hasNext());
			
			// With null arguments ?val stays a variable and matches all three values, from a, b
			// and c.
			assertEquals(3, ResultSetFormatter.consume(store.executeQuery("byval", null)));
			
			store.setQueryContent("price", "SELECT ?s WHERE { ?s <http://ex.org/price> ?val ; <http://ex.org/value> ?value }");
			// A value containing $ is inserted literally. ?value is left alone even though it
			// starts with ?val, so substitution must match whole variable names.
			assertEquals("SELECT ?s WHERE { ?s <http://ex.org/price> \"5$\" ; <http://ex.org/value> ?value }",
					store.getQueryContent("price", Collections.singletonMap("val", "\"5$\"")));
		} finally {
			store.destroy();
		}
	}
	
	@Test
	public void queriesThatFailToExecuteThrow() throws Exception {
		JenaSPARQLstore store = new JenaSPARQLstore(m_folder.getRoot().getPath());
		store.init();
		try {
			// The SERVICE call to port 1 is expected to fail when the query runs, not when it
			// parses. The SELECT and CONSTRUCT paths must both report it as RequestException.
			String service = "SERVICE <http://localhost:1/sparql> { ?s ?p ?o }";
			assertThrows(RequestException.class, () -> store.executeSPARQL("SELECT * WHERE { " + service + " }", new ByteArrayOutputStream()));
			assertThrows(RequestException.class, () -> store.executeSPARQL("CONSTRUCT { ?s ?p ?o } WHERE { " + service + " }", new ByteArrayOutputStream()));
		} finally {
			store.destroy();
		}
	}
}
