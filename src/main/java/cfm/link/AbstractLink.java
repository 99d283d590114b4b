/*
 * Base for links that turns raw bytes into whole messages for message listeners.
 * distributeLinkData passes raw reads on to the data listeners. linkDataReceived feeds bytes one
 * at a time into the current message under the object lock, swaps in a fresh empty message when
 * one completes, and delivers it outside the lock. sendMessage records the frame as lastSent so
 * that, while linkHasEcho is set, the first whole message equal to it is dropped. setMessage picks
 * which frame kind is parsed, and enableMessageParsing pauses parsing.
 */
package cfm.link;

import cfm.FileProperties;
import cfm.MasterTask;
import cfm.PersistentExecutor;
import cfm.message.Message;
import cfm.message.MessageListener;
import cfm.message.PlusMessage;
import cfm.viewer.MultiViewer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ThreadFactory;

import org.derik.util.ErrorCode;

/**
 * What every link shares. The link listens to its own raw data: while parsing is on, it fills the
 * current message and hands each whole one to the message listeners.
 */
public abstract class AbstractLink implements Link, LinkDataListener {
   protected final MultiViewer display = MasterTask.getInstance().getDisplay();
   /** Detailed traffic log; it shows nothing unless a display is added. */
   protected final MultiViewer linkDisplay = new MultiViewer();
   protected final FileProperties config = new FileProperties("linkConfig.ini", "cfm/resources/linkConfig");
   protected final List<Portal<?>> portalList = new ArrayList<Portal<?>>();
   protected volatile Portal<?> activePortal;
   protected volatile boolean isConnected;
   protected volatile boolean acquireLock;
   /** The device sends back what is sent to it; the echo of a message is dropped. */
   protected volatile boolean linkHasEcho;

   private final PersistentExecutor executor;
   /**
    * Copy-on-write sets let listeners be added or removed while a delivery loop is iterating, and
    * a listener added twice is held once.
    */
   private final Set<LinkDataListener> dataListeners = new CopyOnWriteArraySet<LinkDataListener>();
   private final Set<MessageListener> messageListeners = new CopyOnWriteArraySet<MessageListener>();
   /**
    * Volatile because it is read on every call without taking the lock.
    */
   private volatile boolean parsing = true;
   private Message message = new PlusMessage();
   private Message lastSent;

   protected AbstractLink(PersistentExecutor executor) {
      this.executor = executor;
   }

   /** Hands the bytes to each data listener once. */
   void distributeLinkData(byte[] data) {
      for (LinkDataListener listener : dataListeners) {
         listener.linkDataReceived(data);
      }
   }

   @Override
   public void linkDataReceived(byte[] data) {
      if (!parsing) {
         return;
      }
      // Bytes are handled one at a time, so a read that holds the tail of one frame and the head
      // of the next completes the first, and the rest stays partial in the new empty message.
      for (byte b : data) {
         Message whole = null;
         // The lock guards message and lastSent, which setMessage and sendMessage change;
         // listeners run after it is released, so they do not hold up those calls on other
         // threads.
         synchronized (this) {
            if (message.add(b)) {
               whole = message;
               // newEmpty keeps the same frame kind, and the delivered message is no longer
               // touched by later bytes.
               message = message.newEmpty();
               // Only the first echo is dropped because lastSent is cleared, so a second identical
               // frame is delivered.
               if (linkHasEcho && whole.equals(lastSent)) {
                  lastSent = null;
                  whole = null;
               }
            }
         }
         if (whole != null) {
            for (MessageListener listener : messageListeners) {
               listener.messageReceived(whole);
            }
         }
      }
   }

   protected void enableMessageParsing(boolean enable) {
      parsing = enable;
   }

   @Override
   public synchronized void setMessage(Message message) {
      this.message = message;
   }

   @Override
   public synchronized Message getMessage() {
      return message;
   }

   @Override
   public int sendMessage(Message message) {
      synchronized (this) {
         // lastSent is set before sending, so an echo that arrives quickly is still recognised.
         lastSent = message;
      }
      return sendData(message.getData());
   }

   @Override
   public void addMessageListener(MessageListener listener) {
      messageListeners.add(listener);
   }

   @Override
   public void removeMessageListener(MessageListener listener) {
      messageListeners.remove(listener);
   }

   @Override
   public void addDataListener(LinkDataListener listener) {
      dataListeners.add(listener);
   }

   @Override
   public void removeDataListener(LinkDataListener listener) {
      dataListeners.remove(listener);
   }

   @Override
   public ErrorCode getSeekError() {
      return new ErrorCode("No device answered on " + this);
   }

   @Override
   public int getMaximumPacketSize() {
      return 0;
   }

   @Override
   public Portal<?> getActivePortal() {
      return activePortal;
   }

   public void setActivePortal(Portal<?> portal) {
      activePortal = portal;
   }

   @Override
   public List<Portal<?>> getPortals() {
      // The live list is returned, so callers see its current contents and can change them.
      return portalList;
   }

   @Override
   public boolean isConnected() {
      return isConnected;
   }

   @Override
   public ThreadFactory getMonitorThreadFactory() {
      return executor.getThreadFactory();
   }
}
