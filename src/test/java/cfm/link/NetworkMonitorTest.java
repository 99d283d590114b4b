/*
 * Checks that releaseLink returns while a loopback peer writes 64-byte blocks without pause. The
 * link acquires a portal to the peer and releaseLink runs on its own daemon thread; the test fails
 * if that thread is still alive after five seconds.
 */
package cfm.link;

import cfm.PersistentExecutor;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** The link's monitor stops when the link is released. */
public class NetworkMonitorTest {

   /** The peer sends without pause, so no read of the monitor ever times out. */
   @Test
   public void releaseStopsTheMonitorWhileThePeerKeepsSending() throws Exception {
      // Port 0 picks a free port, and a backlog of 1 covers the link's single connection.
      final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
      Thread peer = new Thread(new Runnable() {
         public void run() {
            try {
               OutputStream out = server.accept().getOutputStream();
               while (true) {
                  out.write(new byte[64]);
               }
            } catch (IOException ex) {
               // the link closed its end
            }
         }
      });
      // Daemon threads, so a hung peer or a hung release cannot keep the test JVM running.
      peer.setDaemon(true);
      peer.start();
      final NetworkLink link = new NetworkLink(new PersistentExecutor());
      // acquireLink is expected to return null once it has connected.
      assertNull(link.acquireLink(new NetworkPortal(new InetSocketAddress("127.0.0.1", server.getLocalPort()), "peer")));

      Thread release = new Thread(new Runnable() {
         public void run() {
            link.releaseLink();
         }
      });
      release.setDaemon(true);
      release.start();
      // join returns after at most 5 s, so a release stuck in the monitor shows up below as a live
      // thread.
      release.join(5000);
      server.close();
      assertFalse(release.isAlive());
   }
}
