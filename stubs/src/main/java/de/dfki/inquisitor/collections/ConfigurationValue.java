// Stand-in for de.dfki.inquisitor (not served): one value of a MultiValueConfiguration, a string and/or a nested configuration (its description).
package de.dfki.inquisitor.collections;

import java.io.Serializable;
import java.util.Objects;

/**
 * A value of a {@link MultiValueConfiguration}: a string value, a string value with a description (a nested
 * configuration that says more about the value), or only a nested configuration (string value null).
 * Two values are equal if their string values and their descriptions are equal.
 */
public class ConfigurationValue implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected String m_strValue;

	protected MultiValueConfiguration m_description;



	public ConfigurationValue(String strValue)
	{
		this(strValue, null);
	}



	public ConfigurationValue(String strValue, MultiValueConfiguration description)
	{
		m_strValue = strValue;
		m_description = description;
	}



	/** A value that is only a nested configuration. */
	public ConfigurationValue(MultiValueConfiguration configuration)
	{
		this(null, configuration);
	}



	/** The string value, null for a value that is only a nested configuration. */
	public String getAsString()
	{
		return m_strValue;
	}



	/** The string value as Boolean (true for "true" in any case), null if there is no string value. */
	public Boolean getAsBoolean()
	{
		return m_strValue == null ? null : Boolean.valueOf(m_strValue.trim());
	}



	/** The string value as Integer, null if there is no string value; NumberFormatException if it is no number. */
	public Integer getAsInteger()
	{
		return m_strValue == null ? null : Integer.valueOf(m_strValue.trim());
	}



	/** The nested configuration of this value, null if it has none. */
	public MultiValueConfiguration getAsConfiguration()
	{
		return m_description;
	}



	/** The description (nested configuration) of this value, null if it has none. */
	public MultiValueConfiguration getDescription()
	{
		return m_description;
	}



	public void setDescription(MultiValueConfiguration description)
	{
		m_description = description;
	}



	/** True if this value has a string value (it may also have a description). */
	public boolean isStringValue()
	{
		return m_strValue != null;
	}



	@Override
	public boolean equals(Object other)
	{
		return other instanceof ConfigurationValue && Objects.equals(m_strValue, ((ConfigurationValue) other).m_strValue)
				&& Objects.equals(m_description, ((ConfigurationValue) other).m_description);
	}



	@Override
	public int hashCode()
	{
		return Objects.hash(m_strValue, m_description);
	}



	/** The string value; for a value that is only a nested configuration, that configuration's text. */
	@Override
	public String toString()
	{
		return m_strValue != null ? m_strValue : String.valueOf(m_description);
	}
}
