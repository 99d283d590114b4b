/*
 * Shows a window of check boxes that lets the user choose which device types stay enabled for
 * firmware updates. Each box is backed by a "true" or "false" entry in the shared configuration
 * from MasterTask. The constructor builds the widgets and then loads each box from its key. OK
 * writes every box back under the same keys, while Cancel and the window's close button leave the
 * configuration untouched. Every way out runs destroyDialogAndAlertListeners, which hides and
 * disposes the frame on the event thread and wakes any thread blocked in displayAndAwait through
 * finishedLock.
 */
package cfm;

import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JCheckBox;
import javax.swing.WindowConstants;

public class DeviceSelectionDialog extends javax.swing.JFrame {
   /**
    * Monitor shared by displayAndAwait, which waits on it, and destroyDialogAndAlertListeners,
    * which calls notifyAll on it from the event thread; it carries no data, only the wake-up.
    */
   private final Object finishedLock = new Object();
   /**
    * Field initializers run before the constructor body, so this shared configuration is already
    * set when the constructor's fromConfig calls read it; toConfig writes into the same object.
    */
   private final FileProperties config = MasterTask.getInstance().getConfig();

   /**
    * Widgets must exist before fromConfig runs, and the later fromConfig calls override the
    * setSelected(true) starting states set inside initComponents.
    */
   public DeviceSelectionDialog() {
      initComponents();
      // The frame stays hidden until display or displayAndAwait queues setVisible(true) on the
      // event thread.
      setVisible(false);
      // Comes after initComponents, so it replaces the EXIT_ON_CLOSE set there: the close button
      // no longer ends the program and instead runs the listener below.
      setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      addWindowListener(new WindowAdapter() {
         @Override
         public void windowClosing(WindowEvent e) {
            // Closing the window acts like Cancel: no box is written back, but waiting threads are
            // still released.
            destroyDialogAndAlertListeners();
         }
      });

      // These keys must match the ones in OkayBActionPerformed exactly, or a choice would be saved
      // under one key and read back from another.
      fromConfig("NexStar+_HC", NSPlusCB);
      // A key absent from the configuration loads as checked, so every device starts enabled until
      // the user clears its box and presses OK.
      fromConfig("StarSense_HC", StarSenseCB);
      fromConfig("Motor_Controller", MotorControllerCB);
      fromConfig("Motor_Controller_Secondary_Axis", MotorController2ndAxisCB);
      fromConfig("Motorized_Focuser", FocusMotorCB);
      fromConfig("RA_Switch", RaSwitchCB);
      fromConfig("Dec_Switch", DecSwitchCB);
      fromConfig("Remote_AG_Port", RemoteAgCB);
      fromConfig("Wifi_Accessory_Bridge", WifiBridgeCB);
      fromConfig("SSA_Camera", SsaCameraCB);
      fromConfig("StarSense_Accessory_for_SkyWatcher", SsiBoxCB);
      fromConfig("StarSense_Accessory_with_Autoguider", SsagCB);
      fromConfig("Dew_Heaters", DewHeaterCB);
      fromConfig("AMW007", Amw007CB);
   }
 
   /**
    * Returns at once; the frame becomes visible later on the event dispatch thread, where Swing
    * expects changes to a shown component to run.
    */
   public void display() {
      EventQueue.invokeLater(new Runnable() {
         public void run() {
            setVisible(true);
         }
      });
   }

   /**
    * Blocks the caller until OK, Cancel or the close button runs destroyDialogAndAlertListeners.
    * The lock is held from before display() until wait() releases it, and the notify side needs
    * the same lock, so the notify cannot run before this thread waits. Must not be called on the
    * event dispatch thread: the queued setVisible task could then never run, and nothing would
    * ever notify.
    */
   public void displayAndAwait() throws InterruptedException {
      synchronized (finishedLock) {
         display();
         finishedLock.wait();
      }
   }

   /**
    * All work is queued on the event thread, so it runs after any display() task queued earlier.
    * notifyAll releases every thread waiting in displayAndAwait.
    */
   public void destroyDialogAndAlertListeners() {
      EventQueue.invokeLater(new Runnable() {
         public void run() {
            setVisible(false);
            dispose();
            synchronized (finishedLock) {
               finishedLock.notifyAll();
            }
         }
      });
   }

