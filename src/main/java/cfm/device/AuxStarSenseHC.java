/*
 * A PlusDevice fixed at aux address 0x0D, with the name shown in the device list.
 */
package cfm.device;

import cfm.link.Link;
import cfm.link.Portal;

/** The StarSense hand controller. */
public class AuxStarSenseHC extends PlusDevice {

   public AuxStarSenseHC(Link link, Portal<?> portal) {
      super(link, portal, 0x0D, "StarSense HC");
   }
}
