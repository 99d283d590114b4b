package cfm.viewer;

import java.awt.EventQueue;

import javax.swing.JTextArea;

/** Appends lines to a text area on the event dispatch thread. */
public class TextAreaViewer extends AbstractTextViewer {
   private final JTextArea textArea;

   public TextAreaViewer(JTextArea textArea) {
      this.textArea = textArea;
   }

   @Override
   public void println(final String text) {
      EventQueue.invokeLater(new Runnable() {
         public void run() {
            textArea.append(text + "\n");
         }
      });
   }
}
