package cfm.link;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

/** Listens for the WiFi module's UDP heartbeat. */
public final class NetworkBroadcastListener {
   /** The UDP port the module sends its heartbeat to. */
   public static final int HEARTBEAT_PORT = 55555;
   /** The module's TCP port to the aux bus. */
   static final int DATA_PORT = 2000;

   /** Says whether a packet is the one waited for. */
   public interface DatagramPacketValidator {
      boolean isValid(DatagramPacket packet);
   }

   private NetworkBroadcastListener() {
   }

   /**
    * The module of the first heartbeat heard: its address with the data port.
    *
    * @throws SocketTimeoutException when none is heard within ms.
    */
   public static InetSocketAddress getSocketAddress(long ms) throws IOException {
      DatagramPacket packet = acquireValidatedPacket(ms, null);
      return new InetSocketAddress(packet.getAddress(), DATA_PORT);
   }

   /**
    * The first heartbeat packet the validator accepts (any, when it is null).
    *
    * @throws SocketTimeoutException when none comes within ms.
    */
   public static DatagramPacket acquireValidatedPacket(long ms, DatagramPacketValidator validator) throws IOException {
      DatagramSocket socket = new DatagramSocket(null);
      try {
         socket.setReuseAddress(true);
         socket.bind(new InetSocketAddress(HEARTBEAT_PORT));
         long endTime = System.currentTimeMillis() + ms;
         while (true) {
            long left = endTime - System.currentTimeMillis();
            if (left <= 0) {
               throw new SocketTimeoutException("No heartbeat within " + ms + " ms");
            }
            socket.setSoTimeout((int) left);
            DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
            socket.receive(packet);
            if (validator == null || validator.isValid(packet)) {
               return packet;
            }
         }
      } finally {
         socket.close();
      }
   }
}
