/*
 * Amw007 is a ZentriDevice that also holds a connection mode and a network status number, both
 * fixed at construction. toString shows both, e.g. "AMW007 (WLAN, network status 3)", and only
 * toString reads the status number.
 */
package cfm.device;

import cfm.link.Link;
import cfm.link.NetworkPortal;
import cfm.link.Portal;

public class Amw007 extends ZentriDevice {

   /** DIRECT_CONNECT: the computer joins the module's own network; WLAN: both are on a LAN. */
   public enum ConnectionMode {
      DIRECT_CONNECT, WLAN
   }

   private final ConnectionMode connectionMode;
   private final int networkStatus;

   public Amw007(Link link, Portal<?> portal, NetworkPortal commandPortal, ConnectionMode connectionMode,
           int networkStatus) {
      super(link, portal, commandPortal);
      this.connectionMode = connectionMode;
      this.networkStatus = networkStatus;
   }

   public ConnectionMode getConnectionMode() {
      return connectionMode;
   }

   @Override
   public String getName() {
      return "AMW007";
   }

   @Override
   public String toString() {
      return getName() + " (" + connectionMode + ", network status " + networkStatus + ")";
   }
}
