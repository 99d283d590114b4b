package cfm.viewer;

/** A sink for lines of log text. */
public abstract class AbstractTextViewer {
   public abstract void println(String text);
}
