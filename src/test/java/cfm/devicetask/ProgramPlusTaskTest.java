/*
 * Runs ProgramPlusTask against a mount started in-process on the AMW007 module, then checks both
 * the task's result and what the mount recorded. setUp clears the working directory, points the
 * program at the mount's address and finds the module with SeekPrimaryTask. Each test builds a
 * package with PlusJobTest's pkg and image, programs it through program(), and reads the mount's
 * plusImage and plusPacketSizes. A refusal comes back as the exception object, and assertRefused
 * also checks that no data reached the mount; tearDown releases the link and stops the mount.
 */
package cfm.devicetask;

import cfm.MasterTask;
import cfm.PersistentExecutor;
import cfm.TestSupport;
import cfm.device.AuxNexStarPlusHC;
import cfm.device.BridgingAuxBusDevice;
import cfm.device.Device;
import cfm.device.PlusDevice;
import cfm.link.NetworkLink;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.MountStandIn;

import static cfm.PlusJobTest.expectedImage;
import static cfm.PlusJobTest.image;
import static cfm.PlusJobTest.pkg;
import static cfm.PlusJobTest.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules of programming a Plus device over the network link. */
public class ProgramPlusTaskTest {
   /**
    * Package CFM value the tests treat as matching the program: one above it is expected to be
    * refused as newer, one below as old for a hand controller.
    */
   private static final int CFM = 0x020908AE;
   private MountStandIn mount;
   private NetworkLink link;
   private Device module;

   @Before
   public void setUp() throws Exception {
      TestSupport.cleanWorkingDirectory();
      mount = TestSupport.startMount("AMW007");
      TestSupport.useManualAddress(TestSupport.mountAddress);
      link = new NetworkLink(new PersistentExecutor());
      List<Device> devices = new ArrayList<Device>();
      // SeekPrimaryTask is expected to return null when it found the module and to add it to the
      // list; get(0) throws if the list stays empty, so setup fails there.
      assertNull(new SeekPrimaryTask(link, devices).call());
      module = devices.get(0);
   }

   @After
   public void tearDown() {
      link.releaseLink();
      mount.stop();
   }

   private PlusDevice nexStar() {
      // A fresh device object on each call, sharing the link and the module's portal; tests that
      // read versions afterwards keep the object they programmed.
      return new AuxNexStarPlusHC(link, module.getPortal());
   }

   /** Programs as Update does: acquire, task, release; a runtime exception is returned. */
   private Object program(PlusDevice device, byte[] pkg, String name) throws Exception {
      File file = write("Packages/test/" + name, pkg);
      // Cleared before each run so that assertRefused can tell that a refused package sent no data
      // and left no image.
      mount.plusImage = null;
      mount.plusPacketSizes.clear();
      // The link is released in finally, so a refusal or a failing task still leaves it free for
      // the next program() call in the same test.
      device.acquire();
      try {
         return new ProgramPlusTask(device, file).call();
      } catch (RuntimeException ex) {
         return ex;
      } finally {
         link.releaseLink();
      }
   }

   private void assertRefused(Object result, Class<?> kind, String message) {
      // String.valueOf keeps a null result, which means the package was accepted, readable in the
      // failure message.
      assertTrue(String.valueOf(result), kind.isInstance(result));
      assertTrue(String.valueOf(result), ((Exception) result).getMessage().contains(message));
      // Both empty means the refusal came before any DATA packet reached the mount.
      assertTrue(mount.plusPacketSizes.isEmpty() && mount.plusImage == null);
   }

   @Test
   public void headerAndCrcAreCheckedBeforeProgramming() throws Exception {
      byte[] shortest = pkg(CFM, 2, image(18, 0));
      // The first 33 bytes of a valid package must be refused by the header check as not valid,
      // before anything is sent.
      assertRefused(program(nexStar(), Arrays.copyOf(shortest, 33), "NexStarPlus_1.0.0.cfm"),
              IllegalArgumentException.class, "not a valid .cfm file");
      byte[] bad = pkg(CFM, 2, image(300, 0));
      // Flipping one bit keeps the package's length, so only the CRC check can catch it.
      bad[2] ^= 1;
      assertRefused(program(nexStar(), bad, "NexStarPlus_1.0.1.cfm"), IllegalStateException.class,
              "CRC does not match");

      PlusDevice device = nexStar();
      assertNull(program(device, shortest, "NexStarPlus_1.0.2.cfm"));
      // 8 is the mount's default minimum write, which expectedImage uses to build the image the
      // mount should receive.
      assertArrayEquals(expectedImage(shortest, 8), mount.plusImage);
      // The application version is expected to come from the file name.
      assertEquals("1.0.2", device.getAppVersion().toString());
   }

