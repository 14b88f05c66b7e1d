/*
 * Wraps a Jena TDB dataset on disk and runs SPARQL queries and updates against it, writing results
 * to a caller's OutputStream in a chosen format. The constructor only fixes the folder, the
 * reasoning spec and the timeout. init() must run next: it opens the dataset and builds
 * m_triplestore, the model over the union of all named graphs, which every query path uses for its
 * prefixes. Public entry points check the query form with isQueryUpdate and pick a protected
 * executor by query type. Each executor holds the dataset lock (READ for queries, WRITE plus
 * TDB.sync for updates) while createDefaultModel supplies the model, and print and printModel map
 * format names onto Jena writers.
 */
package com.garrevel.os.rdfstore;

import com.hp.hpl.jena.ontology.OntModelSpec;
import com.hp.hpl.jena.query.ARQ;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryCancelledException;
import com.hp.hpl.jena.query.QueryException;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFormatter;
import com.hp.hpl.jena.rdf.model.InfModel;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.reasoner.Reasoner;
import com.hp.hpl.jena.reasoner.ReasonerRegistry;
import com.hp.hpl.jena.reasoner.ValidityReport;
import com.hp.hpl.jena.shared.Lock;
import com.hp.hpl.jena.tdb.TDB;
import com.hp.hpl.jena.tdb.TDBFactory;
import com.hp.hpl.jena.update.UpdateAction;
import com.hp.hpl.jena.update.UpdateFactory;
import com.hp.hpl.jena.update.UpdateRequest;
import com.garrevel.os.exceptions.BadRequestException;
import com.garrevel.os.exceptions.RequestException;
import com.garrevel.os.exceptions.RequestTimeoutException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Jena TDB based implementation of the RDFstore interface.
 */
public class JenaRDFstore implements RDFstore {

	public static final Logger log = Logger.getLogger(JenaRDFstore.class);

	public static final String ENCODING						= "UTF-8";

	/**
	 * Graph name that TDB resolves to the union of all named graphs, so getNamedModel with it
	 * yields one model spanning every graph.
	 */
	public static final String GRAPHS_UNION_NAME    		= "urn:x-arq:UnionGraph";
	/**
	 * Graph name that TDB resolves to the dataset's real default graph, as opposed to the union of
	 * the named graphs.
	 */
	public static final String GRAPHS_DEFAULTGRAPH_NAME 	= "urn:x-arq:DefaultGraph"; 
 
	public static final  String MODEL_WRITE_LANG_RDFXML       = "RDF/XML";
	public static final  String MODEL_WRITE_LANG_RDFXMLABBREV = "RDF/XML-ABBREV";
	public static final  String MODEL_WRITE_LANG_NTRIPLE      = "N-TRIPLE";
	public static final  String MODEL_WRITE_LANG_N3           = "N3";
	public static final  String MODEL_WRITE_LANG_TURTLE       = "TURTLE";

	public static       String SPARQL_COMMON_PREFIXES       = "PREFIX os: <http://www.msa-ontology.example/ontologies/2012/1/MetaServiceArchitecture.owl#> ";

	public static       String SPARQL_XML_PREFIXES       	= "PREFIX xml: <http://www.w3.org/XML/1998/namespace> " +
			"PREFIX xmlns: <http://www.w3.org/2000/xmlns/> " + 
	"PREFIX xsi: <http://www.w3.org/2001/XMLSchema-instance/> "; 

	public static final String SPARQL_COMMON_DEFAULT_PREFIX       	= "os";
	public static       String SPARQL_COMMON_DEFAULT_PREFIX_URL    	= "http://www.msa-ontology.example/ontologies/2012/1/MetaServiceArchitecture.owl#";

	/** DAML reasoning */
	public static final String REASONING_DAML_MEM             	= "DAML_MEM"; 							///< Reasoner name = DAML_MEM.
	public static final String REASONING_DAML_MEM_RDFS_INF    	= "DAML_MEM_RDFS_INF";					///< Reasoner name = DAML_MEM_RDFS_INF.
	public static final String REASONING_DAML_MEM_TRANS_INF   	= "DAML_MEM_TRANS_INF";	   				///< Reasoner name = DAML_MEM_TRANS_INF.
	public static final String REASONING_DAML_MEM_RULE_INF    	= "DAML_MEM_RULE_INF";					///< Reasoner name = DAML_MEM_RULE_INF.

	/** OWL-DL reasoning */
	public static final String REASONING_OWL_DL_MEM           	= "OWL_DL_MEM";							///< Reasoner name = OWL_DL_MEM.
	public static final String REASONING_OWL_DL_MEM_RDFS_INF  	= "OWL_DL_MEM_RDFS_INF";				///< Reasoner name = OWL_DL_MEM_RDFS_INF.
	public static final String REASONING_OWL_DL_MEM_TRANS_INF 	= "OWL_DL_MEM_TRANS_INF";				///< Reasoner name = OWL_DL_MEM_TRANS_INF.
	public static final String REASONING_OWL_DL_MEM_RULE_INF  	= "OWL_DL_MEM_RULE_INF";				///< Reasoner name = OWL_DL_MEM_RULE_INF.

	/** OWL-LITE reasoning */
	public static final String REASONING_OWL_LITE_MEM         	= "OWL_LITE_MEM";						///< Reasoner name = OWL_LITE_MEM.
	public static final String REASONING_OWL_LITE_MEM_TRANS_INF	= "OWL_LITE_MEM_TRANS_INF";			///< Reasoner name = OWL_LITE_MEM_TRANS_INF.
	public static final String REASONING_OWL_LITE_MEM_RDFS_INF 	= "OWL_LITE_MEM_RDFS_INF";				///< Reasoner name = OWL_LITE_MEM_RDFS_INF.
	public static final String REASONING_OWL_LITE_MEM_RULES_INF	= "OWL_LITE_MEM_RULES_INF";			///< Reasoner name = OWL_LITE_MEM_RULES_INF.

	/** OWL reasoning */
	public static final String REASONING_OWL_MEM              	= "OWL_MEM";							///< Reasoner name = OWL_MEM.
	public static final String REASONING_OWL_MEM_RDFS_INF     	= "OWL_MEM_RDFS_INF";					///< Reasoner name = OWL_MEM_RDFS_INF.
	public static final String REASONING_OWL_MEM_TRANS_INF    	= "OWL_MEM_TRANS_INF";					///< Reasoner name = OWL_MEM_TRANS_INF.
	public static final String REASONING_OWL_MEM_RULE_INF     	= "OWL_MEM_RULE_INF";					///< Reasoner name = OWL_MEM_RULE_INF.
	public static final String REASONING_OWL_MEM_MICRO_RULE_INF = "OWL_MEM_MICRO_RULE_INF";				///< Reasoner name = OWL_MEM_MICRO_RULE_INF.
	public static final String REASONING_OWL_MEM_MINI_RULE_INF	= "OWL_MEM_MINI_RULE_INF";				///< Reasoner name = OWL_MEM_MINI_RULE_INF.

