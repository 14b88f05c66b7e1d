package com.garrevel.os.semantic.vocabulary;

import com.garrevel.os.messaging.MessagingServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Provides mappings between keys (properties in the JSON files)
 * and URIs. The vocabulary file contains a line for each property in the format
 * <property name> \t <property uri> \t <object type> \n
 */
public class Vocabulary
{
	/**
	 * Keeps the vocabulary entries 
	 */
	protected Map<String, VocabularyEntry> m_entries = new HashMap<String, VocabularyEntry>();

	
	/**
	 * Empty constructor
	 */
	public Vocabulary()
	{
		
	}
	
	/**
	 * Returns the vocabulary entry for the specified property
	 * @param name
	 * @return
	 */
	public VocabularyEntry getEntry(String name)
	{
		return m_entries.get(name);
	}
	
	/**
	 * Checks if the vocabulary has an entry for the property
	 * @param name
	 * @return
	 */
	public boolean hasEntry(String name)
	{
		return m_entries.containsKey(name);
	}
	
	/**
	 * Adds the vocabulary entry
	 * @param entry
	 */
	protected void addEntry(VocabularyEntry entry)
	{
		// Null entries are ignored. An entry with a name already present replaces the old one, so
		// the last line wins.
		if (entry != null)
			m_entries.put(entry.getName(), entry);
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
	 * Reads the definitions from the specified file.
	 * It should have one line per definition.
	 * For specification of the message entry definition format 
	 * see {@link VocabularyEntry#createFromDefinitionLine(String)}
	 * @param filePath
	 * @throws IOException
	 */
	public static Vocabulary readVocabularyFromFile(String filePath) throws IOException
	{
		Vocabulary rez = new Vocabulary();
		
		FileInputStream fis = new FileInputStream(filePath);
		
		//read each line as a definition
		List<String> lines;
		try
		{
			// The file is always decoded as UTF-8, whatever the platform default.
			lines = IOUtils.readLines(fis, Charset.forName("UTF8"));
		}
		finally
		{
			fis.close();
		}
		for (String line : lines)
		{
			// Lines with fewer than two tab-separated columns, blank lines included, yield null.
			VocabularyEntry entry = VocabularyEntry.createFromDefinitionLine(line);
			
			//if null then invalid line format, any way it won't be added
			if (entry != null)
				rez.addEntry(entry);
		}
		
		return rez;
	}
	
	/**
	 * Reads the definitions from the specified URL.
	 * It should have one line per definition.
	 * For specification of the message entry definition format 
	 * see {@link VocabularyEntry#createFromDefinitionLine(String)}
	 * @param vocabURL
	 * @throws IOException
	 */
	public static Vocabulary readVocabulary(URL vocabURL) throws IOException
	{
		Vocabulary rez = new Vocabulary();
		
		InputStream istream = null;
		URLConnection uConn = null;
		
		uConn = vocabURL.openConnection();
		// Caching is turned off so a changed file is read fresh each time.
		uConn.setUseCaches(false);
		
		istream = uConn.getInputStream();
		
		
		
		//read each line as a definition
		List<String> lines;
		try
		{
			lines = IOUtils.readLines(istream, Charset.forName("UTF8"));
		}
		finally
		{
			// The stream is closed even if reading fails.
			istream.close();
		}
		for (String line : lines)
		{
			VocabularyEntry entry = VocabularyEntry.createFromDefinitionLine(line);
			
			//if null then invalid line format, any way it won't be added
			if (entry != null)
				rez.addEntry(entry);
		}
		
		return rez;
	}
}
