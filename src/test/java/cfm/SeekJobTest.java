/*
 * Tests the seek that starts Update: a MountStandIn answers as a given WiFi module, and the
 * program must create the matching device class. When the module is found by heartbeat, its
 * address must also be saved to linkConfig.ini. setUp disables every device key.
 */
package cfm;

import cfm.device.Amw006;
import cfm.device.Amw007;
import cfm.device.Amw106;
import cfm.device.Device;
import cfm.device.SkyQLink;
import cfm.devicetask.SeekPrimaryTask;
import cfm.link.NetworkLink;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.MountStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Update's first step: finding the WiFi module. */
public class SeekJobTest {
   private MountStandIn mount;

   @Before
   public void setUp() throws Exception {
      TestSupport.cleanWorkingDirectory();
      // "none" matches no key, so all six device keys are set to false.
      TestSupport.enableOnly("none");
   }

   @After
   public void tearDown() {
      if (mount != null) {
         mount.stop();
      }
   }

   @Test
   public void updateFindsTheModuleByItsHeartbeatAndSavesItsAddress() throws Exception {
      // No manual address is set, so the module has to be found through its heartbeat.
      mount = TestSupport.startMount("AMW007");
      MasterTask.getInstance().update();

      Device module = DeviceController.INSTANCE.devices.get(0);
      assertTrue(module instanceof Amw007);
      assertEquals("1.2.0", module.getAppVersion().toString());
      assertEquals(Amw007.ConnectionMode.DIRECT_CONNECT, ((Amw007) module).getConnectionMode());
      assertTrue(module.isPrimaryDevice());
      FileProperties linkConfig = new FileProperties("linkConfig.ini", "cfm/resources/linkConfig");
      assertEquals(TestSupport.mountAddress, linkConfig.getProperty("DefaultIpAddress"));
      assertEquals("2000", linkConfig.getProperty("DefaultIpPort"));
   }

   @Test
   public void eachAnswerMakesItsDeviceAtTheManualAddress() throws Exception {
      String[] modules = {"AMW106", "SKYQLINK", "AMW006"};
      Class<?>[] kinds = {Amw106.class, SkyQLink.class, Amw006.class};
      for (int i = 0; i < modules.length; i++) {
         mount = TestSupport.startMount(modules[i]);
         TestSupport.useManualAddress(TestSupport.mountAddress);
         List<Device> devices = new ArrayList<Device>();

         // Calls the seek task directly; it must return null and add the device it made to
         // devices.
         assertNull(new SeekPrimaryTask(new NetworkLink(new PersistentExecutor()), devices).call());
         assertEquals(modules[i], kinds[i], devices.get(0).getClass());
         mount.stop();
      }
   }

   @Test
   public void noDeviceAtTheManualAddressFailsTheSeek() throws Exception {
      TestSupport.useManualAddress("127.0.0.254");
      TestSupport.Log log = TestSupport.captureLog();
      MasterTask.getInstance().update();
      log.detach();

      assertTrue(DeviceController.INSTANCE.devices.isEmpty());
      assertTrue(log.text(), log.text().contains("Task: FAILURE"));
   }
}
