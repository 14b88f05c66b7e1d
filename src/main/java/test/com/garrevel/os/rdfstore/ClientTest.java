/*
 * Interactive console harness that runs tests against a SPARQL store reached through a client for
 * a fixed service endpoint. The main method reads a test number and hands the store to one of five
 * routines: run a stored query, run a stored query with arguments, save a query, run free-form
 * queries, or run free-form updates. All input comes from standard input through the small read
 * helpers at the bottom, and query results go to standard output.
 */
package test.com.garrevel.os.rdfstore;

import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.garrevel.os.rdfstore.SPARQLstore;
import com.garrevel.os.rdfstore.SPARQLstoreClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class ClientTest {

	
	public static void main(String[] args) throws Exception {
		String serviceEP = "http://rdfstore-host.example/coordss/rdfstore";
		// This assignment overwrites the first one, so the local endpoint is the one actually
		// used.
		serviceEP = "http://localhost:8080/secgene/rdfstore";
		SPARQLstore store = new SPARQLstoreClient(serviceEP);
		
		
		// Only the numbers 1 to 5 select a test; any other number ends the program without doing
		// anything.
		int testNo = readIntegerFromInput("Enter test number to execute:");
		if(testNo == 1) {
			test1NamedQueryExecution(store);
		} else if(testNo == 2) {
			test2NamedQueryWithArguments(store);
		} else if(testNo == 3) {
			test3CreateNamedQuery(store);
		}
		else if(testNo == 4) {
			test4executePlainQuery(store);
		}
		else if(testNo == 5) {
			test5executePlainUpdateQuery(store);
		}
	}
	
	public static void test4executePlainQuery(SPARQLstore store) {
		String queryText = readTextFromInput("Enter the query content");
		// The loop ends when a blank first line makes readTextFromInput return an empty string.
		while(queryText!=null && queryText.length()>0) {
			try {
				// Results are written straight to standard output in CSV format.
				store.executeDatasetSPARQL(queryText, System.out, "csv", null);
			} catch (Exception e) {
				// A failing query is only printed, so the loop goes on prompting for the next one.
				System.out.println(e);
			}
			queryText = readTextFromInput("Enter the query content");
		}
	}
	
	public static void test5executePlainUpdateQuery(SPARQLstore store) {
		String queryText = readTextFromInput("Enter the query content");
		while(queryText!=null && queryText.length()>0) {
			try {
				store.executeDatasetUpdateSPARQL(queryText);
			} catch (Exception e) {
				System.out.println(e);
			}
			queryText = readTextFromInput("Enter the query content");
		}
	}
	
	/**
	 * Saves the entered text as the content of the named query; a blank name saves nothing.
	 */
	public static void test3CreateNamedQuery(SPARQLstore store) throws Exception{
		List<String> queryNames = new ArrayList<String>(store.getExistingQueries());
		String queryName = readStringFromInput("Enter a name of the query");
		queryName = queryName.trim();
		if(queryName!=null && queryName.length() > 0) { 
			String content = readTextFromInput("Enter a query content");
			store.setQueryContent(queryName, content);
			System.out.println("Query saved");
		}
	}
	
	public static void test2NamedQueryWithArguments(SPARQLstore store) throws Exception{
		boolean runQuery = true;
		while (runQuery) {
			String queryName = askForQueryName(store);
			System.out.println("Reading content for query " + queryName);
			String queryContent = store.getQueryContent(queryName);
			// A null content means nothing can be shown or executed, so the loop goes straight to
			// the repeat prompt.
			if (queryContent != null) {
				System.out.println("Query content:\n" + queryContent);
				// Each entered key and value pair becomes an argument of the stored query.
				Map<String,String> args = readHashMap();
				System.out.println("Executing query " + queryName + " with arguments:");
				for(String name : args.keySet()) {
					System.out.println(name + "\t=\t" + args.get(name));
				}
				ResultSet rs = store.executeQuery(queryName, args);
				printResultSet(rs);
			}
			// Any answer other than 1 ends the loop.
			runQuery = readBooleanFromInput("Execute another query (enter number 1 for YES)?");
		}
	}
	
	public static void test1NamedQueryExecution(SPARQLstore store) throws Exception{
		boolean runQuery = true; 
		while(runQuery) {
			String queryName = askForQueryName(store);
			System.out.println("Reading content for query " + queryName);
			String queryContent =  store.getQueryContent(queryName);
			if(queryContent != null) {
				System.out.println("Query content:\n" + queryContent);
				System.out.println("Executing query " +queryName);
				// No arguments are passed, so the stored query runs as saved.
				ResultSet rs = store.executeQuery(queryName, null);
				printResultSet(rs);
			}
			runQuery = readBooleanFromInput("Execute another query (enter number 1 for YES)?");
		} 
	}
	
	/**
	 * Prints the existing queries with zero-based indexes and returns the one chosen; an index
	 * outside the list makes List.get throw IndexOutOfBoundsException.
	 */
	public static String  askForQueryName(SPARQLstore store) {
		List<String> queries = new ArrayList<String>(store.getExistingQueries());
		int i=0;
		for(String queryName : queries) {
			System.out.println(i + " " + queryName);
			i++;
		}
		int queryNo = readIntegerFromInput("Enter index of query that you wish to excute: ");
		return queries.get(queryNo);
	}
	
	/**
	 * Reads lines until a blank one, splitting each at its first space; "limit 10" gives key
	 * "limit" and value "10", and "a b c" gives "a" and "b c". A line with no space, or with an
	 * empty key or value, also ends input and is not stored.
	 */
	public static Map<String,String> readHashMap() {
		Map<String,String> rez = new HashMap<String, String>();
		System.out.println("Enter Key->Value pairs. Each pair is sepparated by new line. Key and value is sepparated by first space character.");
		Scanner in = new Scanner(System.in);
		String lineIn = in.nextLine();
		while(lineIn != null && lineIn.length()>0) {
			String line = lineIn;
			lineIn = null;
			int firstSpace = line.indexOf(" ");
			if(firstSpace>-1) {
				String name = line.substring(0,firstSpace).trim();
				String value = line.substring(firstSpace,line.length()).trim();
				if(name.length()>0 && value.length()>0) {
					rez.put(name, value);
					lineIn = in.nextLine();
				}
			}
		}
		return rez;
	}
	
	/**
	 * Prints the variable names as a tab-separated header, then one line per solution. A variable
	 * unbound in a solution is skipped, so that line has fewer cells.
	 */
	public static void printResultSet(ResultSet rs) {
		if(rs !=null) {
			List<String> vars = rs.getResultVars();
			for(String var : vars) {
				System.out.print(var+"\t");
			}
			System.out.print("\n");
			while(rs.hasNext()) {
				QuerySolution qs = rs.next();
				for(String var : vars) {
					if(qs.contains(var)) {
						Object obj = qs.get(var);
						String value = obj.toString();
						System.out.print(value+"\t");
					}
				}
				System.out.print("\n");
			}	
		}
	}
	
	/**
	 * Collects lines until one that is empty or only whitespace, appending a newline to each. A
	 * blank first line gives an empty string.
	 */
	public static String readTextFromInput(String msg) {
		System.out.println(msg);
		Scanner in = new Scanner(System.in);
		StringBuffer rez = new StringBuffer(); 
		String line = in.nextLine();
		while(line!=null && line.trim().length()>0){
			rez.append(line).append("\n");
			line = in.nextLine();
		}
		return rez.toString();
	}
	
	public static String readStringFromInput(String msg) {
		System.out.println(msg);
		Scanner in = new Scanner(System.in);
		String rez = in.nextLine();
		return rez;
	}
	
	public static int readIntegerFromInput(String msg) {
		System.out.println(msg);
		Scanner in = new Scanner(System.in);
		// Input that is not an integer makes nextInt throw an InputMismatchException.
		int num = in.nextInt();
		return num;
	}
	
	public static boolean readBooleanFromInput(String msg) {
		int num = readIntegerFromInput(msg);
		if(num == 1){
			return true;
		} else {
			return false;
		}
	}
	
	
	
}
