/*
 * Configures log4j from the first source that applies. First comes the file named by the
 * log4j.configuration system property, then log4j.properties in the working directory, and
 * otherwise a console appender on the root logger. Each decision is reported on standard output.
 */
package com.elranix.sog.srmd;

import java.io.File;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;

public class LoggingSetup {

  private void loadDefaults() {
    // The relative name is resolved against the process's working directory.
    File file = new File("log4j.properties");
    if (file.exists()) {
      System.out.println("Found default file");
      PropertyConfigurator.configure(file.getAbsolutePath());
    } else {
      System.out.println("Could not find default file, load ConsoleAppender");

      // Prints the date, the thread name, the level padded to five characters, the logger category
      // and the message, followed by a newline.
      PatternLayout layout = new PatternLayout("%d [%t] %-5p %c - %m%n");
      ConsoleAppender consoleApp = new ConsoleAppender(layout);

      // configures the root logger
      BasicConfigurator.configure(consoleApp);
    }    
  }

  public void setupLogging() {
    // The property value is treated as a file path, for example
    // -Dlog4j.configuration=conf/log4j.properties. If no file exists there, the same fallback is
    // used as when the property is unset.
    String log4j = System.getProperty("log4j.configuration");
    if (log4j != null) {
      System.out.println("Property not null");
      File file = new File(log4j);
      if (file.exists()) {
        System.out.println("Property file found");
        PropertyConfigurator.configure(log4j);
      } else {
        loadDefaults();        
      }
    } else {
      System.out.println("No property defined");
      loadDefaults();
    }
  }
}
