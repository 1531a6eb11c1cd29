/*
 * Reports the program name, a version read from a class path resource, and a fixed licence flag.
 */
package de.cm.osm.routing.statics;

import java.io.InputStream;
import java.util.Properties;

public class VersionInfo {

  public static String getName() {
    return "osm-routing";
  }

  /**
   * The pom's version, filtered into version.properties by the build.
   */
  public static String getVersion() {
    try {
      // The resource name is resolved in this class's package; any failure, a missing resource
      // included, comes back as a RuntimeException.
      InputStream is=VersionInfo.class.getResourceAsStream("version.properties");
      Properties props=new Properties();
      props.load(is);
      is.close();
      return props.getProperty("version");
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static boolean isLicenceFree() {
    return true;
  }
}