	/** RDFS reasoning */
	public static final String REASONING_RDFS_MEM             	= "RDFS_MEM";							///< Reasoner name = RDFS_MEM.
	public static final String REASONING_RDFS_MEM_RDFS_INF    	= "RDFS_MEM_RDFS_INF";				    ///< Reasoner name = RDFS_MEM_RDFS_INF.
	public static final String REASONING_RDFS_MEM_TRANS_INF   	= "RDFS_MEM_TRANS_INF";				    ///< Reasoner name = RDFS_MEM_TRANS_INF.

	/**
	 * The constructor uses this when no reasoning name is given, and init uses it when the
	 * configured name did not map to a spec; reasoning() maps it to the OWL micro rule reasoner.
	 */
	public static final String REASONING_DEFAULT              	= REASONING_OWL_MEM_MICRO_RULE_INF;		///< Default reasoning type.

	// Jena TDB
	protected File	   				m_baseDir         	= null; 								///< Base directory with all files of the TDB store.
	protected Dataset               m_dataset         	= null; 					            ///< Jena TDB dataset.
	protected Model 				m_prefixModel     	= null; 								///< Prefix model. It holds the prefixes collected from the dataset graphs.

	/** 
	 * - TRIPLESTORE_DEFAULTGRAPH:
	 * The default graph of queries, which is the union of all graphs of the store ({@value GRAPHS_UNION_NAME}).
	 */
	public static final String TRIPLESTORE_DEFAULTGRAPH   = GRAPHS_UNION_NAME;

	/** Default model of the store. It should be used as the default. */
	protected Model                 m_triplestore     	= null;									///< Model for user store, over all graphs. That should be default model.
	protected OntModelSpec 			m_reasoning       	= null;									///< Reasoning specification. Possible values are defined by this class e.g. REASONING_DEFAULT. It is null if the given reasoning name is not supported.

	protected Long					m_queryTimeout		= -1L;									///< Timeout of the query in ms. A negative value means no timeout.

	public JenaRDFstore(String baseDirPath) {
		this(baseDirPath, null, null);
	}

	public JenaRDFstore(String baseDirPath, String reasoning) {
		this(baseDirPath, reasoning, null);
	}

	/**
	 * The two shorter constructors delegate here with nulls. A null reasoning name becomes
	 * REASONING_DEFAULT, while a name that reasoning() does not map leaves m_reasoning null. Only
	 * a non-null timeout replaces the -1 default.
	 */
	public JenaRDFstore(String baseDirPath, String reasoning, Long queryTimeout) {
		if (reasoning == null) {
			reasoning = REASONING_DEFAULT;
		}

		// The store always lives in a tdb subfolder, e.g. baseDirPath "/var/store" gives
		// "/var/store/tdb". mkdirs also creates missing parents; its result is ignored here, and
		// init() checks the folder again and stops if it is still missing.
		m_baseDir = new File(baseDirPath + File.separator + "tdb");
		if (!m_baseDir.exists()) {
			m_baseDir.mkdirs();
		}

		// Resolved once here; later queries that pass no spec fall back to it through
		// createDefaultModel.
		m_reasoning = reasoning(reasoning);
		if (queryTimeout != null) {
			m_queryTimeout = queryTimeout;
		}

		// Show blank node labels in query results.
		ARQ.enableBlankNodeResultLabels(true);			
	}

	/**
	 * Creates a model over the default graph of the dataset, with the configured reasoner if there is one.
	 * It doesn't set this model to be the triplestore model.
	 * It needs TDB transaction for getting the model!
	 * @return Model over the default graph of the dataset. 
	 */
	protected Model createDefaultModel() {
		// Uses the dataset's real default graph rather than the union graph. It wraps that graph
		// in an InfModel only when the spec yields a reasoner; with m_reasoning null, or a spec
		// without a reasoner, the plain TDB model is returned.
		Model m = null;

		Reasoner reasoner = null;
		if (m_reasoning != null) {
			reasoner = m_reasoning.getReasoner();
		}
		if (reasoner == null) {
			m = m_dataset.getDefaultModel();
		} else {
			log.debug("createDefaultModel: reasoner == null and m_reasoning == null");
			m = ModelFactory.createInfModel(reasoner, m_dataset.getDefaultModel());
		}

		return m;
	}

	/**
	 * Creates default model for given named graph. It needs TDB transaction for getting the model!
	 * It uses default reasoning.
	 * @param graphName	Name of the graph. If null is passed it is set to the union graph. 
	 * @return Model for the given graph.
	 */
	protected Model createDefaultModel(String graphName) {
		// A null spec sends the two-argument form down its default path: m_triplestore for the
		// union graph, otherwise the configured reasoner over the named graph.
		return createDefaultModel(graphName, null);
	}

	/**
	 * Creates default model for given named graph. It needs TDB transaction for getting the model!
	 * @param graphName		Name of the graph. If null is passed it is set to the union graph. 
	 * @param reasoner		OntModelSpec describing reasoning layer. If reasoner is null then default reasoner will be used which can be null if it is not set.
	 * @return Model for the given graph.
	 */
	protected Model createDefaultModel(String graphName, OntModelSpec reasoner) {
		// A null name means the union of all named graphs, so callers that omit the graph query
		// the whole store.
		if (graphName == null) {
			graphName = TRIPLESTORE_DEFAULTGRAPH;
		}
		log.debug("Creating default model. GraphName="+graphName+", reasoner="+reasoner);

		Model m = null;
		Reasoner reas = null;

		// There are three outcomes. An explicit spec without a reasoner gives a plain ontology
		// model over the graph, an explicit spec with a reasoner gives a fresh InfModel, and no
		// spec falls back to the stored defaults below. E.g. reasoning("OWL_MEM_MICRO_RULE_INF")
		// has a reasoner set, so the last branch builds a new InfModel over the union graph on
		// every call.
		if (reasoner != null) {
			reas = reasoner.getReasoner();
			if (reas == null) {
				log.debug("Creating ontModel with OntModelSpec "+reasoner+" and graph "+graphName+".");
				m = ModelFactory.createOntologyModel(reasoner, m_dataset.getNamedModel(graphName));
				return m;
			}
		} 
		if (reas == null) {
			// The cached m_triplestore is reused only for the union graph name, compared ignoring
			// case. Before init() it is null, so init() itself gets a freshly built model rather
			// than the cache.
			if ((m_triplestore != null) && (TRIPLESTORE_DEFAULTGRAPH.equalsIgnoreCase(graphName))) {
				log.debug("Model is m_triplestore.");
				m = m_triplestore;
			} else {
				log.debug("Creating infModel with default reasoner and graph "+graphName+".");
				// For any other graph the configured reasoner is applied again; with no usable
				// spec the plain named model from TDB is returned.
				reas = (m_reasoning != null) ? m_reasoning.getReasoner() : null;
				if (reas != null) {
					m = ModelFactory.createInfModel(m_reasoning.getReasoner(), m_dataset.getNamedModel(graphName));
				} else {
					m = m_dataset.getNamedModel(graphName);
				}
			}
		} else {
			log.debug("Creating infModel with reasoner "+reas+" and graph "+graphName+".");
			m = ModelFactory.createInfModel(reas, m_dataset.getNamedModel(graphName));			
		}

		return m;
	}

