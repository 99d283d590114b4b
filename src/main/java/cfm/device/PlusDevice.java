package cfm.device;

import cfm.link.Link;
import cfm.link.Portal;

import version.PlusVersion;

/** An aux bus device programmed through the Plus boot loader. */
public class PlusDevice extends AuxBusDevice {
   private volatile PlusVersion bootVersion = PlusVersion.ZERO;
   /** The boot loader numbers its data requests. */
   public boolean supportsSerialization;

   public PlusDevice(Link link, Portal<?> portal, int auxAddress, String name) {
      super(link, portal, auxAddress, name);
   }

   public PlusVersion getBootVersion() {
      return bootVersion;
   }

   public void setBootVersion(PlusVersion bootVersion) {
      this.bootVersion = bootVersion;
   }

   /** The largest data packet the device takes; 0 = no limit. */
   public int requiresSmallPackets() {
      return 0;
   }
}
