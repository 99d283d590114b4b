/*
 * Runs the firmware manager as a single lazily made instance: main builds the Swing window on the
 * event thread, and its buttons open device selection, start package downloads, or queue an
 * update. A download starts one thread for each enabled device kind and resets two shared latches
 * that those threads count down. An update runs on the single-thread executor. It seeks the WiFi
 * module through SeekPrimaryTask, which fills DeviceController's shared device list, then programs
 * each enabled kind that has a package, through a task chosen by device type. Status, progress and
 * dialog methods post their Swing changes with invokeLater, so worker threads can call them, and
 * they also log through display.
 */
package cfm;

import cfm.device.Amw007;
import cfm.device.AuxBusDevice;
import cfm.device.AuxNexStarPlusHC;
import cfm.device.AuxStarSenseHC;
import cfm.device.BridgingAuxBusDevice;
import cfm.device.Device;
import cfm.device.PlusDevice;
import cfm.devicetask.DeviceTask;
import cfm.devicetask.ProgramAmw007Task;
import cfm.devicetask.ProgramPic18Task;
import cfm.devicetask.ProgramPlusTask;
import cfm.devicetask.ProgramSsaTask;
import cfm.devicetask.SeekPrimaryTask;
import cfm.link.Link;
import cfm.link.NetworkLink;
import cfm.link.Portal;
import cfm.viewer.AbstractTextViewer;
import cfm.viewer.MultiViewer;
import cfm.viewer.StandardOutputViewer;
import cfm.viewer.TextAreaViewer;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import org.derik.util.ErrorCode;
import org.derik.util.ExceptionStrings;

import version.PlusVersion;

/**
 * The program: its start, its window and the jobs the window's buttons start. One instance, made
 * on first use.
 */
public class MasterTask {

   /**
    * Only VALID has an effect in setPackageStatus, where it enables Update; INVALID is only
    * logged.
    */
   public enum PackageStatus {
      VALID, INVALID
   }

   /**
    * Printed by name inside the status labels, e.g. "Task: WORKING - Seeking the WiFi module...".
    */
   public enum StatusValues {
      SUCCESS, FAILURE, WORKING
   }

   /**
    * The platform's line separator; DeviceTask reuses it for its own NEW_LINE.
    */
   public static final String NEW_LINE = System.getProperty("line.separator");
   /** Package files: files whose name ends with .cfm. */
   public static final FileFilter CFM_FILE_FILTER = new FileFilter() {
      public boolean accept(File file) {
         // Directories are rejected by isFile, and endsWith is case-sensitive, so a name ending
         // ".CFM" is not a package.
         return file.isFile() && file.getName().endsWith(".cfm");
      }
   };
   /**
    * Shown in the window title and the start-up log line, and returned by getCfmVersion.
    */
   private static final PlusVersion CFM_VERSION = new PlusVersion(2, 9, 2222);
   /**
    * Aux address given to the AuxBusDevice made for the Motorized_Focuser kind.
    */
   private static final int FOCUSER_ADDRESS = 0x12;
   /**
    * Aux address of the SSA_Camera device; newTask also compares against it to choose
    * ProgramSsaTask.
    */
   private static final int SSA_CAMERA_ADDRESS = 0xB4;
   /** Each device kind's config key and package directory, in the order Update takes them. */
   private static final String[][] DEVICE_KINDS = {{"NexStar+_HC", "NexStarPlus/"},
      {"StarSense_HC", "StarSenseHC/"}, {"Wifi_Accessory_Bridge", "WifiAccessory/"},
      {"Motorized_Focuser", "FocusMotor/"}, {"SSA_Camera", "SSA/"}, {"AMW007", "AMW007/"}};
   /**
    * Set once by getInstance under the class lock.
    */
   private static MasterTask instance;

   /** Counted down once by each DownloadTask of a download. */
   public volatile CountDownLatch downloadLatch = new CountDownLatch(0);
   /** Counted down by each DownloadTask that handled every file of its directory. */
   public volatile CountDownLatch downloadSuccessLatch = new CountDownLatch(0);