	/**
	 * Returns the OntModelSpec for the given reasoning name. If the name is not a supported reasoning,
	 * null is returned.
	 * 
	 * @param rstr	String presentation of the reasoning.
	 * @return OntModelSpec as reasoning layer, or null
	 */
	public static OntModelSpec reasoning(String rstr) {
		// Matching ignores case, so "owl_mem" works like "OWL_MEM". Only the OWL names are mapped:
		// the DAML and RDFS constants, a null name and any unknown string all yield null. Each
		// branch copies a Jena preset into a new spec, so setReasoner changes the copy and not the
		// shared preset.
		OntModelSpec oms = null;
		if (REASONING_OWL_DL_MEM.equalsIgnoreCase(rstr)) {
			oms = new OntModelSpec( OntModelSpec.OWL_DL_MEM );
		} else if (REASONING_OWL_DL_MEM_RDFS_INF.equalsIgnoreCase(rstr)) {
			oms = new OntModelSpec( OntModelSpec.OWL_DL_MEM_RDFS_INF );
			// The RDFS variants get the simple RDFS reasoner, set explicitly on the copy.
			oms.setReasoner(ReasonerRegistry.getRDFSSimpleReasoner());  
		} else if (REASONING_OWL_DL_MEM_TRANS_INF.equalsIgnoreCase(rstr)) {
			oms = new OntModelSpec( OntModelSpec.OWL_DL_MEM_TRANS_INF );
			// The transitive variants get Jena's transitive reasoner, which only closes subclass
			// and subproperty chains.
			oms.setReasoner(ReasonerRegistry.getTransitiveReasoner());  
		} else if (REASONING_OWL_DL_MEM_RULE_INF.equalsIgnoreCase(rstr)) {
			oms = new OntModelSpec( OntModelSpec.OWL_DL_MEM_RULE_INF );
		} else if (REASONING_OWL_LITE_MEM.equalsIgnoreCase(rstr)) {
			oms = new OntModelSpec( OntModelSpec.OWL_LITE_MEM );
		} else if (REASONING_OWL_LITE_MEM_TRANS_INF.equalsIgnoreCase(rstr)) {
			oms = new OntModelSpec( OntModelSpec.OWL_LITE_MEM_TRANS_INF );
			oms.setReasoner(ReasonerRegistry.getTransitiveReasoner());  
		} else if (REASONING_OWL_LITE_MEM_RDFS_INF.equalsIgnoreCase(rstr)) {
			oms = new OntModelSpec( OntModelSpec.OWL_LITE_MEM_RDFS_INF );
			oms.setReasoner(ReasonerRegistry.getRDFSSimpleReasoner());  
		} else if (REASONING_OWL_LITE_MEM_RULES_INF.equalsIgnoreCase(rstr)) {
			oms = new OntModelSpec( OntModelSpec.OWL_LITE_MEM_RULES_INF );
		} else if (REASONING_OWL_MEM.equalsIgnoreCase(rstr)) {
			oms = new OntModelSpec( OntModelSpec.OWL_MEM );
		} else if (REASONING_OWL_MEM_RDFS_INF.equalsIgnoreCase(rstr)) {
			oms = new OntModelSpec( OntModelSpec.OWL_MEM_RDFS_INF );
			oms.setReasoner(ReasonerRegistry.getRDFSSimpleReasoner());  
		} else if (REASONING_OWL_MEM_TRANS_INF.equalsIgnoreCase(rstr)) {
			oms = new OntModelSpec( OntModelSpec.OWL_MEM_TRANS_INF );
			oms.setReasoner(ReasonerRegistry.getTransitiveReasoner());  
		} else if (REASONING_OWL_MEM_RULE_INF.equalsIgnoreCase(rstr)) {
			oms = new OntModelSpec( OntModelSpec.OWL_MEM_RULE_INF );
			// Each of the three OWL_MEM rule variants gets the matching full, micro or mini OWL
			// rule reasoner; the OWL_DL and OWL_LITE rule variants keep the reasoner of their
			// preset.
			oms.setReasoner(ReasonerRegistry.getOWLReasoner());  
		} else if (REASONING_OWL_MEM_MICRO_RULE_INF.equalsIgnoreCase(rstr)) {
			oms = new OntModelSpec( OntModelSpec.OWL_MEM_MICRO_RULE_INF );
			oms.setReasoner(ReasonerRegistry.getOWLMicroReasoner());  
		} else if (REASONING_OWL_MEM_MINI_RULE_INF.equalsIgnoreCase(rstr)) {
			oms = new OntModelSpec( OntModelSpec.OWL_MEM_MINI_RULE_INF );
			oms.setReasoner(ReasonerRegistry.getOWLMiniReasoner());  
		} else {
			oms = null;
		}
		log.debug("rdfStoreService: reasoning() reasoning: "+rstr+" and reasoner: "+oms);
		return oms;
	}


	/**
	 * Applies an update to one named graph. Text that parses as a SELECT, ASK, CONSTRUCT or
	 * DESCRIBE query is refused before any lock is taken. Any failure in the update, a syntax
	 * error included, reaches the caller as BadRequestException carrying the original message.
	 */
	public void executeUpdateSPARQL(String graphName, String querystr) throws RequestException {
		if (isQueryUpdate(querystr)) {
			try {
				executeNamedUpdateSPARQL(graphName, querystr);
			} catch (Exception e) {
				log.error("Exception in update query execution. Will throw exception to the caller");
				throw new BadRequestException(e.getMessage());
			}
		} else {
			log.error("executeUpdateSPARQL: The following query is not an update query: \n" + querystr );
			throw new BadRequestException("Not update query");
		}
	}

