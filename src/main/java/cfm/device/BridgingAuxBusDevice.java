package cfm.device;

import cfm.MasterTask;
import cfm.link.Link;
import cfm.link.Portal;
import cfm.link.WifiCommander;

/** The WiFi accessory's bridge between the WiFi module and the aux bus. */
public class BridgingAuxBusDevice extends PlusDevice {
   /** Sets the module's serial rate toward the bridge to the boot loader's rate. */
   private static final String BOOT_LOADER_BAUD_RATE = "set uart.baud 1 115200\r\n";

   public BridgingAuxBusDevice(Link link, Portal<?> portal) {
      super(link, portal, 0xB5, "WiFi Bridge");
   }

   /** A restarted boot loader talks at its own serial rate: sets the module back to it. */
   public void resetBridgeBaudRate() throws InterruptedException {
      WifiCommander commander = new WifiCommander(MasterTask.getInstance().getDisplay(), getLink());
      try {
         commander.command("$$$", ">");
         commander.command(BOOT_LOADER_BAUD_RATE, "Success");
         commander.command("exit\r\n", "Exit");
      } finally {
         commander.release();
      }
   }
}
