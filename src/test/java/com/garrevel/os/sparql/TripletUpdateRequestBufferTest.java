/*
 * Checks that the buffer holds triples until their count passes its size, then sends them to the
 * store's graph in one update. A delete buffer holds its triple until flush, which sends whatever
 * is left and returns how many triples it sent.
 */
package com.garrevel.os.sparql;

import static com.garrevel.os.WebappServer.ask;
import static org.junit.Assert.assertEquals;

import com.garrevel.os.WebappServer;
import com.garrevel.os.rdf.DataPropertyTriplet;
import com.garrevel.os.rdfstore.SPARQLstoreClient;
import com.garrevel.os.sparql.TripletUpdateRequestBuffer.UpdateAction;

import org.junit.Test;

public class TripletUpdateRequestBufferTest {

	public static final String GRAPH = "http://ex.org/buffered";
	
	@Test
	public void sendsTripletsOnceOverItsSizeOrWhenFlushed() throws Exception {
		SPARQLstoreClient store = new SPARQLstoreClient(WebappServer.getURL() + "/rdfstore");
		TripletUpdateRequestBuffer insert = new TripletUpdateRequestBuffer(2, GRAPH, store, UpdateAction.INSERT);
		insert.addObjectPropTriplet("http://ex.org/s1", "http://ex.org/p", "http://ex.org/o");
		insert.addDataPropTriplet("http://ex.org/s2", "http://ex.org/p", "two", null);
		// With size 2, two added triples are still held, so the graph is empty.
		assertEquals("false", ask("ASK { GRAPH <" + GRAPH + "> { ?s ?p ?o } }"));
		
		// The third triple pushes the count past 2, so all three are sent. The integer datatype
		// lets the ASK match the plain literal 3.
		insert.addDataPropTriplet("http://ex.org/s3", "http://ex.org/p", "3", DataPropertyTriplet.DATA_TYPE_INTEGER);
		assertEquals("true", ask("ASK { GRAPH <" + GRAPH + "> { <http://ex.org/s1> <http://ex.org/p> <http://ex.org/o> . "
				+ "<http://ex.org/s2> <http://ex.org/p> \"two\" . <http://ex.org/s3> <http://ex.org/p> 3 } }"));
		// Nothing is left after that send, so flush reports 0.
		assertEquals(0, insert.flush());
		
		// With the default size a single delete is only held, and flush sends it and returns 1.
		TripletUpdateRequestBuffer delete = new TripletUpdateRequestBuffer(TripletUpdateRequestBuffer.BUFF_SIZE_DEFAULT, GRAPH, store, UpdateAction.DELETE);
		delete.addDataPropTriplet("http://ex.org/s2", "http://ex.org/p", "two", null);
		assertEquals(1, delete.flush());
		assertEquals("false", ask("ASK { GRAPH <" + GRAPH + "> { <http://ex.org/s2> ?p ?o } }"));
		// Only the deleted triple goes: s1 is still in the graph.
		assertEquals("true", ask("ASK { GRAPH <" + GRAPH + "> { <http://ex.org/s1> ?p ?o } }"));
	}
}
