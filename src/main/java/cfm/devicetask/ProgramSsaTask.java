package cfm.devicetask;

import cfm.DeviceController;
import cfm.MasterTask;
import cfm.device.Device;
import cfm.message.AuxBusMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.filechooser.FileSystemView;

import org.derik.util.ErrorCode;
import org.derik.util.Unsigned;

import version.PlusVersion;
import version.Version;

/* 
 * Updates the StarSense Accessory camera firmware by copying the package file
 * onto the camera's flash drive and asking the camera to boot swap.
 */
public class ProgramSsaTask extends  DeviceTask<ErrorCode, Integer>{
         
	final Device device; 
	final MessageQueue queue = new MessageQueue();
	boolean usbDriveIsOn = false;
	
	public ProgramSsaTask(Device device) {
		this.device = device;
		link = device.getLink();
	}
	
	/**
	 * 
	 * @return an ErrorMessage if something goes wrong. Null if everything is OK.
	 */
        @Override
    public ErrorCode doInBackground() {
    	boolean passThroughEngineStarted = false;
    	
    	setProgress(0);
    	MasterTask.setTaskStatus(MasterTask.StatusValues.WORKING, "updating StarSense Accessory Camera");
    	File ssaDirectory =	new File("Packages/SSA");	    
    	File [] files = ssaDirectory.listFiles(MasterTask.CFM_FILE_FILTER);
    	if(files == null || files.length == 0){
    		return failure("SSA firmware directory is empty");
    	}
    	
    	
    	
    	
	// Only the first entry returned by listFiles is examined, and its name must contain "SSA_APP_"
	// or the update stops before the device is touched.
	String fileName = files[0].getName();
	if(fileName.contains("SSA_APP_") == false){
	    return failure("Unable to locate firmware file.");
	}
	PlusVersion fileVersion = PlusVersion.fromFileName(fileName);
	display.println("found camera firmware file with version: "+fileVersion.toString());
	// Versions are compared as integers. A match ends the task as up to date without ever
	// acquiring the device.
	if(fileVersion.asInt() == device.getAppVersion().asInt()){
		device.setStatus(Device.Status.UP_TO_DATE);
		return success(); 
	}
    	try{
    		device.acquire();
    	}catch(IOException ex){
    		String s = "unable to acquire link for device: " + device;
    		display.println(s);
    		return failure(s);
    	}

    	try{
    		// The returned flag also controls cleanup: the finally block closes the link and
    		// removes the listener only when this was true.
    		passThroughEngineStarted = device.startBoot();  // open link for streaming and begin reading streamed packets.
    		if(!passThroughEngineStarted){
				String s = "The SSA Camera failed to open its Link. Camera update aborted with change to camera.";
				return failure(s);
			}
			// The reply template and the queue listener must be in place before the first
			// getVersion, because every camera reply is read from the queue.
			link.setMessage(new AuxBusMessage());
			link.addMessageListener(queue);
			setProgress(5);

			
			Version v = getVersion();
			display.println("Camera reported version (before): " + v);
			
			
			// Two attempts at 500 ms each. The flag is then set even without a confirmation, so
			// the interrupt path still tries to turn the drive off.
			Thread.sleep(300); 
			if(!sendCameraUsbOn()){
				if(!sendCameraUsbOn()){
					display.println("WARNING: no confirmating of USB drive actiavtion.");
				}	
			}
			usbDriveIsOn = true;

			
			setProgress(10);
			
			v = getVersion();  
			display.println("Camera reported version (after): " + v);
			
			String status =getDriveStatus();
			display.println("Drive status reports: "+ status);
			// Waits up to 15 s for the drive to mount. The user may extend this any number of
			// times from the dialog.
			File ssaRoot = getSsaDrive(15000);
			if(ssaRoot == null){
				sendCameraUsbOff();
				return failure("Couldn't find SSA flash drive");
			}
			setProgress(20);	
			String result;
			// Only the file whose version was checked is passed on: each copy lands on the same
			// name on the drive. A non-null result is the error text.
			result = copySsaFiles(Arrays.asList(files[0]), ssaRoot);
			if(result!= null){
				sendCameraUsbOff();
				return failure(result);
			}
			setProgress(25);
			ejectUsbDrive(ssaRoot);
			// The drive is released before the boot swap. A missing confirmation is only logged.
			if(false == sendCameraUsbOff()){
				display.println("Warning: Camera did not respond to requst to turn of USB drive.");
			}
			sendCameraBootSwap();
			//wait a few second before testing version.
			PlusVersion currentVersion = getVersion();
			display.println("Camera version after wait 5 seconds: "+currentVersion);
			// getVersion returns PlusVersion.ZERO when the camera never answers, so a silent
			// camera fails this check.
			if(currentVersion.asInt() == fileVersion.asInt()){
				device.setAppVersion(currentVersion);
				DeviceController.INSTANCE.refreshDeviceDisplay();
				device.setStatus(Device.Status.UPDATE_COMPLETED);
				return success();
			}
			JOptionPane.showMessageDialog(null, 
					"Unexpected SSA camera version"+NEW_LINE+
					"expected:  "+fileVersion.toString()+NEW_LINE+
					"found: "+currentVersion.toString()+ NEW_LINE+
					"Cycle power on HC and check for expected"+NEW_LINE+
					"camera version using hand controller.", 
					"WARNING", JOptionPane.WARNING_MESSAGE);
			return failure("new camera version not equal to file name");					
		}catch(InterruptedException ex){
    		String s = "System interrupted while attempting to program camera";
    		display.println(s);
    		System.out.println(s);
    		// The drive is turned off only if it was marked on. A second interruption during that
    		// attempt is ignored.
    		if(usbDriveIsOn){
				try{
					sendCameraUsbOff();
				}catch(InterruptedException ex2){
				} // try to turn off usb.
    		}
    		return failure(s); 
    	}
		finally{
			if(passThroughEngineStarted){
				link.close();
				link.removeMessageListener(queue);
			}
			// Runs on every path after a successful acquire, including early failures and
			// interrupts.
			link.releaseLink();
		}
    }






	




