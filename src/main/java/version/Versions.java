package version;

public final class Versions {

   private Versions() {
   }

   /** Splits on dots and white space. */
   public static Version fromString(String text) {
      return fromString(text, "[\\.\\s]+");
   }

   /** The first three all-digit fields as a PlusVersion; ZERO when there are fewer. */
   public static Version fromString(String text, String separatorRegex) {
      int[] fields = new int[3];
      int count = 0;
      for (String field : text.split(separatorRegex)) {
         if (count < 3 && field.matches("\\d{1,5}")) {
            fields[count++] = Integer.parseInt(field);
         }
      }
      return count < 3 ? PlusVersion.ZERO : new PlusVersion(fields[0], fields[1], fields[2]);
   }
}
