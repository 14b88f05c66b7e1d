/*
 * Models an RDF statement whose object is another resource, rendering subject, predicate and
 * object as bracketed IRIs.
 */
package com.garrevel.os.rdf;

public class ObjectPropertyTriplet extends Triplet {

		String m_objectURI;	

		public ObjectPropertyTriplet(String subjectURI, String predicateURI, String objectURI) {
			
			super(subjectURI, predicateURI);
			
			m_objectURI = objectURI;			
		}
		
		/* (non-Javadoc)
		 * @see com.garrevel.os.rdf.Triplet#getTTL()
		 */
		@Override
		public String getTTL() {
			
			// No closing dot here; Triplets.getTTL adds it.
			return "<" + m_subjectURI + "> " + "<" + m_predicateURI + "> " + "<" + m_objectURI + ">";
		}

}
