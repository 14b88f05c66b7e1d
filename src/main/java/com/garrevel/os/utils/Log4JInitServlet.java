/*
 * Configures log4j from servlet init parameters when the container initializes this servlet. Two
 * parameters set the log file name and the level, and every other parameter is copied into a
 * shared Properties object. A rolling file appender writing into a logs folder is then added to
 * that object. Because the name, level, path and properties are static, a later call to
 * configureLog4J reuses the last values.
 */
package com.garrevel.os.utils;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class Log4JInitServlet extends HttpServlet { 
	 
	private static final long serialVersionUID = 1L; 
	public static Logger log = Logger.getLogger(Log4JInitServlet.class);
	
	protected static Properties props = new Properties();
	public static String logpath = null;
	public static String DEFAULT_LOGFILENAME = "os.log";
	public static Level LOG_LEVEL = Level.DEBUG;

	@Override
	public void init(ServletConfig config) throws ServletException { 
		super.init(config); 
		
		//check if we have log file name and loglevel in the string 
		String log4jFilename = config.getInitParameter("log4j-filename");
		if (log4jFilename!=null && log4jFilename.length()>0) { 
			DEFAULT_LOGFILENAME = log4jFilename;
		}		
		
		String log4jLoglevel = config.getInitParameter("log4j-loglevel");
		if (log4jLoglevel!=null && log4jLoglevel.length()>0) { 
			// Level.toLevel returns the current level when the text is not a known level name, so
			// a misspelled value keeps DEBUG or the value already set.
			LOG_LEVEL = Level.toLevel(log4jLoglevel, LOG_LEVEL);
		} 		
		//concat other elements to props 
		Enumeration enm = config.getInitParameterNames();
		while (enm.hasMoreElements()) {
			String name = (String)enm.nextElement();
			if (!"log4j-filename".equals(name) && !"log4j-loglevel".equals(name)) {
			props.setProperty(name, config.getInitParameter(name));
			}
		}	 

		//without a real path, the working directory is used
		String realPath = config.getServletContext().getRealPath("/");
		logpath = realPath == null ? null : realPath+"/WEB-INF";
		configureLog4J(DEFAULT_LOGFILENAME);

		log.debug("log4j initialized!!!");
	}
		
	public static String getPath() {
		return logpath;
	}

	public static void configureLog4J() throws ServletException { 
		configureLog4J(DEFAULT_LOGFILENAME);
	}		
	 
	public static void configureLog4J(String logFileName) throws ServletException { 
		props.setProperty("log4j.appender.AssessflowFileLog", 
		  "org.apache.log4j.RollingFileAppender"); 
		props.setProperty("log4j.appender.AssessflowFileLog.MaxFileSize", "10MB");
		props.setProperty("log4j.appender.AssessflowFileLog.MaxBackupIndex", "99");
		
		//if a path was set, use it, otherwise use the working directory
		if (logpath==null) {
			logpath = System.getProperty("user.dir");
		}
		// For example, with logpath /srv/app/WEB-INF, the default name and a slash separator, the
		// file is /srv/app/WEB-INF/logs/os.log.
		String logfile = logpath + File.separator + "logs" + 
				File.separator + logFileName;
		props.setProperty("log4j.appender.AssessflowFileLog.File", logfile);

		props.setProperty("log4j.appender.AssessflowFileLog.layout", 
				"org.apache.log4j.PatternLayout"); 
		props.setProperty("log4j.appender.AssessflowFileLog.layout.ConversionPattern", 
				"%d [%t] %p %c %x - %m%n");
		props.setProperty(
				"log4j.appender.AssessflowFileLog.encoding", "UTF-8");
		
		// The root logger entry has the form level, then appender name, for example "DEBUG,
		// AssessflowFileLog", and loggers under org.apache are held at ERROR.
		props.setProperty("log4j.rootLogger", LOG_LEVEL+", AssessflowFileLog");
		props.setProperty( "log4j.logger.org.apache",   "ERROR");
		
		System.out.print("Init Log4J servlet with log file path "+logpath);
		
		// The init parameters were copied into props before the appender keys were set above, so
		// an init parameter with one of those keys is overwritten.
		PropertyConfigurator.configure(props);
	}
}
