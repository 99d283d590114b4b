/*
 * A PlusDevice fixed at aux address 0x04, with the name shown in the device list.
 */
package cfm.device;

import cfm.link.Link;
import cfm.link.Portal;

/** The NexStar+ hand controller. */
public class AuxNexStarPlusHC extends PlusDevice {

   public AuxNexStarPlusHC(Link link, Portal<?> portal) {
      super(link, portal, 0x04, "NexStar+");
   }
}
