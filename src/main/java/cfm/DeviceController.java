package cfm;

import cfm.device.Device;
import cfm.device.PlusDevice;

import java.awt.EventQueue;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.DefaultListModel;

/** Keeps the devices found and draws them in the window's device list. */
public enum DeviceController {
   INSTANCE;

   final List<Device> devices = new CopyOnWriteArrayList<Device>();
   final DefaultListModel<String> listModel = new DefaultListModel<String>();

   /** Redraws the device list: name, app version, boot version of Plus devices, status. */
   public void refreshDeviceDisplay() {
      final StringBuilder lines = new StringBuilder();
      for (Device device : devices) {
         lines.append(device.getName()).append(device.isPrimaryDevice() ? " (primary)" : "")
                 .append("   app ").append(device.getAppVersion());
         if (device instanceof PlusDevice) {
            lines.append("   boot ").append(((PlusDevice) device).getBootVersion());
         }
         lines.append("   ").append(device.getStatus()).append('\n');
      }
      EventQueue.invokeLater(new Runnable() {
         public void run() {
            listModel.clear();
            for (String line : lines.toString().split("\n")) {
               if (!line.isEmpty()) {
                  listModel.addElement(line);
               }
            }
         }
      });
   }
}
