package cfm.devicetask;

import cfm.MasterTask;
import cfm.link.Link;
import cfm.message.Message;
import cfm.message.MessageListener;
import cfm.viewer.MultiViewer;

import java.util.concurrent.Callable;

/**
 * A job on a device, run as a Callable on the PersistentExecutor: doInBackground, then finish.
 * As a message listener it queues the link's messages in messageQueue.
 *
 * @param <T> the result.
 * @param <V> the kind of intermediate result (progress).
 */
public abstract class DeviceTask<T, V> implements Callable<T>, MessageListener {
   static final String NEW_LINE = MasterTask.NEW_LINE;

   Link link;
   MultiViewer display = MasterTask.getInstance().getDisplay();
   Message request;
   Message reply;
   final MessageQueue messageQueue = new MessageQueue();
   volatile boolean isTerminated;

   abstract T doInBackground() throws Exception;

   /** Runs after doInBackground, whatever its outcome. */
   protected void finish() {
   }

   @Override
   public T call() throws Exception {
      try {
         return doInBackground();
      } finally {
         finish();
      }
   }

   @Override
   public void messageReceived(Message message) {
      messageQueue.messageReceived(message);
   }

   /** Shows the progress, 0 to 100. */
   void setProgress(int progress) {
      MasterTask.getInstance().displayProgress(progress);
   }

   /** True when the thread running the task was interrupted to cancel it. */
   boolean isCancelled() {
      return Thread.currentThread().isInterrupted();
   }
}
