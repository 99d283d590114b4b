package cfm.link;

import cfm.viewer.MultiViewer;

import java.nio.charset.Charset;

/**
 * Talks to the WiFi module in text: takes the link's raw data from construction until release().
 */
public class WifiCommander implements LinkDataListener {
   private static final Charset ASCII = Charset.forName("ISO-8859-1");
   private static final String ECHO_PROBE = "echo probe";

   /** How long command() waits for an answer, in ms. */
   public int timeout = 1500;
   /** The text line holding the last matched answer, else all text received. */
   public String acceptedString = "";

   private final MultiViewer display;
   private final Link link;
   private final StringBuilder received = new StringBuilder();

   public WifiCommander(MultiViewer display, Link link) {
      this.display = display;
      this.link = link;
      link.addDataListener(this);
   }

   public void release() {
      link.removeDataListener(this);
   }

   @Override
   public void linkDataReceived(byte[] data) {
      synchronized (received) {
         received.append(new String(data, ASCII));
         received.notifyAll();
      }
   }

   public boolean command(String text, String answer) throws InterruptedException {
      return command(text, answer, new String[0]) == 0;
   }

   /**
    * Sends text and waits up to timeout for any of the answers in what comes back.
    *
    * @return the index of the answer found, first in argument order; -1 for none.
    */
   public int command(String text, String answer, String... more) throws InterruptedException {
      String[] answers = new String[more.length + 1];
      answers[0] = answer;
      System.arraycopy(more, 0, answers, 1, more.length);
      synchronized (received) {
         received.setLength(0);
      }
      link.sendData(text.getBytes(ASCII));
      long endTime = System.currentTimeMillis() + timeout;
      boolean settled = false;
      synchronized (received) {
         while (true) {
            String all = received.toString();
            for (int i = 0; i < answers.length; i++) {
               int at = all.indexOf(answers[i]);
               // A match is taken once its line has ended, or after one more short wait.
               if (at >= 0 && (settled || all.indexOf('\n', at) >= 0)) {
                  acceptedString = lineOf(all, at);
                  return i;
               }
               settled |= at >= 0;
            }
            long left = endTime - System.currentTimeMillis();
            if (left <= 0) {
               acceptedString = all;
               display.println("No expected answer to " + text.trim() + ": " + all.trim());
               return -1;
            }
            received.wait(settled ? Math.min(left, 50) : left);
         }
      }
   }

   private static String lineOf(String text, int at) {
      int start = Math.max(text.lastIndexOf('\n', at), text.lastIndexOf('\r', at)) + 1;
      int end = text.length();
      for (int i = at; i < text.length(); i++) {
         if (text.charAt(i) == '\r' || text.charAt(i) == '\n') {
            end = i;
            break;
         }
      }
      return text.substring(start, end);
   }

   /** True when a probe comes back unchanged: the link sends back what it is sent. */
   public boolean detectEcho() throws InterruptedException {
      int savedTimeout = timeout;
      timeout = 300;
      try {
         return command(ECHO_PROBE + "\r\n", ECHO_PROBE);
      } finally {
         timeout = savedTimeout;
      }
   }
}
