/*
 * Tests Download Packages end to end against Server, an in-process HTTP server on a loopback port
 * that lists the stub package tree as HTML links and records every path it is asked for. setUp
 * cleans the working directory before starting Server, because Server writes its address into the
 * config that cleaning reloads, and then captures the log. Each test calls downloadPackages, waits
 * with awaitDownload, and then checks Packages/, the recorded requests and the buttons.
 * DeviceSelectionDialogTest reuses Server and awaitDownload.
 */
package cfm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Download Packages: the package directories fetched from the package server. */
public class DownloadJobTest {
   private Server server;
   private TestSupport.Log log;

   @Before
   public void setUp() throws Exception {
      TestSupport.cleanWorkingDirectory();
      server = new Server();
      log = TestSupport.captureLog();
   }

   @After
   public void tearDown() {
      log.detach();
      server.http.stop(0);
   }

   @Test
   public void downloadFillsThePackageDirectory() throws Exception {
      TestSupport.enableOnly("NexStar+_HC");
      MasterTask.getInstance().downloadPackages();
      awaitDownload(log, "All packages successfully downloaded");

      String name = "NexStarPlus/NexStarPlus_5.36.8.cfm";
      // Byte-for-byte equal to the served file, so the download neither altered nor truncated it.
      assertArrayEquals(read(new File(TestSupport.SERVED, name)), read(new File("Packages/" + name)));
      assertTrue(MasterTask.getInstance().updateButton.isEnabled());
   }

   @Test
   public void staleLocalPackagesGoAndPresentOnesStayUnfetched() throws Exception {
      TestSupport.enableOnly("NexStar+_HC");
      // present has the served name, stale is an older version in the same directory, and
      // notAPackage lacks the .cfm ending; all three hold the text local so a refetch would show.
      File present = new File("Packages/NexStarPlus/NexStarPlus_5.36.8.cfm");
      File stale = new File("Packages/NexStarPlus/NexStarPlus_5.36.7.cfm");
      File notAPackage = new File("Packages/NexStarPlus/notes.txt");
      present.getParentFile().mkdirs();
      for (File file : new File[] {present, stale, notAPackage}) {
         Files.write(file.toPath(), "local".getBytes());
      }
      MasterTask.getInstance().downloadPackages();
      awaitDownload(log, "All packages successfully downloaded");

      assertFalse(stale.exists());
      assertTrue(notAPackage.exists());
      // Still local, so the package already present was not fetched again.
      assertEquals("local", new String(read(present)));
      assertEquals(Arrays.asList("/NexStarPlus/"), server.requests);
   }

   @Test
   public void aNameOutsideItsDirectoryStopsThatDirectoryAndFailsTheDownload() throws Exception {
      TestSupport.enableOnly("NexStar+_HC");
      // A second enabled device, so a second directory follows the failing one.
      MasterTask.getInstance().getConfig().setProperty("StarSense_HC", "true");
      // The override page lists a name that climbs out of its directory ahead of a valid one; the
      // pattern below checks that neither was requested, so the bad name stops the directory
      // before any of its files is fetched.
      server.pages.put("/NexStarPlus/", "<a href=\"../x.cfm\">../x.cfm</a>\n<a href=\"NexStarPlus_5.36.8.cfm\">x</a>");
      MasterTask.getInstance().downloadPackages();
      awaitDownload(log, "Internet: FAILURE");

      assertTrue(log.text(), log.text().contains("invalid package file name: ../x.cfm"));
      assertFalse(new File("Packages/x.cfm").exists());
      String requests = server.requests.toString();
      assertFalse(requests, requests.matches(".*(x\\.cfm|NexStarPlus/N).*"));
   }

   @Test
   public void noServerFailsTheDownloadAndAllowsItAgain() throws Exception {
      TestSupport.enableOnly("NexStar+_HC");
      // Stopped before the download, so connecting to the configured address fails.
      server.http.stop(0);
      MasterTask.getInstance().downloadPackages();
      awaitDownload(log, "Internet: FAILURE");

      assertTrue(log.text(), log.text().contains("Can not find the package server at: "));
      assertTrue(MasterTask.getInstance().downloadButton.isEnabled());
      assertFalse(MasterTask.getInstance().updateButton.isEnabled());
   }

   /** Waits for the last task's report, ending in last (after the first task's), and its buttons. */
   static void awaitDownload(TestSupport.Log log, String last) throws Exception {
      // Allows up to 20 s for the latch, then up to 250 polls 20 ms apart (5 s) for the log
      // pattern; (?s) lets .* cross the log's line breaks.
      assertTrue(MasterTask.getInstance().downloadLatch.await(20, TimeUnit.SECONDS));
      Pattern done = Pattern.compile("(?s).*after = 0.*" + Pattern.quote(last) + ".*");
      for (int i = 0; i < 250 && !done.matcher(log.text()).matches(); i++) {
         Thread.sleep(20);
      }
      assertTrue(log.text(), done.matcher(log.text()).matches());
      // Lets button changes already queued on the event thread run before the caller checks them.
      EventQueue.invokeAndWait(new Runnable() {
         public void run() {
         }
      });
   }

   private static byte[] read(File file) throws IOException {
      return Files.readAllBytes(file.toPath());
   }

   /** The config's PackageServer: SERVED, listed as Python's http.server does, or pages. */
   static final class Server implements HttpHandler {
      /**
       * Port 0 takes any free port; the constructor reads the real port back when it sets
       * PackageServer.
       */
      final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      /**
       * Thread-safe collections, because handle() runs on the server's threads while the test
       * thread reads them.
       */
      final List<String> requests = new CopyOnWriteArrayList<String>();
      final Map<String, String> pages = new ConcurrentHashMap<String, String>();

      Server() throws IOException {
         http.createContext("/", this);
         http.start();
         MasterTask.getInstance().getConfig().setProperty("PackageServer", "http://127.0.0.1:" + http.getAddress().getPort() + "/");
      }

      public void handle(HttpExchange exchange) throws IOException {
         String path = exchange.getRequestURI().getRawPath();
         // Recorded before the lookup, so paths answered with 404 also appear in requests.
         requests.add(path);
         File file = new File(TestSupport.SERVED, path);
         String page = pages.get(path);
         // A pages entry takes precedence over the file tree; otherwise a directory is listed one
         // link per entry, e.g. /NexStarPlus/ yields a line with href NexStarPlus_5.36.8.cfm, in
         // whatever order File.list returns.
         if (page == null && file.isDirectory()) {
            page = "";
            for (String name : file.list()) {
               page += "<li><a href=\"" + name + "\">" + name + "</a></li>\n";
            }
         }
         byte[] body = page != null ? page.getBytes() : file.isFile() ? read(file) : null;
         // A length of -1 sends a 404 with no body; a 200 carries the exact body length.
         exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
         if (body != null) {
            exchange.getResponseBody().write(body);
         }
         exchange.close();
      }
   }
}
