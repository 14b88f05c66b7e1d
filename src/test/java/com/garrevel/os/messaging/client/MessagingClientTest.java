/*
 * Checks that the client turns a JSON array of items into Turtle lines. Only the id, name and type
 * keys are mapped, and a missing input file surfaces as an exception.
 */
package com.garrevel.os.messaging.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MessagingClientTest {

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();
	
	protected MessagingClient m_client = new MessagingClient("http://localhost:1/secgene", "http://ex.org/agents/describer");
	
	@Test
	public void semanticDescriptionMapsTheVocabularyProperties() throws Exception {
		File data = m_folder.newFile("data.json");
		// The first item has an id, a name, a type and an unmapped key. The second item has only a
		// name.
		FileUtils.writeStringToFile(data, "[{\"id\": \"http://ex.org/items/1\", \"name\": \"Sensor one\", \"type\": \"http://ex.org/Sensor\", \"colour\": \"red\"},"
				+ " {\"name\": \"Sensor two\"}]", "UTF-8");
		
		String ttl = m_client.getSemanticDescription(data.getPath());
		assertTrue(ttl.contains("<http://ex.org/items/1> <http://www.w3.org/2000/01/rdf-schema#label> '''Sensor one'''"));
		assertTrue(ttl.contains("<http://ex.org/items/1> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://ex.org/Sensor>"));
		// An item without an id gets a generated URI inside the client's ontology namespace.
		assertTrue(ttl.matches("(?s).*<" + MessagingClient.URIM.getOntologyNamespace() + "[^>]+> <http://www.w3.org/2000/01/rdf-schema#label> '''Sensor two'''.*"));
		assertFalse(ttl.contains("red"));
		// Three lines: a label and a type for the first item and a label for the second. The
		// colour key produces no line at all.
		assertEquals(3, ttl.split("\n").length);
	}
	
	/**
	 * A path that does not exist must raise FileNotFoundException rather than return empty Turtle.
	 */
	@Test(expected = FileNotFoundException.class)
	public void semanticDescriptionOfAMissingFile() throws Exception {
		m_client.getSemanticDescription(new File(m_folder.getRoot(), "missing.json").getPath());
	}
}