	@Override
	public void executeDatasetUpdateSPARQL(String querystr) throws RequestException {
		// Same guard as the graph form, but the update runs against the whole dataset, so GRAPH
		// clauses inside the update decide where triples go. The failure message includes the
		// exception's text.
		if (isQueryUpdate(querystr)) {
			try {
				executeNamedUpdateSPARQL(querystr);
			} catch (Exception e) {
				throw new BadRequestException("Not update query. " + e);
			}
		} else {
			log.error("executeUpdateSPARQL: The following query is not an update query: \n" + querystr );
			throw new BadRequestException("Not update query");
		}
	}


	public void executeSPARQL(String querystr, OutputStream out) throws RequestException {
		// An empty format prints SELECT results as a text table and CONSTRUCT or DESCRIBE models
		// as N3.
		executeSPARQL(querystr, out, "");
	}

	public void executeSPARQL(String querystr, OutputStream out, String outFormat) throws RequestException {
		executeSPARQL(querystr, out, outFormat, null);
	}

	/**
	 * Runs a read query over the union graph. The text is parsed here only to pick the executor,
	 * which parses it again, and a parse failure becomes BadRequestException. A null format
	 * becomes "text", the plain default of both print and printModel, and ASK ignores the format.
	 * reasoner is a name passed through reasoning(), so an unknown name gives null and
	 * m_triplestore is queried.
	 */
	public void executeSPARQL(String querystr, OutputStream out, String outFormat, String reasoner) throws RequestException {
		if (isQueryUpdate(querystr)) {
			throw new BadRequestException("Query is not select");
		}

		log.debug("QueryExecution started: " + querystr );
		long startTime = System.currentTimeMillis();
		try {
			Query query = QueryFactory.create(querystr);
			if (query.isAskType()) {
				log.debug("QueryExecution started. ASK");
				executeAskSPARQL(querystr, out, reasoning(reasoner));
			} else if (query.isConstructType()) {
				log.debug("QueryExecution started. CONSTRUCT");
				if (outFormat == null) {
					outFormat = "text";
				}
				executeConstructSPARQL(querystr, out, outFormat, reasoning(reasoner));
			} else if (query.isDescribeType()) {
				log.debug("QueryExecution started. DESCRIBE");
				if (outFormat == null) {
					outFormat = "text";
				}
				executeDescribeSPARQL(querystr, out, outFormat, reasoning(reasoner));
			} else if (query.isSelectType()) {
				log.debug("QueryExecution started. SELECT");
				if (outFormat == null) {
					outFormat = "text";
				}
				executeQuerySPARQL(querystr, out, outFormat, reasoning(reasoner));
			} else {
				log.debug("executeSPARQL: unknown query type in query: " + querystr);
				throw new BadRequestException("Unknown query type");
			}
		} catch (QueryException qe) {
			log.debug("executeSPARQL: something definitelly wrong with the query: \n" + querystr + "\n"+qe);
			throw new BadRequestException("Query could not be parsed");
		}

		// Logged only on success, because exceptions from the executors leave the method before
		// this point.
		long estimatedTime = System.currentTimeMillis() - startTime;
		log.debug("QueryExecution time was: "+estimatedTime+" ms");
	}

	public void executeDatasetSPARQL(String querystr, OutputStream out, String reasoner) throws RequestException {
		executeDatasetSPARQL(querystr, out, null, reasoner);
	}

	/**
	 * Runs the query against the dataset itself rather than a single model, so GRAPH and FROM
	 * clauses in the query choose the graphs and no inference model is involved. Text that fails
	 * to parse never gets this far, since isQueryUpdate counts it as an update.
	 */
	@Override
	public void executeDatasetSPARQL(String querystr, OutputStream out, String outFormat, String reasoner) throws RequestException {
		log.debug("Call for executeSPARQL (over dataset). Out format\t"+outFormat+", reasoner is\t"+reasoner+". Query is\t"+querystr);	

		if (isQueryUpdate(querystr)) {
			throw new BadRequestException("Query is update not select");
		}

		Query query = QueryFactory.create(querystr);
		// Prefixes declared on m_triplestore become available to the query, so it may use them
		// without its own PREFIX lines; this needs init() to have run.
		query.setPrefixMapping(m_triplestore);

		QueryExecution qexec = null;
		// The READ lock lets other readers run alongside but waits for any writer. The finally
		// block closes the execution and then always releases the lock.
		m_dataset.getLock().enterCriticalSection(Lock.READ);
		try {
			qexec = QueryExecutionFactory.create(query, m_dataset) ;
			qexec.setTimeout(m_queryTimeout);

			if (query.isConstructType()) {
				Model results = qexec.execConstruct() ;
				printModel(results, out, outFormat);
			} else if (query.isDescribeType()) {
				Model results = qexec.execDescribe() ;
				printModel(results, out, outFormat);
			} else if (query.isAskType()) {
				boolean rez = qexec.execAsk();
				// ASK writes the bare word true or false in the platform's default charset.
				out.write(String.valueOf(rez).getBytes());
			} else {
				ResultSet results = qexec.execSelect() ;
				print(outFormat, out, results);
			}

		} catch (QueryCancelledException qce) {
			// A query that runs past m_queryTimeout is cancelled by Jena and reported as
			// RequestTimeoutException. Other failures, write errors on out included, become
			// RequestException.
			log.error("Query execution time to long.");
			throw new RequestTimeoutException("Query execution time to long.");
		} catch (Exception e) {
			log.error(e);
			throw new RequestException("Query could not be executed. " + e);
		} finally { 
			if (qexec != null) {
				qexec.close();
			}
			m_dataset.getLock().leaveCriticalSection() ;
		}
	}


	/**
	 * Outputs the result set in JSON, XML, CSV, RDF, N3, Turtle or text format.
	 *  
	 * @param format	required String format.
	 * @param out		OutputStream to return the result to.
	 * @param results	Result set to print.
	 */
	protected void print(String format, OutputStream out, ResultSet results) {
		// A null, empty or unknown format name falls back to Jena's plain text table. Here "xml"
		// means SPARQL XML results, while printModel maps "xml" to abbreviated RDF/XML. The rdf,
		// n3 and turtle forms encode the result set itself as RDF in that syntax.
		if ((format == null) || ("".equals(format))) {
			ResultSetFormatter.out(out, results);
		} else if ("json".equalsIgnoreCase(format)) {
			ResultSetFormatter.outputAsJSON(out, results);
		} else if ("xml".equalsIgnoreCase(format)) {
			ResultSetFormatter.outputAsXML(out, results);
		} else if ("csv".equalsIgnoreCase(format)) {
			ResultSetFormatter.outputAsCSV(out, results);
		} else if ("rdf".equalsIgnoreCase(format)) {
			ResultSetFormatter.outputAsRDF(out, MODEL_WRITE_LANG_RDFXML, results);
		} else if ("n3".equalsIgnoreCase(format)) {
			ResultSetFormatter.outputAsRDF(out, MODEL_WRITE_LANG_N3, results);
		} else if ("turtle".equalsIgnoreCase(format)) {
			ResultSetFormatter.outputAsRDF(out, "Turtle", results);
		} else {
			ResultSetFormatter.out(out, results);
		}
	}

