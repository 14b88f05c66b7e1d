package com.garrevel.os.rdfstore;

import com.garrevel.os.exceptions.RequestException;

import java.io.OutputStream;

/**
 * Interface for RDF repository
 *
 */
public interface RDFstore {

	/**
	 * Interface constants are implicitly public, static and final, so every implementation sees
	 * them. These are names and values of output formats.
	 */
	static final String OUTPUT_FORMAT = "output";	
	static final String OUTPUT_FORMAT_TEXT = "text";
	static final String OUTPUT_FORMAT_JSON = "json";
	static final String OUTPUT_FORMAT_XML = "xml";
	static final String OUTPUT_FORMAT_CSV = "csv";
	static final String OUTPUT_FORMAT_RDF = "rdf";
	static final String OUTPUT_FORMAT_N3 = "n3";
	static final String OUTPUT_FORMAT_TURTLE = "turtle";
	static final String OUTPUT_FORMAT_NTRIPLE = "ntriple";


	/**
	 * Executes RDF update request from the query string
	 * @param queryStr
	 * @throws RequestException 
	 */
	void executeDatasetUpdateSPARQL(String queryStr) throws RequestException;
	
	
	/**
	 * @param queryStr
	 * @param out - Outputs the result of the query execution
	 * @param outFormat - format of the result
	 * @param reasoner
	 * @throws RequestException
	 */
	void executeDatasetSPARQL(String queryStr, OutputStream out, String outFormat, String reasoner) throws RequestException;


}
