/*
 * Models one RDF statement whose object is a literal and renders it as a Turtle triple: a
 * triple-single-quoted string plus an optional datatype. The schema datatype URIs and the date
 * formatter help callers build typed values.
 */
package com.garrevel.os.rdf;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DataPropertyTriplet extends Triplet {

	public static final String DATA_TYPE_INTEGER = "http://www.w3.org/2001/XMLSchema#integer";
	public static final String DATA_TYPE_BOOLEAN = "http://www.w3.org/2001/XMLSchema#boolean";
	public static final String DATA_TYPE_DECIMAL = "http://www.w3.org/2001/XMLSchema#decimal";
	public static final String DATA_TYPE_DATE = "http://www.w3.org/2001/XMLSchema#date";
	public static final String DATA_TYPE_STRING = "http://www.w3.org/2001/XMLSchema#string";

	
	public static final SimpleDateFormat DATE_TIME_FOMRAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

	String m_objectValue;
	String m_objectType;

	public DataPropertyTriplet(String subjectURI, String predicateURI, String objectValue) {

		this(subjectURI, predicateURI, objectValue, null);
	}
	
	/**
	 * A null objectType gives a plain literal with no ^^ suffix.
	 */
	public DataPropertyTriplet(String subjectURI, String predicateURI, String objectValue, String objectType) {
		
		super(subjectURI, predicateURI);
		
		m_objectValue = objectValue;
		m_objectType = objectType;
	}

	/* (non-Javadoc)
	 * @see com.garrevel.os.rdf.Triplet#getTTL()
	 */
	@Override
	public String getTTL() {
		
		String objectdsufix = "";

		if (m_objectType != null) {
			
			objectdsufix = "^^" + "<" + m_objectType + ">";
		}
		
		// backslashes and quotes of the value are escaped, so the value stays one literal
		String objectValue = String.valueOf(m_objectValue).replace("\\", "\\\\").replace("'", "\\'");
		
		// For example, subject s, predicate p, value a'b and type T give <s> <p> '''a\'b'''^^<T>;
		// a null value renders as null.
		return "<" + m_subjectURI + "> " + "<" + m_predicateURI + "> " + "'''" + objectValue + "'''" + objectdsufix;
	}
	
	/**
	 * Uses the JVM default time zone, so the offset part follows it.
	 */
	public static String getDateRepresentation(Date date) {

		return DATE_TIME_FOMRAT.format(date);
	}
}
