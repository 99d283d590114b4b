package cfm;

import cfm.device.AuxBusDevice;
import cfm.device.Device;
import cfm.devicetask.ProgramSsaTask;
import cfm.link.NetworkLink;
import cfm.link.NetworkPortal;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.MountStandIn;
import version.PlusVersion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Update of the camera: its image copied to the camera's drive, then a boot swap. */
public class SsaJobTest {
   /**
    * The camera version expected to remain when no image is copied; in the layout where 1.1.0 is
    * 0x01010000, it reads 1.0.0.
    */
   private static final int OLD_VERSION = 1 << 24;
   private MountStandIn mount;

   @Before
   public void setUp() throws Exception {
      TestSupport.cleanWorkingDirectory();
      TestSupport.enableOnly("SSA_Camera");
      mount = TestSupport.startMount("AMW007");
      TestSupport.useManualAddress(TestSupport.mountAddress);
   }

   @After
   public void tearDown() {
      mount.stop();
   }

   /** Update with os.name "Mac OS X", so the drive is looked for under /Volumes. */
   private static void updateOnMac() {
      String osName = System.getProperty("os.name");
      // Restored in finally, so later tests see the real os.name even if Update throws.
      System.setProperty("os.name", "Mac OS X");
      try {
         MasterTask.getInstance().update();
      } finally {
         System.setProperty("os.name", osName);
      }
   }

   @Test
   public void updateCopiesTheImageAndTheCameraReportsItsVersion() throws Exception {
      TestSupport.copyPackage("SSA/", "SSA_APP_1.1.0.cfm");
      updateOnMac();

      assertEquals(0x01010000, mount.cameraVersion);
      Device camera = Pic18JobTest.device("SSA Camera");
      assertEquals("1.1.0", camera.getAppVersion().toString());
      assertEquals(Device.Status.UPDATE_COMPLETED, camera.getStatus());
   }

   /** Each copy lands on the same name on the drive: only the package checked may be copied. */
   @Test
   public void ofTwoPackagesTheCameraGetsTheOneWhoseVersionWasChecked() throws Exception {
      File file = TestSupport.copyPackage("SSA/", "SSA_APP_1.1.0.cfm");
      byte[] newer = Files.readAllBytes(file.toPath());
      // The 1.2.0 copy differs from 1.1.0 only at index 17.
      newer[17] = 2;
      Files.write(new File(file.getParentFile(), "SSA_APP_1.2.0.cfm").toPath(), newer);
      updateOnMac();

      Device camera = Pic18JobTest.device("SSA Camera");
      assertEquals(Device.Status.UPDATE_COMPLETED, camera.getStatus());
      // The camera must report the version the program checked and recorded, so the copy came from
      // that package.
      assertEquals(camera.getAppVersion().asInt(), mount.cameraVersion);
   }

   @Test
   public void aPackageNamedWithoutSsaAppFailsAndTouchesNothing() throws Exception {
      File file = TestSupport.copyPackage("SSA/", "SSA_APP_1.1.0.cfm");
      // Same content, but the name lacks SSA_APP.
      Files.move(file.toPath(), new File(file.getParentFile(), "SSA_1.1.0.cfm").toPath());
      TestSupport.Log log = TestSupport.captureLog();
      updateOnMac();
      log.detach();

      assertEquals(Device.Status.ERROR, Pic18JobTest.device("SSA Camera").getStatus());
      assertTrue(log.text(), log.text().contains("Unable to locate firmware file."));
      assertEquals(OLD_VERSION, mount.cameraVersion);
      // No camera report, so the failure came before any copy or boot swap.
      assertFalse(log.text().contains("Camera reported version"));
   }

   /** Nothing at the device's address: a task that touched it would fail. */
   @Test
   public void aPackageOfTheCamerasVersionIsUpToDate() throws Exception {
      TestSupport.copyPackage("SSA/", "SSA_APP_1.1.0.cfm");
      NetworkPortal nowhere = new NetworkPortal(new InetSocketAddress("127.0.0.254", 2000), "nowhere");
      Device camera = new AuxBusDevice(new NetworkLink(new PersistentExecutor()), nowhere, 0xB4, "SSA Camera");
      // Already at the package's version 1.1.0, so the task must finish as up to date without
      // contacting the empty address.
      camera.setAppVersion(new PlusVersion(1, 1, 0));

      assertNull(new ProgramSsaTask(camera).call());
      assertEquals(Device.Status.UP_TO_DATE, camera.getStatus());
   }
}
