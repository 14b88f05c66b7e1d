package com.garrevel.os;

import com.garrevel.os.rdfstore.SPARQLstoreClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper: starts the webapp once, from its own web.xml, in an embedded Jetty 9.3 on a free port.
 * The webapp folder is a copy in a temp folder, so the store, queries and logs stay out of src/.
 * The rdfstore servlet gets the init parameter resetOntos pointing at a small Turtle file written here.
 */
public class WebappServer {

	public static final String ONTOLOGY_TTL = "<http://ex.org/onto#Sensor> <http://www.w3.org/2000/01/rdf-schema#label> \"Sensor\" .\n";
	
	protected static Server m_server = null;
	
	protected static File m_webappDir = null;
	
	protected static String m_ontologyURL = null;
	
	/**
	 * Starts the server on the first call only; later calls reuse it. Being synchronized keeps two
	 * test classes from starting it twice.
	 */
	public static synchronized String getURL() throws Exception {
		if (m_server == null) {
			File dir = Files.createTempDirectory("secgene").toFile();
			m_webappDir = new File(dir, "webapp");
			// Only web.xml is copied. Whatever the webapp writes at run time goes under this temp
			// folder.
			FileUtils.copyFile(new File("src/main/webapp/WEB-INF/web.xml"), new File(m_webappDir, "WEB-INF/web.xml"));
			
			File onto = new File(dir, "onto.ttl");
			FileUtils.writeStringToFile(onto, ONTOLOGY_TTL, "UTF-8");
			// The same URL names the graph that the tests query for the ontology triple.
			m_ontologyURL = onto.toURI().toString();
			File override = new File(dir, "override-web.xml");
			// The servlet-name must match the rdfstore servlet in web.xml so that Jetty merges
			// this init-param into it.
			FileUtils.writeStringToFile(override, "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\">"
					+ "<servlet><servlet-name>rdfstore</servlet-name><init-param><param-name>resetOntos</param-name>"
					+ "<param-value>" + m_ontologyURL + "</param-value></init-param></servlet></web-app>", "UTF-8");
			
			WebAppContext context = new WebAppContext(m_webappDir.getPath(), "/secgene");
			context.setOverrideDescriptor(override.getPath());
			// Port 0 lets the system pick a free port.
			m_server = new Server(0);
			m_server.setHandler(context);
			m_server.start();
		}
		// The real port is known only after start, so it is read back from the first connector.
		return "http://localhost:" + ((ServerConnector) m_server.getConnectors()[0]).getLocalPort() + "/secgene";
	}
	
	/**
	 * Calls getURL first so the field is set even if no test has started the server yet.
	 */
	public static File getWebappDir() throws Exception {
		getURL();
		return m_webappDir;
	}
	
	public static String getOntologyURL() throws Exception {
		getURL();
		return m_ontologyURL;
	}
	
	/**
	 * Answer of an ASK query sent through SPARQLstoreClient: "true" or "false"
	 */
	public static String ask(String query) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new SPARQLstoreClient(getURL() + "/rdfstore").executeDatasetSPARQL(query, out, "json", null);
		return out.toString("UTF-8");
	}
}
