package cfm;

import cfm.device.Device;
import cfm.device.PlusDevice;

import java.awt.EventQueue;
import java.util.ArrayList;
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
      final List<String> lines = new ArrayList<String>();
      for (Device device : devices) {
         String boot = device instanceof PlusDevice ? "   boot " + ((PlusDevice) device).getBootVersion() : "";
         lines.add(device.getName() + (device.isPrimaryDevice() ? " (primary)" : "") + "   app "
                 + device.getAppVersion() + boot + "   " + device.getStatus());
      }
      EventQueue.invokeLater(new Runnable() {
         public void run() {
            listModel.clear();
            for (String line : lines) {
               listModel.addElement(line);
            }
         }
      });
   }
}
