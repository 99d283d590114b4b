package cfm.devicetask;

import cfm.MasterTask;
import cfm.device.Device;
import cfm.device.ZentriDevice;
import cfm.link.AuxBusPortal;
import cfm.link.NetworkBroadcastListener;
import cfm.link.Portal;
import cfm.link.WifiCommander;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

import org.derik.util.ErrorCode;
import org.derik.util.ExceptionStrings;

import version.Version;

/**
 * An abstract class to abstract out support for programming wireless devices.
 * This provides a shell to subclasses that actually send wireless commands to 
 * do the programming. 
 * 
 *
 */
abstract class ProgramZentriOsTask extends DeviceTask<ErrorCode,Integer>{
	final Device device;
	Portal<?> port3000;
	final Version packageFileVersion;
	
	NetworkBroadcastListener.DatagramPacketValidator validator = null;
    boolean wasWlanAtDiscovery;
    
	/** basic constructor.   Hold over from USB wifi.  I don't know if  Linux 
	 * discover process needs link for to send programming data.
	 * @param device device being programmed.
	 * @param port3000 code for C3000 portal for GUI interface. 
	 * @param packageFileVersion New version to be sent to device.
	 */
    ProgramZentriOsTask(ZentriDevice device,Portal<?> port3000, Version packageFileVersion){
		this.device = device;
		link = device.getLink();
		this.port3000 = port3000;
		display = MasterTask.getInstance().getDisplay();
		this.packageFileVersion = packageFileVersion;
	}
    /**
     * The method that gets payed via a thread.  
     */
    @Override
    ErrorCode doInBackground(){
    	MasterTask.setTaskStatus(MasterTask.StatusValues.WORKING,"Updating WiFi module....");
		MasterTask.getInstance().displayProgress(0);
		
		device.setStatus(Device.Status.ACTIVE);
		display.println("AMW007 Programming commensing in thread: "+Thread.currentThread().getName());

		// must acquire link, open the port and begin streaming data.
		ErrorCode result =  link.acquireLink(port3000);
		if(result != null){
			display.println("unable to acquire port.  No attmept to program made");
			return result;
		}
		link.open(port3000);
		WifiCommander commander = new WifiCommander(display, device.getLink());
		// Only the aux bus path needs the 3 s settle time and the "$$$" exchange. Its result is
		// only logged, and programming continues either way.
		if(port3000 instanceof AuxBusPortal){
			
			try{
				Thread.sleep(3000);  // let module sort out it's streaming mode.
				boolean startupResult = commander.command("$$$\r\n", ">" );
				display.println("startupResult successful?  "+startupResult);
			}catch(InterruptedException ex){
				String s = "interrupted waiting for streaming mode to start.";
				display.println(s);
				commander.release();    // set device's network link back to normal
				link.close();
				link.releaseLink();
				// An interrupt here releases the commander and the link and reports that nothing
				// was programmed.
				return new ErrorCode(s);
			}
		}
		try{
			result = doProgramming(commander);
		}catch(InterruptedException ex){
			display.println("Interrupted during Module programming. Device may be corrupted");
			result = new ErrorCode(ExceptionStrings.traceToString(ex));
			// The finally block still runs before this error is returned.
			return result;
		}
		finally{

			try{
				// Cleanup runs on every path, interrupt included. The exit exchange waits 500 ms,
				// and the commander is released before the link is closed and released.
				commander.timeout = 500;
				commander.command("exit\r\n","OK", ">" );
			}catch(InterruptedException ex){
				display.println("interrupted trying to restore streamoing to WiFi module");
			}
			commander.release();    // set device's network link back to normal
			link.close();
			link.releaseLink();
		}
		return result;
		
	}
        
    
    /**
     * Actually does the sending commands to programms, and awaiting responses. 
     * This method is overriden by subclasses to implementat the specific protocol 
     * for the device being programmed.  
     */ 
    abstract void startUpdate(WifiCommander commander)throws InterruptedException;  
    /**
     * Runs the subclass update and then reports completion.
     * @return null.
     */
    private ErrorCode doProgramming(WifiCommander commander)throws InterruptedException{
    	 
    	// Errors from the subclass surface only as an InterruptedException. Otherwise the result
    	// is always null.
    	startUpdate(commander);

			    	
    	display.println("Update complete.  ");
    	MasterTask.getInstance().displayProgress(100);
	    Thread.sleep(1000);  // let friendly JTextArea catch up to us.
    	return null;
    }
    /**
     * Block until AMW007 issues a valid UDP packet
     * @return Null if valid packet detected, error message otherwise.
     */
    private ErrorCode awaitCompletion(){


   	 	DatagramPacket packet;
   	 	validator = getDatagramValidator();
    	display.println("Waiting for braodcast to return");
    	
    	final long MAX_DURATION = maximumDuration();
    	// Each socket timeout advances progress by one, so about 90 steps fill the bar before the
    	// deadline. For example, minimumDuration 20000 gives a 100000 ms maximum and 1111 ms
    	// checks.
    	final long CHECK_INTERVAL = MAX_DURATION / 90;  // used for line based prograss indicator.
	   	long startTime = System.currentTimeMillis();
		long endTime = startTime + MAX_DURATION; 
        int progress = 0;
        while(true){
        	try{
        		packet = NetworkBroadcastListener.acquireValidatedPacket(CHECK_INTERVAL, validator);
        	}catch(SocketTimeoutException e){
    			progress ++;
    			MasterTask.getInstance().displayProgress(progress);
    			if(System.currentTimeMillis() >= endTime ){
    				return failWith("Timed out waiting for the module to begin broadcasting."); 
    			}
    			continue; 
    		}catch(IOException ex) {
    			return failWith("After started programming, CFM couldn't listten to UDP socket"+ExceptionStrings.traceToString(ex));
    		}
    		break;
        }
 		display.println("Valid UDP packet received.  "+packet);
    	return null;
    }
    
  
    
    /** Checks to see if a broadcast packet is heard in timeout period.
     * 
     * @param timeout in Milliseconds
     * @return TRUE if packet is heard in timout period
     * @throws IOException If something goes wrong with socket or port.
     */
    boolean awaitBroadcast(long timeout)throws IOException{

        // block until Broadcast is detected.
        try{
			InetSocketAddress newSocket = NetworkBroadcastListener.getSocketAddress(timeout);
			display.println("BraodcastPacket found on socket: "+newSocket  );
		}catch(SocketTimeoutException ex1){
			// Only a timeout yields false. Other socket errors propagate as IOException.
			return false;
		}
        return true;
    }
    /** just does some common clean up stuff to fail. 
     * 
     * @param errorString
     * @return
     */
    ErrorCode failWith(String  errorString ){
    	display.println(errorString);
   	 	device.setStatus(Device.Status.ERROR);
		// Unlike other failure paths here, this also sets the task status to FAILURE.
		MasterTask.setTaskStatus(MasterTask.StatusValues.FAILURE, errorString); 	 
 		return new ErrorCode(errorString);

    }

    /** returns that minimum amount of time the programming is know to run.  If
     * this is zero, it means we can not predict when programming is complete by watching
     * UPD packages. 
     * @return minimum amount of time complete.
     */
    abstract int minimumDuration();
    /** returns the maximum time we wait for module to boot. 
     * @return five times the minimum duration.
     */
    int maximumDuration(){
    	// For example, a 20000 ms minimum allows 100000 ms.
    	return 5*minimumDuration(); 
    }
    abstract NetworkBroadcastListener.DatagramPacketValidator getDatagramValidator();
 

}
