/*
 * Starts a command line as a new process, without waiting for it or reading its output.
 */
package com.garrevel.os.utils;

/**
 * executor of command lines 
 *
 */
public class CommandLineExecutor {

	public static void execute(String command) throws Exception {

		Runtime rt = Runtime.getRuntime();
 
		try {
 
			rt.exec(command);
 
		} catch (Exception e) {
 
			throw e;
 
 		}
	}	
}
