package cfm;

import cfm.device.AuxNexStarPlusHC;
import cfm.device.AuxStarSenseHC;
import cfm.device.BridgingAuxBusDevice;
import cfm.device.Device;
import cfm.device.PlusDevice;
import cfm.viewer.AbstractTextViewer;

import crc.Crc16;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.MountStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Update's Plus devices: the hand controllers and the WiFi bridge. */
public class PlusJobTest {
   private MountStandIn mount;
   private TestSupport.Log log;
   /** The stand-in's image each time the program logs a verified package. */
   private final List<byte[]> images = new CopyOnWriteArrayList<byte[]>();
   private final AbstractTextViewer imageTaker = new AbstractTextViewer() {
      public void println(String text) {
         if (text.startsWith("Bootloader reports package is verified")) {
            images.add(mount.plusImage);
         }
      }
   };

   /** A package: 0xFFFF, CRC, minimum CFM version, start address, type, reserve, image. */
   public static byte[] pkg(int minimumVersion, int type, byte[] image) {
      ByteBuffer b = ByteBuffer.allocate(16 + image.length).order(ByteOrder.LITTLE_ENDIAN);
      b.putShort((short) -1).putShort((short) 0).putInt(minimumVersion).putInt(0x4000).putShort((short) type);
      b.putShort((short) 0).put(image);
      byte[] bytes = b.array();
      // allocate backs the buffer with the array just returned, so this absolute put lands in
      // bytes. It fills the CRC slot the first pass left zero with Crc16's result for the array, 4
      // and bytes.length - 4.
      b.putShort(2, new Crc16().computeCrc(bytes, 4, bytes.length - 4));
      return bytes;
   }

