// Stand-in for de.dfki.inquisitor (not served): a configuration, i.e. a MultiValue map from String keys to ConfigurationValues, loaded from and stored to a plain text file.
package de.dfki.inquisitor.collections;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A configuration: String keys, each with one or several {@link ConfigurationValue}s, in file order. The file
 * format is line based (UTF-8):
 *
 * <pre>
 * # a comment line (also empty lines are ignored)
 * key = value                 one value per line; a repeated key gives the key several values
 * key = value {               a value with a description (a nested configuration) ...
 *     subKey = subValue
 * }                           ... up to the closing brace on its own line
 * key {                       a value that is only a nested configuration
 *     subKey = subValue
 * }
 * </pre>
 *
 * Key and value are trimmed. In keys and values a backslash escapes: \\ (backslash), \n, \r, \t, \s (a space, for
 * leading or trailing spaces), \= \{ \} \# (the character itself); other backslashes stay as they are. Only the
 * first unescaped '=' separates key and value.
 */
public class MultiValueConfiguration extends MultiValueLinkedHashMap<String, ConfigurationValue>
{
	private static final long serialVersionUID = 1L;



	public MultiValueConfiguration()
	{
		super(LinkedList.class);
	}



	/** A configuration loaded from the given file. */
	public MultiValueConfiguration(File configFile) throws IOException
	{
		this();
		loadFromFile(configFile);
	}



	/** Adds a string value. */
	public void add(String strKey, String strValue)
	{
		add(strKey, new ConfigurationValue(strValue));
	}



	/** Adds a nested configuration as value (the object itself, so later changes to it are part of this one). */
	public void add(String strKey, MultiValueConfiguration configuration)
	{
		add(strKey, new ConfigurationValue(configuration));
	}



	/** Adds each of the configurations as a value of the key. */
	public void addAllConfigurations(String strKey, Collection<? extends MultiValueConfiguration> configurations)
	{
		for (MultiValueConfiguration configuration : configurations)
			add(strKey, configuration);
	}



	/** Replaces all values of the key with the single string value. */
	public void replace(String strKey, String strValue)
	{
		replace(strKey, new ConfigurationValue(strValue));
	}



	/** Removes one value of the key with the given string (and the key when no value is left). */
	public boolean remove(String strKey, String strValue)
	{
		return remove(strKey, new ConfigurationValue(strValue));
	}



	/** Removes the values of the key whose nested configuration equals one of the given (and the key when no value is left). */
	public void removeConfigurations(String strKey, Collection<? extends MultiValueConfiguration> configurations)
	{
		Collection<ConfigurationValue> colValues = m_hsKey2Values.get(strKey);
		if (colValues == null) return;
		colValues.removeIf(value -> value.getAsConfiguration() != null && configurations.contains(value.getAsConfiguration()));
		if (colValues.isEmpty()) remove(strKey);
	}



	/** The position, among the values of the key, of the first value whose nested configuration equals the given one; -1 if none. */
	public int indexOf(String strKey, MultiValueConfiguration configuration)
	{
		int i = 0;
		for (ConfigurationValue value : get(strKey))
		{
			if (configuration.equals(value.getAsConfiguration())) return i;
			i++;
		}
		return -1;
	}



	/** All values of the key, an empty collection if it has none. */
	public Collection<ConfigurationValue> getAll(String strKey)
	{
		return get(strKey);
	}



	/** The string values of the key (values without a string are left out), as a new list. */
	public List<String> getAllAsString(String strKey)
	{
		ArrayList<String> llValues = new ArrayList<String>();
		for (ConfigurationValue value : get(strKey))
			if (value.isStringValue()) llValues.add(value.getAsString());
		return llValues;
	}



	/** The string values of the key as Booleans (true for "true" in any case), as a new list. */
	public List<Boolean> getAllAsBoolean(String strKey)
	{
		ArrayList<Boolean> llValues = new ArrayList<Boolean>();
		for (ConfigurationValue value : get(strKey))
			if (value.isStringValue()) llValues.add(value.getAsBoolean());
		return llValues;
	}



	/** The nested configurations of the key's values (values without one are left out), as a new list. */
	public List<MultiValueConfiguration> getAllAsConfiguration(String strKey)
	{
		ArrayList<MultiValueConfiguration> llValues = new ArrayList<MultiValueConfiguration>();
		for (ConfigurationValue value : get(strKey))
			if (value.getAsConfiguration() != null) llValues.add(value.getAsConfiguration());
		return llValues;
	}



