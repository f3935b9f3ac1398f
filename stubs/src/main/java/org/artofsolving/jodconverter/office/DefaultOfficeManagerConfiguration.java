// Stand-in for org.artofsolving.jodconverter (not served): the office suite is a host program, so this
// only remembers where it is installed; the manager it builds runs the suite's own headless converter.
package org.artofsolving.jodconverter.office;

import java.io.File;

public class DefaultOfficeManagerConfiguration
{
	/** The office program's home dir; empty: "soffice" is looked up on the PATH. */
	String m_strOfficeHome = "";

	public DefaultOfficeManagerConfiguration setOfficeHome(String strOfficeHome)
	{
		// Unchecked here; JODConverter rejects a path that is no directory.
		m_strOfficeHome = strOfficeHome;
		return this;
	}

	public OfficeManager buildOfficeManager()
	{
		String strExec = m_strOfficeHome.trim().isEmpty() ? "soffice" : new File(new File(m_strOfficeHome, "program"), "soffice").getPath();
		return new OfficeManager(strExec);
	}
}
