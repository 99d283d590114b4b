/*
 * Tests the AMW007 module update end to end against a mount started through TestSupport. setUp
 * clears the working directory, enables only the AMW007 job, starts the mount, sets the link to
 * its manual address and stages the 1.3.0 package. One test expects the device to report
 * UPDATE_COMPLETED with 1.3.0, and still 1.3.0 on a second pass. The other stops the mount partway
 * through the update and expects an ERROR status and a logged failure.
 */
package cfm;

import cfm.device.Amw007;
import cfm.device.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.MountStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Update of the AMW007 WiFi module: it installs the version itself and restarts. */
public class Amw007JobTest {
   private MountStandIn mount;

   @Before
   public void setUp() throws Exception {
      TestSupport.cleanWorkingDirectory();
      TestSupport.enableOnly("AMW007");
      mount = TestSupport.startMount("AMW007");
      TestSupport.useManualAddress(TestSupport.mountAddress);
      TestSupport.copyPackage("AMW007/", "AMW007_1.3.0.cfm");
   }

   @After
   public void tearDown() {
      mount.stop();
   }

   @Test
   public void updateInstallsThePackageVersionAndTheNextSeekFindsIt() throws Exception {
      MasterTask.getInstance().update();
      Device module = DeviceController.INSTANCE.devices.get(0);
      assertTrue(module instanceof Amw007);
      assertEquals(Device.Status.UPDATE_COMPLETED, module.getStatus());
      assertEquals("1.3.0", module.getAppVersion().toString());

      // The second pass runs with no job enabled, and the device it finds must still report 1.3.0.
      TestSupport.enableOnly("none");
      MasterTask.getInstance().update();
      assertEquals("1.3.0", DeviceController.INSTANCE.devices.get(0).getAppVersion().toString());
   }

   @Test
   public void aModuleThatDoesNotComeBackFailsTheUpdate() throws Exception {
      final TestSupport.Log log = TestSupport.captureLog();
      Thread stopper = new Thread(new Runnable() {
         public void run() {
            try {
               // Polling the captured log ties the stop to the moment the update command is
               // logged, not to a fixed delay after the start.
               while (!log.text().contains("Asking the module to update to 1.3.0")) {
                  Thread.sleep(20);
               }
               // The module has the command by now and is restarting: it never comes back.
               Thread.sleep(1000);
            } catch (InterruptedException ex) {
               return;
            }
            mount.stop();
         }
      });
      stopper.start();
      MasterTask.getInstance().update();
      // The stopper is interrupted in case update returned before the stopper stopped the mount;
      // an interrupted stopper returns without stopping it, and tearDown stops the mount anyway.
      log.detach();
      stopper.interrupt();

      assertEquals(Device.Status.ERROR, DeviceController.INSTANCE.devices.get(0).getStatus());
      assertTrue(log.text(), log.text().contains("Task: FAILURE - The WiFi module did not restart after its update."));
   }
}
