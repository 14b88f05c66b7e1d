/*
 * Holds the subject and predicate URIs shared by all statements; subclasses supply the object and
 * the Turtle text.
 */
package com.garrevel.os.rdf;

public abstract class Triplet {

	String m_subjectURI;
	String m_predicateURI;

	public Triplet(String subjectURI, String predicateURI) {
		
		m_subjectURI = subjectURI;
		m_predicateURI = predicateURI;
	}

	public abstract String getTTL();

}
