package com.garrevel.os.sparql;

import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.RDFNode;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SPARQL query wrapper class 
 *
 */
public class Query {
	
	public static final String ARG_PREFIX="?";
	
	protected String m_content;
	
	public Query(String content){
		m_content=content;
	}
	
	/**
	 * return the query
	 * @return
	 */
	public String getContent(){
		return m_content;
	}
	
        /**
         * substitute the values in the query and return the actual SPARQL query  
         * @param toReplace - key - value pairs of parameters (without "?" prefix) with their actual values 
         * @return final SPARQL query 
         */
	public String getContent(Map<String,String> toReplace){
		String content=getContent();
		for(String key : toReplace.keySet()){
			String value=toReplace.get(key);
			//the value is taken as it is, and a longer variable that starts with the key is kept
			content=content.replaceAll(Pattern.quote(ARG_PREFIX+key)+"(?!\\w)",Matcher.quoteReplacement(value));
		}
		return content;
	}
        
        /**
         * serialize query result set into string 
         * @param rs
         * @return
         */
	public static String queryResultToTable(ResultSet rs){
		List <String> resVars=rs.getResultVars();
		StringBuilder rez=new StringBuilder();
		Iterator<String> varIter=resVars.iterator();
		while(varIter.hasNext()){
			String var= varIter.next();
			rez.append(var);
			if(varIter.hasNext())rez.append("\t");	
		}
		// Reading the results consumes the ResultSet, so it cannot be iterated again.
		while(rs.hasNext()){
			QuerySolution qs=rs.next();
			varIter=resVars.iterator();
			rez.append(System.lineSeparator()); 
			while(varIter.hasNext()){
				String var= varIter.next();
				String value="";
				if(qs.contains(var)){
					RDFNode resNode=qs.get(var);
					if(resNode.isLiteral()){
						value=resNode.asLiteral().getLexicalForm();
					}else value=resNode.asResource().toString();
				}
				rez.append(value);
				if(varIter.hasNext())rez.append("\t");	
			}
		}
		return rez.toString();
	}
}