	private ErrorCode success() {
		MasterTask.setTaskStatus(MasterTask.StatusValues.SUCCESS, 
				"StarSense Accessory camera is up to date");
		display.println("SUCCESS: Camera Update sucessful (or no file found)");
		
		setProgress(100);
		// Null means no error to the caller.
		return null;
	}  
	
	private ErrorCode failure(final String s) {
		display.println(s);
		// Every failure path marks the device as ERROR before returning the message.
		device.setStatus(Device.Status.ERROR);
		return new ErrorCode(s);
	}  
	
	 
	/**
	 * @param timeOut value
	 * @return SSA drive or NULL if not found in timeout period.
	 * @throws InterruptedException 
	 */
	private File getSsaDrive(long timeOut) throws InterruptedException{

		File result = null;
		

		// Converts the relative timeout into an absolute deadline. For example, 15000 at t0 gives
		// t0+15000.
		timeOut += System.currentTimeMillis(); 
		display.println("display drive names.");
		
		
		String osName = System.getProperty("os.name","lookup failed");
	    display.println("Underlying OS: "+osName);
	    
		long sleepTime;  // loop flow control.
	    do{
		    if (osName.startsWith("Windows")) {

				FileSystemView fsv = FileSystemView.getFileSystemView();
				List<File> files = Arrays.asList(File.listRoots());

				for (File f : files) {
					String displayName = fsv.getSystemDisplayName(f);
					String typeDescription = fsv.getSystemTypeDescription(f);
					display.println("getSystemDisplayName : " + displayName);
					display.println("getSystemTypeDescription : " + typeDescription);
					
					// On Windows a root matches when its display name contains "CELESTRON". The
					// last matching root wins.
					if(displayName.contains("CELESTRON")){
						result = f;
						display.println("SSA found");
					}
				}
			}else if(osName.startsWith("Mac OS X")){
				
				File volumes = new File("/Volumes");
				List<File> files = Arrays.asList(volumes.listFiles());

				for (File f : files) {
					String volumeName = f.getName();
					display.println("filename: "+volumeName);
					// On macOS a volume under /Volumes matches when its name starts with
					// "CELESTRON".
					if(volumeName.startsWith("CELESTRON")){
						result = f;
						display.println("SSA found");
					}
				}	
			}else{
				final String message = "OS Name: '"+osName+"' is unknown. Camera can not be updated."+ NEW_LINE+
						"Please report this error to Technical Support." ;
				JOptionPane.showMessageDialog(null, message, "Update Failure", JOptionPane.ERROR_MESSAGE);						

				// Any other OS gets one error dialog and no search.
				return null;
			}			
			if(result != null){
				return result; 
			}
			long currentTime = System.currentTimeMillis();
			sleepTime = timeOut - currentTime;
			// Each pass sleeps at most 250 ms, so the drive list is rescanned about four times a
			// second. For example, 100 ms left gives a 100 ms sleep.
			if(sleepTime > 250)sleepTime = 250;
			
			
			// is this the time to promt user if time has expired?
			if(sleepTime <=0){
				Object[] options = {"Abort Camera update", "Wait 15 seconds longer"};
		    	String message = "The Flash drive for the StarSense Accessory camera was not found.  This can take a long time "+
		    			" on some computers. "+NEW_LINE+"This condition can also be "+
		    			" caused by failing to plug the StarSense Accessory"+" camera into the computer" +
		    			" with the USB cable." +NEW_LINE+"You can do this now if you forgot."+NEW_LINE+NEW_LINE+
		    			"If you press abort, your camera will not be updated.";
		    	
		    	int n = JOptionPane.showOptionDialog(
		    			null,
		    			message,
		    			"Error",
		    			JOptionPane.YES_NO_CANCEL_OPTION,
		    			JOptionPane.ERROR_MESSAGE,
		    			null,     //do not use a custom Icon
		    			options,  //the titles of buttons
		    			options[1]); //default button title
		    	// Only the "Wait 15 seconds longer" button (index 1) sets a fresh deadline. Abort
		    	// or closing the dialog leaves sleepTime <= 0, which ends the loop with null.
		    	if(n==1){
		    		currentTime = System.currentTimeMillis();
		    		timeOut = 15000L + currentTime;
		    		sleepTime = 250;
		    	}
			}else{
				Thread.sleep(sleepTime);
			}
	    //more loop flow control
	    }while(sleepTime > 0);

	    display.println(NEW_LINE);
		return null;    // return empty here becasue if timeOut has elapsed, no device was found
	}                   // and returning will lead to a timeout error.
	

