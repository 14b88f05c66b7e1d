/*
 * Runs one fixed SELECT query against a SPARQL endpoint and writes the results to standard output
 * as JSON. The endpoint is a built-in address unless the first command-line argument replaces it.
 */
package test.com.garrevel.os.rdfstore;

import com.garrevel.os.rdfstore.SPARQLstore;
import com.garrevel.os.rdfstore.SPARQLstoreClient;

public class TestSPARQLendpoint {

	public static final String PROJECT_WDS_GRAPH = "http://www.annotations-host.example/tsc/resources/JavaSemanticAnnotations";
	public static final String PROJECT_WDS_NS = PROJECT_WDS_GRAPH+"/";
	public static final String TEST_GRAPH = "http://www.example.com/testgraph";
	public static final String TEST_GRAPH_NS = TEST_GRAPH+"/";
	/**
	 * Selects up to 100 rows, one for each property and value of every resource typed as Method in
	 * the project namespace.
	 */
	public static final String TEST_QUERY = "SELECT * { ?res <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <"+PROJECT_WDS_NS+"Method> . ?res ?p ?o . } LIMIT 100";
		
	public static void main(String[] args) throws Exception {
		String serviceEP = "http://www.annotations-host.example/tsc/sparql/JavaSemanticAnnotations";
		// A first command-line argument, when present, replaces the default endpoint.
		if (args.length > 0) {
			serviceEP = args[0];
		}
		SPARQLstore store = new SPARQLstoreClient(serviceEP);
		store.executeDatasetSPARQL(TEST_QUERY, System.out, "json", null);
	}
		
}
