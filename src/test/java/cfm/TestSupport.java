package cfm;

import cfm.viewer.AbstractTextViewer;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JDialog;

import stubs.MountStandIn;

/**
 * What the tests share: a clean working directory (target/test-run), the mount stand-in on a
 * loopback address of its own, the program's log, and message dialogs closed as they open.
 */
public final class TestSupport {
   /** The served packages, seen from the working directory. */
   public static final File SERVED = new File("../../stubs/packages");
   private static final String[] DEVICE_KEYS = {"NexStar+_HC", "StarSense_HC", "Wifi_Accessory_Bridge",
      "Motorized_Focuser", "SSA_Camera", "AMW007"};
   private static int nextAddress = 10;
   /** The address of the stand-in started last. */
   public static String mountAddress;

   static {
      Thread closer = new Thread(new Runnable() {
         public void run() {
            while (true) {
               try {
                  Thread.sleep(200);
                  EventQueue.invokeAndWait(new Runnable() {
                     public void run() {
                        for (Window window : Window.getWindows()) {
                           if (window instanceof JDialog && window.isShowing()) {
                              window.dispose();
                           }
                        }
                     }
                  });
               } catch (Exception ex) {
                  return;
               }
            }
         }
      }, "dialog closer");
      closer.setDaemon(true);
      closer.start();
   }

   private TestSupport() {
   }

   /** Removes config.ini, linkConfig.ini and Packages/ and reloads the program's config. */
   public static void cleanWorkingDirectory() throws IOException {
      new File("config.ini").delete();
      new File("linkConfig.ini").delete();
      delete(new File("Packages"));
      MasterTask.getInstance().getConfig().reload();
   }

   private static void delete(File file) {
      File[] children = file.listFiles();
      for (File child : children == null ? new File[0] : children) {
         delete(child);
      }
      file.delete();
   }

   /** Leaves only the device kind of key enabled for Download and Update. */
   public static void enableOnly(String key) {
      for (String deviceKey : DEVICE_KEYS) {
         MasterTask.getInstance().getConfig().setProperty(deviceKey, Boolean.toString(deviceKey.equals(key)));
      }
   }

   /** Has the link take the module at address:2000 instead of listening for a heartbeat. */
   public static void useManualAddress(String address) {
      FileProperties linkConfig = new FileProperties("linkConfig.ini", "cfm/resources/linkConfig");
      linkConfig.setProperty("DiscoveryMode", "Manual");
      linkConfig.setProperty("DefaultIpAddress", address);
      linkConfig.setProperty("DefaultIpPort", "2000");
   }

   /** Starts the stand-in as module, its drive under /Volumes. */
   public static synchronized MountStandIn startMount(String module) throws IOException {
      mountAddress = "127.0.0." + nextAddress++;
      MountStandIn mount = new MountStandIn(mountAddress, module, new File("/Volumes"));
      mount.start();
      return mount;
   }

   /** Copies the served package directory/name to Packages/directory. */
   public static File copyPackage(String directory, String name) throws IOException {
      File target = new File("Packages/" + directory + name);
      target.getParentFile().mkdirs();
      Files.copy(new File(SERVED, directory + name).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
      return target;
   }

   public static Log captureLog() {
      Log log = new Log();
      MasterTask.getInstance().getDisplay().addDisplay(log);
      return log;
   }

   /** The program's log from when it was captured. */
   public static final class Log extends AbstractTextViewer {
      private final StringBuffer text = new StringBuffer();

      @Override
      public void println(String line) {
         text.append(line).append('\n');
      }

      public String text() {
         return text.toString();
      }

      public void detach() {
         MasterTask.getInstance().getDisplay().removeDisplay(this);
      }
   }
}
