package cfm.devicetask;

import cfm.device.PlusDevice;
import cfm.message.Message;
import cfm.message.PlusMessage;

import org.derik.util.ErrorCode;

/** A task on a Plus device: replies are PlusMessages. */
public abstract class PlusTask<T, V> extends DeviceTask<T, V> {
   /** The question whether the boot loader numbers its data requests. */
   private static final byte[] REQUEST_SERIALIZATION = {2, 4};

   PlusDevice device;
   PlusMessage reply;

   ErrorCode waitForReply(int ms) {
      return waitForReply(ms, 0);
   }

   /**
    * Waits up to ms for a Plus message, retries more times.
    *
    * @return null when one came, left in reply; else an error, with reply null.
    */
   ErrorCode waitForReply(int ms, int retries) {
      reply = null;
      try {
         for (int i = 0; i <= retries; i++) {
            Message message = messageQueue.poll(ms);
            if (message instanceof PlusMessage) {
               reply = (PlusMessage) message;
               return null;
            }
         }
      } catch (InterruptedException ex) {
         Thread.currentThread().interrupt();
         return new ErrorCode("Interrupted waiting for a reply from " + device);
      }
      return new ErrorCode("No reply from " + device + " within " + ms + " ms, " + retries + " retries");
   }

   /** Asks the boot loader whether it numbers its data requests and records the answer. */
   void setSerialization() {
      link.setMessage(new PlusMessage());
      messageQueue.clear();
      link.sendMessage(new PlusMessage(REQUEST_SERIALIZATION));
      device.supportsSerialization = waitForReply(250) == null && reply.type == 1 && reply.params.length > 0
              && reply.params[0] != 0;
      display.println("Boot loader numbers its data requests: " + device.supportsSerialization);
   }
}
