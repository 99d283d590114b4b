/*
 * Adds a fixed aux address and a display name to Device, and MasterTask reads the address to
 * choose a programming task. Each getAuxBusCommander call builds a new AuxBusCommander on the
 * device's link.
 */
package cfm.device;

import cfm.link.AuxBusCommander;
import cfm.link.Link;
import cfm.link.Portal;

/** A device on the mount's aux bus, at its aux address. */
public class AuxBusDevice extends Device {
   private final int auxAddress;
   private final String name;

   public AuxBusDevice(Link link, Portal<?> portal, int auxAddress, String name) {
      super(link, portal);
      this.auxAddress = auxAddress;
      this.name = name;
   }

   public int getAuxAddress() {
      return auxAddress;
   }

   @Override
   public String getName() {
      return name;
   }

   public AuxBusCommander getAuxBusCommander() {
      return new AuxBusCommander(getLink());
   }
}
