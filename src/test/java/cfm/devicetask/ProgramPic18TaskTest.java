package cfm.devicetask;

import cfm.PersistentExecutor;
import cfm.TestSupport;
import cfm.device.AuxBusDevice;
import cfm.link.NetworkLink;
import cfm.link.NetworkPortal;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.derik.util.ErrorCode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.MountStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The PIC18 programmer's rules, on a link to the stand-in's aux bus. */
public class ProgramPic18TaskTest {
   private MountStandIn mount;
   private NetworkLink link;
   private ProgramPic18Task task;

   @Before
   public void setUp() throws Exception {
      TestSupport.cleanWorkingDirectory();
      mount = TestSupport.startMount("AMW006");
      NetworkPortal portal = new NetworkPortal(new InetSocketAddress(TestSupport.mountAddress, 2000), "mount");
      link = new NetworkLink(new PersistentExecutor());
      assertNull(link.acquireLink(portal));
      File file = new File("FocusMotor_9.9.9.cfm");
      // A type 03 record with data, a line without ':', a line too short to be a record, data at
      // 0x0000 and 0x0040, a type 04 record putting the next data at 0x300000, an end record.
      Files.write(file.toPath(), (":0400000300001234B3\nnoise\n:0000\n:02000000ABCD86\n:01004000EFD0\n"
              + ":020000040030CA\n:0100000055AA\n:00000001FF\n").getBytes("US-ASCII"));
      task = new ProgramPic18Task(new AuxBusDevice(link, portal, 0x12, "Focus Motor"), file, 0x12);
   }

   @After
   public void tearDown() {
      link.releaseLink();
      mount.stop();
   }

   @Test
   public void readInHexFileKeepsDataRecordsOnlyAndFillsTheRest() throws Exception {
      int[] data = task.readInHexFile(task.file, -1);
      int[] expected = new int[65536];
      Arrays.fill(expected, -1);
      expected[0] = 0xAB;
      expected[1] = 0xCD;
      expected[0x40] = 0xEF;
      assertArrayEquals(expected, data);
   }

   /** Pairs from 0 to the end of the last data's 64-byte block (0x7F): 64 writes. */
   @Test
   public void writesEveryPairToTheEndOfTheLastBlockAndRetriesCode7() throws Exception {
      mount.pic18Codes.add(7);
      mount.pic18Codes.add(7);
      for (int i = 0; i < 100; i++) {
         mount.pic18Codes.add(2);
      }
      assertNull(task.call());

      assertEquals("writes", 64 + 2, 102 - mount.pic18Codes.size());
      assertEquals((byte) 0xAB, mount.pic18Memory[0]);
      assertEquals((byte) 0xCD, mount.pic18Memory[1]);
      assertEquals((byte) 0xEF, mount.pic18Memory[0x40]);
   }

   @Test
   public void anyOtherCodeIsAVerifyFailure() throws Exception {
      mount.pic18Codes.add(2);
      mount.pic18Codes.add(5);
      mount.pic18Codes.add(2);
      ErrorCode error = task.call();

      assertEquals("Verify failure at byte Address: 2", error.toString());
      assertEquals("writes", 2, 3 - mount.pic18Codes.size());
   }
}
