package cfm;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The one executor of the program's life: it runs device tasks one after the other. Its thread
 * factory also makes the links' monitor threads; all are daemon threads.
 */
public class PersistentExecutor extends ThreadPoolExecutor {

   public PersistentExecutor() {
      super(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
         private final AtomicInteger count = new AtomicInteger();

         public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "cfm-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
         }
      });
   }
}
