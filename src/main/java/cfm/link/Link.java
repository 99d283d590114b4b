package cfm.link;

import cfm.device.Device;
import cfm.message.Message;
import cfm.message.MessageListener;

import java.util.List;
import java.util.concurrent.ThreadFactory;

import org.derik.util.ErrorCode;

/** A connection to the devices of a mount. */
public interface Link {

   enum Type {
      NETWORK
   }

   Type getType();

   /** Finds the portals a device may be reached on; getPortals() lists them. */
   void buildPortalList();

   List<Portal<?>> getPortals();

   Portal<?> getActivePortal();

   /** Connects on newPortal, or on the active portal when it is null; null when connected. */
   ErrorCode acquireLink(Portal<?> newPortal);

   ErrorCode releaseLink();

   /** Drops the link and acquires it again, retrying until timeout ms. */
   boolean reacquireLink(String message, int initialDelay, long timeout) throws InterruptedException;

   /** Opens the acquired link on the portal for streaming; true when open. */
   boolean open(Portal<?> portal);

   void close();

   boolean isConnected();

   /** The device answering on the portal, or null. */
   Device seekDevice(Portal<?> portal);

   /** Why seekDevice found nothing. */
   ErrorCode getSeekError();

   /** Sends raw bytes; 0 when sent. */
   int sendData(byte[] data);

   /** Sends the message's frame; 0 when sent. */
   int sendMessage(Message message);

   /** Sets the kind of message that received bytes are parsed into, dropping a partial one. */
   void setMessage(Message message);

   /** The message being filled from received bytes. */
   Message getMessage();

   void addMessageListener(MessageListener listener);

   void removeMessageListener(MessageListener listener);

   void addDataListener(LinkDataListener listener);

   void removeDataListener(LinkDataListener listener);

   /** The largest data packet the link carries; 0 = no limit. */
   int getMaximumPacketSize();

   /** The code a restarted boot loader is given. */
   byte getBootUpdateCode();

   ThreadFactory getMonitorThreadFactory();

   /** Times of the monitor's last loops. */
   long[] getMonitorList();

   int getMonitorIndex();
}
