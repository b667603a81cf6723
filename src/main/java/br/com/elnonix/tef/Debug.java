/*
 * Gathers timestamped log lines in a static buffer while printing them; flush returns the gathered
 * text and starts an empty buffer.
 */
package br.com.elnonix.tef;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Debug {

  private static StringBuilder BUFFER = new StringBuilder(200);
  private static final SimpleDateFormat SDF = new SimpleDateFormat("HH:mm:ss");

  public static void log(String origin, String message) {
    String line = left(origin) + message;
    BUFFER.append(SDF.format(new Date())).append(" ").append(line).append("\n");
    System.out.println(line);
  }

  private static String left(String origin) {
    // Pads with spaces, then cuts to 15 characters, so "main" gains 11 spaces and longer origins
    // are truncated.
    return (origin + "                            ").substring(0, 15);
  }
  
  public static String flush() {
    try { return BUFFER.toString(); } finally { BUFFER = new StringBuilder(200); }
  }

}
