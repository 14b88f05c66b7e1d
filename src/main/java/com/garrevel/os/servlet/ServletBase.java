/*
 * Abstract HTTP servlet base that routes both GET and POST requests to one abstract handler,
 * doIncoming, which each subclass implements. It also shares a log4j logger and a UTF-8 charset
 * constant.
 */
package com.garrevel.os.servlet;

import java.io.IOException;
import java.nio.charset.Charset;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public abstract class ServletBase extends HttpServlet {
	    
	public static final Logger log = Logger.getLogger(ServletBase.class);
	
	public static final Charset UTF8 = Charset.forName("UTF-8");
	
	public void init() {
	}

	public void destroy() {
		
	}
	
	public void doGet(HttpServletRequest request,HttpServletResponse response) throws IOException {
		doIncoming(request,response);
	}
	
	public void doPost(HttpServletRequest request,HttpServletResponse response) throws IOException {
		doIncoming(request,response);
	}
	
	/**
	 * Receives both GET and POST requests, so a subclass that needs to tell them apart must check
	 * request.getMethod().
	 */
	public abstract void doIncoming(HttpServletRequest request,HttpServletResponse response) throws IOException;
	
}
