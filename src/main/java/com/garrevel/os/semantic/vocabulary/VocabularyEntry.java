package com.garrevel.os.semantic.vocabulary;

/**
 * An entry in the vocabulary. I defines a mapping between
 * a JSON property and URI and can define the value type: literal or URI
 */
public class VocabularyEntry
{
	/**
	 * Literal value type
	 */
	public static final String TYPE_LITERAL = "literal";
	
	/**
	 * URI type value type
	 */
	public static final String TYPE_URI = "uri";
	
	/**
	 * The name of the properties as defined in the JSON file
	 */
	protected String m_name;
	
	/**
	 * The URI of the property
	 */
	protected String m_uri;
	
	/**
	 * The type of the mapped value
	 */
	protected String m_type = TYPE_LITERAL; 
	
	/**
	 * Empty VocabularyEntry instance
	 */
	public VocabularyEntry()
	{
		this(null, null);
		
	}
	
	/**
	 * VocabularyEntry defined with the JSON property and the URI
	 */
	public VocabularyEntry(String name, String uri)
	{
		m_name = name;
		m_uri = uri;
	}
	
	
	/**
	 * Returns the name of the vocabulary entry
	 * @return
	 */
	public String getName()
	{
		return m_name;
	}
	
	/**
	 * Returns the URI of the vocabulary entry
	 * @return
	 */
	public String getURI()
	{
		return m_uri;
	}
	
	
	/**
	 * Returns the type of the vocabulary entry
	 * @return
	 */
	public String getType()
	{
		return m_type;
	}
	
	/**
	 * Checks if the type of the value is literal
	 * @return
	 */
	public boolean isLiteral()
	{
		return m_type.equals(TYPE_LITERAL);
	}
	
	/**
	 * Checks if the type of the value is URI
	 * @return
	 */
	public boolean isURI()
	{
		return m_type.equals(TYPE_URI);
	}
	
	/**
	 * Creates a vocabulary entry based on the specified line
	 * The line holds the vocabulary entry definion. Line format is
	 * <property name> \t <property uri> \t <object type> \n
	 * for exmple 
	 * st:href	http://purl.org/net/ns/ssn/#href	literal
	 * @param line
	 * @return
	 */
	public static VocabularyEntry createFromDefinitionLine(String line)
	{
		// Columns are not trimmed, and split drops trailing empty columns. For example,
		// "name\turi\t" gives two columns, so the type stays literal.
		String[] columns = line.split("\\t");
		// Fewer than two columns yields null. Columns after the third are ignored.
		if (columns.length >= 2)
		{
			String name = columns[0];
			String uri = columns[1];
			VocabularyEntry entry = new VocabularyEntry(name, uri);
		
			// The type is stored exactly as written. A value other than "literal" or "uri", such
			// as "Literal", makes both isLiteral and isURI false.
			if (columns.length >= 3)
				entry.m_type = columns[2];
			
			return entry;
		}
		return null;
	}
}
