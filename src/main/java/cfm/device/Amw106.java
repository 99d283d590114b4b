/*
 * A ZentriDevice that only adds its name; the link, portal and command portal go to the
 * superclass.
 */
package cfm.device;

import cfm.link.Link;
import cfm.link.NetworkPortal;
import cfm.link.Portal;

public class Amw106 extends ZentriDevice {

   public Amw106(Link link, Portal<?> portal, NetworkPortal commandPortal) {
      super(link, portal, commandPortal);
   }

   @Override
   public String getName() {
      return "AMW106";
   }
}