   /**
    * A box is checked only when the stored value equals "true", ignoring case, and a missing key
    * counts as "true". For example, "TRUE" checks the box, while "false", "yes" or "1" clear it.
    */
   private void fromConfig(String name, JCheckBox checkBox) {
      checkBox.setSelected(config.getProperty(name, "true").equalsIgnoreCase("true"));
   }

   /**
    * Writes only the literals "true" or "false", which fromConfig reads back exactly; the key must
    * be the one fromConfig used for the same box.
    */
   private void toConfig(String setting, JCheckBox checkBox) {
      config.setProperty(setting, checkBox.isSelected() ? "true" : "false");
   }

   /**
    * Creates and lays out all widgets with GroupLayout and sets their starting state; nothing is
    * read from the configuration here.
    */
   private void initComponents() {

      jPanel1 = new javax.swing.JPanel();
      NSPlusCB = new javax.swing.JCheckBox();
      StarSenseCB = new javax.swing.JCheckBox();
      MotorControllerCB = new javax.swing.JCheckBox();
      MotorController2ndAxisCB = new javax.swing.JCheckBox();
      FocusMotorCB = new javax.swing.JCheckBox();
      DecSwitchCB = new javax.swing.JCheckBox();
      RaSwitchCB = new javax.swing.JCheckBox();
      WifiBridgeCB = new javax.swing.JCheckBox();
      RemoteAgCB = new javax.swing.JCheckBox();
      SsagCB = new javax.swing.JCheckBox();
      SsaCameraCB = new javax.swing.JCheckBox();
      SsiBoxCB = new javax.swing.JCheckBox();
      Amw007CB = new javax.swing.JCheckBox();
      DewHeaterCB = new javax.swing.JCheckBox();
      jScrollPane1 = new javax.swing.JScrollPane();
      jTextArea1 = new javax.swing.JTextArea();
      OkayB = new javax.swing.JButton();
      CancelB = new javax.swing.JButton();

      // The constructor replaces this with DO_NOTHING_ON_CLOSE once this method returns.
      setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

      jPanel1.setName("jPanel1"); // NOI18N

      // This and the following setSelected(true) calls are overridden by the constructor's
      // fromConfig calls, so the user sees the saved value rather than this one.
      NSPlusCB.setSelected(true);
      NSPlusCB.setText("NexStar Plus Hand Controller");
      NSPlusCB.setName("NSPlusCB"); // NOI18N

      StarSenseCB.setSelected(true);
      StarSenseCB.setText("StarSense Hand Controller");
      StarSenseCB.setName("StarSenseCB"); // NOI18N

      MotorControllerCB.setSelected(true);
      MotorControllerCB.setText("Motor Controller (will update both axes on mounts designed after 2011)");
      MotorControllerCB.setName("MotorControllerCB"); // NOI18N

      MotorController2ndAxisCB.setSelected(true);
      MotorController2ndAxisCB.setText("MotorController Secondary Axis (mounts designed before 2011)");
      MotorController2ndAxisCB.setName("MotorController2ndAxisCB"); // NOI18N

      FocusMotorCB.setSelected(true);
      FocusMotorCB.setText("Focus Motor");
      FocusMotorCB.setName("FocusMotorCB"); // NOI18N

      DecSwitchCB.setSelected(true);
      DecSwitchCB.setText("Dec_Switch (CGX, CGX-L)");
      DecSwitchCB.setName("DecSwitchCB"); // NOI18N

      RaSwitchCB.setSelected(true);
      RaSwitchCB.setText("RA_Switch (CGX, CGX-L)");
      RaSwitchCB.setName("RaSwitchCB"); // NOI18N

      WifiBridgeCB.setSelected(true);
      WifiBridgeCB.setText("Wifi Accessory Bridge (Wifi Accessory Gen 3 with AMW007 only)");
      WifiBridgeCB.setName("WifiBridgeCB"); // NOI18N

      RemoteAgCB.setSelected(true);
      RemoteAgCB.setText("Dec Axis Auto Guider Port (CGX-L)");
      RemoteAgCB.setName("RemoteAgCB"); // NOI18N

      SsagCB.setSelected(true);
      SsagCB.setText("StarSense Accessory with AutoGuider");
      SsagCB.setName("SsagCB"); // NOI18N

      SsaCameraCB.setSelected(true);
      SsaCameraCB.setText("StarSense Accessory Camera");
      SsaCameraCB.setName("SsaCameraCB"); // NOI18N

      SsiBoxCB.setSelected(true);
      SsiBoxCB.setText("StarSense Accessory for SkyWatcher Interface Box");
      SsiBoxCB.setName("SsiBoxCB"); // NOI18N

      Amw007CB.setSelected(true);
      Amw007CB.setText("AMW007 Wifi Module (only 3rd generation WiFi mounts and Accessories)");
      Amw007CB.setName("Amw007CB"); // NOI18N

      DewHeaterCB.setSelected(true);
      DewHeaterCB.setText("Dew Heater");
      DewHeaterCB.setName("DewHeaterCB"); // NOI18N

      // This panel holds only the fourteen check boxes and is nested in the frame's own layout
      // further down.
      javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
      jPanel1.setLayout(jPanel1Layout);
      // Horizontally the boxes form two left-aligned column groups placed in parallel, so they
      // share one left edge. The first nine are followed by a gap that prefers 146 pixels and may
      // grow, the last five by a zero gap that may grow. The panel therefore prefers the larger of
      // the first group's width plus 146 and the second group's width.
      jPanel1Layout.setHorizontalGroup(
         jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
         .addGroup(jPanel1Layout.createSequentialGroup()
            .addContainerGap()
            .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
               .addGroup(jPanel1Layout.createSequentialGroup()
                  .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                     .addComponent(FocusMotorCB)
                     .addComponent(NSPlusCB)
                     .addComponent(MotorControllerCB)
                     .addComponent(StarSenseCB)
                     .addComponent(MotorController2ndAxisCB)
                     .addComponent(RaSwitchCB)
                     .addComponent(DecSwitchCB)
                     .addComponent(RemoteAgCB)
                     .addComponent(WifiBridgeCB))
                  .addContainerGap(146, Short.MAX_VALUE))
               .addGroup(jPanel1Layout.createSequentialGroup()
                  .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                     .addComponent(SsaCameraCB)
                     .addComponent(SsiBoxCB)
                     .addComponent(Amw007CB)
                     .addComponent(DewHeaterCB)
                     .addComponent(SsagCB))
                  .addGap(0, 0, Short.MAX_VALUE)))));
      // Vertically all fourteen boxes form one column in this order, which differs from the order
      // of the fromConfig calls. Rows are separated by the look-and-feel's related gap, and a
      // growable gap preferring 127 pixels follows the last box.
      jPanel1Layout.setVerticalGroup(
         jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
         .addGroup(jPanel1Layout.createSequentialGroup()
            .addContainerGap()
            .addComponent(NSPlusCB)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(StarSenseCB)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(MotorControllerCB)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(MotorController2ndAxisCB)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(FocusMotorCB)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(RaSwitchCB)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(DecSwitchCB)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(RemoteAgCB)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(WifiBridgeCB)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(SsagCB)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(SsaCameraCB)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(SsiBoxCB)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(Amw007CB)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(DewHeaterCB)
            .addContainerGap(127, Short.MAX_VALUE))
      );

      jScrollPane1.setName("jScrollPane1"); // NOI18N

      // The 20 columns and 5 rows only set a preferred size; the frame layout below fixes the
      // scroll pane at 629 by 117 pixels, and line wrapping keeps the long text within that width.
      jTextArea1.setColumns(20);
      jTextArea1.setLineWrap(true);
      jTextArea1.setRows(5);
      jTextArea1.setText("This dialog allows you to disable firmware updates for specific devices.  Unless the device is connected directly to the computer, it will not show up in the list of devices.    Disabling devices you do not own will speed up the process of scanning for programmable devices.\n\nNOTE: Devices on the aux bus which are already \"trapped\" in the boot loader must be detected and updated before others can be updated.");
      jTextArea1.setToolTipText("");
      jTextArea1.setName("jTextArea1"); // NOI18N
      jScrollPane1.setViewportView(jTextArea1);

      OkayB.setText("OK");
      OkayB.setName("OkayB"); // NOI18N
      OkayB.addActionListener(new java.awt.event.ActionListener() {
         @Override
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            OkayBActionPerformed(evt);
         }
      });

      CancelB.setText("Cancel");
      CancelB.setName("CancelB"); // NOI18N
      CancelB.addActionListener(new java.awt.event.ActionListener() {
         @Override
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            CancelBActionPerformed(evt);
         }
      });

      javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
      getContentPane().setLayout(layout);
      // Horizontally a zero-minimum growing gap pushes the buttons to the right edge, with Cancel
      // and then OK 18 pixels apart. The scroll pane is fixed at 629 pixels wide, and the panel is
      // indented 30 pixels at its preferred width.
      layout.setHorizontalGroup(
         layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
         .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
               .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                  .addGap(0, 0, Short.MAX_VALUE)
                  .addComponent(CancelB)
                  .addGap(18, 18, 18)
                  .addComponent(OkayB))
               .addGroup(layout.createSequentialGroup()
                  .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                     .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 629, javax.swing.GroupLayout.PREFERRED_SIZE)
                     .addGroup(layout.createSequentialGroup()
                        .addGap(30, 30, 30)
                        .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
                  .addGap(0, 0, Short.MAX_VALUE)))
            .addContainerGap())
      );
      // Vertically the order is the 117-pixel text pane, a related gap, the panel at its preferred
      // height, an unrelated gap, and then both buttons aligned on their text baseline.
      layout.setVerticalGroup(
         layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
         .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 117, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
               .addComponent(OkayB)
               .addComponent(CancelB))
            .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
      );

      // Sizes the frame to the preferred sizes computed by the two layouts above.
      pack();
   }

   /**
    * Writes every box back under the key the constructor read it from, then closes. All fourteen
    * writes happen on the event thread before the close task runs and notifies under the lock, so
    * a thread released from displayAndAwait sees the saved values.
    */
   private void OkayBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_OkayBActionPerformed
      toConfig("NexStar+_HC", NSPlusCB);
      toConfig("StarSense_HC", StarSenseCB);
      toConfig("Motor_Controller", MotorControllerCB);
      toConfig("Motor_Controller_Secondary_Axis", MotorController2ndAxisCB);
      toConfig("Motorized_Focuser", FocusMotorCB);
      toConfig("RA_Switch", RaSwitchCB);
      toConfig("Dec_Switch", DecSwitchCB);
      toConfig("Remote_AG_Port", RemoteAgCB);
      toConfig("Wifi_Accessory_Bridge", WifiBridgeCB);
      toConfig("SSA_Camera", SsaCameraCB);
      toConfig("StarSense_Accessory_for_SkyWatcher", SsiBoxCB);
      toConfig("StarSense_Accessory_with_Autoguider", SsagCB);
      toConfig("Dew_Heaters", DewHeaterCB);
      toConfig("AMW007", Amw007CB);
      destroyDialogAndAlertListeners();
   }//GEN-LAST:event_OkayBActionPerformed

   /**
    * Closes without writing anything, so any boxes the user changed are discarded and the
    * configuration keeps its earlier values.
    */
   private void CancelBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_CancelBActionPerformed
      destroyDialogAndAlertListeners();
   }//GEN-LAST:event_CancelBActionPerformed


   // Variables declaration - do not modify//GEN-BEGIN:variables
   private javax.swing.JCheckBox Amw007CB;
   private javax.swing.JButton CancelB;
   private javax.swing.JCheckBox DecSwitchCB;
   private javax.swing.JCheckBox DewHeaterCB;
   private javax.swing.JCheckBox FocusMotorCB;
   private javax.swing.JCheckBox MotorController2ndAxisCB;
   private javax.swing.JCheckBox MotorControllerCB;
   private javax.swing.JCheckBox NSPlusCB;
   private javax.swing.JButton OkayB;
   private javax.swing.JCheckBox RaSwitchCB;
   private javax.swing.JCheckBox RemoteAgCB;
   private javax.swing.JCheckBox SsaCameraCB;
   private javax.swing.JCheckBox SsagCB;
   private javax.swing.JCheckBox SsiBoxCB;
   private javax.swing.JCheckBox StarSenseCB;
   private javax.swing.JCheckBox WifiBridgeCB;
   private javax.swing.JPanel jPanel1;
   private javax.swing.JScrollPane jScrollPane1;
   private javax.swing.JTextArea jTextArea1;
   // End of variables declaration//GEN-END:variables
}
