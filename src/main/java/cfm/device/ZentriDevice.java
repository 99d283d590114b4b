package cfm.device;

import cfm.link.Link;
import cfm.link.NetworkPortal;
import cfm.link.Portal;

/** A WiFi module that also takes text commands on its command portal (port 3000). */
public abstract class ZentriDevice extends Device {
   private final NetworkPortal commandPortal;

   protected ZentriDevice(Link link, Portal<?> portal, NetworkPortal commandPortal) {
      super(link, portal);
      this.commandPortal = commandPortal;
   }

   public NetworkPortal getCommandPortal() {
      return commandPortal;
   }
}
