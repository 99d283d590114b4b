/*
 * Writes each log line to standard output.
 */
package cfm.viewer;

public class StandardOutputViewer extends AbstractTextViewer {
   @Override
   public void println(String text) {
      System.out.println(text);
   }
}