	private String copySsaFiles(List<File> ssaFiles, File ssaRoot) throws InterruptedException{
		MasterTask.setTaskStatus(MasterTask.StatusValues.WORKING, 
				"Sending "+ssaFiles.size()+ " File(s) to camera. Please wait...");
		String orig,dest;
		for(File f: ssaFiles){
			// Files under 32 bytes are skipped, so the 16 header reads below always find data.
			if(f.length() < 32){
				continue; // ignore SSA files too short to hold a header.
			}
			InputStream  in  = null;
	        OutputStream out = null;
			orig=f.getPath();
			dest = "";
			// copy to new file
			try{
				MasterTask.setTaskStatus(MasterTask.StatusValues.WORKING, 
						"copying file: "+f.getName());
					// Every file is written to the same name, "starsense", in the drive root.
					dest = ssaRoot.getAbsolutePath() +File.separator+ "starsense";
				display.println("copying file: "+ f.getName()+": to "+ dest);
				in = new FileInputStream(orig);
				out = new FileOutputStream(dest);

				byte[] buf = new byte[1024];
				try{
					int i = 0;
					// skip the 16 byte ssa header.
					while(i < 16){
						if(in.read() < 0){
							Thread.sleep(10); 
							continue;
						} 
						i++;
					}
				
					while ((i = in.read(buf)) > 0) {
						out.write(buf, 0, i);
					}
				}catch(IOException ex){
		  			  Logger.getLogger(MasterTask.class.getName()).log(Level.SEVERE, null, ex);
				      JOptionPane.showMessageDialog(null, 
				    		  "Problem copying files to camera.  No update performed",
					      "Critical Error", JOptionPane.ERROR_MESSAGE); 
				      // A write failure turns the drive off before reporting, because the caller
				      // returns without doing so.
				      sendCameraUsbOff();
				      return "Failed to copy files to camera.  Update aborted.";
				}
			}catch(FileNotFoundException ex){
				    display.println("Could not open file ()"+NEW_LINE+ ex);
		  			Logger.getLogger(MasterTask.class.getName()).log(Level.SEVERE, null, ex); 
		  			return "Could not open file for reading or writing.";
			}finally {
		        try{
				    if(out != null) {
				    	out.flush();
				        out.close();
				    }
				    if(in != null) {
				    	in.close();
				    }    
		        }catch(IOException ex){
		  			  Logger.getLogger(MasterTask.class.getName()).log(Level.SEVERE, null, ex);
				      JOptionPane.showMessageDialog(null, 
				    		  "problem closing files.  No update preformed!",
						      "Critical Error", JOptionPane.ERROR_MESSAGE); 
			   	      return "Could not verify files on Camera's Flash drive.";
		        }
		    }

		    // The copied size must reach the original size minus 16. It is polled every 300 ms for
		    // up to 5 s. For example, a 1,048,592-byte package must produce 1,048,576 bytes.
		    long endTime = System.currentTimeMillis() + 5000;
		    File originalFile = new File(orig);
		    File copiedFile ;
		    do{

			    copiedFile = new File(dest);
			    if(copiedFile.length() == (originalFile.length() - 16)){
			    	break;
			    }
			    Thread.sleep(300);
		    }while(System.currentTimeMillis() < endTime);
		    // size checks
		    if(copiedFile.length() != (originalFile.length() - 16)){
			    String errorString = "File copied to SSA camera failed to verify.  No update performed.";
			    JOptionPane.showMessageDialog(null, errorString, "Critical Error", JOptionPane.ERROR_MESSAGE);
			    display.println(errorString);
		    	return "Could not verify proper file length.";
		    }
		    display.println("copied file: "+dest+" length: "+copiedFile.length());
		    // Pause before the next file or before the drive is released.
		    Thread.sleep(500); // let file system close filles.
		}
		return null;
	}
	
	
	private AuxBusMessage sendCameraMessage(byte[] data ) throws InterruptedException{
		// 0xB4 is the camera's aux bus destination, with a 250 ms reply timeout.
		AuxBusMessage result = sendAuxCommand(data,(byte)0xB4);
		if(result == null) return null;
		// The pause happens only after a reply was received.
		Thread.sleep(50); //pause to let camera reboot it's Aux bus.
		return result;
	}
	