   /**
    * config.ini in the working directory over the cfm/resources/config bundle; isEnabled reads the
    * kind keys from it, and downloadPackages reads PackageServer.
    */
   private final FileProperties config = new FileProperties("config.ini", "cfm/resources/config");
   /**
    * Starts with standard output only; createWindow adds the log area, so lines printed before
    * that never reach the window.
    */
   private final MultiViewer display = new MultiViewer(new StandardOutputViewer());
   /**
    * Its single thread runs update() and is handed to NetworkLink, so device jobs run one at a
    * time.
    */
   private final PersistentExecutor executor = new PersistentExecutor();
   private final JTextArea logArea = new JTextArea();
   private final JTextArea downloadsArea = new JTextArea();
   /**
    * Handed to every DownloadTask, so download output goes to the lower pane rather than the main
    * log.
    */
   private final AbstractTextViewer internetViewer = new TextAreaViewer(downloadsArea);
   private final JProgressBar progressBar = new JProgressBar(0, 100);
   private final JLabel taskStatusLabel = new JLabel("Task:", SwingConstants.LEFT);
   private final JLabel internetStatusLabel = new JLabel("Internet:", SwingConstants.LEFT);
   final JButton selectDevicesButton = new JButton("Select Devices");
   final JButton downloadButton = new JButton("Download Packages");
   final JButton updateButton = new JButton("Update");
   /**
    * Null until createWindow runs; it owns the stand-by dialog.
    */
   private JFrame frame;
   private JDialog standByDialog;
   /**
    * Made on the first update and reused afterwards, with its configuration refreshed each time.
    */
   private NetworkLink link;

   /**
    * Private so that getInstance is the only way to create it.
    */
   private MasterTask() {
   }

   /**
    * Synchronized so that concurrent first calls still create a single instance.
    */
   public static synchronized MasterTask getInstance() {
      if (instance == null) {
         instance = new MasterTask();
      }
      return instance;
   }

   public static void main(String[] args) {
      // Swing components are built on the event thread, and this call also creates the singleton.
      EventQueue.invokeLater(new Runnable() {
         public void run() {
            getInstance().createWindow();
         }
      });
   }

