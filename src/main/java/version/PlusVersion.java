/*
 * Holds a version as one int, built from major, minor and build or taken from a file name. It
 * compares as unsigned against any Version and prints back as major.minor.build.
 */
package version;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A version packed as major << 24 | minor << 16 | build. */
public class PlusVersion implements Version {
   public static final PlusVersion ZERO = new PlusVersion(0);
   private static final Pattern IN_NAME = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");

   public final int version;

   public PlusVersion(int version) {
      this.version = version;
   }

   public PlusVersion(int major, int minor, int build) {
      // Minor must fit in 8 bits and build in 16 for the fields to stay apart; 1, 2, 3 gives
      // 0x01020003.
      this(major << 24 | minor << 16 | build);
   }

   /** The last major.minor.build in the name, e.g. "NSHC_1.2.3.cfm"; ZERO when none. */
   public static PlusVersion fromFileName(String name) {
      PlusVersion result = ZERO;
      Matcher matcher = IN_NAME.matcher(name);
      // Each find replaces the result, so the last match wins: "a_1.0.0_2.1.5.cfm" gives 2.1.5.
      while (matcher.find()) {
         result = new PlusVersion(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)),
                 Integer.parseInt(matcher.group(3)));
      }
      return result;
   }

   @Override
   public int asInt() {
      return version;
   }

   public boolean greaterThan(Version other) {
      // The comparison is unsigned, so a major of 128 or more, which sets the sign bit, still
      // ranks above lower majors.
      return Integer.compareUnsigned(version, other.asInt()) > 0;
   }

   public boolean lessThan(Version other) {
      return Integer.compareUnsigned(version, other.asInt()) < 0;
   }

   @Override
   public String toString() {
      // The unsigned shift keeps a major above 127 positive; new PlusVersion(1, 3, 0) prints
      // "1.3.0".
      return (version >>> 24) + "." + ((version >> 16) & 0xff) + "." + (version & 0xffff);
   }
}
