package org.garvivik.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.kafkaRCP.core.KafkaRCPConstants;

/**
 * The embedded (hsqldb) database of GarviVik, kept in files below a directory.
 */
public class GarviVikDatabasePlugin {

  protected String m_strDBDirectory;
  protected Connection m_dbConnection = null;

  /**
   * @param strDBDirectory the directory of the database files, relative to the working dir or absolute
   */
  public GarviVikDatabasePlugin(String strDBDirectory) {
    m_strDBDirectory = strDBDirectory;
  }

  /**
   * The connection to the database; opened (and the database created) on the first call.
   */
  public synchronized Connection getDBConnection() throws SQLException {
    // Synchronized so two threads never open two connections at once. A connection closed
    // elsewhere is replaced by a new one on the next call, not handed out again.
    if (m_dbConnection == null || m_dbConnection.isClosed()) {
      // hsqldb.write_delay=false makes hsqldb write each change to its log at once, so changes
      // survive an abrupt exit.
      m_dbConnection = DriverManager.getConnection("jdbc:hsqldb:file:"
          + KafkaRCPConstants.addKafkaBaseDir2RelativePath(m_strDBDirectory) + "/garvivikDB;hsqldb.write_delay=false", "sa", "");
    }
    return m_dbConnection;
  }
}
