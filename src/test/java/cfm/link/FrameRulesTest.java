/*
 * Exercises NetworkLink's framing with no socket: sendData is overridden to record outgoing
 * frames, the link listens to its own data so bytes given to distributeLinkData are parsed, and
 * every parsed message lands in received. The tests build Plus frames (0x3C, two-byte
 * little-endian length, payload, checksum) and AUX frames (0x3B). They feed these back in chunks
 * and after noise, check the echo rule, and check Crc16 and the version parsers.
 */
package cfm.link;

import cfm.PersistentExecutor;
import cfm.message.AuxBusMessage;
import cfm.message.Message;
import cfm.message.MessageListener;
import cfm.message.PlusMessage;

import crc.Crc16;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import version.PlusVersion;
import version.Versions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The frames the device jobs send and the link parses, and the link's echo rule. */
public class FrameRulesTest {
   private final List<byte[]> sent = new ArrayList<byte[]>();
   private final List<Message> received = new ArrayList<Message>();
   private NetworkLink link;

   @Before
   public void setUp() {
      // Overriding sendData keeps outgoing frames in memory, so sendMessage can be checked without
      // a connection.
      link = new NetworkLink(new PersistentExecutor()) {
         @Override
         public int sendData(byte[] data) {
            sent.add(data);
            return 0;
         }
      };
      // Registers the link as its own data listener, so the bytes passed to distributeLinkData are
      // parsed into messages.
      link.addDataListener(link);
      link.addMessageListener(new MessageListener() {
         public void messageReceived(Message message) {
            received.add(message);
         }
      });
   }

   @Test
   public void aPlusFrameIsBuiltAndParsedBackFromChunksAfterNoise() {
      PlusMessage request = new PlusMessage(new byte[] {1, 10, 20, 30});
      // Worked checksum: 4 + 0 + 1 + 10 + 20 + 30 = 65, and the low byte of minus 65 is 0xBF, so
      // the bytes after 0x3C sum to 0 modulo 256.
      assertArrayEquals(new byte[] {0x3C, 4, 0, 1, 10, 20, 30, (byte) 0xBF}, request.getData());
      byte[] payload = new byte[300];
      payload[0] = 2;
      byte[] longFrame = new PlusMessage(payload).getData();
      // 300 is 0x012C, so the length goes out low byte first, as 44 then 1.
      assertArrayEquals(new byte[] {0x3C, 44, 1, 2}, Arrays.copyOf(longFrame, 4));

      // 0 and 0x55 are noise before the first 0x3C. The first frame is split over three chunks,
      // the third of which also starts the long frame, whose rest from index 2 follows.
      link.distributeLinkData(new byte[] {0, 0x55, 0x3C, 4});
      link.distributeLinkData(new byte[] {0, 1, 10});
      link.distributeLinkData(new byte[] {20, 30, (byte) 0xBF, 0x3C, 44});
      link.distributeLinkData(Arrays.copyOfRange(longFrame, 2, longFrame.length));

      PlusMessage first = (PlusMessage) received.get(0), second = (PlusMessage) received.get(1);
      assertEquals(request, first);
      assertArrayEquals(new byte[] {10, 20, 30}, first.params);
      // second.length 304 counts the whole frame: the start byte, two length bytes, 300 payload
      // bytes and the checksum. Its params drop the type byte, leaving 299.
      assertArrayEquals(new int[] {1, 2, 304, 299}, new int[] {first.type, second.type, second.length, second.params.length});
   }

   @Test
   public void anAuxFrameIsBuiltAndParsedBack() {
      AuxBusMessage command = new AuxBusMessage(new byte[] {(byte) 0xFE, 1, 2}, (byte) 0xB4);
      // Length 5 counts source 0x20, destination 0xB4, the command 0xFE and two parameters. 5 +
      // 0x20 + 0xB4 + 0xFE + 1 + 2 = 474, whose low byte is 218, so the checksum is 256 - 218 =
      // 0x26.
      assertArrayEquals(new byte[] {0x3B, 5, 0x20, (byte) 0xB4, (byte) 0xFE, 1, 2, 0x26}, command.getData());

      // After setMessage with an AUX message, the link is expected to skip the leading 0x3C as
      // noise and parse a frame split after its source byte.
      link.setMessage(new AuxBusMessage());
      link.distributeLinkData(new byte[] {0x3C, 0x3B, 5, 0x20});
      link.distributeLinkData(Arrays.copyOfRange(command.getData(), 3, 8));

      assertEquals(Arrays.asList(command), received);
      assertArrayEquals(new byte[] {1, 2}, received.get(0).getParameters());
   }

   @Test
   public void whileTheLinkEchoesTheFirstCopyOfWhatItSentIsDropped() {
      PlusMessage request = new PlusMessage(new byte[] {2, 5});
      PlusMessage reply = new PlusMessage(new byte[] {6});
      // With linkHasEcho at its initial value, the first copy of the request coming back is taken
      // for the echo and dropped. The reply is delivered, and a later copy of the request counts
      // as a real message.
      link.sendMessage(request);
      assertArrayEquals(request.getData(), sent.get(0));
      link.distributeLinkData(request.getData());
      link.distributeLinkData(reply.getData());
      link.distributeLinkData(request.getData());
      assertEquals(Arrays.asList(reply, request), received);

      received.clear();
      // With echo off, the same bytes are delivered at once.
      link.linkHasEcho = false;
      link.sendMessage(request);
      link.distributeLinkData(request.getData());
      assertEquals(Arrays.asList(request), received);
   }

   @Test
   public void crcAndVersionsFollowTheirRules() {
      // Offset 1 and length 9 skip the x, so the CRC covers the usual check input 123456789.
      assertEquals((short) 0x29B1, new Crc16().computeCrc("x123456789".getBytes(), 1, 9));
      // When a file name holds two versions, the last one is expected.
      assertEquals("4.5.6", PlusVersion.fromFileName("HC_1.2.3_4.5.6.cfm").toString());
      // A name without a version gives the shared ZERO instance.
      assertSame(PlusVersion.ZERO, PlusVersion.fromFileName("HC.cfm"));
      // The major number decides before the minor and patch numbers.
      assertTrue(new PlusVersion(200, 0, 0).greaterThan(new PlusVersion(1, 36, 8)));
      assertEquals("1.2.0", Versions.fromString("ZENTRI-AMW106 1.2.0, built", "[\\-\\., ]").toString());
      // A version with only two parts gives ZERO.
      assertSame(PlusVersion.ZERO, Versions.fromString("AMW007 1.2"));
   }
}
