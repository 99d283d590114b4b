/*
 * Formats bytes as upper-case hex digits and parses pairs of hex digits back into ints.
 */
package org.derik.util;

public final class Hex {
   private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

   private Hex() {
   }

   /** Two hex digits. */
   public static String toHexString(byte b) {
      // The mask drops the sign bits that the shift carries in, so (byte) -1 gives "FF" and 0x3B
      // gives "3B".
      return new String(new char[] {DIGITS[(b >> 4) & 0x0f], DIGITS[b & 0x0f]});
   }

   public static String toHexString(byte[] data) {
      return toHexString(data, 0, data.length);
   }

   /** Two digits a byte, separated by spaces. */
   public static String toHexString(byte[] data, int offset, int length) {
      StringBuilder result = new StringBuilder();
      for (int i = offset; i < offset + length; i++) {
         // A space goes only between bytes, so {0x3B, 0x04} gives "3B 04" and an empty range gives
         // "".
         if (i > offset) {
            result.append(' ');
         }
         result.append(toHexString(data[i]));
      }
      return result.toString();
   }

   /** Each pair of hex digits to 0..255, e.g. "10FF" gives {16, 255}. */
   public static int[] toIntArray(String hex) {
      // The length rounds down, so an odd trailing digit is ignored; "ABC" gives {171}.
      int[] result = new int[hex.length() / 2];
      for (int i = 0; i < result.length; i++) {
         result[i] = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
      }
      return result;
   }
}
