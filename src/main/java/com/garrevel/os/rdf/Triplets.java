/*
 * Collects statements in insertion order and joins their Turtle text into one document, each
 * followed by a dot and a newline. The add methods wrap raw URIs and values in the matching
 * statement type.
 */
package com.garrevel.os.rdf;

import java.util.ArrayList;
import java.util.List;

public class Triplets {
	
	protected List<Triplet> m_triplets;
	
	public Triplets() {
		
		this(new ArrayList<Triplet>());
	}
	
	
	/**
	 * Keeps the given list itself, so adds also change the caller's list.
	 */
	public Triplets(List<Triplet> triplets) {

		super();

		m_triplets = triplets;
	}	


	public void addObjectTypeTriplet(String subjectURI, String predicateURI, String objectURI) {

		Triplet triplet = new ObjectPropertyTriplet(subjectURI, predicateURI, objectURI);
		
		addTriplet(triplet);
	}	
	
	public void addDataTypeTriplet(String subjectURI, String predicateURI, String objectValue, String objectTypeURI) {
		
		Triplet triplet = new DataPropertyTriplet(subjectURI, predicateURI, objectValue, objectTypeURI);
		
		addTriplet(triplet);
	}
	
	public String getTTL() {

		StringBuffer rez = new StringBuffer();
		
		List<Triplet> triplets = getTriplets();
		
		for (Triplet triplet : triplets) {
			
			rez.append(triplet.getTTL());
			// For example, two statements t1 and t2 give "t1.\nt2.\n", and no statements give an
			// empty string.
			rez.append(".\n");
		}
		
		return rez.toString();
	}


	public void addTriplet(Triplet triplet) {

		m_triplets.add(triplet);
	}


	public void addTriplets(List<Triplet> triplets) {

		m_triplets.addAll(triplets);		
	}


	public List<Triplet> getTriplets() {
		
		return m_triplets;
	}

}
