/*
 * Downloads one package directory. It fetches the listing at sourceRoot plus directory, keeps each
 * double-quoted token ending in ".cfm", deletes local .cfm files in Packages/ plus directory that
 * the listing lacks, and fetches only the names not already on disk. Messages go to the shared
 * display and to this task's own viewer. Several such tasks coordinate through two MasterTask
 * latches: every run counts down downloadLatch, but only a run that gets through every file counts
 * down downloadSuccessLatch. Once the first latch reads zero, the second decides whether packages
 * are marked valid.
 */
package cfm;

import cfm.MasterTask.PackageStatus;
import cfm.viewer.AbstractTextViewer;
import cfm.viewer.MultiViewer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.LinkedHashSet;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.swing.JOptionPane;

import org.derik.util.ExceptionStrings;

import static cfm.MasterTask.NEW_LINE;
import static cfm.MasterTask.StatusValues.FAILURE;
import static cfm.MasterTask.StatusValues.SUCCESS;

/** reads files to a local directory. */

class DownloadTask implements Runnable {

   private final MasterTask mt = MasterTask.getInstance();
   private final ResourceBundle basicViewBundle = MasterTask.getBasicViewBundle();
   private final MultiViewer display = mt.getDisplay();
   private final String directory, sourceRoot;
   private final AbstractTextViewer internetViewer;

   DownloadTask(String directory, String sourceRoot, AbstractTextViewer internetDisplay) {
      this.directory = directory;
      this.sourceRoot = sourceRoot;
      this.internetViewer = internetDisplay;
   }

   @Override
   public void run() {
      // Output here reaches both the main display and internetViewer; the finally block detaches
      // internetViewer on every exit.
      MultiViewer fileDisplay = new MultiViewer(mt.getDisplay());
      try {
         fileDisplay.addDisplay(internetViewer);
         runInner(fileDisplay);
      } catch (RuntimeException ex) {
         fileDisplay.println(basicViewBundle.getString("PROBLEM_READING_INTERNET_FILE") + ".   " + directory);
         uncaughtException(ex);
      } finally {
         fileDisplay.removeDisplay(internetViewer);
         // Counted down on every exit, success or failure, so this count tracks finished runs, not
         // successful ones.
         CountDownLatch latch = mt.downloadLatch;
         long before = latch.getCount();
         latch.countDown();
         long after = latch.getCount();
         fileDisplay.println("Devices successfully download before = " + before + ".   after = " + after);
         // Once the task count reads zero, a zero success count means enough runs finished every
         // file to mark packages VALID; otherwise they are marked INVALID and downloading is
         // enabled again.
         if (mt.downloadLatch.getCount() == 0) {
            if (mt.downloadSuccessLatch.getCount() == 0) {
               mt.setPackageStatus(PackageStatus.VALID);
               MasterTask.setInternetStatus(SUCCESS, basicViewBundle.getString("ALL_PACKAGES_SUCCESSFULLY_DOWNLOADED"));
            } else {
               mt.setPackageStatus(PackageStatus.INVALID);
               mt.setDownloadPackagesEnable(true);
               MasterTask.setInternetStatus(FAILURE, null);
            }
         }
      }
   }