   private void createWindow() {
      frame = new JFrame("Firmware Manager " + CFM_VERSION);
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      logArea.setEditable(false);
      downloadsArea.setEditable(false);
      // From here on every display line goes to both standard output and the log area.
      display.addDisplay(new TextAreaViewer(logArea));
      JSplitPane logs = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(logArea), new JScrollPane(downloadsArea));
      // The log pane gets 70% of any extra height and the downloads pane 30%.
      logs.setResizeWeight(0.7);
      JPanel buttons = new JPanel();
      buttons.add(selectDevicesButton);
      buttons.add(downloadButton);
      buttons.add(updateButton);
      // Zero rows and one column puts the four components that follow in stacked rows.
      JPanel south = new JPanel(new GridLayout(0, 1));
      south.add(progressBar);
      south.add(taskStatusLabel);
      south.add(internetStatusLabel);
      south.add(buttons);
      frame.add(logs, BorderLayout.CENTER);
      // The list shares DeviceController's model, so refreshDeviceDisplay redraws it directly.
      frame.add(new JScrollPane(new JList<String>(DeviceController.INSTANCE.listModel)), BorderLayout.EAST);
      frame.add(south, BorderLayout.SOUTH);
      selectDevicesButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            new DeviceSelectionDialog().display();
         }
      });
      downloadButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            downloadPackages();
         }
      });
      updateButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            // Update stays disabled while the job runs; the finally re-enables it even when
            // update() throws.
            setUpdateEnable(false);
            executor.execute(new Runnable() {
               public void run() {
                  try {
                     update();
                  } finally {
                     setUpdateEnable(true);
                  }
               }
            });
         }
      });
      frame.setSize(1000, 650);
      frame.setVisible(true);
      // Logged after the log area viewer was added, so this line appears in the window too.
      display.println("Firmware Manager " + CFM_VERSION + " started.");
   }

   /** Starts one DownloadTask a thread for each enabled device kind. */
   void downloadPackages() {
      List<String> directories = new ArrayList<String>();
      for (String[] kind : DEVICE_KINDS) {
         if (isEnabled(kind[0])) {
            directories.add(kind[1]);
         }
      }
      // With no kind enabled nothing starts and the buttons keep their state.
      if (directories.isEmpty()) {
         return;
      }
      // Both buttons are disabled while the downloads run.
      setDownloadPackagesEnable(false);
      setUpdateEnable(false);
      setInternetStatus(StatusValues.WORKING, "Downloading packages...");
      // Fresh latches are sized to the thread count: with three enabled kinds both start at 3, and
      // each thread counts them down.
      downloadLatch = new CountDownLatch(directories.size());
      downloadSuccessLatch = new CountDownLatch(directories.size());
      for (String directory : directories) {
         // Each thread is named after its directory and reads the server from the PackageServer
         // key.
         new Thread(new DownloadTask(directory, config.getProperty("PackageServer"), internetViewer),
                 "download " + directory).start();
      }
   }

   /**
    * Finds the WiFi module, then updates each enabled device that has a package with the newest
    * one, the AMW007 last. Runs on the executor.
    */
   void update() {
      // The first update creates the link on the shared executor; later updates keep it and only
      // refresh its configuration.
      if (link == null) {
         link = new NetworkLink(executor);
      } else {
         link.refreshConfig();
      }
      List<Device> devices = DeviceController.INSTANCE.devices;
      // Clearing and redrawing drops devices left over from an earlier run before the search.
      devices.clear();
      DeviceController.INSTANCE.refreshDeviceDisplay();
      setTaskStatus(StatusValues.WORKING, "Seeking the WiFi module...");
      // SeekPrimaryTask adds what it finds to the shared list.
      ErrorCode error = runTask(new SeekPrimaryTask(link, devices));
      // A run with no error but an empty list still fails here, with its own message.
      if (error != null || devices.isEmpty()) {
         setTaskStatus(StatusValues.FAILURE, error == null ? "No WiFi module found" : error.toString());
         return;
      }
      // The first entry is taken to be the WiFi module, and every other device is reached through
      // its link and portal.
      Device module = devices.get(0);
      DeviceController.INSTANCE.refreshDeviceDisplay();
      List<String> failed = new ArrayList<String>();
      for (String[] kind : DEVICE_KINDS) {
         File file = newestPackage(kind[1]);
         // A kind is skipped when it is disabled, has no package, or newDevice returns null for
         // it.
         Device device = isEnabled(kind[0]) && file != null ? newDevice(kind[0], module) : null;
         if (device == null) {
            continue;
         }
         // The module is already in the list; every other device is appended so the device list
         // shows it.
         if (device != module) {
            devices.add(device);
         }
         device.setStatus(Device.Status.ACTIVE);
         setTaskStatus(StatusValues.WORKING, "Updating " + device.getName() + " with " + file.getName());
         try {
            // acquire turns a link error into an IOException, whose message becomes the error; the
            // link is released in every case.
            device.acquire();
            error = runTask(newTask(device, file));
         } catch (IOException ex) {
            error = new ErrorCode(ex.getMessage());
         } finally {
            link.releaseLink();
         }
         if (error != null) {
            display.println(device.getName() + " failed: " + error);
            device.setStatus(Device.Status.ERROR);
         } else if (device.getStatus() == Device.Status.ACTIVE) {
            device.setStatus(Device.Status.UPDATE_COMPLETED);
         }
         // This check also catches devices the task marked ERROR without returning an error.
         if (device.getStatus() == Device.Status.ERROR) {
            failed.add(device.getName());
         }
      }
      if (failed.isEmpty()) {
         setTaskStatus(StatusValues.SUCCESS, "Update complete");
      } else {
         setTaskStatus(StatusValues.FAILURE, "Update failed for: " + failed);
      }
   }

   /** The device of a kind, on the WiFi module's portal; the AMW007 is the module itself. */
   private Device newDevice(String key, Device module) {
      Link moduleLink = module.getLink();
      Portal<?> portal = module.getPortal();
      if (key.equals("NexStar+_HC")) {
         return new AuxNexStarPlusHC(moduleLink, portal);
      } else if (key.equals("StarSense_HC")) {
         return new AuxStarSenseHC(moduleLink, portal);
      } else if (key.equals("Wifi_Accessory_Bridge")) {
         return new BridgingAuxBusDevice(moduleLink, portal);
      } else if (key.equals("Motorized_Focuser")) {
         return new AuxBusDevice(moduleLink, portal, FOCUSER_ADDRESS, "Focus Motor");
      } else if (key.equals("SSA_Camera")) {
         return new AuxBusDevice(moduleLink, portal, SSA_CAMERA_ADDRESS, "SSA Camera");
      }
      // The AMW007 key, or any key not matched above, gives back the module itself when it is an
      // Amw007, and null otherwise.
      return module instanceof Amw007 ? module : null;
   }

   private static DeviceTask<ErrorCode, Integer> newTask(Device device, File file) {
      // The PlusDevice check must come before the AuxBusDevice cast, because PlusDevice extends
      // AuxBusDevice. The Amw007 task gets only the version parsed from the file name, not the
      // file.
      if (device instanceof PlusDevice) {
         return new ProgramPlusTask((PlusDevice) device, file);
      } else if (device instanceof Amw007) {
         return new ProgramAmw007Task((Amw007) device, PlusVersion.fromFileName(file.getName()));
      }
      int auxAddress = ((AuxBusDevice) device).getAuxAddress();
      // The SSA camera task takes no file; any other aux device gets ProgramPic18Task with the
      // file and its address.
      return auxAddress == SSA_CAMERA_ADDRESS ? new ProgramSsaTask(device) : new ProgramPic18Task(device, file, auxAddress);
   }

   private ErrorCode runTask(DeviceTask<ErrorCode, Integer> task) {
      // Any exception from the task is logged with its trace and turned into an ErrorCode, so the
      // update loop moves on to the next kind.
      try {
         return task.call();
      } catch (Exception ex) {
         display.println(ExceptionStrings.traceToString(ex));
         return new ErrorCode(ex.toString());
      }
   }

   /** The package of Packages/directory with the newest version in its name, or null. */
   private static File newestPackage(String directory) {
      // listFiles returns null when the directory is missing, so the loop sees no files and the
      // result is null.
      File[] files = new File("Packages/" + directory).listFiles(CFM_FILE_FILTER);
      File newest = null;
      for (File file : files == null ? new File[0] : files) {
         // Only a strictly greater version replaces the current pick, so on a tie the file listed
         // first is kept.
         if (newest == null || PlusVersion.fromFileName(file.getName()).greaterThan(PlusVersion.fromFileName(newest.getName()))) {
            newest = file;
         }
      }
      return newest;
   }

   private boolean isEnabled(String key) {
      // A missing key counts as enabled; any value other than a case-insensitive "true", e.g.
      // "yes", disables the kind.
      return config.getProperty(key, "true").equalsIgnoreCase("true");
   }

   public FileProperties getConfig() {
      return config;
   }

   public MultiViewer getDisplay() {
      return display;
   }

   public static ResourceBundle getBasicViewBundle() {
      return ResourceBundle.getBundle("cfm.resources.BasicView");
   }

   /** This program's version; packages may require at least a version. */
   public static PlusVersion getCfmVersion() {
      return CFM_VERSION;
   }

   /** Valid packages allow Update. */
   public void setPackageStatus(PackageStatus status) {
      // INVALID only logs; it leaves the Update button as it was.
      display.println("Package status: " + status);
      if (status == PackageStatus.VALID) {
         setUpdateEnable(true);
      }
   }

   public void setDownloadPackagesEnable(boolean enable) {
      setEnabled(downloadButton, enable);
   }

   public void setUpdateEnable(boolean enable) {
      setEnabled(updateButton, enable);
   }

   /**
    * The change is posted to the event thread, so worker threads can call these setters.
    */
   private static void setEnabled(final JButton button, final boolean enable) {
      EventQueue.invokeLater(new Runnable() {
         public void run() {
            button.setEnabled(enable);
         }
      });
   }

   public static void setInternetStatus(StatusValues status, String text) {
      // Static so tasks can report without a reference to the instance; it acts on the singleton.
      getInstance().showStatus(getInstance().internetStatusLabel, "Internet: ", status, text);
   }

   public static void setTaskStatus(StatusValues status, String text) {
      getInstance().showStatus(getInstance().taskStatusLabel, "Task: ", status, text);
   }

   /** Shows the status, with the text after it unless it is null, and logs it. */
   private void showStatus(final JLabel label, String name, StatusValues status, String text) {
      // For example, FAILURE with "No WiFi module found" on the task label gives "Task: FAILURE -
      // No WiFi module found"; a null text gives "Task: FAILURE".
      final String line = name + status + (text == null ? "" : " - " + text);
      display.println(line);
      EventQueue.invokeLater(new Runnable() {
         public void run() {
            label.setText(line);
         }
      });
   }

   public void displayProgress(final int progress) {
      EventQueue.invokeLater(new Runnable() {
         public void run() {
            // The bar was built with a range of 0 to 100, which matches DeviceTask's progress
            // scale.
            progressBar.setValue(progress);
         }
      });
   }

   /** Shows the message in a window that does not block and closes itself after ms. */
   public void showStandByDialog(final String message, final long ms) {
      display.println("Please stand by: " + message);
      EventQueue.invokeLater(new Runnable() {
         public void run() {
            // An earlier dialog is closed, so only the newest message is shown.
            if (standByDialog != null) {
               standByDialog.dispose();
            }
            final JDialog dialog = new JDialog(frame, "Please stand by", false);
            dialog.add(new JLabel(message, SwingConstants.CENTER));
            dialog.setSize(400, 120);
            dialog.setLocationRelativeTo(frame);
            dialog.setVisible(true);
            standByDialog = dialog;
            // ms is cast to int for the Timer, which fires once because repeats are turned off.
            Timer timer = new Timer((int) ms, new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  // The timer closes the dialog it was made for, not the field, so an older timer
                  // never closes a newer dialog.
                  dialog.dispose();
               }
            });
            timer.setRepeats(false);
            timer.start();
         }
      });
   }

   public void disposeStandByDialog() {
      EventQueue.invokeLater(new Runnable() {
         public void run() {
            // Clearing the field means a later call has nothing left to close.
            if (standByDialog != null) {
               standByDialog.dispose();
               standByDialog = null;
            }
         }
      });
   }
}
