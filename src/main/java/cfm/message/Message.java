package cfm.message;

import java.util.Arrays;

import org.derik.util.Hex;

/**
 * A frame sent to or received from a device. A link fills an empty message byte by byte with
 * add(), which skips bytes before the start byte and reports when the frame is whole.
 */
public abstract class Message {
   private byte[] data;
   private int count;

   /** An empty message, to be filled from a link. */
   protected Message() {
      data = new byte[16];
   }

   /** A whole frame. */
   protected Message(byte[] frame) {
      data = frame;
      count = frame.length;
      decode();
   }

   /** The frame as far as it is filled. */
   public byte[] getData() {
      return Arrays.copyOf(data, count);
   }

   public abstract byte[] getParameters();

   /** A fresh empty message of the same kind. */
   public abstract Message newEmpty();

   /** The byte every frame of this kind starts with. */
   abstract byte startByte();

   /** The whole frame's length, from the bytes so far, or 0 while not yet known. */
   abstract int frameLength(byte[] head, int count);

   /** Sets the fields of a whole frame; frames with no fields of their own have none to set. */
   void decode() {
   }

   /**
    * Adds one byte received from a link; bytes before a start byte are skipped.
    *
    * @return true when the frame is whole.
    */
   public boolean add(byte b) {
      if (count == 0 && b != startByte()) {
         return false;
      }
      if (count == data.length) {
         data = Arrays.copyOf(data, 2 * count);
      }
      data[count++] = b;
      if (isComplete()) {
         decode();
         return true;
      }
      return false;
   }

   public boolean isComplete() {
      int length = frameLength(data, count);
      return length > 0 && count >= length;
   }

   /** Low byte of minus the sum of the bytes from offset for length bytes. */
   static byte checksum(byte[] frame, int offset, int length) {
      int sum = 0;
      for (int i = offset; i < offset + length; i++) {
         sum += frame[i];
      }
      return (byte) -sum;
   }

   /** Messages are equal when their frame bytes are. */
   @Override
   public boolean equals(Object other) {
      return other instanceof Message && Arrays.equals(getData(), ((Message) other).getData());
   }

   @Override
   public int hashCode() {
      return Arrays.hashCode(getData());
   }

   @Override
   public String toString() {
      return getClass().getSimpleName() + ": " + Hex.toHexString(getData());
   }
}
