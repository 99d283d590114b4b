package stubs;

import java.awt.GraphicsEnvironment;
import java.net.DatagramSocket;
import java.net.Socket;

import javax.swing.UIManager;

/**
 * A plain stand-in for Mac OS X, the system on which the program looks for the camera's USB drive
 * under /Volumes: starts the program with os.name "Mac OS X". The JDK's fonts, Swing and sockets
 * read os.name once and fail on Linux under that name, so they are set up first.
 *
 * Run: java -cp target/cfm-2.9.2222.jar stubs/MacOsXLauncher.java
 */
public class MacOsXLauncher {

   public static void main(String[] args) throws Exception {
      GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
      UIManager.getLookAndFeel();
      new DatagramSocket().close();
      new Socket().close();
      System.setProperty("os.name", "Mac OS X");
      cfm.MasterTask.main(args);
   }
}
