package cfm.link;

import cfm.devicetask.MessageQueue;
import cfm.message.AuxBusMessage;
import cfm.message.Message;

/** Sends aux bus commands and picks out their replies. */
public class AuxBusCommander {
   private static final int REPLY_TIMEOUT = 250;
   private final Link link;

   public AuxBusCommander(Link link) {
      this.link = link;
   }

   /**
    * Sends the command up to tries times, waiting 250 ms each time.
    *
    * @return the first reply from auxAddress to this command; null when none came.
    */
   public AuxBusMessage robustSend(byte[] commandAndParams, int auxAddress, int tries) throws InterruptedException {
      MessageQueue replies = new MessageQueue();
      link.addMessageListener(replies);
      try {
         for (int i = 0; i < tries; i++) {
            replies.clear();
            link.sendMessage(new AuxBusMessage(commandAndParams, auxAddress));
            long endTime = System.currentTimeMillis() + REPLY_TIMEOUT;
            for (long left = REPLY_TIMEOUT; left > 0; left = endTime - System.currentTimeMillis()) {
               Message reply = replies.poll(left);
               if (reply instanceof AuxBusMessage && reply.getData()[2] == (byte) auxAddress
                       && reply.getData()[4] == commandAndParams[0]) {
                  return (AuxBusMessage) reply;
               }
            }
         }
         return null;
      } finally {
         link.removeMessageListener(replies);
      }
   }
}
