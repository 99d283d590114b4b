package org.derik.util;

public final class Unsigned {

   private Unsigned() {
   }

   public static int toInt(byte b) {
      return b & 0xff;
   }

   /** length bytes from offset, most significant first. */
   public static int toIntBE(byte[] data, int offset, int length) {
      int result = 0;
      for (int i = offset; i < offset + length; i++) {
         result = (result << 8) | toInt(data[i]);
      }
      return result;
   }

   /** length bytes from offset, least significant first. */
   public static int toIntLE(byte[] data, int offset, int length) {
      int result = 0;
      for (int i = offset + length - 1; i >= offset; i--) {
         result = (result << 8) | toInt(data[i]);
      }
      return result;
   }
}