   /** length bytes, the first four the version v (little-endian). */
   public static byte[] image(int length, int v) {
      byte[] image = new byte[length];
      for (int i = 0; i < length; i++) {
         // A pattern that changes from byte to byte, e.g. 3, 10, 17, 24 at indexes 0–3 before the
         // version overwrites them; v = 0x03010007 is written as 07 00 01 03.
         image[i] = (byte) (i * 7 + 3);
      }
      ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN).putInt(v);
      return image;
   }

   public static File write(String path, byte[] bytes) throws IOException {
      File file = new File(path);
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), bytes);
      return file;
   }

   /** What the boot loader must receive: the package less its header, zero-padded to minWrite. */
   public static byte[] expectedImage(byte[] pkg, int minWrite) {
      // The image length is rounded up to a multiple of minWrite, and copyOfRange pads past the
      // end with zeros. For 203 image bytes and minWrite 8, (203 + 7) / 8 * 8 = 208, so five zeros
      // follow; image(200, ...) needs none.
      return Arrays.copyOfRange(pkg, 16, 16 + (pkg.length - 16 + minWrite - 1) / minWrite * minWrite);
   }

   @Before
   public void setUp() throws Exception {
      TestSupport.cleanWorkingDirectory();
      TestSupport.enableOnly("Wifi_Accessory_Bridge");
      mount = TestSupport.startMount("AMW007");
      TestSupport.useManualAddress(TestSupport.mountAddress);
      // Added here and removed in tearDown, so imageTaker sees only this test's run.
      MasterTask.getInstance().getDisplay().addDisplay(imageTaker);
      log = TestSupport.captureLog();
   }

   @After
   public void tearDown() {
      log.detach();
      MasterTask.getInstance().getDisplay().removeDisplay(imageTaker);
      mount.stop();
   }

   private static void enableHandControllers() {
      MasterTask.getInstance().getConfig().setProperty("NexStar+_HC", "true");
      MasterTask.getInstance().getConfig().setProperty("StarSense_HC", "true");
   }

   private static PlusDevice device(Class<?> kind) {
      for (Device device : DeviceController.INSTANCE.devices) {
         if (kind.isInstance(device)) {
            return (PlusDevice) device;
         }
      }
      throw new AssertionError("no " + kind.getSimpleName() + " in " + DeviceController.INSTANCE.devices);
   }

   private static byte[] served(String directory, String name) throws IOException {
      return Files.readAllBytes(TestSupport.copyPackage(directory, name).toPath());
   }

   @Test
   public void updateProgramsEachPlusDeviceWithTheNewestPackageOfItsDirectory() throws Exception {
      enableHandControllers();
      byte[] nexStar = served("NexStarPlus/", "NexStarPlus_5.36.8.cfm");
      // An older package whose name sorts after 5.36.8 as text (4 after 3 in the second field) but
      // before it by number (4 < 36); images.get(0) shows that the numerically newest package was
      // sent.
      write("Packages/NexStarPlus/NexStarPlus_5.4.9.cfm", pkg(0x020908AE, 2, image(200, 0)));
      byte[] starSense = served("StarSenseHC/", "StarSenseHC_1.22.4.cfm");
      byte[] bridge = served("WifiAccessory/", "WifiBridge_1.4.2.cfm");

      MasterTask.getInstance().update();

      assertTrue(log.text(), log.text().contains("Task: SUCCESS - Update complete"));
      // One verified image per device, in the order NexStar+, StarSense, bridge.
      assertEquals(3, images.size());
      assertArrayEquals(expectedImage(nexStar, 8), images.get(0));
      assertArrayEquals(expectedImage(starSense, 8), images.get(1));
      assertArrayEquals(expectedImage(bridge, 8), images.get(2));
      String[] versions = {"5.36.8", "1.22.4", "1.4.2"};
      Class<?>[] kinds = {AuxNexStarPlusHC.class, AuxStarSenseHC.class, BridgingAuxBusDevice.class};
      for (int i = 0; i < kinds.length; i++) {
         assertEquals(versions[i], device(kinds[i]).getAppVersion().toString());
         assertEquals(Device.Status.UPDATE_COMPLETED, device(kinds[i]).getStatus());
      }
   }

   @Test
   public void bootLoaderPackageRestartsTheBridgeAndShowsItsNewBootVersion() throws Exception {
      // A type 1 package whose image starts with version 0x03010007; the bridge is expected to
      // come back reporting boot version 3.1.7.
      write("Packages/WifiAccessory/WifiBridge_1.5.0.cfm", pkg(0x020908AE, 1, image(300, 0x03010007)));
      PrintStream out = System.out;
      ByteArrayOutputStream standIn = new ByteArrayOutputStream();
      System.setOut(new PrintStream(standIn, true));
      try {
         MasterTask.getInstance().update();
      } finally {
         System.setOut(out);
      }

      String text = log.text();
      PlusDevice bridge = device(BridgingAuxBusDevice.class);
      assertEquals(text, Device.Status.UPDATE_COMPLETED, bridge.getStatus());
      assertEquals("3.1.7", bridge.getBootVersion().toString());
      assertTrue(text, text.contains("Please stand by: Switching to new boot loader..."));
      assertTrue(text, text.contains("Receiving sync signal from new bootlaoder"));
      assertTrue(text, text.contains("Device found. Boot Version: 3.1.7"));
      assertTrue(standIn.toString(), standIn.toString().contains("bridge serial rate reset to 115200"));
      assertTrue(standIn.toString(), standIn.toString().contains("ACKNOWLEDGE, sync stopped"));
   }

   @Test
   public void aWrongCrcFailsThatDeviceAndTheOthersStillUpdate() throws Exception {
      enableHandControllers();
      byte[] nexStar = served("NexStarPlus/", "NexStarPlus_5.36.8.cfm");
      byte[] starSense = served("StarSenseHC/", "StarSenseHC_1.22.4.cfm");
      // Flips one bit at index 100, past the 16-byte header, so the file no longer matches the CRC
      // it carries.
      starSense[100] ^= 1;
      write("Packages/StarSenseHC/StarSenseHC_1.22.4.cfm", starSense);
      byte[] bridge = served("WifiAccessory/", "WifiBridge_1.4.2.cfm");

      MasterTask.getInstance().update();

      String text = log.text();
      assertTrue(text, text.contains("ERROR: CRC does not match file Image info: StarSenseHC_1.22.4.cfm"));
      assertTrue(text, text.contains("Task: FAILURE - Update failed for: [StarSense HC]"));
      assertEquals(Device.Status.ERROR, device(AuxStarSenseHC.class).getStatus());
      assertEquals(Device.Status.UPDATE_COMPLETED, device(AuxNexStarPlusHC.class).getStatus());
      assertEquals(Device.Status.UPDATE_COMPLETED, device(BridgingAuxBusDevice.class).getStatus());
      // The StarSense image was never verified, so only the other two were taken.
      assertEquals(2, images.size());
      assertArrayEquals(expectedImage(nexStar, 8), images.get(0));
      assertArrayEquals(expectedImage(bridge, 8), images.get(1));
   }
}