	/**
	 * Executes an update query over the whole dataset.
	 * @param querystr	SPARQL query string.
	 */
	protected void executeUpdateSPARQL(String querystr) {
		// Failures are logged and not rethrown. TDB.sync in finally writes pending changes to disk
		// before the WRITE lock is released, whether or not the update succeeded.
		m_dataset.getLock().enterCriticalSection(Lock.WRITE);
		try {
			UpdateRequest updateRequest = UpdateFactory.create(querystr);
			updateRequest.setPrefixMapping(m_triplestore);
			UpdateAction.execute(updateRequest, m_dataset); 

		} catch (Exception e) {
			log.error(e);
		} finally { 
			TDB.sync(m_dataset);
			m_dataset.getLock().leaveCriticalSection();
		}
	}

	/**
	 * The update runs against the named graph's model, so operations without a GRAPH clause, such
	 * as INSERT DATA { ... }, read and write that graph rather than the dataset's default graph.
	 * Parse and execution failures become BadRequestException, thrown after finally has synced and
	 * released the lock.
	 */
	protected void executeNamedUpdateSPARQL(String graphName, String querystr) throws RequestException {
		log.debug("Waiting for WRITE lock on m_dataset.");
		m_dataset.getLock().enterCriticalSection(Lock.WRITE);
		log.debug("Lock gained. Dataset is locked. Executing update query:\n" + querystr + "\nOver graph:" + graphName);
		try {
			UpdateRequest updateRequest = UpdateFactory.create(querystr);
			updateRequest.setPrefixMapping(m_triplestore);

			Model m = m_dataset.getNamedModel(graphName);
			UpdateAction.execute(updateRequest, m); 
		} catch (Exception e) {
			log.error("executeNamedUpdateSPARQL: The following query generated exception: \n" + querystr);
			log.debug(e);
			throw new BadRequestException(e.getMessage());
		} finally { 
			TDB.sync(m_dataset);
			m_dataset.getLock().leaveCriticalSection();
			log.debug("Write lock is free.");
		}
	}

	/**
	 * Dataset-wide counterpart: the update sees every graph, and failures are rethrown unchanged
	 * so that executeDatasetUpdateSPARQL can wrap them.
	 */
	protected void executeNamedUpdateSPARQL(String querystr) throws Exception {
		log.debug("Waiting for WRITE lock on m_dataset.");
		m_dataset.getLock().enterCriticalSection(Lock.WRITE);
		log.debug("Lock gained. Dataset is locked. Executing update query:\n" + querystr );
		try {
			UpdateRequest updateRequest = UpdateFactory.create(querystr);
			updateRequest.setPrefixMapping(m_triplestore);
			UpdateAction.execute(updateRequest, m_dataset); 
		} catch (Exception e) {
			log.error("executeNamedUpdateSPARQL: The following query generated exception: \n" + querystr);
			log.debug(e);
			throw e;
		} finally { 
			TDB.sync(m_dataset);
			m_dataset.getLock().leaveCriticalSection();
			log.debug("Write lock is free.");
		}
	}

	/**
	 * Runs ASK over the union graph with the given spec, or over m_triplestore when the spec is
	 * null. An IOException while writing the answer is only logged, so the caller receives no
	 * error. A timeout becomes RequestTimeoutException, and finally still releases the lock.
	 */
	protected void executeAskSPARQL(String querystr, OutputStream out, OntModelSpec reasoner) throws RequestException {
		Query query = QueryFactory.create(querystr);

		query.setPrefixMapping(m_triplestore);

		m_dataset.getLock().enterCriticalSection(Lock.READ);
		try {
			Model m = createDefaultModel(GRAPHS_UNION_NAME, reasoner);
			QueryExecution qexec = QueryExecutionFactory.create(query, m) ;
			qexec.setTimeout(m_queryTimeout);

			try {
				if (qexec.execAsk() == true) {
					out.write("true".getBytes()) ;
				} else {
					out.write("false".getBytes()) ;
				}
			} catch (IOException e) {
				log.error(e);
			}
			qexec.close();
		} catch (QueryCancelledException qce) {
			log.error("Query execution time to long.");
			throw new RequestTimeoutException("Query execution time to long.");
		} finally {
			m_dataset.getLock().leaveCriticalSection();
		}
	}

	/**
	 * Works like executeAskSPARQL but over graphName with default reasoning: m_triplestore for the
	 * union graph name, otherwise a model built from m_reasoning.
	 */
	protected void executeNamedAskSPARQL(String graphName, String querystr, OutputStream out) throws RequestException {
		Query query = QueryFactory.create(querystr);

		query.setPrefixMapping(m_triplestore);

		m_dataset.getLock().enterCriticalSection(Lock.READ);
		try {
			Model m = createDefaultModel(graphName);
			QueryExecution qexec = QueryExecutionFactory.create(query, m) ;
			qexec.setTimeout(m_queryTimeout);

			try {
				if (qexec.execAsk() == true) {
					out.write("true".getBytes());
				} else {
					out.write("false".getBytes());
				}
			} catch (QueryCancelledException qce) {
				log.error("Query execution time to long.");
				throw new RequestTimeoutException("Query execution time to long.");
			} catch (IOException e) {
				log.error(e);
			}
			qexec.close();
		} finally {
			m_dataset.getLock().leaveCriticalSection();
		}			
	}

	/**
	 * A null format and a null spec mean N3 output over the default union model.
	 */
	protected void executeConstructSPARQL(String querystr, OutputStream out) throws Exception {
		executeConstructSPARQL(querystr, out, null, null);
	}

