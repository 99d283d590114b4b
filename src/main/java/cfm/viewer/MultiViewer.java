package cfm.viewer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hands each line to every display it holds; displays may be added and removed from any thread. */
public class MultiViewer extends AbstractTextViewer {
   private final List<AbstractTextViewer> displays = new CopyOnWriteArrayList<AbstractTextViewer>();

   public MultiViewer() {
   }

   public MultiViewer(AbstractTextViewer parent) {
      addDisplay(parent);
   }

   public void addDisplay(AbstractTextViewer display) {
      displays.add(display);
   }

   public void removeDisplay(AbstractTextViewer display) {
      displays.remove(display);
   }

   @Override
   public void println(String text) {
      for (AbstractTextViewer display : displays) {
         display.println(text);
      }
   }
}
