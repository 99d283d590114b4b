package cfm.device;

import cfm.link.Link;
import cfm.link.Portal;

/** The AMW006 WiFi accessory, answering on the data port's command mode. */
public class Amw006 extends Device {

   public Amw006(Link link, Portal<?> portal) {
      super(link, portal);
   }

   @Override
   public String getName() {
      return "AMW006";
   }
}
