package cfm.devicetask;

import cfm.message.Message;
import cfm.message.MessageListener;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Queues the messages of the link it listens to. */
public class MessageQueue extends LinkedBlockingQueue<Message> implements MessageListener {

   @Override
   public void messageReceived(Message message) {
      offer(message);
   }

   /** The next message within ms; null when none came. */
   public Message poll(long ms) throws InterruptedException {
      return poll(ms, TimeUnit.MILLISECONDS);
   }
}
