/*
 * A version reduced to one int, which PlusVersion compares as unsigned.
 */
package version;

public interface Version {
   int asInt();
}
