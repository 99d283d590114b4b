package cfm;

import cfm.device.Device;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.MountStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Update of the focus motor (PIC18 boot loader) from an Intel HEX package. */
public class Pic18JobTest {
   private MountStandIn mount;

   @Before
   public void setUp() throws Exception {
      TestSupport.cleanWorkingDirectory();
      TestSupport.enableOnly("Motorized_Focuser");
      mount = TestSupport.startMount("AMW007");
      // startMount sets mountAddress, so this call must come after it.
      TestSupport.useManualAddress(TestSupport.mountAddress);
   }

   @After
   public void tearDown() {
      mount.stop();
   }

   static Device device(String name) {
      for (Device device : DeviceController.INSTANCE.devices) {
         if (device.getName().equals(name)) {
            return device;
         }
      }
      throw new AssertionError("no " + name + " in " + DeviceController.INSTANCE.devices);
   }

   @Test
   public void updateWritesThePackageDataIntoTheFocusMotor() throws Exception {
      File file = TestSupport.copyPackage("FocusMotor/", "FocusMotor_1.1.0.cfm");
      byte[] expected = new byte[65536];
      Arrays.fill(expected, (byte) 0xFF);
      for (String line : Files.readAllLines(file.toPath())) {
         // Keeps data records only (type 00 at index 7); for a line such as :02000000ABCD86, the
         // count 02 at 1–3 and the address 0000 at 3–7 place bytes AB and CD at 0 and 1. Type 04
         // records are not applied, so each address is the 16-bit field alone.
         if (line.startsWith("00", 7)) {
            int at = Integer.parseInt(line.substring(3, 7), 16);
            for (int i = 0; i < Integer.parseInt(line.substring(1, 3), 16); i++) {
               expected[at + i] = (byte) Integer.parseInt(line.substring(9 + 2 * i, 11 + 2 * i), 16);
            }
         }
      }
      MasterTask.getInstance().update();

      assertEquals(Device.Status.UPDATE_COMPLETED, device("Focus Motor").getStatus());
      assertArrayEquals(expected, mount.pic18Memory);
   }

   @Test
   public void aPackageWithoutDataRecordsFailsTheFocusMotorAndTheOthersStillUpdate() throws Exception {
      new File("Packages/FocusMotor").mkdirs();
      // A package with no data records: only an extended-address record and an end record.
      Files.write(new File("Packages/FocusMotor/FocusMotor_1.2.0.cfm").toPath(),
              ":020000040000FA\n:00000001FF\n".getBytes("US-ASCII"));
      // AMW007 is also enabled, to show that one device's failure leaves the rest of Update
      // running.
      MasterTask.getInstance().getConfig().setProperty("AMW007", "true");
      TestSupport.copyPackage("AMW007/", "AMW007_1.3.0.cfm");
      TestSupport.Log log = TestSupport.captureLog();
      MasterTask.getInstance().update();
      log.detach();

      assertEquals(Device.Status.ERROR, device("Focus Motor").getStatus());
      assertTrue(log.text(), log.text().contains("package data was null"));
      byte[] erased = new byte[65536];
      Arrays.fill(erased, (byte) 0xFF);
      // Still all 0xFF: nothing was written to the motor.
      assertArrayEquals(erased, mount.pic18Memory);
      assertEquals(Device.Status.UPDATE_COMPLETED, device("AMW007").getStatus());
   }
}
