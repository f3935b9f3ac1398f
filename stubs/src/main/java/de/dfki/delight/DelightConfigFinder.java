/*
 * Stand-in for de.dfki.delight (not served): finds the Delight client configuration. Defaults, then a
 * delight.properties on the class path, then ./config/delight.properties or ./delight.properties in the
 * working dir, then system properties starting with "delight." (each later one overrides). Keys:
 * delight.connectionTimeout and delight.replyTimeout (milliseconds; a reply timeout of 0 waits forever).
 */
package de.dfki.delight;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DelightConfigFinder {

  public static final String CONNECTION_TIMEOUT = "delight.connectionTimeout";

  public static final String REPLY_TIMEOUT = "delight.replyTimeout";

  public static Properties getDefaultConfig() {
    Properties config = new Properties();
    config.setProperty(CONNECTION_TIMEOUT, "10000");
    config.setProperty(REPLY_TIMEOUT, "0");
    try (InputStream in = DelightConfigFinder.class.getResourceAsStream("/delight.properties")) {
      if (in != null)
        config.load(in);
    } catch (IOException e) {
      Logger.getLogger(DelightConfigFinder.class.getName()).log(Level.WARNING, "cannot read delight.properties", e);
    }
    for (String strPath : new String[] {"delight.properties", "config/delight.properties"}) {
      File file = new File(strPath);
      if (file.isFile())
        try (InputStream in = new FileInputStream(file)) {
          config.load(in);
        } catch (IOException e) {
          Logger.getLogger(DelightConfigFinder.class.getName()).log(Level.WARNING, "cannot read " + file, e);
        }
    }
    for (String key : System.getProperties().stringPropertyNames())
      if (key.startsWith("delight."))
        config.setProperty(key, System.getProperty(key));
    return config;
  }
}
