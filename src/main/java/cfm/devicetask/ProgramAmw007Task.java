/*
 * Sends the update command over the module's command portal, then waits for a heartbeat broadcast
 * from the module's address. It then reacquires the command portal, asks for the version and
 * compares it with the package version taken from the file name. The steps run strictly in order,
 * and any failed step calls failWith and returns at once. Only full success records the new app
 * version and sets UPDATE_COMPLETED. Durations and the broadcast wait come from
 * ProgramZentriOsTask, which this class tunes through minimumDuration and a validator that filters
 * by address.
 */
package cfm.devicetask;

import cfm.device.Amw007;
import cfm.device.Device;
import cfm.link.NetworkBroadcastListener;
import cfm.link.WifiCommander;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

import org.derik.util.ErrorCode;

import version.Version;
import version.Versions;

/**
 * Updates the AMW007 WiFi module: it fetches and installs the new firmware itself on the update
 * command, restarts, and is then asked for its version.
 */
public class ProgramAmw007Task extends ProgramZentriOsTask {
   /** The module restarts within this many ms of the update command. */
   private static final int MINIMUM_DURATION = 3000;

   public ProgramAmw007Task(Amw007 device, Version packageFileVersion) {
      super(device, device.getCommandPortal(), packageFileVersion);
   }

   @Override
   void startUpdate(WifiCommander commander) throws InterruptedException {
      display.println("Asking the module to update to " + packageFileVersion);
      // When command returns false because "OTA" was not answered, nothing else is attempted.
      if (!commander.command("ota " + packageFileVersion + "\r\n", "OTA")) {
         failWith("The WiFi module did not accept the update command.");
         return;
      }
      try {
         // A false result means no valid heartbeat came within maximumDuration(); an IOException
         // means listening itself failed.
         if (!awaitBroadcast(maximumDuration())) {
            failWith("The WiFi module did not restart after its update.");
            return;
         }
      } catch (IOException ex) {
         failWith("Unable to listen for the WiFi module's heartbeat: " + ex);
         return;
      }
      // The restart broke the old connection, so the command portal is acquired again before the
      // version query.
      ErrorCode error = link.acquireLink(port3000);
      if (error != null) {
         failWith("Unable to reconnect to the WiFi module: " + error);
         return;
      }
      if (!commander.command("version\r\n", "AMW007")) {
         failWith("The WiFi module did not report its version after the update.");
         return;
      }
      Version version = Versions.fromString(commander.acceptedString);
      // Comparing asInt values compares versions by number, whatever Version types were parsed.
      if (version.asInt() != packageFileVersion.asInt()) {
         failWith("The WiFi module reports version " + version + " instead of " + packageFileVersion);
         return;
      }
      device.setAppVersion(version);
      device.setStatus(Device.Status.UPDATE_COMPLETED);
   }

   @Override
   int minimumDuration() {
      return MINIMUM_DURATION;
   }

   /** Accepts the heartbeat of this module's address. */
   @Override
   NetworkBroadcastListener.DatagramPacketValidator getDatagramValidator() {
      // The address is read once, when the validator is made; packets from any other host are
      // rejected.
      final InetAddress address = ((Amw007) device).getCommandPortal().getPortal().getAddress();
      return new NetworkBroadcastListener.DatagramPacketValidator() {
         public boolean isValid(DatagramPacket packet) {
            return address.equals(packet.getAddress());
         }
      };
   }
}