	/** The string of the key's first value, null if the key has no value. */
	public String getFirstAsString(String strKey)
	{
		ConfigurationValue value = getFirst(strKey);
		return value == null ? null : value.getAsString();
	}



	/** The string of the key's first value; if the key has no value, the first of straDefault (null if that is empty). */
	public String getFirstAsString(String strKey, String... straDefault)
	{
		if (containsKey(strKey)) return getFirstAsString(strKey);
		return straDefault == null || straDefault.length == 0 ? null : straDefault[0];
	}



	/** The key's first value as Boolean (true for "true" in any case), null if the key has no value. */
	public Boolean getFirstAsBoolean(String strKey)
	{
		ConfigurationValue value = getFirst(strKey);
		return value == null ? null : value.getAsBoolean();
	}



	/** The key's first value as Integer, null if the key has no value; NumberFormatException if it is no number. */
	public Integer getFirstAsInteger(String strKey)
	{
		ConfigurationValue value = getFirst(strKey);
		return value == null ? null : value.getAsInteger();
	}



	/** The nested configuration of the key's first value, null if there is none. */
	public MultiValueConfiguration getFirstAsConfiguration(String strKey)
	{
		ConfigurationValue value = getFirst(strKey);
		return value == null ? null : value.getAsConfiguration();
	}



	/** The key's only value; ConfigurationException if the key has no value or several. */
	public ConfigurationValue getUnique(String strKey) throws ConfigurationException
	{
		Collection<ConfigurationValue> colValues = get(strKey);
		if (colValues.size() != 1)
			throw new ConfigurationException("configuration key '" + strKey + "' has " + colValues.size() + " values, expected exactly one");
		return colValues.iterator().next();
	}



	/** The string of the key's only value; ConfigurationException if the key has no value or several. */
	public String getUniqueAsString(String strKey) throws ConfigurationException
	{
		return getUnique(strKey).getAsString();
	}



	/** The key's only value as Boolean; ConfigurationException if the key has no value or several. */
	public Boolean getUniqueAsBoolean(String strKey) throws ConfigurationException
	{
		return getUnique(strKey).getAsBoolean();
	}



	/** The key's only value as Integer; ConfigurationException if the key has no value or several. */
	public Integer getUniqueAsInteger(String strKey) throws ConfigurationException
	{
		return getUnique(strKey).getAsInteger();
	}



	/** The nested configuration of the key's only value; ConfigurationException if the key has no value or several. */
	public MultiValueConfiguration getUniqueAsConfiguration(String strKey) throws ConfigurationException
	{
		return getUnique(strKey).getAsConfiguration();
	}



	/** Replaces the content with the file's; FileNotFoundException if it does not exist, IOException if it is malformed. */
	public void loadFromFile(String strFilePath) throws IOException
	{
		loadFromFile(new File(strFilePath));
	}



	/** Replaces the content with the file's; FileNotFoundException if it does not exist, IOException if it is malformed. */
	public void loadFromFile(File configFile) throws IOException
	{
		if (!configFile.isFile()) throw new FileNotFoundException(configFile.getPath());
		List<String> lLines = Files.readAllLines(configFile.toPath(), StandardCharsets.UTF_8);

		MultiValueConfiguration root = new MultiValueConfiguration();
		LinkedList<MultiValueConfiguration> llOpenBlocks = new LinkedList<MultiValueConfiguration>();
		llOpenBlocks.push(root);
		int iLineNumber = 0;
		for (String strLine : lLines)
		{
			iLineNumber++;
			strLine = strLine.trim();
			if (strLine.isEmpty() || strLine.startsWith("#")) continue;
			if (strLine.equals("}"))
			{
				if (llOpenBlocks.size() == 1) throw new IOException(configFile + ":" + iLineNumber + ": '}' without an open block");
				llOpenBlocks.pop();
				continue;
			}

			boolean bOpensBlock = strLine.endsWith("{") && !isEscaped(strLine, strLine.length() - 1);
			if (bOpensBlock) strLine = strLine.substring(0, strLine.length() - 1).trim();
			int iEquals = indexOfUnescaped(strLine, '=');
			if (iEquals < 0 && !bOpensBlock) throw new IOException(configFile + ":" + iLineNumber + ": expected 'key = value', 'key = value {' or 'key {'");

			String strKey = unescape((iEquals < 0 ? strLine : strLine.substring(0, iEquals)).trim());
			String strValue = iEquals < 0 ? null : unescape(strLine.substring(iEquals + 1).trim());
			MultiValueConfiguration description = bOpensBlock ? new MultiValueConfiguration() : null;
			llOpenBlocks.peek().add(strKey, new ConfigurationValue(strValue, description));
			if (bOpensBlock) llOpenBlocks.push(description);
		}
		if (llOpenBlocks.size() > 1) throw new IOException(configFile + ": " + (llOpenBlocks.size() - 1) + " block(s) not closed with '}'");

		clear();
		addAll(root);
	}



