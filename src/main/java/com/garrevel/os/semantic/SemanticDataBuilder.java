package com.garrevel.os.semantic;

import com.garrevel.os.dataprocessing.Data;
import com.garrevel.os.dataprocessing.DataSet;
import com.garrevel.os.messaging.MessagingServer;
import com.garrevel.os.rdf.Triplets;
import com.garrevel.os.semantic.vocabulary.Vocabulary;
import com.garrevel.os.semantic.vocabulary.VocabularyEntry;
import com.garrevel.os.utils.URImanager;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Turns data set items into triples, using the default vocabulary to map property names to URIs.
 * It is a singleton.
 */
public class SemanticDataBuilder
{
	/**
	 * Loging
	 */
	public static final Logger log = Logger.getLogger(SemanticDataBuilder.class);
	
	/**
	 * The default location for the vocabulary file
	 */
	protected static final String DEF_VOCAB_PATH = "/com/garrevel/os/semantic/vocabulary/default";
	
	/**
	 * The Singleton instance
	 */
	private static SemanticDataBuilder m_singleton;
	
	/**
	 * The vocabularies. Null key indicates default vocabulary file
	 */
	protected Map<String, Vocabulary> m_vocabularies = new HashMap<String, Vocabulary>();
	
	
	/**
	 * Creates the builder and loads the default vocabulary
	 */
	private SemanticDataBuilder()
	{
		//load the default vocabulary file
		try
		{
			URL defConfigURL = SemanticDataBuilder.class.getResource(DEF_VOCAB_PATH);
			log.debug("Reading default vocabulary");
			Vocabulary defaultVocab = Vocabulary.readVocabulary(defConfigURL);
			// HashMap accepts a null key, which is used here for the default vocabulary.
			m_vocabularies.put(null, defaultVocab);
		}
		catch (IOException e)
		{
			//the default vocabulary stays unset
			log.error("Could not read the default vocabulary. Error " + e);
		}
	}
	
	/**
	 * Returns the default vocabulary
	 * @return
	 */
	public Vocabulary getDefaultVocabulary()
	{
		return m_vocabularies.get(null);
	}
	
	/**
	 * Returns the vocabulary with the specified name
	 * @param name
	 * @return
	 */
	public Vocabulary getVocabulary(String name)
	{
		return m_vocabularies.get(name);
	}
	
	
	/**
	 * Each item becomes one subject. Only properties with an entry in the default vocabulary
	 * produce triples; all others are skipped.
	 */
	public Triplets buildFromDataset(DataSet dataSet, URImanager urim)
	{
		Triplets rez = new Triplets();
		
		Vocabulary vocab= getDefaultVocabulary();
		
		//iterate the dataset
		Collection<Data> dataItems = dataSet.getData();
		for (Data item : dataItems)
		{
			Set<String> props = item.getProperties();
			
			// A random URI is drawn for every item and replaced when the item has an "id". The
			// "id" property is still mapped like any other if the vocabulary lists it.
			String itemURI = urim.getRandomURI().toString();
			if (props.contains("id"))
				itemURI = item.getString("id");
			
			//get the properties of the data item
			for (String prop : props)
			{
				//maps only against default vocabularies
				if (vocab.hasEntry(prop))
				{
					VocabularyEntry ve= vocab.getEntry(prop);
					String propURI = ve.getURI();
					
					// An entry whose type is neither literal nor uri produces no triple.
					if (ve.isLiteral())
					{
						String propValue = item.getString(prop);
						rez.addDataTypeTriplet(itemURI, propURI, propValue, null);	
					}
					else if (ve.isURI())
					{
						String objectURI = item.getString(prop);
						rez.addObjectTypeTriplet(itemURI, propURI, objectURI);
					}
				}
			}
		}
		
		
		return rez;
	}
	
	
	
	
	/**
	 * The Singleton getInstance
	 * @return
	 */
	public static SemanticDataBuilder getInstance()
	{
		// The instance is created on the first call and reused afterwards.
		if (m_singleton == null)
			m_singleton = new SemanticDataBuilder();
		return m_singleton;
	}
	
	
	/**
	 * Returns the instance of the MesagingServer
	 * @return
	 */
	protected MessagingServer getServer()
	{
		return MessagingServer.getInstance();
	}
	
	/**
	 * Reads the lines of the specified file and splits each one by tab.
	 * The definitions are not stored.
	 * @param filePath
	 * @throws IOException
	 */
	protected void readVocabularyFromFile(String filePath) throws IOException
	{
		// Lines are decoded with the messaging server's charset, and the stream is closed even if
		// reading fails.
		FileInputStream fis = new FileInputStream(filePath);
		
		//read each line as a definition
		List<String> lines;
		try
		{
			lines = IOUtils.readLines(fis, getServer().charset());
		}
		finally
		{
			fis.close();
		}
		for (String line : lines)
		{
			String[] entryDef= line.split("\\t");
		}
		
	}
	
}
