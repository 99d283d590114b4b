package cfm.message;

import java.util.Arrays;

/**
 * AUX frame: 0x3B, len, source, destination, command, parameters..., checksum. len counts source to
 * the last parameter; the checksum is the low byte of minus the sum of len to the last parameter.
 */
public class AuxBusMessage extends Message {
   private static final byte START = 0x3B;
   /** The computer's address on the aux bus. */
   static final byte COMPUTER = 0x20;

   public AuxBusMessage() {
   }

   public AuxBusMessage(byte[] commandAndParams, int destination) {
      super(frame(commandAndParams, destination));
   }

   private static byte[] frame(byte[] commandAndParams, int destination) {
      int n = commandAndParams.length;
      byte[] frame = new byte[n + 5];
      frame[0] = START;
      frame[1] = (byte) (n + 2);
      frame[2] = COMPUTER;
      frame[3] = (byte) destination;
      System.arraycopy(commandAndParams, 0, frame, 4, n);
      frame[n + 4] = checksum(frame, 1, n + 3);
      return frame;
   }

   /** The bytes after the command. */
   @Override
   public byte[] getParameters() {
      byte[] data = getData();
      return Arrays.copyOfRange(data, 5, data.length - 1);
   }

   @Override
   public Message newEmpty() {
      return new AuxBusMessage();
   }

   @Override
   byte startByte() {
      return START;
   }

   @Override
   int frameLength(byte[] head, int count) {
      return count < 2 ? 0 : (head[1] & 0xff) + 3;
   }
}