	/** Writes the configuration to the file (UTF-8), in the format that {@link #loadFromFile(String)} reads. */
	public void storeInFile(String strFilePath) throws IOException
	{
		File configFile = new File(strFilePath);
		if (configFile.getAbsoluteFile().getParentFile() != null) configFile.getAbsoluteFile().getParentFile().mkdirs();
		Files.write(configFile.toPath(), toString().getBytes(StandardCharsets.UTF_8));
	}



	/** The configuration in its file format. */
	@Override
	public String toString()
	{
		StringBuilder strbConfig = new StringBuilder();
		append(strbConfig, "");
		return strbConfig.toString();
	}



	protected void append(StringBuilder strbConfig, String strIndent)
	{
		for (Map.Entry<String, ConfigurationValue> entry : entryList())
		{
			ConfigurationValue value = entry.getValue();
			strbConfig.append(strIndent).append(escape(entry.getKey(), true));
			if (value.isStringValue()) strbConfig.append(" = ").append(escape(value.getAsString(), false));
			if (value.getDescription() == null)
			{
				strbConfig.append('\n');
				continue;
			}
			strbConfig.append(" {\n");
			value.getDescription().append(strbConfig, strIndent + "\t");
			strbConfig.append(strIndent).append("}\n");
		}
	}



	protected static String escape(String strText, boolean bIsKey)
	{
		StringBuilder strbEscaped = new StringBuilder();
		for (int i = 0; i < strText.length(); i++)
		{
			char c = strText.charAt(i);
			boolean bAtEnd = i == 0 || i == strText.length() - 1;
			if (c == '\\') strbEscaped.append("\\\\");
			else if (c == '\n') strbEscaped.append("\\n");
			else if (c == '\r') strbEscaped.append("\\r");
			else if (c == '\t') strbEscaped.append("\\t");
			else if (c == ' ' && bAtEnd) strbEscaped.append("\\s");
			else if (c == '{' && (bIsKey || i == strText.length() - 1)) strbEscaped.append("\\{");
			else if (bIsKey && (c == '=' || c == '}' || c == '#' && i == 0)) strbEscaped.append('\\').append(c);
			else strbEscaped.append(c);
		}
		return strbEscaped.toString();
	}



	protected static String unescape(String strText)
	{
		StringBuilder strbText = new StringBuilder();
		for (int i = 0; i < strText.length(); i++)
		{
			char c = strText.charAt(i);
			if (c != '\\' || i == strText.length() - 1)
			{
				strbText.append(c);
				continue;
			}
			char cNext = strText.charAt(++i);
			switch (cNext)
			{
				case 'n': strbText.append('\n'); break;
				case 'r': strbText.append('\r'); break;
				case 't': strbText.append('\t'); break;
				case 's': strbText.append(' '); break;
				case '\\': case '=': case '{': case '}': case '#': strbText.append(cNext); break;
				default: strbText.append(c).append(cNext);
			}
		}
		return strbText.toString();
	}



	/** True if the char at iIndex follows an odd number of backslashes. */
	protected static boolean isEscaped(String strText, int iIndex)
	{
		int iBackslashes = 0;
		for (int i = iIndex - 1; i >= 0 && strText.charAt(i) == '\\'; i--)
			iBackslashes++;
		return iBackslashes % 2 == 1;
	}



	protected static int indexOfUnescaped(String strText, char c)
	{
		for (int i = 0; i < strText.length(); i++)
			if (strText.charAt(i) == c && !isEscaped(strText, i)) return i;
		return -1;
	}
}
