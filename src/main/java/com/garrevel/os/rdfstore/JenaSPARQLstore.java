/*
 * Keeps named SPARQL queries as .sparql files in a queries directory beside the store's base
 * directory and runs them on the inherited Jena dataset. A query is read by name and filled with
 * arguments through Query when any are given. It then runs either as a select, whose JSON output
 * is parsed back into a ResultSet, or as an update. A missing file surfaces as NotFoundException
 * and other I/O failures as ServerError.
 */
package com.garrevel.os.rdfstore;

import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFactory;
import com.garrevel.os.exceptions.NotFoundException;
import com.garrevel.os.exceptions.RequestException;
import com.garrevel.os.exceptions.ServerError;
import com.garrevel.os.sparql.Query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;

/**
 * SAPRQLstore used to store RDF data using Jena services.
 * 
 *
 */
public class JenaSPARQLstore extends JenaRDFstore implements SPARQLstore {
	
	public static final String QUERIES_DIR_NAME = "queries";

	public JenaSPARQLstore(String baseDirPath) {

		super(baseDirPath);
	}

	/* (non-Javadoc)
	 * @see com.garrevel.os.rdfstore.SPARQLstore#getExistingQueries()
	 */
	public Set<String> getExistingQueries() {
		
		Set<String> rez = new HashSet<String>();

		// The directory is a sibling of m_baseDir: a base of /data/store gives /data/queries.
		String path = m_baseDir.getParent() + File.separatorChar + QUERIES_DIR_NAME;
				
		File queriesDir = new File(path);
		
		// Created on first listing, so a fresh store lists an empty set.
		if (!queriesDir.exists() || !queriesDir.isDirectory()) {
			queriesDir.mkdirs();			
		}
		
		File[] files = queriesDir.listFiles();
		
		for (File subFile : files) {
			
			if (subFile.isFile()) {
			
				String name = subFile.getName();

				// replace drops every occurrence, not only a trailing one, and other extensions
				// stay, so notes.txt lists as notes.txt.
				name = name.replace(".sparql", "");
				
				rez.add(name);
			}
		}
		
		return rez;
	}
	
	
	/**
	 * The name goes into the path unchecked; getExistingQueries reverses the mapping by stripping
	 * the extension.
	 */
	protected String getQueryPath(String queryName) {

		return m_baseDir.getParent() + File.separatorChar + QUERIES_DIR_NAME + File.separatorChar + queryName + ".sparql";
	}	

	/* (non-Javadoc)
	 * @see com.garrevel.os.rdfstore.SPARQLstore#getQueryContent(java.lang.String)
	 */
	public String getQueryContent(String queryName) throws NotFoundException, ServerError {
		
		String path = getQueryPath(queryName);
		
		String rez = null;

		try {
			FileInputStream fis = new FileInputStream(path);
			
			rez = IOUtils.toString(fis, "UTF-8");

			fis.close();

			return rez;			
		} catch (FileNotFoundException e) {
			
			throw new NotFoundException();
		} catch (IOException e) {
			
			throw new ServerError();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.garrevel.os.rdfstore.SPARQLstore#getQueryContent(java.lang.String, java.util.Map)
	 */
	public String getQueryContent(String queryName, Map<String, String> args) throws NotFoundException, ServerError {

		// Load errors propagate unchanged; Query then renders the text with args.
		String content = getQueryContent(queryName);
		
		Query query = new Query(content);
		
		String queryStr = query.getContent(args);
		
		return queryStr;
	}	
	
	/* (non-Javadoc)
	 * @see com.garrevel.os.rdfstore.SPARQLstore#setQueryContent(java.lang.String, java.lang.String)
	 */
	public void setQueryContent(String queryName, String content) throws NotFoundException, ServerError {
		
		String path = getQueryPath(queryName);
		
		try {	
			
			File queryFile = new File(path);
		
			log.debug("Seting content of the query with path " + path);
			
			// Creates missing parent directories and the file; the stream below then replaces any
			// existing content.
			if (!queryFile.exists()) {
				queryFile.getParentFile().mkdirs();
				queryFile.createNewFile();
			}
			
			try (FileOutputStream fos = new FileOutputStream(path)) {
				IOUtils.write(content, fos, "UTF-8");
			}
		} catch (FileNotFoundException e) {
			
			throw new NotFoundException();
		} catch (IOException e) {
			
			throw new ServerError();
		}
	
	}

	/* (non-Javadoc)
	 * @see com.garrevel.os.rdfstore.SPARQLstore#executeQuery(java.lang.String, java.util.Map)
	 */
	public ResultSet executeQuery(String queryName, Map<String, String> args) throws NotFoundException, ServerError {
		
		String queryStr = null;
		
		try {
			// With null args the stored text runs as is; the catches rethrow unchanged.
			queryStr = args == null ? getQueryContent(queryName) : getQueryContent(queryName, args);
		} catch (NotFoundException e) {

			throw e;
		} catch (ServerError e) {

			throw e;
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try {
			// Output is captured as JSON in memory, with no reasoner, and then parsed back, so
			// callers get an in-memory ResultSet.
			executeDatasetSPARQL(queryStr, baos, "JSON", null);
		} catch (RequestException e) {
			
			throw new ServerError();
		}
		
		InputStream queryReader = new ByteArrayInputStream(baos.toByteArray());

		ResultSet rs = ResultSetFactory.fromJSON(queryReader);
		
		return rs;
	}

	/* (non-Javadoc)
	 * @see com.garrevel.os.rdfstore.SPARQLstore#executeUpdateQuery(java.lang.String, java.util.Map)
	 */
	public void executeUpdateQuery(String queryName, Map<String, String> args) throws RequestException {

		String queryStr = null;
		
		try {
			queryStr = args == null ? getQueryContent(queryName) : getQueryContent(queryName, args);
		} catch (NotFoundException e) {

			throw e;
		} catch (ServerError e) {

			throw e;
		}
		
		try {
			// Same lookup as executeQuery; a failed update becomes ServerError.
			executeDatasetUpdateSPARQL(queryStr);
		} catch (RequestException e) {
			
			throw new ServerError();
		}
	}
}
