/*
 * Adds operations on named, stored SPARQL queries to RDFstore's raw query and update execution:
 * list the names, read or write a query's text, render it with arguments, and run it as a select
 * or an update. JenaSPARQLstore implements it on local files and SPARQLstoreClient over HTTP.
 */
package com.garrevel.os.rdfstore;

import com.hp.hpl.jena.query.ResultSet;
import com.garrevel.os.exceptions.NotFoundException;
import com.garrevel.os.exceptions.ServerError;

import java.util.Map;
import java.util.Set;

/**
 * Interface that specifies SPARQL adapter
 * 
 *
 */
public interface SPARQLstore extends RDFstore {

	Set<String> getExistingQueries();

	String getQueryContent(String queryName) throws NotFoundException, ServerError;

	void setQueryContent(String queryName, String content) throws NotFoundException, ServerError;

	String getQueryContent(String queryName, Map<String, String> args) throws NotFoundException, ServerError;
	
	ResultSet executeQuery(String queryName, Map<String, String> args) throws NotFoundException, ServerError;

	void executeUpdateQuery(String queryName, Map<String, String> args) throws Exception;

}
