package org.garvivik.db;

import java.sql.SQLException;

/**
 * Owns tables in the database of a GarviVikDatabasePlugin: creates, drops and closes them.
 */
public abstract class GarviVikDatabaseTableOwner {

  protected GarviVikDatabasePlugin m_databasePlugin;

  /**
   * The constructor is package-private, so owners can be subclassed only within this package.
   */
  GarviVikDatabaseTableOwner(GarviVikDatabasePlugin databasePlugin) {
    m_databasePlugin = databasePlugin;
  }

  /**
   * Creates the tables that do not exist yet.
   */
  public abstract void prepareTables() throws SQLException;

  public abstract void dropTables() throws SQLException;

  /**
   * Releases what the owner holds on the connection.
   */
  abstract void close() throws SQLException;
}
