/*
 * Runs an interactive command line on a dedicated thread. The constructor creates the thread, and
 * start launches run. run reads lines through jline and prints a prompt before each one. The "vm"
 * command prints the JVM's maximum, total and free memory in megabytes. Reaching end of input
 * stops the loop. An IOException is printed, and then the terminal and reader are set up again.
 */
package com.elranix.sog.srmd;

import com.elranix.glam.srm.SrmClient;

import java.io.IOException;

import jline.ConsoleReader;
import jline.Terminal;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class Console implements Runnable {

  public Console(SrmClient srmClient, Context ctx, Scriptable scope) {
    m_Context = ctx;
    m_Scope = scope;
    m_SrmClient = srmClient;

    m_ConsoleThread = new Thread(this, "ConsoleThread");
  }

  public void start() {
    m_ConsoleThread.start();
  }

  /**
   * Integer division truncates, so 1610612736 bytes gives "1536 MB", and anything under 1048576
   * bytes gives "0 MB".
   */
  private static String toMegabytes(long value) {
    return Long.toString(value / 1024 / 1024) + " MB";
  }

  public void run() {
    // The outer loop exists only to recover from an IOException. A null from readLine sets
    // m_Running to false, and run then returns.
    while (m_Running) {

      try {
        Terminal.setupTerminal();
        ConsoleReader reader = new ConsoleReader();
        String cmdLine = null;

        // The prompt is printed once before the first read and again after each handled line.
        System.out.print(CMD);
        while ((cmdLine = reader.readLine()) != null) {
          if (cmdLine.equals("reset")) {

          } else if ("vm".equals(cmdLine)) {
            Runtime rt = Runtime.getRuntime();
            System.out.println("Max memory: " + toMegabytes(rt.maxMemory()));
            System.out.println("Total memory: " + toMegabytes(rt.totalMemory()));
            System.out.println("Free memory: " + toMegabytes(rt.freeMemory()));
          } else if ("srm".equals(cmdLine)) {

          }
          System.out.print(CMD);
        }
        m_Running = false;
      } catch (IOException ex) {
        System.out.println(ex);
      }
    }
  }
  private Thread m_ConsoleThread = null;
  private boolean m_Running = true;
  private static String CMD = "$ ";
  private Context m_Context;
  private Scriptable m_Scope;
  private SrmClient m_SrmClient;
}
