package org.derik.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects error messages. A null ErrorCode means "no error"; a present one holds what went wrong.
 */
public class ErrorCode {
   private final List<String> messages = new ArrayList<String>();

   public ErrorCode() {
   }

   public ErrorCode(String message) {
      add(message);
   }

   public final void add(String message) {
      messages.add(message);
   }

   /** Adds every message of other; a null other adds nothing. */
   public void add(ErrorCode other) {
      if (other != null) {
         messages.addAll(other.messages);
      }
   }

   public void add(ErrorCode other, String message) {
      add(other);
      add(message);
   }

   /** Every message, one a line. */
   @Override
   public String toString() {
      StringBuilder result = new StringBuilder();
      for (String message : messages) {
         if (result.length() > 0) {
            result.append(System.lineSeparator());
         }
         result.append(message);
      }
      return result.toString();
   }
}
