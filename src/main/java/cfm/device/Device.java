package cfm.device;

import cfm.DeviceController;
import cfm.link.Link;
import cfm.link.Portal;

import java.io.IOException;

import org.derik.util.ErrorCode;

import version.PlusVersion;
import version.Version;

/** A device reached through a link on a portal. */
public abstract class Device {

   public enum Status {
      FOUND, ACTIVE, UP_TO_DATE, UPDATE_COMPLETED, ERROR
   }

   private final Link link;
   private final Portal<?> portal;
   private volatile Status status = Status.FOUND;
   private volatile Version appVersion = PlusVersion.ZERO;
   private volatile boolean isPrimaryDevice;

   protected Device(Link link, Portal<?> portal) {
      this.link = link;
      this.portal = portal;
   }

   public abstract String getName();

   public Link getLink() {
      return link;
   }

   public Portal<?> getPortal() {
      return portal;
   }

   public Status getStatus() {
      return status;
   }

   /** Sets the status and redraws the device list. */
   public void setStatus(Status status) {
      this.status = status;
      DeviceController.INSTANCE.refreshDeviceDisplay();
   }

   public boolean isPrimaryDevice() {
      return isPrimaryDevice;
   }

   public void setIsPrimaryDevice(boolean isPrimaryDevice) {
      this.isPrimaryDevice = isPrimaryDevice;
   }

   public Version getAppVersion() {
      return appVersion;
   }

   public void setAppVersion(Version appVersion) {
      this.appVersion = appVersion;
   }

   /** Acquires the link on this device's portal. */
   public void acquire() throws IOException {
      ErrorCode error = link.acquireLink(portal);
      if (error != null) {
         throw new IOException(error.toString());
      }
   }

   /** Opens the link on this device's portal for streaming; true when open. */
   public boolean startBoot() {
      return link.open(portal);
   }

   @Override
   public String toString() {
      return getName();
   }
}
