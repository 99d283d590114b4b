/*
 * Renders a throwable's stack trace, causes included, as a String by printing it into a
 * StringWriter.
 */
package org.derik.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ExceptionStrings {

   private ExceptionStrings() {
   }

   /** The stack trace as text. */
   public static String traceToString(Throwable throwable) {
      StringWriter writer = new StringWriter();
      throwable.printStackTrace(new PrintWriter(writer));
      return writer.toString();
   }
}
