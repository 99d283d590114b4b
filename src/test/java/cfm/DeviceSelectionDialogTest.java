/*
 * Checks the Select Devices dialog against the config shared with MasterTask. open() builds and
 * shows the dialog, find() locates a button by its text, and press() or post() drive it; each step
 * ends in flush() so the event queue has run dry before any assertion. One test saves with OK and
 * then runs a real Download against DownloadJobTest's local server, and the others check how
 * stored values map to boxes and that dismissing the dialog leaves config.ini alone.
 */
package cfm;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.AbstractButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Select Devices: the devices Download and Update take, saved in config.ini. */
public class DeviceSelectionDialogTest {
   private final FileProperties config = MasterTask.getInstance().getConfig();
   private DeviceSelectionDialog dialog;

   @Before
   public void setUp() throws Exception {
      TestSupport.cleanWorkingDirectory();
   }

   @After
   public void tearDown() {
      dialog.dispose();
   }

   @Test
   public void okSavesEveryBoxAndDownloadLeavesOutAnUncheckedKind() throws Exception {
      DownloadJobTest.Server server = new DownloadJobTest.Server();
      Properties expected = new Properties();
      expected.setProperty("PackageServer", config.getProperty("PackageServer"));
      // The fourteen device keys; neighbours such as RA/Dec get unlike values.
      for (String key : config.stringPropertyNames()) {
         if (config.getProperty(key).equals("true")) {
            // Alternates values by key length so a box saved under the wrong key shows up: AMW007
            // (6 characters) stays true, StarSense_HC (12) stays true, and any key of odd length
            // becomes false.
            expected.setProperty(key, Boolean.toString(key.length() % 2 == 0));
            config.setProperty(key, expected.getProperty(key));
         }
      }
      open();
      // StarSense_HC started true, so this click unchecks it, which the expected value below
      // records.
      press(find(dialog, "StarSense Hand Controller"));
      press(find(dialog, "OK"));
      expected.setProperty("StarSense_HC", "false");
      // The saved file must equal expected exactly: every box written as true or false, plus the
      // server address, and no other key.
      assertEquals(expected, new FileProperties("config.ini", "cfm/resources/config"));
      assertFalse(dialog.isDisplayable());

      TestSupport.Log log = TestSupport.captureLog();
      MasterTask.getInstance().downloadPackages();
      DownloadJobTest.awaitDownload(log, "All packages successfully downloaded");
      log.detach();
      server.http.stop(0);
      String requests = server.requests.toString();
      // AMW007 stayed checked, so its directory was listed, while the unchecked StarSense
      // directory was never requested.
      assertTrue(requests, requests.contains("/AMW007/"));
      assertFalse(requests, requests.contains("StarSenseHC"));
   }

   @Test
   public void onlyTrueInAnyCaseChecksABox() throws Exception {
      // "TRUE" checks its box while "yes" leaves its box clear: only the word true, in any letter
      // case, counts.
      config.setProperty("StarSense_HC", "TRUE");
      config.setProperty("NexStar+_HC", "yes");
      open();
      assertTrue(find(dialog, "StarSense Hand Controller").isSelected());
      assertFalse(find(dialog, "NexStar Plus Hand Controller").isSelected());
   }

   @Test
   public void cancelAndTheCloseButtonSaveNothing() throws Exception {
      config.setProperty("StarSense_HC", "true");
      // Snapshot taken before either dialog opens; both dismissals below must leave these bytes as
      // they are.
      byte[] saved = Files.readAllBytes(new File("config.ini").toPath());
      open();
      press(find(dialog, "StarSense Hand Controller"));
      press(find(dialog, "Cancel"));
      assertFalse(dialog.isDisplayable());

      open();
      press(find(dialog, "StarSense Hand Controller"));
      // The event a title-bar close sends; post() returns only after the dialog has handled it.
      post(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
      assertFalse(dialog.isDisplayable());
      assertArrayEquals(saved, Files.readAllBytes(new File("config.ini").toPath()));
   }

   private void open() throws Exception {
      EventQueue.invokeAndWait(new Runnable() {
         public void run() {
            dialog = new DeviceSelectionDialog();
         }
      });
      // The dialog is built on the event thread as Swing requires; flush() then lets display()
      // finish before the test looks for buttons.
      dialog.display();
      flush();
   }

   /**
    * Depth-first search in component order that returns the first button whose text equals text,
    * or null if none does; every non-matching component is cast to Container so its children can
    * be walked.
    */
   private static AbstractButton find(Component component, String text) {
      if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) {
         return (AbstractButton) component;
      }
      AbstractButton found = null;
      for (Component child : ((Container) component).getComponents()) {
         found = found == null ? find(child, text) : found;
      }
      return found;
   }

   private static void press(final AbstractButton box) throws Exception {
      EventQueue.invokeAndWait(new Runnable() {
         public void run() {
            box.doClick();
         }
      });
      flush();
   }

   /** Posts the event, then waits for it and for what it leaves on the queue. */
   private static void post(java.awt.AWTEvent event) throws Exception {
      Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
      flush();
      flush();
   }

   /**
    * Returns once every event queued before this empty task has been dispatched, since the queue
    * runs in order.
    */
   private static void flush() throws Exception {
      EventQueue.invokeAndWait(new Runnable() {
         public void run() {
         }
      });
   }
}