	/*
	 * This function is meant to give the flash drive back to the firmware code within
	 *  the SSA camera.  It currently doesn't do anything.
	 */
	private void ejectUsbDrive(File ssaRoot){
	}
	/**
	 * will check to see if we can send a message to the Camera and get a valid
	 * reponse.
	 * @return TRUE if camera responded OK to version request.
	 * @throws InterruptedException 
	 */
	
	private boolean sendCameraVersion() throws InterruptedException{
		byte[] data = {(byte)0xFE}; // ask for version
	    reply = sendCameraMessage(data);    			    	    			    
		return ( reply != null);	
	}
	/**
	 * will send a command to the camera to turn on usb drive and wait for response.  
	 * @return TRUE is camera confirmed OK.  False if timeout expired waiting for
	 * response packet.
	 * @throws InterruptedException if this thread was interrupted.
	 */
	private boolean sendCameraUsbOn() throws InterruptedException{
		display.println("Attempting to activate SSA flash drive...");
		byte[] data = {(byte)0xF6,01}; //turn on usb drive
    	// A single 500 ms attempt. The caller decides whether to retry.
    	reply = sendTimedAuxCommand(data,(byte)0xB4, 500);
		return (reply != null); // program diagnostic.  
	}
	private boolean sendCameraUsbOff() throws InterruptedException{
		byte[] data = {(byte)0xF6,0}; //turn off usb drive
		reply = sendCameraMessage(data);  
		if(reply == null){
			// Second attempt, so the worst case is two 250 ms waits plus the pauses after replies.
			reply = sendCameraMessage(data); // give extra shot at it. sometimes camera is busy.
		}
		return (reply != null);	
	}
	
