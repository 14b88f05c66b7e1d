package com.garrevel.os.rdfstore;

import com.hp.hpl.jena.query.ARQ;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFactory;
import com.hp.hpl.jena.sparql.mgt.Explain;
import com.garrevel.os.exceptions.NotFoundException;
import com.garrevel.os.exceptions.RequestException;
import com.garrevel.os.exceptions.ServerError;
import com.garrevel.os.servlet.ServletClient;
import com.garrevel.os.sparql.Query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Serves named SPARQL queries under /query and a data reset under /resetData, and hands every
 * other path to the parent servlet. The store and the reset list are static, so all instances
 * share them.
 */
public class SPARQLstoreServlet extends RDFstoreServlet
{
	/**
	 * Loging
	 */
	public static final Logger log = Logger.getLogger(SPARQLstoreServlet.class);
	
	/**
	 * Init parameter that contains the ontologies to be reseted, comma separated.
	 * They hold the full path of each ontology; for each <path> it
	 * calls DROP GRAPH <path> followed by 
	 * LOAD <path> INTO GRAPH <path>
	 */
	public static final String INIT_PARAM_ONTOS_TO_RESET = "resetOntos";
	
	/**
	 * Stores a list of ontologies
	 */
	protected static List<String> m_ontologiesToReset = new ArrayList<String>();
	
	
	/**
	 * The global SPARQL sttore
	 */
	protected static JenaSPARQLstore m_globalStore = null;
	

