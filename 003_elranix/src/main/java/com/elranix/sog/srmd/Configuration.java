/*
 * Loads a JavaScript configuration file with Rhino into a caller-supplied scope and reads typed
 * settings back out of it. load must run before any getter, because it installs the static
 * instance that holds the scope. It then compiles and executes the file, so the script's top-level
 * objects become properties of that scope. Each getter looks up a section object in the scope,
 * then a property on it, and converts the value with Rhino's JavaScript conversions. When the
 * section or property is missing, it logs an error and returns the caller's default. The public
 * accessors bind fixed section and property names to those defaults.
 */
package com.elranix.sog.srmd;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;

public class Configuration {

  private static final Logger logger = Logger.getLogger(Configuration.class);
  /**
   * Single shared instance, set by load; every getter throws NullPointerException while it is
   * still null.
   */
  private static Configuration m_Configuration;

  private Configuration(Context ctx, Scriptable scope) {
    m_Context = ctx;
    m_Scope = scope;
  }

  public static void load(String fileName, Context ctx, Scriptable scope) throws FileNotFoundException, IOException {
    if (ctx == null || scope == null) {
      throw new NullPointerException();
    }

    // The instance is replaced before the file is opened. If opening or compiling fails, the
    // getters still read from the new scope, holding whatever it already contained.
    m_Configuration = new Configuration(ctx, scope);
    Reader file = new FileReader(fileName);
    // The source name is null and the line number is 0, so Rhino's error messages carry no file
    // location.
    Script script = ctx.compileReader(file, null, 0, null);
    // Executing against the scope is what defines the sections. For example, a script line such as
    // var general = { port: 8080 } makes general a property the getters can find.
    script.exec(ctx, scope);
  }

  /**
   * Two-level lookup: scope, then section, then property. A missing level leaves value at
   * defaultValue, so the result is never NOT_FOUND.
   */
  private static String getString(String section, String property, String defaultValue) {
    if (m_Configuration == null) {
      throw new NullPointerException("Configuration not loaded.");
    }

    String value = defaultValue;

    Object sectionObj = m_Configuration.m_Scope.get(section, m_Configuration.m_Scope);
    if (sectionObj == Scriptable.NOT_FOUND) {
      logger.error("Configuration section '" + section + "' NOT found!");
    } else {
      // toObject wraps the section value as a scriptable object, so property lookup works whatever
      // kind of value the section holds.
      Scriptable objPropScript = Context.toObject(sectionObj, m_Configuration.m_Scope);
      Object objProperty = objPropScript.get(property, m_Configuration.m_Scope);
      if (objProperty == Scriptable.NOT_FOUND) {
        logger.error("Configuration section '" + section + "' has no property '" + property + "'!");
      } else {
        // Uses JavaScript string conversion, so a numeric property 8080 comes back as "8080".
        value = Context.toString(objProperty);
      }
    }

    if (logger.isDebugEnabled()) {
      logger.debug(section + "." + property + ": '" + value + "'");
    }

    return value;
  }

  private static int getInteger(String section, String property, int defaultValue) {
    if (m_Configuration == null) {
      throw new NullPointerException("Configuration not loaded.");
    }

    int value = defaultValue;

    Object sectionObj = m_Configuration.m_Scope.get(section, m_Configuration.m_Scope);
    if (sectionObj == Scriptable.NOT_FOUND) {
      logger.error("Configuration section '" + section + "' NOT found!");
    } else {
      Scriptable objPropScript = Context.toObject(sectionObj, m_Configuration.m_Scope);
      Object objProperty = objPropScript.get(property, m_Configuration.m_Scope);
      if (objProperty == Scriptable.NOT_FOUND) {
        logger.error("Configuration section '" + section + "' has no property '" + property + "'!");
      } else {
        // The Java cast truncates toward zero, so 12000.7 becomes 12000. A non-numeric string
        // converts to NaN, and the cast turns NaN into 0 rather than the default.
        value = (int) Context.toNumber(objProperty);
      }
    }

    if (logger.isDebugEnabled()) {
      logger.debug(section + "." + property + ": '" + value + "'");
    }

    return value;
  }

  private static boolean getBoolean(String section, String property, boolean defaultValue) {
    if (m_Configuration == null) {
      throw new NullPointerException("Configuration not loaded.");
    }

    boolean value = defaultValue;

    Object sectionObj = m_Configuration.m_Scope.get(section, m_Configuration.m_Scope);
    if (sectionObj == Scriptable.NOT_FOUND) {
      logger.error("Configuration section '" + section + "' NOT found!");
    } else {
      Scriptable objPropScript = Context.toObject(sectionObj, m_Configuration.m_Scope);
      Object objProperty = objPropScript.get(property, m_Configuration.m_Scope);
      if (objProperty == Scriptable.NOT_FOUND) {
        logger.error("Configuration section '" + section + "' has no property '" + property + "'!");
      } else {
        // JavaScript truthiness applies: 0 and an empty string give false, while the non-empty
        // string "false" gives true.
        value = Context.toBoolean(objProperty);
      }
    }

    if (logger.isDebugEnabled()) {
      logger.debug(section + "." + property + ": '" + value + "'");
    }

    return value;
  }

  /**
   * Each accessor reads one fixed section.property pair. For example, getPort reads general.port
   * and returns 7777 when the section or the property is absent.
   */
  public static String getUsername() {
    return getString(SECTION_SERVICE, SERVICE_USERNAME, "");
  }

  public static String getPassword() {
    return getString(SECTION_SERVICE, SERVICE_PASSWORD, "");
  }

  public static String getUrl() {
    return getString(SECTION_SERVICE, SERVICE_URL, "http://localhost:8080/glamservice");
  }

  public static int getPort() {
    return getInteger(SECTION_GENERAL, GENERAL_PORT, 7777);
  }

  public static int getTimeout() {
    return getInteger(SECTION_GENERAL, GENERAL_TIMEOUT, 12000);
  }

  public static int getStakeholderTimeout() {
    return getInteger(SECTION_GENERAL, GENERAL_SH_TIMEOUT, 30);
  }
  private Context m_Context;

  /**
   * The global scope in which the configuration script ran; the getters search it for section
   * names.
   */
  private Scriptable m_Scope;

  /**
   * A configuration script is expected to define objects named service (username, password, url)
   * and general (port, timeout, stakeholderTimeout).
   */
  private static final String SECTION_SERVICE = "service";
  private static final String SERVICE_USERNAME = "username";
  private static final String SERVICE_PASSWORD = "password";
  private static final String SERVICE_URL = "url";

  private static final String SECTION_GENERAL = "general";
  private static final String GENERAL_PORT = "port";
  private static final String GENERAL_TIMEOUT = "timeout";
  private static final String GENERAL_SH_TIMEOUT = "stakeholderTimeout";
}