	/**
	 * Runs CONSTRUCT over the union graph and writes the built result model through printModel, so
	 * that method's format names apply. Any failure other than a timeout, writer errors included,
	 * is rethrown as RequestException.
	 */
	protected void executeConstructSPARQL(String querystr, OutputStream out, String outFormat, OntModelSpec reasoner) throws RequestException {
		Query query = QueryFactory.create(querystr);

		query.setPrefixMapping(m_triplestore);

		m_dataset.getLock().enterCriticalSection(Lock.READ);
		try {
			Model m = createDefaultModel(TRIPLESTORE_DEFAULTGRAPH, reasoner);
			QueryExecution qexec = QueryExecutionFactory.create(query, m);
			qexec.setTimeout(m_queryTimeout);

			Model results = qexec.execConstruct();
			printModel(results, out, outFormat);
			qexec.close();
		} catch (QueryCancelledException qce) {
			log.error("Query execution time to long.");
			throw new RequestTimeoutException("Query execution time to long.");
		} catch (Exception e) {
			log.error(e);
			throw new RequestException("Query could not be executed. " + e);
		} finally {
			m_dataset.getLock().leaveCriticalSection();
		}			
	}

	protected void executeNamedConstructSPARQL(String graphName, String querystr, OutputStream out) throws RequestException {
		executeNamedConstructSPARQL(graphName, querystr, out, null);
	}

	/**
	 * Same flow as executeConstructSPARQL, but always with default reasoning over graphName; a
	 * null graphName means the union graph.
	 */
	protected void executeNamedConstructSPARQL(String graphName, String querystr, OutputStream out, String outFormat) throws RequestException {
		Query query = QueryFactory.create(querystr);

		query.setPrefixMapping(m_triplestore);

		m_dataset.getLock().enterCriticalSection(Lock.READ);
		try {
			Model m = createDefaultModel(graphName);
			QueryExecution qexec = QueryExecutionFactory.create(query, m);
			qexec.setTimeout(m_queryTimeout);

			Model results = qexec.execConstruct();
			printModel(results, out, outFormat);
			qexec.close();
		} catch (QueryCancelledException qce) {
			log.error("Query execution time to long.");
			throw new RequestTimeoutException("Query execution time to long.");
		} catch (Exception e) {
			log.error(e);
			throw new RequestException("Query could not be executed. " + e);
		} finally {
			m_dataset.getLock().leaveCriticalSection();
		}			
	}

	protected void executeDescribeSPARQL(String querystr, OutputStream out) throws RequestException {
		executeDescribeSPARQL(querystr, out, null, null);
	}

	/**
	 * Runs DESCRIBE over the union graph. Jena's describe handling decides which triples describe
	 * each resource, and the result model is written through printModel.
	 */
	protected void executeDescribeSPARQL(String querystr, OutputStream out, String outFormat, OntModelSpec reasoner) throws RequestException {
		Query query = QueryFactory.create(querystr);

		query.setPrefixMapping(m_triplestore);

		m_dataset.getLock().enterCriticalSection(Lock.READ);
		try {
			Model m = createDefaultModel(TRIPLESTORE_DEFAULTGRAPH, reasoner);
			QueryExecution qexec = QueryExecutionFactory.create(query, m);
			qexec.setTimeout(m_queryTimeout);

			Model results = qexec.execDescribe();
			printModel(results, out, outFormat);
			qexec.close();
		} catch (QueryCancelledException qce) {
			log.error("Query execution time to long.");
			throw new RequestTimeoutException("Query execution time to long.");
		} catch (Exception e) {
			log.error(e);
			throw new RequestException("Query could not be executed. " + e);
		} finally {
			m_dataset.getLock().leaveCriticalSection();
		}			
	}


	protected void executeNamedDescribeSPARQL(String graphName, String querystr, OutputStream out) throws RequestException {
		executeNamedDescribeSPARQL(graphName, querystr, out, null);
	}

	/**
	 * Named-graph DESCRIBE with default reasoning; output and errors follow executeDescribeSPARQL.
	 */
	protected void executeNamedDescribeSPARQL(String graphName, String querystr, OutputStream out, String outFormat) throws RequestException {
		Query query = QueryFactory.create(querystr);
		query.setPrefixMapping(m_triplestore);

		m_dataset.getLock().enterCriticalSection(Lock.READ);
		try {
			Model m = createDefaultModel(graphName);
			QueryExecution qexec = QueryExecutionFactory.create(query, m);
			qexec.setTimeout(m_queryTimeout);

			Model results = qexec.execDescribe();
			printModel(results, out, outFormat);
			qexec.close();
		} catch (QueryCancelledException qce) {
			log.error("Query execution time to long.");
			throw new RequestTimeoutException("Query execution time to long.");
		} catch (Exception e) {
			log.error(e);
			throw new RequestException("Query could not be executed. " + e);
		} finally {
			m_dataset.getLock().leaveCriticalSection();
		}			
	}

	protected void executeQuerySPARQL(String querystr, OutputStream out) throws RequestException {
		executeQuerySPARQL(querystr, out, null, null);
	}

	/**
	 * Runs SELECT over the union graph. print must finish before qexec.close() in finally, because
	 * the ResultSet is read row by row from the open execution.
	 */
	protected void executeQuerySPARQL(String querystr, OutputStream out, String outFormat, OntModelSpec reasoner) throws RequestException {
		Query query = QueryFactory.create(querystr);
		query.setPrefixMapping(m_triplestore);

		QueryExecution qexec = null;
		m_dataset.getLock().enterCriticalSection(Lock.READ);
		try {
			Model m = createDefaultModel(TRIPLESTORE_DEFAULTGRAPH, reasoner);
			qexec = QueryExecutionFactory.create(query, m);
			qexec.setTimeout(m_queryTimeout);

			ResultSet results = qexec.execSelect() ;
			print(outFormat, out, results);
		} catch (QueryCancelledException qce) {
			log.error("Query execution time to long.");
			throw new RequestTimeoutException("Query execution time to long.");
		} catch (Exception e) {
			log.error(e);
			throw new RequestException("Query could not be executed. " + e);
		} finally { 
			if (qexec != null) {
				qexec.close();
			}
			m_dataset.getLock().leaveCriticalSection();
		}
	}

	protected void executeNamedSelectSPARQL(String graphName, String querystr, OutputStream out) throws RequestException {
		executeNamedSelectSPARQL(graphName, querystr, out, null);
	}

	protected void executeNamedSelectSPARQL(String graphName, String querystr, OutputStream out, String outFormat) throws RequestException {
		executeNamedSelectSPARQL(graphName, querystr, out, outFormat, null);
	}

