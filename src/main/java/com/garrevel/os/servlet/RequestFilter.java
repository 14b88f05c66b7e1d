/*
 * Passes every request unchanged down the filter chain. When the container initializes the filter,
 * it also registers three servlets on the servlet context, each with its own name, URL pattern and
 * load-on-startup order.
 */
package com.garrevel.os.servlet;

import com.garrevel.os.messaging.MessagingServlet;
import com.garrevel.os.rdfstore.SPARQLstoreServlet;
import com.garrevel.os.utils.Log4JInitServlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class RequestFilter implements Filter {

	
	public void destroy() {
		
		
	}

	public void doFilter(ServletRequest req, ServletResponse res,
			FilterChain chain) throws IOException, ServletException {
		chain.doFilter(req, res);
	}

	public void init(FilterConfig config) throws ServletException {
		//register the servlets 
		ServletRegistration.Dynamic servletConfig = config.getServletContext().addServlet("rdfstore",SPARQLstoreServlet.class);
		servletConfig.addMapping("/rdfstore/*");
		// A non-negative value asks the container to load this servlet at startup, with the same
		// order 1 as the log servlet.
		servletConfig.setLoadOnStartup(1);
		servletConfig =  config.getServletContext().addServlet("messaging",MessagingServlet.class);
		servletConfig.addMapping("/messaging/*");  
		// A negative value leaves the choice of when to load the messaging servlet to the
		// container.
		servletConfig.setLoadOnStartup(-1);
		servletConfig =  config.getServletContext().addServlet("log",Log4JInitServlet.class); 
		servletConfig.addMapping("/log/*");
		servletConfig.setLoadOnStartup(1);

		
	}

}
