/*
 * Implements the store interface remotely, through the inherited ServletClient's sendRequest
 * against an endpoint URL. Raw queries and updates are POSTed to the endpoint root using
 * RDFstoreServlet's parameter names; named-query calls use paths under /query/. Read failures on a
 * named query go through requestError, which fetches the server's query list to choose between
 * NotFoundException and ServerError.
 */
package com.garrevel.os.rdfstore;

import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFactory;
import com.garrevel.os.exceptions.NotFoundException;
import com.garrevel.os.exceptions.RequestException;
import com.garrevel.os.exceptions.ServerError;
import com.garrevel.os.servlet.ServletClient;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;

public class SPARQLstoreClient extends ServletClient implements SPARQLstore {
	
	public SPARQLstoreClient(String endpointURL) {
		super(endpointURL);
	}
	
	/* (non-Javadoc)
	 * @see com.garrevel.os.rdfstore.RDFstore#executeDatasetSPARQL(java.lang.String, java.io.OutputStream, java.lang.String, java.lang.String)
	 */
	public void executeDatasetSPARQL(String querystr, OutputStream out, String outFormat, String reasoner) throws RequestException {

		try {
			Map<String, String> args = new HashMap<String, String>();
			// The parameter names come from RDFstoreServlet, so that servlet's handler reads them.
			args.put(RDFstoreServlet.REQUEST_PARAM_QUERY, querystr);
			args.put(RDFstoreServlet.REQUEST_PARAM_OUT_FORMAT, outFormat);
			
			InputStream rez = sendRequest(args, "", RequestType.POST);
			
			// The reply is copied to out unchanged, in the format that was requested.
			IOUtils.copy(rez, out);
		} catch (RequestException e) {

			throw e;
		} catch (Exception e) {

			// Any other failure, including one while copying, is wrapped with its text.
			throw new RequestException("Request failed. " + e);
		}
		
		
	}
	
	/* (non-Javadoc)
	 * @see com.garrevel.os.rdfstore.RDFstore#executeDatasetUpdateSPARQL(java.lang.String)
	 */
	public void executeDatasetUpdateSPARQL(String querystr) throws RequestException {

		try {
			Map<String, String> args = new HashMap<String, String>();
			args.put(RDFstoreServlet.REQUEST_PARAM_UPDATE, querystr);
			
			// The reply body is ignored.
			sendRequest(args, "", RequestType.POST);
			
		} catch (RequestException e) {

			throw e;
		} catch (Exception e) {

			throw new RequestException("Request failed. " + e);
		}
		
	}	

	/* (non-Javadoc)
	 * @see com.garrevel.os.rdfstore.SPARQLstore#getExistingQueries()
	 */
	public Set<String> getExistingQueries() {

		try {
			
			// Sent with no arguments and no explicit request type. Each reply line is one query
			// name, and duplicates collapse in the set.
			InputStream res = sendRequest(null, "/query/", null);
			
			List<String> lines = IOUtils.readLines(res);
			
			Set<String> rez = new HashSet<String>(lines);
	
			return rez;
		} catch (Exception e) {

			// Unchecked because the interface method declares no checked exceptions; requestError
			// catches it so it can keep the original error.
			throw new RuntimeException("Could not list the queries. " + e, e);
		}
	}

	/* (non-Javadoc)
	 * @see com.garrevel.os.rdfstore.SPARQLstore#getQueryContent(java.lang.String)
	 */
	public String getQueryContent(String queryName) throws NotFoundException, ServerError {
		
		// Null args sends the same request as the rendered form, just without arguments.
		return getQueryContent(queryName, null);
	}

	/* (non-Javadoc)
	 * @see com.garrevel.os.rdfstore.SPARQLstore#getQueryContent(java.lang.String, java.util.Map)
	 */
	public String getQueryContent(String queryName, Map<String, String> args)
			throws NotFoundException, ServerError {

		try {
			InputStream rez = sendRequest(args, "/query/" + queryName + "/content", null);
	
			// Decoded with the platform default charset.
			return IOUtils.toString(rez);
		} catch (Exception e) {

			throw requestError(queryName, e);
		}
	}

	/* (non-Javadoc)
	 * @see com.garrevel.os.rdfstore.SPARQLstore#setQueryContent(java.lang.String, java.lang.String)
	 */
	public void setQueryContent(String queryName, String content) throws NotFoundException,
			ServerError {
		
		try {
			Map<String, String> args = new HashMap<String, String>();
			// The text travels as the content parameter of a PUT.
			args.put("content", content);

			sendRequest(args, "/query/" + queryName + "/content", RequestType.PUT);
		} catch (Exception e) {

			// Every failure becomes ServerError with its cause kept; this method never throws
			// NotFoundException.
			throw (ServerError) new ServerError().initCause(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.garrevel.os.rdfstore.SPARQLstore#executeQuery(java.lang.String, java.util.Map)
	 */
	public ResultSet executeQuery(String queryName, Map<String, String> args) throws NotFoundException, ServerError {
		
		try {
			InputStream res = sendRequest(args, "/query/" + queryName, null);

			// A reply that is not a JSON result set fails here and is classified by requestError.
			ResultSet rez = ResultSetFactory.fromJSON(res);
			
			return rez;
		} catch (Exception e) {

			throw requestError(queryName, e);
		}
		
		
	}

	/**
	 * The error of a failed request on a named query: NotFoundException when the store has no query with that name, ServerError otherwise
	 */
	protected ServerError requestError(String queryName, Exception e) throws NotFoundException {
		
		try {
			// Costs one extra request. For example, a failed call on q1 throws NotFoundException
			// when the list is {q0}; when the list is {q1}, the original error comes back as
			// ServerError's cause.
			if (!getExistingQueries().contains(queryName)) {
				throw new NotFoundException();
			}
		} catch (RuntimeException listingError) {
			// the queries can't be listed either
		}
		// Returned, not thrown, so callers write throw requestError(...) and the compiler sees
		// that the call never completes normally.
		return (ServerError) new ServerError().initCause(e);
	}

	/* (non-Javadoc)
	 * @see com.garrevel.os.rdfstore.SPARQLstore#executeUpdateQuery(java.lang.String, java.util.Map)
	 */
	public void executeUpdateQuery(String queryName, Map<String, String> args) throws Exception {
		
		// args are sent as given and the reply is ignored.
		sendRequest(args, "/query/" + queryName + "/update", RequestType.POST);
		
		// TO DO render query content from parameters
		
		// TO DO return result of execution
	}

}