   @Test
   public void packagesForANewerProgramAndOldHandControllerPackagesAreRefused() throws Exception {
      // A CFM value above the program's own is refused as a newer package format.
      assertRefused(program(nexStar(), pkg(CFM + 1, 2, image(100, 0)), "NexStarPlus_2.0.0.cfm"),
              IllegalStateException.class, "CFM Version Violation");
      byte[] old = pkg(CFM - 1, 2, image(100, 0));
      assertRefused(program(nexStar(), old, "NexStarPlus_2.0.1.cfm"), IllegalStateException.class,
              "Package File is Old Violation");

      // The same old package is accepted for the bridging device, so the old-package check is
      // expected only for the hand controller.
      assertNull(program(new BridgingAuxBusDevice(link, module.getPortal()), old, "WifiBridge_2.0.1.cfm"));
      assertArrayEquals(expectedImage(old, 8), mount.plusImage);
   }

   @Test
   public void packetSizeIsTheDevicesOrTheConfigsRoundedToWholeWritesAndEncryptionBuckets() throws Exception {
      // device maxData, device minWrite, config PacketSize, packet size expected
      int[][] cases = {{256, 8, 100, 96}, {64, 8, 500, 64}, {250, 6, 0, 240}};
      byte[] pkg = pkg(CFM, 2, image(500, 0));
      // Each expected size is the largest multiple of both the minimum write and 16 that is not
      // above the config size, or the device's maxData when that is smaller or the config is 0. So
      // 100 with 8 gives 96, 500 against 64 gives 64, and 0 with 250 and 6 gives 240, five times
      // 48.
      for (int[] c : cases) {
         mount.plusMaxData = c[0];
         mount.plusMinWrite = c[1];
         // The config is shared by the whole program, so the value set here stays in force after
         // the loop.
         MasterTask.getInstance().getConfig().setProperty("PacketSize", Integer.toString(c[2]));
         assertNull(program(nexStar(), pkg, "NexStarPlus_3.0.0.cfm"));
         // The expected image depends on the minimum write, so it is rebuilt for each case.
         byte[] expected = expectedImage(pkg, c[1]);
         assertArrayEquals(Arrays.toString(c), expected, mount.plusImage);
         List<Integer> sizes = new ArrayList<Integer>();
         // Splits the image into packets of the expected size, with a shorter last one; a length
         // of 520 at 96 would give five packets of 96 and one of 40.
         for (int left = expected.length; left > 0; left -= c[3]) {
            sizes.add(Math.min(left, c[3]));
         }
         assertEquals(Arrays.toString(c), sizes, mount.plusPacketSizes);
      }

      MasterTask.getInstance().getConfig().setProperty("PacketSize", "16");
      // The mount still reports maxData 250 and minWrite 6 from the last case, and no multiple of
      // 48 fits in 16. The size is therefore expected to be refused as incompatible before any
      // data is sent.
      assertRefused(program(nexStar(), pkg, "NexStarPlus_3.0.0.cfm"), IllegalArgumentException.class,
              "incompatible");
   }

   @Test
   public void aBootLoaderWithoutPacketNumbersGetsTheImageUnnumbered() throws Exception {
      // With serialization off, the mount reads data from the byte after the type rather than
      // after a two-byte packet number, and asks for each next packet without a number.
      mount.plusSerialization = false;
      byte[] pkg = pkg(CFM, 2, image(700, 0));
      PlusDevice device = nexStar();
      assertNull(program(device, pkg, "NexStarPlus_4.0.0.cfm"));
      // The device is expected to take this flag from the boot loader's answer.
      assertFalse(device.supportsSerialization);
      assertArrayEquals(expectedImage(pkg, 8), mount.plusImage);
      // The three sizes add to 704, the length of the expected image; 256 is the mount's default
      // maxData.
      assertEquals(Arrays.asList(256, 256, 192), mount.plusPacketSizes);
   }

   @Test
   public void aBootLoaderPackageRestartsTheBootLoaderAndReadsItsNewVersion() throws Exception {
      // Log lines from the programming run are captured for the checks below; detaching in finally
      // stops the capture even when programming throws.
      TestSupport.Log log = TestSupport.captureLog();
      PlusDevice device = nexStar();
      try {
         // Unlike the other tests, pkg gets 1 here. After the restart command the mount takes the
         // received image's first four bytes, little-endian, as its new boot version, and the
         // device is expected to read that back.
         assertNull(program(device, pkg(CFM, 1, image(400, 0x02030009)), "NexStarPlus_BL_2.3.9.cfm"));
      } finally {
         log.detach();
      }
      // The captured log is the failure message, so a failed check shows what the task logged.
      assertEquals(log.text(), "2.3.9", device.getBootVersion().toString());
      assertTrue(log.text(), log.text().contains("Sending boot restart command with boot update code: -125"));
      assertTrue(log.text(), log.text().contains("Receiving sync signal from new bootlaoder"));
      // After a boot loader package, the application version is expected to read 0.0.0.
      assertEquals("0.0.0", device.getAppVersion().toString());
   }
}