	/**
	 * Runs SELECT over graphName with the given spec, or with default reasoning when the spec is
	 * null. The two shorter overloads pass a null format, which print renders as a text table.
	 */
	protected void executeNamedSelectSPARQL(String graphName, String querystr, OutputStream out, String outFormat, OntModelSpec reasoner) throws RequestException {
		Query query = QueryFactory.create(querystr);
		query.setPrefixMapping(m_triplestore);

		m_dataset.getLock().enterCriticalSection(Lock.READ);
		try {
			Model m = createDefaultModel(graphName, reasoner);
			QueryExecution qexec = QueryExecutionFactory.create(query, m);
			qexec.setTimeout(m_queryTimeout);

			ResultSet results = qexec.execSelect() ;

			print(outFormat, out, results);
			qexec.close();
		} catch (QueryCancelledException qce) {
			log.error("Query execution time to long.");
			throw new RequestTimeoutException("Query execution time to long.");
		} catch (Exception e) {
			log.error(e);
			throw new RequestException("Query could not be executed. " + e);
		} finally { 
			m_dataset.getLock().leaveCriticalSection();
		}
	}

	public void listGraphs(OutputStream out, String outFormat) throws RequestException {
		// GRAPH ?g with an empty pattern binds ?g to the names of the dataset's named graphs, and
		// DISTINCT drops repeats. The query goes to the dataset because a single model carries no
		// graph names.
		Query query = QueryFactory.create("SELECT DISTINCT ?g WHERE { GRAPH ?g { } }");
		query.setPrefixMapping(m_triplestore);

		m_dataset.getLock().enterCriticalSection(Lock.READ);
		try {
			QueryExecution qexec = QueryExecutionFactory.create(query, m_dataset);
			qexec.setTimeout(m_queryTimeout);

			ResultSet results = qexec.execSelect() ;
			print(outFormat, out, results);
			qexec.close();
		} catch (QueryCancelledException qce) {
			log.error("Query execution time to long.");
			throw new RequestTimeoutException("Query execution time to long.");
		} catch (Exception e) {
			log.error(e);
			throw new RequestException("Query could not be executed. " + e);
		} finally {
			m_dataset.getLock().leaveCriticalSection();
		}		
	}

	/**
	 * Calendar.MONTH counts from zero, hence the +1. Month and day are not zero padded, and the
	 * trailing epoch milliseconds keep names from the same day apart.
	 */
	public static String getCurrDefaultExportImportFileName() {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get( Calendar.YEAR);
		int month = calendar.get( Calendar.MONTH)+1;
		int day = calendar.get( Calendar.DAY_OF_MONTH);

		return "importExport-"+year+"-"+month+"-"+day+"-"+calendar.getTimeInMillis()+".zip";
	}

	//-------------------------------------------------------------------------
	/**
	 * Executes query over given named graph and prints the output to out. Update queries are rejected.
	 * If query is bad than none output is given.
	 * @param graphName	Name of the graph.
	 * @param querystr	SPARQL query string.
	 * @param out		OutputStream to write the result to.
	 */
	public void executeNamedSPARQL(String graphName, String querystr, OutputStream out) throws RequestException {
		// An empty format prints SELECT results as a text table and CONSTRUCT or DESCRIBE models
		// as N3.
		executeNamedSPARQL(graphName, querystr, out, "");
	}

	public void executeNamedSPARQL(String graphName, String querystr, OutputStream out, String outFormat) throws RequestException {
		executeNamedSPARQL(graphName, querystr, out, outFormat, null);
	}

	/**
	 * Executes query over given named graph and prints the output to out. Update queries are rejected.
	 * If query is bad than none output is given.
	 * @param graphName	Name of the graph.
	 * @param querystr	SPARQL query string.
	 * @param out		OutputStream to write the result to.
	 * @param outFormat	Output format.
	 * @param reasoner	Reasoning name used for SELECT queries.
	 */
	public void executeNamedSPARQL(String graphName, String querystr, OutputStream out, String outFormat, String reasoner) throws RequestException {
		// The reasoning name affects only SELECT; ASK, CONSTRUCT and DESCRIBE use the default
		// reasoning for graphName. Unparsable text is refused by isQueryUpdate with
		// BadRequestException. A QueryException reaching the catch below is only logged, so the
		// caller gets neither output nor an error.
		log.debug("Call for executeNamedSPARQL. Graph name is\t"+graphName+", out format\t"+outFormat+", reasoner is\t"+reasoner+". Query is\t"+querystr);

		if (isQueryUpdate(querystr)) {
			throw new BadRequestException("Query is not update");
		}

		log.debug("executeNamedSPARQL started: " + querystr );
		try {
			Query query = QueryFactory.create(querystr);
			if (query.isAskType()) {
				log.debug("executeNamedSPARQL started. ASK");
				executeNamedAskSPARQL(graphName, querystr, out);
			} else if (query.isConstructType()) {
				log.debug("executeNamedSPARQL started. CONSTRUCT");
				executeNamedConstructSPARQL(graphName, querystr, out, outFormat);
			} else if (query.isDescribeType()) {
				log.debug("executeNamedSPARQL started. DESCRIBE");
				executeNamedDescribeSPARQL(graphName, querystr, out, outFormat);
			} else if (query.isSelectType()) {
				log.debug("executeNamedSPARQL started. SELECT");
				if (outFormat == null) {
					outFormat = "text";
				}
				executeNamedSelectSPARQL(graphName, querystr, out, outFormat, reasoning(reasoner));
			} else {
				log.debug("executeSPARQL: unknown query type");
				throw new BadRequestException("Unknown query type");
			}
		} catch (QueryException qe) {
			log.debug("executeSPARQL: something definitelly wrong with the query: \n" + querystr + "\n"+qe);		
		}	
	}

	//-------------------------------------------------------------------------
	public Model prefixModel(Dataset dataset) {
		// Returns null until init() has created m_prefixModel. With a dataset given, it merges in
		// the prefixes of that dataset's default model and then of each named graph, and a later
		// graph's mapping replaces an earlier one for the same prefix. A graph that fails to load
		// is logged and skipped. With null, the prefixes collected so far come back unchanged.
		if (m_prefixModel == null) return null;

		if (dataset != null) {
			m_dataset.getLock().enterCriticalSection(Lock.READ);
			try {
				m_prefixModel.setNsPrefixes(dataset.getDefaultModel().getNsPrefixMap());

				Iterator<String> i = dataset.listNames();
				while (i.hasNext() == true) {
					String next = i.next();
					try {
						Model dnm = dataset.getNamedModel(next);
						m_prefixModel.setNsPrefixes(dnm);
					} catch (Exception e) {
						log.error("Error while reading prefix (namedModel="+next+"):\n"+e);
					}
				}

			} finally {
				m_dataset.getLock().leaveCriticalSection();
			}

		}

		log.debug("prefixModel(): Prefix Map is: ");
		Map<String, String> m = m_prefixModel.getNsPrefixMap();
		Iterator<String> i = m.keySet().iterator();
		while (i.hasNext() == true) {
			String key = i.next();
			log.debug(""+key+" : "+m.get(key));
		}

		return m_prefixModel;
	}