	@Override
	public void init(ServletConfig config) throws ServletException 
	{
		// The store folder sits under WEB-INF of the deployed web application.
		String webInfPath = config.getServletContext().getRealPath("/") + "/WEB-INF";
		String workingDirPath = webInfPath + File.separator + RDF_STORE_FOLDER_NAME;
		
		
		//definitions of ontologies to be reseted. 
		//they will be reseted via DROP GRAPH <path> + LOAD <path> into <path>
		String ontosToresetStr = config.getInitParameter(INIT_PARAM_ONTOS_TO_RESET);
		// The list is replaced on every init, so a second init does not add the paths again.
		m_ontologiesToReset = new ArrayList<String>();
		if (ontosToresetStr != null)
		{
			try
			{
				// Entries are kept as they stand, so spaces around commas become part of the graph
				// IRI. For example, "a, b" yields "a" and " b".
				String[] ontosPath = ontosToresetStr.split(",");
				for (String onto : ontosPath)
				{
					m_ontologiesToReset.add(onto);
				}
			}
			catch (Exception e)
			{
				log.error("Could not reqad init param " + INIT_PARAM_ONTOS_TO_RESET + ". Error " + e);
			}
		}
		// The reset list must be filled before this call, because it resets those ontologies right
		// after the store is created.
		init(workingDirPath);
		
		//override the ARQ logging levels
		try
		{
			// Any failure while adjusting ARQ logging is ignored, so logging setup never stops
			// servlet startup.
			ARQ.setExecutionLogging(Explain.InfoLevel.INFO);
			Logger.getLogger("org.apache.jena.arq.info").setLevel(Level.ERROR);
			Logger.getLogger("org.apache.jena.arq.exec").setLevel(Level.ERROR);
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Creates the global store in the specified working directory and resets the ontologies
	 */
	public void init(String workingDirPath)
	{
		//create a global store
		m_globalStore = new JenaSPARQLstore(workingDirPath);
		// The parent servlet's m_store is pointed at this same instance, so its requests use the
		// global store.
		m_globalStore.init();
		//the store used by the parent servlet
		m_store = m_globalStore;
		
		log.info("RDF Store servlet started. Working directory " + workingDirPath);
		
		//reset and store ontologies
		try
		{
			// A failed reset is only logged and startup goes on. Paths after the failing one are
			// not reset.
			initOntos();
		}
		catch (RequestException e)
		{
			log.error("Error while initializing ontologies. Error " + e);
		}
	}
	
	/**
	 * Resets the published ontologies
	 * @throws RequestException
	 */
	public static void initOntos() throws RequestException
	{
		// Each path is both the source loaded and the name of the graph that receives it.
		for (String ontPath : m_ontologiesToReset)
		{
			log.info("Reseting content for graph " + ontPath + " by deleting current data and loading ontology from "
				+ ontPath + " into it.");
			
			// The drop comes first so the graph ends up holding only the loaded file, not the file
			// merged with older data.
			m_globalStore.executeDatasetUpdateSPARQL("DROP GRAPH <" + ontPath + ">");
			m_globalStore.executeDatasetUpdateSPARQL
				("LOAD <" + ontPath + "> INTO GRAPH <" + ontPath + ">");
			
		}
	}
	
	
	/**
	 * The global SPARQL sttore
	 */
	public static SPARQLstore getStore()
	{
		return m_globalStore;
	}
	
	
	/**
	 * Process the requests
	 */
	@Override
	public void processHttpRequest(HttpServletRequest request, HttpServletResponse response) 
		throws ServletException, IOException 
	{
		
		// The leading "/" makes part 0 empty. For example, "/query/byName/content" splits into "",
		// "query", "byName", "content". Parts after index 3 are ignored. Trailing empty parts are
		// dropped by split, so "/query/" leaves name null.
		String requestPath = request.getPathInfo(); //for a request to <servlet path>/actionid/datatypepart the getPathInfo returns /actionid/datatypepart
		// With no path info, all three parts stay null and the request goes to the parent servlet.
		String[] requestPathParts = new String[] {""};
		
		
		
		if (requestPath != null)
			requestPathParts = requestPath.split("/");
		
		String accept = request.getHeader("Accept");
		
		
		String resource = null;
		String name = null;
		String operation = null;
		
		
		
		
		for (int i = 0; i < requestPathParts.length; i++)
		{
			String requestpart = requestPathParts[i];
			if (i == 1)	//query
				resource = requestpart;
			else if (i == 2) //name of the resource
				name = requestpart;
			else if (i == 3) //content etc
				operation = requestpart;
		}
		
		
		if (resource != null && resource.equals("query") && name != null)
		{
			// With no operation the named query is executed. An operation other than content or
			// update writes nothing.
			if (operation == null)
			{
				// The result is buffered so it can be sent raw or parsed again into a table.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				
				//execute the query with a JSON result
				try
				{
					// Every request parameter becomes a query argument. getParameter gives only
					// the first value of a repeated parameter.
					Map<String, String> queryArgs = new HashMap<String, String>();
					Enumeration<String> params = request.getParameterNames();
					while (params.hasMoreElements())
					{
						String paramname = params.nextElement();
						String paramvalue = request.getParameter(paramname);
						queryArgs.put(paramname, paramvalue);
					}
					
					log.debug("Executing query wiht name " + name + " and arguments " + queryArgs);
					String queryStr = getStore().getQueryContent(name, queryArgs);
					getStore().executeDatasetSPARQL(queryStr, baos, "JSON", null);
				}
				catch (RequestException e)
				{
					throw new IOException(e);
				}
				
				//send the JSON as is when accepted, otherwise as a text table
				InputStream queryReader = new ByteArrayInputStream(baos.toByteArray());
				// This is a substring match, so any Accept header mentioning application/json gets
				// the raw JSON.
				if (accept != null && accept.contains("application/json"))
				{
					response.getOutputStream().write(IOUtils.toByteArray(queryReader));
				}
				else
				{
					// The JSON result is read back into a result set only to render it as a text
					// table.
					ResultSet rs = ResultSetFactory.fromJSON(queryReader);
					String qresStr = Query.queryResultToTable(rs);
					response.getOutputStream().write(qresStr.getBytes("UTF-8"));
				}	
			}
			else if (operation.equals("content"))
			{
				// Every method other than PUT shows the filled-in query text.
				if (!ServletClient.RequestType.PUT.equals(request.getMethod()))
				{
					//display the query content
					Map<String, String> queryArgs = new HashMap<String, String>();
					Enumeration<String> params = request.getParameterNames();
					while (params.hasMoreElements())
					{
						String paramname = params.nextElement();
						String paramvalue = request.getParameter(paramname);
						queryArgs.put(paramname, paramvalue);
					}
					
					log.debug("Reading query wiht name " + name + " and arguments " + queryArgs);
					
					PrintStream ps = new PrintStream(response.getOutputStream());
					try
					{
						ps.println(getStore().getQueryContent(name, queryArgs));
					}
					catch (RequestException e)
					{
						throw new IOException(e);
					}
				}
				else
				{
					//here we have a put request to set the complete content of the query
					log.info("Request to set content for the  query " + name);
					
					// Without a content parameter the stored query is left unchanged and the
					// response has no body.
					String content = request.getParameter("content");
					if (content != null)
					{
						try
						{
							m_globalStore.setQueryContent(name, content);
						}
						catch (NotFoundException e)
						{
							e.printStackTrace();
							throw new IOException(e);
						}
						catch (ServerError e)
						{
							e.printStackTrace();
							throw new IOException(e);
						}
					}
					else
					{
						log.debug("Query content is null");
					}
					
					
				}
			}
			else if (operation.equals("update"))
			{
				// The update runs with the same argument filling as a select query and writes no
				// response body.
				try
				{
					Map<String, String> queryArgs = new HashMap<String, String>();
					Enumeration<String> params = request.getParameterNames();
					while (params.hasMoreElements())
					{
						String paramname = params.nextElement();
						String paramvalue = request.getParameter(paramname);
						queryArgs.put(paramname, paramvalue);
					}
					
					log.debug("Executing update query wiht name " + name + " and arguments " + queryArgs);
					String queryStr = getStore().getQueryContent(name, queryArgs);
					getStore().executeDatasetUpdateSPARQL(queryStr);
				}
				catch (RequestException e)
				{
					throw new IOException(e);
				}
			}
		}
		else if (resource != null && resource.equals("query") && name == null)
		{
			// Lists the stored query names, one per line.
			Collection<String> queryNames = getStore().getExistingQueries();
			PrintStream ps = new PrintStream(response.getOutputStream());
			for (String queryName : queryNames)
			{
				ps.println(queryName);
			}
		}
		else if (resource != null && resource.equals("resetData"))
		{
			//reset all data to initial load
			try
			{
				// Repeats the startup reset using the list read at init time.
				initOntos();
			}
			catch (RequestException e)
			{
				e.printStackTrace();
				throw new IOException(e);
			}
		}
		else
		{
			log.debug("Sending request to super class");
			super.processHttpRequest(request, response);
		}
		
		log.debug("Request over");
	}
	
	
}
