package cfm.message;

import java.util.Arrays;

/**
 * Plus frame: 0x3C, length low, length high, payload, checksum. The payload is a type byte and its
 * parameters; the checksum is the low byte of minus the sum of the length bytes and the payload.
 */
public class PlusMessage extends Message {
   private static final byte START = 0x3C;

   /** 1 DATA, 2 REQUEST, 5 PROGRAM START, 6 ACKNOWLEDGE (ERASE when sent by the computer). */
   public int type;
   public byte[] params;
   /** The whole frame: payload + 4. */
   public int length;

   public PlusMessage() {
   }

   public PlusMessage(byte[] payload) {
      this(payload, 0, payload.length);
   }

   public PlusMessage(byte[] payload, int offset, int length) {
      super(frame(payload, offset, length));
   }

   private static byte[] frame(byte[] payload, int offset, int length) {
      byte[] frame = new byte[length + 4];
      frame[0] = START;
      frame[1] = (byte) length;
      frame[2] = (byte) (length >> 8);
      System.arraycopy(payload, offset, frame, 3, length);
      frame[length + 3] = checksum(frame, 1, length + 2);
      return frame;
   }

   @Override
   public byte[] getParameters() {
      return params;
   }

   @Override
   public Message newEmpty() {
      return new PlusMessage();
   }

   @Override
   byte startByte() {
      return START;
   }

   @Override
   int frameLength(byte[] head, int count) {
      return count < 3 ? 0 : (head[1] & 0xff) + ((head[2] & 0xff) << 8) + 4;
   }

   @Override
   void decode() {
      byte[] data = getData();
      length = data.length;
      type = length > 4 ? data[3] & 0xff : 0;
      params = length > 4 ? Arrays.copyOfRange(data, 4, length - 1) : new byte[0];
   }
}
