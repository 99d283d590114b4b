package cfm.device;

import cfm.link.Link;
import cfm.link.Portal;

/** The first WiFi module generation, answering on the data port's command mode. */
public class SkyQLink extends Device {

   public SkyQLink(Link link, Portal<?> portal) {
      super(link, portal);
   }

   @Override
   public String getName() {
      return "SkyQLink";
   }
}