   private void runInner(MultiViewer fileDisplay) {
      String sourceDirectory = sourceRoot + directory;
      String destinationDirectory = "Packages/" + directory;
      ReadableByteChannel rbc;
      // One 4 MiB array first holds the listing and is then reused for each file in turn; each is
      // read whole into it.
      byte[] data = new byte[4 * 1024 * 1024];
      ByteBuffer buffer = ByteBuffer.wrap(data);
      int count;
      int totalCount = 0;

      try {
         URL sourceUrl = new URL(sourceDirectory);
         rbc = Channels.newChannel(sourceUrl.openStream());
      } catch (IOException ex) {
         fileDisplay.println(basicViewBundle.getString("CAN_NOT_FIND_DOWNLOAD_SERVER") + sourceDirectory);
         showFileErrorOnGui();
         try {
            Thread.sleep(150);
         } catch (InterruptedException ex1) {
            Thread.currentThread().interrupt();
         }
         // Returns without counting down downloadSuccessLatch, so this run counts as failed when
         // run decides the final status.
         return;
      }

      do {
         try {
            count = rbc.read(buffer);
         } catch (Exception ex) {
            fileDisplay.println(basicViewBundle.getString("UNABLE_TO_DOWNLOAD_FILE:") + sourceDirectory);
            display.println(ExceptionStrings.traceToString(ex));
            MasterTask.setInternetStatus(FAILURE, null);
            MasterTask.getInstance().setDownloadPackagesEnable(true);
            mt.setPackageStatus(PackageStatus.INVALID);
            close(rbc);
            return;
         }
         totalCount += count;
      } while (count != -1);
      close(rbc);
      // read returns -1 at end of stream, and the loop adds that before stopping; this increment
      // undoes it. For example, reads of 100 and then -1 give 99, corrected to 100 bytes.
      totalCount++;
      MasterTask.setInternetStatus(SUCCESS, null);
      fileDisplay.println(basicViewBundle.getString("CHECKING_FOR_FILES...") + sourceDirectory);

      if (sourceDirectory.contains("WifiAccessory")) {
         fileDisplay.println("testing ");
      }

      String fileList;
      try {
         // Made before the buffer is rewound and overwritten by the first file, so the listing
         // text survives. Java requires every JVM to support US-ASCII, so the catch cannot fire.
         fileList = new String(data, 0, totalCount, "US-ASCII");
      } catch (UnsupportedEncodingException ex) {
         throw new IllegalStateException("'US-ASCII' Charset not present in JVM");// should be impossible
      }
      // Splitting on double quotes gives each quoted value its own piece. For <a href="x.cfm">,
      // the pieces are <a href=, x.cfm and >, and only x.cfm ends with .cfm. The LinkedHashSet
      // drops repeated names and keeps listing order.
      String[] fileNames = fileList.split("\"");
      Set<String> downloadFileSet = new LinkedHashSet<String>();
      for (String fileName : fileNames) {
         if (fileName.endsWith(".cfm")) {
            downloadFileSet.add(fileName);
         }
      }

      File destination = new File(destinationDirectory);
      boolean isReady = destination.exists() || destination.mkdirs();
      if (!isReady) {
         throw new IllegalStateException("Unable to create target directory.  :  " + destination);
      }
      // Local files already named in the listing are removed from the set, so they are not fetched
      // again. Any other .cfm file is deleted, and a failed delete only logs a warning.
      File[] localFiles = destination.listFiles(MasterTask.CFM_FILE_FILTER);
      for (File localFile : localFiles) {
         String localName = localFile.getName();
         if (downloadFileSet.contains(localName)) {
            downloadFileSet.remove(localName);
         } else {
            boolean wasDeleted = localFile.delete();
            if (!wasDeleted) {
               display.println("Warning: preexisting file not deleted: " + localFile);
            }
         }
      }
      for (String fileName : downloadFileSet) {
         try {
            // Checks the same destinationDirectory + fileName path that is later written. Because
            // canonical paths are compared, a name whose .. segments resolve outside the package
            // directory ends the whole run.
            if (!isInsideDirectory(destination, new File(destinationDirectory + fileName))) {
               fileDisplay.println("invalid package file name: " + fileName);
               showFileErrorOnGui();
               return;
            }
         } catch (IOException ex) {
            fileDisplay.println("invalid package file name: " + fileName);
            display.println(ExceptionStrings.traceToString(ex));
            showFileErrorOnGui();
            return;
         }
         try {
            URL fileURL = new URL(sourceDirectory + fileName);
            rbc = Channels.newChannel(fileURL.openStream());
         } catch (IOException ex) {
            display.println("unable to open Channel to package server." + NEW_LINE + ExceptionStrings.traceToString(ex));
            showFileErrorOnGui();
            return;
         }

         fileDisplay.println(basicViewBundle.getString("DOWNLOADING_FILE") + fileName);
         // Resets the position to zero so the next file overwrites the buffer from its start,
         // matching the reset of totalCount.
         buffer.rewind();
         totalCount = 0;
         do {
            try {
               count = rbc.read(buffer);
            } catch (IOException ex) {
               fileDisplay.println(basicViewBundle.getString("PROBLEM_READING_INTERNET_FILE"));
               display.println(ExceptionStrings.traceToString(ex));
               showFileErrorOnGui();
               close(rbc);
               return;
            }
            totalCount += count;
         } while (count != -1);
         close(rbc);
         // Same end-of-stream correction as for the listing.
         totalCount++;
         fileDisplay.println("Saving file: " + fileName + "  Size: " + totalCount);
         FileOutputStream fos = null;
         try {
            fos = new FileOutputStream(destinationDirectory + fileName);
            fos.write(data, 0, totalCount);
         } catch (FileNotFoundException ex) {
            fileDisplay.println("file not found: " + destinationDirectory + fileName);
            showFileErrorOnGui();
            return;
         } catch (IOException ex) {
            fileDisplay.println("error saving file: " + destinationDirectory + fileName);
            showFileErrorOnGui();
            return;
         } finally {
            if (fos != null) {
               try {
                  fos.close();
               } catch (IOException ex) {
                  display.println("Unable to close the file output stream: " + fileName);
               }
            }
         }
      }
      // Reached only when every listed file was either already present or saved; each early return
      // above skips it.
      mt.downloadSuccessLatch.countDown();
   }

   private static boolean isInsideDirectory(File directory, File file) throws IOException {
      String basePath = directory.getCanonicalPath();
      String filePath = file.getCanonicalPath();
      // The separator is appended when missing so that a sibling sharing the prefix fails. With
      // base /a/pkg, the path /a/pkg2/x.cfm is outside because it does not start with /a/pkg/.
      return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
   }

   /** Closes a channel that was read to its end or failed; a failure to close loses nothing. */
   private static void close(ReadableByteChannel channel) {
      try {
         channel.close();
      } catch (IOException ex) {
         // the data was already read, or its read had already failed
      }
   }

   /**
    * Marks the download as failed, enables the download action again and disables updating; each
    * caller then returns without counting down the success latch.
    */
   private void showFileErrorOnGui() {
      MasterTask.setInternetStatus(FAILURE, null);
      mt.setPackageStatus(PackageStatus.INVALID);
      MasterTask.getInstance().setDownloadPackagesEnable(true);
      MasterTask.getInstance().setUpdateEnable(false);
   }

   /**
    * run calls this for any RuntimeException escaping runInner, such as failing to create the
    * target directory. It writes the trace to the display and to standard output, then shows a
    * modal error dialog.
    */
   public void uncaughtException(Throwable ex) {
      display.println("DownloadTask: " + directory + ": Terminated by Exception: " + ex);
      String trace = ExceptionStrings.traceToString(ex);
      System.out.println("DownloadTask terminates by uncaught exception" + NEW_LINE + trace);
      display.println(trace);
      String message = "Celestron Firmware Manager is unable to save firmware package files.  "
              + "Try moving the CFM directory to your desktop and running the program again.  If interent is unavailable, "
              + "Select 'work Offline' in the Options menu then clsoe and restart CFM.  If you continue to see this error, then use the  "
              + "'save debug info' menu item and send the debug file to Celestron technical support.";
      JOptionPane.showMessageDialog(null, message, "Unable to download files", JOptionPane.ERROR_MESSAGE);
   }
}