	/**
	 * Returns false only when the text parses as a SELECT, ASK, CONSTRUCT or DESCRIBE query.
	 * Update syntax such as INSERT DATA fails to parse as a query and so counts as an update. Any
	 * other unparsable text counts too, and the update paths then reject it when UpdateFactory
	 * fails.
	 */
	public static boolean isQueryUpdate(String querystr) {
		boolean rez = false;
		try {
			Query query = QueryFactory.create(querystr);
			if (query.isAskType()) {
				rez = false;
			} else if (query.isConstructType()) {
				rez = false;
			} else if (query.isDescribeType()) {
				rez = false;
			} else if (query.isSelectType()) {
				rez = false;
			} else {
				rez = true;
			}
		} catch (Exception e) {
			rez = true;
		}

		return rez;
	}
	
	
	/**
	 * Requires a graph name. The check on m_triplestore only decides whether validation runs; the
	 * report itself comes from a fresh OWL micro rule ontology model over the named graph,
	 * whatever reasoning is configured. The output is a blank line and OK, or a blank line,
	 * Conflicts and one " - " line per report.
	 */
	public void validate(String graphName, OutputStream out) throws RequestException {
		if (graphName == null) {
			throw new BadRequestException("Graph name is not set");
		}

		PrintStream ps = new PrintStream(out);

		InfModel im = null;

		log.debug("Validate function. Start validating the repository");

		try {
			// If m_triplestore is not an InfModel the cast throws, and the method returns without
			// writing anything to out.
			im = (InfModel)m_triplestore;
		} catch (Exception e) {
			log.debug("The repository is not an instance of InfModel. We are not able to validate.");
			return;
		}

		log.debug("The repository does have reasoner. We are going to validate.");
		if (im.getReasoner() != null) {
			log.debug("The repository is an instance of InfModel. We are going to validate.");
			log.debug("The reasoner is: "+im.getReasoner());

			ValidityReport validity = null;
			// Only building and validating the model happen under the READ lock; the report is
			// written after the lock is released.
			m_dataset.getLock().enterCriticalSection(Lock.READ);
			try {
				//get the data model containing instance data
				Model subgraph = m_dataset.getNamedModel(graphName);

				// generate ontology model
				InfModel infmodel = ModelFactory.createOntologyModel( OntModelSpec.OWL_MEM_MICRO_RULE_INF, subgraph );

				// validate the data with the attached reasoner
				validity = infmodel.validate();
			} catch (Exception e) {
				log.error("Error during validation");
				log.error(e);
				return; 
			} finally {
				m_dataset.getLock().leaveCriticalSection();
			}

			// validity is set by this point, since the catch above returns whenever building or
			// validating throws.
			if (validity.isValid() == false) {
				log.debug("The repository is NOT valid.");

				ps.println("\nConflicts");
				Iterator i = validity.getReports();
				while (i.hasNext() == true) {
					ValidityReport.Report report = (ValidityReport.Report)i.next();
					ps.println(" - " + report);
				}
			} else {
				log.debug("The repository is valid.");
				ps.println("\nOK");
			}
		} else {
			log.debug("The repository doesn't have resaoner. We are not able to validate.");
			ps.print("The repository doesn't have resaoner. We are not able to validate.");
		}

		log.debug("Validate function. Validation finished");
	}


	/**
	 * Opens store. Must be called before usage because it creates the dataset and the default model.
	 */
	
	public void init() {
		// Must run once after construction and before any query. If the tdb folder can be neither
		// found nor created, the fields are cleared and the method returns with m_dataset unset.
		// Otherwise it opens the TDB files, builds m_triplestore over the union graph and creates
		// an empty in-memory prefix model.
		log.debug("rdfStoreService: init() started");

		boolean succ = (m_baseDir.exists() && m_baseDir.isDirectory());
		if (!succ) {
			succ = m_baseDir.mkdir();
		}
		if (!succ) {
			log.error("Error opening/creating new folder: " + m_baseDir);
			m_baseDir = null;
			m_triplestore = null;
			log.debug("rdfStoreService: init() finished");
			return;
		}
		
		// Create a TDB-backed dataset
		log.debug("Creating TDB without indexes");
		// TDBFactory connects to existing files in the folder, so a restart sees the data stored
		// before.
		m_dataset = TDBFactory.createDataset(m_baseDir.getPath());

		log.debug("rdfStoreService: init() dataset created");

		// Create the default model
		if (m_reasoning != null) {
			// m_triplestore is still null here, so createDefaultModel builds a new model instead
			// of returning the cache.
			m_triplestore = createDefaultModel(GRAPHS_UNION_NAME, m_reasoning);
		} else {
			m_triplestore = createDefaultModel(GRAPHS_UNION_NAME, reasoning(REASONING_DEFAULT));
		}
		log.debug("rdfStoreService: init() model created");

		// Create prefix model
		m_prefixModel = ModelFactory.createDefaultModel();

		log.debug("rdfStoreService: init() finished");
	}

	/**
	 * Closes the model before the dataset it reads from. Each field is checked for null, so this
	 * also works when init() never created them.
	 */
	public void destroy() {
		if (m_triplestore != null) {
			m_triplestore.close();
		}
		if (m_dataset != null) {
			m_dataset.close();
		}
		log.debug("rdfStoreService destroy() finished");
	}

	/**
	 * Maps format names onto Jena writer languages. "text", null and unknown names all give N3,
	 * "xml" gives abbreviated RDF/XML and "rdf" plain RDF/XML. E.g. "Turtle" matches ignoring case
	 * and writes TURTLE.
	 */
	protected void printModel(Model m, OutputStream out, String outFormat) {
		if ("text".equalsIgnoreCase(outFormat)) {
			outFormat = MODEL_WRITE_LANG_N3;
		} else if ("rdf".equalsIgnoreCase(outFormat)) {
			outFormat = MODEL_WRITE_LANG_RDFXML;
		} else if ("xml".equalsIgnoreCase(outFormat)) {
			outFormat = MODEL_WRITE_LANG_RDFXMLABBREV;
		} else if ("n3".equalsIgnoreCase(outFormat)) {
			outFormat = MODEL_WRITE_LANG_N3;
		} else if ("turtle".equalsIgnoreCase(outFormat)) {
			outFormat = MODEL_WRITE_LANG_TURTLE;
		} else if ("ntriple".equalsIgnoreCase(outFormat)) {
			outFormat = MODEL_WRITE_LANG_NTRIPLE;
		} else {
			outFormat = MODEL_WRITE_LANG_N3;
		}

		m.write(out, outFormat);
	}
}
