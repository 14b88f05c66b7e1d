package com.garrevel.os.servlet;

import javax.servlet.http.HttpServlet;

/**
 * Jvlot servlet definition
 *
 */
public class ServletDefinition {
	
	/**
	 * Name, URL mapping and class of a servlet. These are the same three values RequestFilter
	 * passes to addServlet and addMapping.
	 */
	protected String m_name;
	protected String m_mapping;
	protected Class<? extends HttpServlet> m_class;
	
	public ServletDefinition(String name, String mapping, Class<? extends HttpServlet> servletClass){
		m_name=name;
		m_mapping=mapping;
		m_class=servletClass;
	}
	
	/**
	 * return servlet name
	 * @return
	 */
	public String getName(){
		return m_name;
	}
	
	/**
	 * return servlet mapping
	 * @return
	 */
	public String getMapping(){
		return m_mapping;
	}
	
	/**
	 * return servlet class
	 * @return
	 */
	public Class<? extends HttpServlet> getServletClass(){
		return m_class;
	}

}