	/**
	 * will send a command to the camera to Boot swap and wait for a response.
	 * @return TRUE if there is no response packet.  False if there is a response packet.
	 * @throws InterruptedException is thread is interrupted.
	 */
	private boolean sendCameraBootSwap() throws InterruptedException{
		int rebootTime = 3000;
	
		int retry = 0;
		// send command and wait a short time for reply
		byte[] data = {(byte)0x9E};  //boot swap
		reply = null;
		while(retry < 3){ 
			reply = sendCameraMessage(data);  //boot swap
			// The camera acknowledges no boot swap that it performs, so any reply means the
			// command was refused.
			if(reply != null){
				display.println("Camera sent a response to BootSwap.  None expected.");
				return false;
			}
			// No boot-swap reply and no version reply means the camera is taken to be rebooting. A
			// version reply means it is still running, so the command is retried up to 3 times.
			if(!sendCameraVersion()){
				break; //will sleep anyway, but will avoid warning message. 
			}
			retry++;
			display.println("Camera did not accept BootSwap command atempt "+retry+" of 3.");
		}
		if(retry == 3){
			return false;   
		}
		display.println("Sleeping 4.5 seconds waiting for camera reboot.");
		long progress; // variables used for analysis of program progress.
		long currentTime;
		
		long startTime = System.currentTimeMillis();
		long endTime = startTime + rebootTime;
		// wait 3 seconds for sequence to complete.
		do{
			Thread.sleep(50);
			currentTime = System.currentTimeMillis();
			// Progress is moved from 25 to 95 across the 3 s wait. For example, 1500 ms elapsed
			// gives 1500*70/3000+25 = 60.
			progress = (currentTime - startTime)*70/rebootTime+25;
			setProgress((int)progress);
			System.out.println((int)progress);
		}while(currentTime<endTime);

		return true;
	}
	

	
	/**
	 * 
	 * @return The drive status parsed from response to aux bus command or "No Response" or "Unrecongized Response: xx"
	 * @throws InterruptedException 
	 */
	private String getDriveStatus() throws InterruptedException{
		// check status of drive.
		byte[] data = {(byte)0xF6};  // no data, this is a query command.
    	reply = sendTimedAuxCommand(data, (byte)0xB4, 500);    			    	    			    

    	if(reply==null){
    		return "No Response";
    	}
		byte[] p = reply.getParameters();
		// The first parameter byte holds the state: 0 is off, 1 is active, anything else is
		// reported as raw.
		byte status = p[0];
		if(status == 0){
			return "Turned Off";
		}else if(status == 1){
			return "Active";
		}else{
			return "unrecognized response: "+status;
		}
	}
	/**

	 * @param command
	 * @param destination
	 * @param delay
	 * @return the response from camera; NULL if no response in timout period.
	 * @throws InterruptedException
	 */
	private AuxBusMessage sendTimedAuxCommand(byte[] command, byte destination, int delay) throws InterruptedException{
		reply = null;
		final AuxBusMessage message = new AuxBusMessage(command ,destination);
		link.setMessage(new AuxBusMessage()); // waits for X messages
		// The queue is cleared before sending, so a late reply to an earlier command is not taken
		// as this one's answer.
		queue.clear();
		link.sendMessage(message);					    			
		// Blocks for up to delay ms. Null means no reply arrived.
		reply = queue.poll(delay);
		return (AuxBusMessage)reply;    	    	

	}
	/**
	 * This function will send a command to the camera as an Aux bus command and
	 * wait for a reply.  This is an internal function, and calling program is responsible
	 * for making sure all parameters are correct.  
	 * @param command - Command word and data if any.
	 * @param destination Indicates where command is destined.  should be 0xB4 to talk to camera.
	 * @return response message.  NULL if no response in timout period.
	 * @throws InterruptedException 
	 */
	private AuxBusMessage sendAuxCommand(byte[] command, byte destination) throws InterruptedException{
		return sendTimedAuxCommand(command, destination,250);

	}
	/**
	 * will ask and attemt to return the Version of the SSA app code
	 * @return the camera's app version, or PlusVersion.ZERO if none was received.
	 * @throws InterruptedException
	 */
	private PlusVersion getVersion() throws InterruptedException{
		byte[] data;
		int retryCount = 0;	
		while(retryCount < 5){
			retryCount++;
			data = new byte[1];
			data[0] = (byte)0xFE;  // ask for version
			reply = sendCameraMessage(data);	
			if(reply == null){
				display.println(
						"no valid message from version command."
								+ " retry:" + retryCount + " of 5.");
				continue;
			}
			data = reply.getData();	
			// Shorter replies are treated as not being version replies. The version is the 4
			// big-endian bytes at offsets 5 to 8.
			if(data.length >= 10){
				return new PlusVersion(Unsigned.toIntBE(data, 5, 4));
			}
			display.println("Reply to version command was not version."
							+ " retry:" + retryCount + " of 5.");
		}
		// Reached after 5 failed attempts, each costing up to 250 ms plus pauses.
		return PlusVersion.ZERO;
		
	}
}
