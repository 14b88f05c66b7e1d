/*
 * Exposes a Jena RDF store over HTTP. GET, POST and PUT all reach one handler, which uses the
 * request parameters to run either a SPARQL query, streaming the result in the requested format,
 * or an update. The store is created once in init under the application's WEB-INF directory and is
 * shared by all requests. Store failures answer 500 with the exception message as the body;
 * malformed requests are thrown as ServletException wrapping BadRequestException.
 */
package com.garrevel.os.rdfstore;

import com.garrevel.os.exceptions.BadRequestException;
import com.garrevel.os.exceptions.RequestException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet that wraps an Apache Jena RDF repository.
 * 
 * Functionality: 
 * 	- provides a SPARQL endpoint
 * 	- can handle SPARQL queries
 * 	- can handle SPARQL updates
 * 
 *
 */
public class RDFstoreServlet extends HttpServlet {

	public static final Logger log = Logger.getLogger(RDFstoreServlet.class);

	private static final long serialVersionUID = 1L;
	
	/**
	 * Set in init; request handling assumes init has run.
	 */
	protected JenaRDFstore m_store;
	
	
	public final static String RDF_STORE_FOLDER_NAME = "jenardfstore";
	
	/**
	 * Request parameters used by clients
	 */
	public static final String DEFAULT_REQUEST_PARAM_OUT_FORMAT = "json";
	/**
	 * The two graph parameters are recognised only so that a query carrying them can be refused.
	 */
	public static final String REQUEST_PARAM_OUT_FORMAT = "outformat";
	public static final String REQUEST_PARAM_QUERY = "query";
	public static final String REQUEST_PARAM_UPDATE = "update";
	public static final String REQUEST_PARAM_NAMED_GRAPHS = "named-graph-uri";
	public static final String REQUEST_PARAM_DEFAULT_GRAPHS = "default-graph-uri";

	
	/**
	 * All requests are processed by this method
	 * 
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public void processHttpRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
				
		String outFormat = request.getParameter(REQUEST_PARAM_OUT_FORMAT);
		String query = request.getParameter(REQUEST_PARAM_QUERY);
		String update = request.getParameter(REQUEST_PARAM_UPDATE);
		String defaultGraphs[] =  request.getParameterValues(REQUEST_PARAM_DEFAULT_GRAPHS);
		String namedGraphs[] =  request.getParameterValues(REQUEST_PARAM_NAMED_GRAPHS);
				
		// default output format is Json
		if (outFormat == null) {
			// For example, a request with only query=... gets its result as json.
			outFormat = DEFAULT_REQUEST_PARAM_OUT_FORMAT; 
		} 
		
		// A query wins when both query and update are given; the update is then ignored.
		if (query != null) {
			// getParameterValues is non-null whenever the name appears, so even an empty graph
			// value rejects the query.
			if (defaultGraphs != null) {
				throw new ServletException(new BadRequestException("Parameter " + REQUEST_PARAM_DEFAULT_GRAPHS + " is not supported"));
			}
			
			if (namedGraphs != null) {
				throw new ServletException(new BadRequestException("Parameter " + REQUEST_PARAM_NAMED_GRAPHS + " is not supported")); 
			}
			
			OutputStream outStream = response.getOutputStream();

			try {
				// The store writes its result straight into the response body in outFormat, with
				// no reasoner.
				m_store.executeDatasetSPARQL(query, outStream, outFormat, null);
			} catch (RequestException e) {

				// The error goes to the same stream the query output used.
				writeExceptionToResponset(e, outStream, response);
			}
			
			outStream.flush();
	        outStream.close();			
		} else if (update != null) {

			try {
				m_store.executeDatasetUpdateSPARQL(update);
			} catch (RequestException e) {
				e.printStackTrace();
				// On failure the stack trace is printed and a 500 with the message is written; the
				// return then skips the 200 below.
				writeExceptionToResponset(e, response.getOutputStream(), response);
				return;
			}
		} else {
			
			throw new ServletException(new BadRequestException("You must provide update or query parameter"));
		}
		
		// Reached after a query, whether or not it failed, or after a successful update.
		response.setStatus(HttpServletResponse.SC_OK);		
	}
	
	
	/* (non-Javadoc)
	 * @see javax.servlet.Servlet#init(javax.servlet.ServletConfig)
	 */
	public void init(ServletConfig config) throws ServletException {
		
	    String webInfPath = config.getServletContext().getRealPath("/") +"WEB-INF";
	    
	    // Working directory for the servlet
	    String workingDirPath = webInfPath + File.separator + RDF_STORE_FOLDER_NAME;
	    
	    // No separator is added before WEB-INF, so a root of /app/ gives
	    // /app/WEB-INF/jenardfstore.
	    m_store = new JenaRDFstore(workingDirPath);

	    // Runs before any request is served.
	    m_store.init();
	    
	    log.info("RDF Store servlet started. Working directory " + workingDirPath);
	}


	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		processHttpRequest(request, response);
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		processHttpRequest(request, response);
	}
	
	
	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPut(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */ 
	public void doPut(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		processHttpRequest(request, response);
	}
  
	/* (non-Javadoc)
	 * @see javax.servlet.GenericServlet#destroy()
	 * 
	 * Called to clean up the server
	 */
	public void destroy() {

		// nothing to do
	}	

	protected void writeExceptionToResponset(Exception e, OutputStream out, HttpServletResponse response) throws IOException {
		
		// The status is set before the body is written so that it still applies; the message is
		// encoded with the platform default charset.
		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		
		out.write(e.getMessage().getBytes());
	}
}
