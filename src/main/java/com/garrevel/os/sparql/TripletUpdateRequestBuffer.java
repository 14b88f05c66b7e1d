package com.garrevel.os.sparql;

import com.garrevel.os.rdf.DataPropertyTriplet;
import com.garrevel.os.rdf.ObjectPropertyTriplet;
import com.garrevel.os.rdf.Triplet;
import com.garrevel.os.rdfstore.SPARQLstore;

import java.util.ArrayList;
import java.util.List;

/**
 * SPARQL triplet buffer
 *
 */
public class TripletUpdateRequestBuffer {

	public static final int BUFF_SIZE_DEFAULT=200;
	
	protected List<Triplet> m_buff;
	protected int m_size;
	protected SPARQLstore m_store;
	protected String m_updateDS;
	protected UpdateAction m_action;
		
	public TripletUpdateRequestBuffer(int size, String updateDS, SPARQLstore store, UpdateAction action){
		m_store=store;
		m_size=size;
		m_updateDS=updateDS;
		m_buff=new ArrayList<Triplet>();
		m_action=action;
	}
	
	/**
	 * add object property triplet 
	 * @param subjectURI
	 * @param predicateURI
	 * @param objectURI
	 * @throws Exception
	 */
	public void addObjectPropTriplet(String subjectURI, String predicateURI,String objectURI)throws Exception{
		ObjectPropertyTriplet triplet=new ObjectPropertyTriplet(subjectURI,predicateURI,objectURI);
		m_buff.add(triplet);
		// Flushing starts only when the buffer exceeds m_size. With size 200, a batch of 201 is
		// sent. Triplets left at the end stay until the caller calls flush().
		if(m_buff.size()>m_size){
			flush();
		}
	}
	
	/**
	 * add data property triplet
	 * @param subjectURI
	 * @param predicateURI
	 * @param objectValue
	 * @param objectType
	 * @throws Exception
	 */
	public void addDataPropTriplet(String subjectURI, String predicateURI,String objectValue, String objectType)throws Exception{
		DataPropertyTriplet triplet=new DataPropertyTriplet(subjectURI,predicateURI,objectValue,objectType);
		m_buff.add(triplet);	
		if(m_buff.size()>m_size){
			flush();
		}
	}
	
	/**
	 * send all triplets in the buffer to the RDF store as one update
	 * @return number of triplets sent
	 * @throws Exception
	 */
	public int flush()throws Exception{
		if(m_buff!=null && !m_buff.isEmpty()){
			StringBuilder sb=new StringBuilder();
			// For two triplets this builds "INSERT DATA { GRAPH <ds> { t1 . t2 . } }".
			sb.append(m_action.prefix +" DATA { "+ System.lineSeparator());
			sb.append("GRAPH <"+m_updateDS+"> { "+ System.lineSeparator());
			for(Triplet triplet : m_buff){
				String tripletStr=triplet.getTTL();
				sb.append(tripletStr+" . "+System.lineSeparator());
			}
			sb.append(System.lineSeparator()+" } } ");
			// The buffer is replaced only after the update returns. If the update throws, the
			// triplets stay and are sent again on the next flush.
			m_store.executeDatasetUpdateSPARQL(sb.toString());
			int rez=m_buff.size();
			m_buff=new ArrayList<Triplet>();
			return rez;
		}else return 0;
	}
	
	public static class UpdateAction{
		
		public static final UpdateAction INSERT = new UpdateAction("INSERT");
		
		public String prefix;
		public UpdateAction(String prefix){
			this.prefix=prefix;
		}
		
		public static final UpdateAction DELETE = new UpdateAction("DELETE");
		
		
	}
}
