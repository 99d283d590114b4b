/*
 * Wraps raw bytes in a Message, copying the array; getParameters returns the whole data.
 */
package cfm.message;

import java.util.Arrays;

/** Raw bytes, sent as they are, with no frame. */
public class Rs232Message extends Message {

   public Rs232Message(byte[] data) {
      // The copy keeps later changes to the caller's array out of the message.
      super(Arrays.copyOf(data, data.length));
   }

   @Override
   public byte[] getParameters() {
      return getData();
   }

   @Override
   public Message newEmpty() {
      return new Rs232Message(new byte[0]);
   }

   @Override
   byte startByte() {
      return 0;
   }

   @Override
   int frameLength(byte[] head, int count) {
      // The length equals the count, so once one byte is in, isComplete holds and add reports the
      // frame whole.
      return count;
   }
}
