package cfm.devicetask;

import cfm.FileProperties;
import cfm.MasterTask;
import cfm.device.Device;
import cfm.link.Link;
import cfm.link.Portal;
import cfm.viewer.MultiViewer;

import java.util.List;

import org.derik.util.ErrorCode;

/**
 * Use this class for when you want to hold off on seeking XML
 * until you know what devices may be there.  This probably has a higher risk of
 * getting devices of different type and generation caught in the same net using
 * read hand controller.
 *
 */
public class SeekPrimaryTask extends DeviceTask<ErrorCode, Integer> {
	List<Device> deviceList;

	// This will get TRUE when a device is found.
	Boolean deviceFound = Boolean.FALSE;

	public SeekPrimaryTask(Link link, List<Device> deviceList) {
		this.link = link;
		this.deviceList = deviceList;
		this.display = new MultiViewer(MasterTask.getInstance().getDisplay());
	}

	@Override
	protected ErrorCode doInBackground() throws Exception {
		display.println("Attempting to seek Device on " + link);
		
		// Making sure this is a fresh link
		if (link.isConnected()){
			return new ErrorCode("Link is previously connected. Aborting operation.");
		}
		
		// Evaluate the LinkConfig file to try and find the device
		FileProperties config = new FileProperties("linkConfig.ini", "cfm/resources/linkConfig");
		String linkString = config.getProperty("DiscoveryMode");
		// In Auto mode the last active portal is tried first. A device found there skips the full
		// portal scan.
		if ("Auto".equalsIgnoreCase(linkString)) {
			if (checkLastPortal()) {
				return null;
			}
		}
		
		link.buildPortalList();

		List<Portal<?>> portalList = link.getPortals();

		if (portalList.isEmpty()) {
			String str = "No Portals found on:" + link;
			display.println(str);
			return new ErrorCode(str);
		}
		display.println("Found " + portalList.size() + " Portals.");

		for (Portal<?> p : portalList) {
			// Check whether seek process has been cancelled
			if (isCancelled()) {
				String s = "Seek Task canceleed. Some ports untested.";
				display.println(s);
				return new ErrorCode(s);
			}

			ErrorCode error = testPortal(p);
			if (error != null) {
				display.println("No Device found on portal:  " + p + " : "
						+ error.toString());
				continue;
			}
			// Always true here, so the first device found ends the scan. An override returning
			// false tests every portal.
			if (isPrimaryDevice()) {
				return null;
			}
		}

		// deviceFound is set only in seekDeviceOnLink when a device is added to the list.
		if (!deviceFound) {
			String str = "Found " + portalList.size() + " " + link.getType()
					+ "port(s) but no hand control!";
			display.println(str);
			return new ErrorCode(str);
		}
		return null;
	}

	boolean isPrimaryDevice() {
		return true;
	}

	/*
	 * Get the last portal the link was connected to.
	 * If not null, test that portal for a device connection
	 */
	boolean checkLastPortal() {
		Portal<?> lastPortal = link.getActivePortal();
		// If no last portal is found in this session, null will be returned.
		// the caller should respond by trying all portals
		// and not consider return value
		if (lastPortal == null) {
			return false;
		}
		ErrorCode error = testPortal(lastPortal);
		if (error == null) {
			return true;
		}
		display.println("No Device found on last portal." + error.toString());
		return false;
	}

	/*
	 * tests a portal. This is used to cycle through all available portals to
	 * find ones containing devices.
	 */
	private ErrorCode testPortal(Portal<?> p) {
		ErrorCode result = null;
		display.println("testing " + p + ": ");
		try {
			// Acquires only when not already connected. A null result means the link is held.
			if (!link.isConnected())
				result = link.acquireLink(p);
			if (result != null) {
				result.add("unable to acquire Link for portal: " + p);
				return result;
			}
			result = seekDeviceOnLink(p);
		} catch (RuntimeException e) {
			// On a runtime exception the link is released before rethrowing, so it is never left
			// held.
			link.releaseLink();
			throw e;
		}
		// The link is released after every test, whether a device was found or not.
		optionalRelease();
		return result;
	}

	/*
	 * Seek any devices on our link. present.
	 */
	ErrorCode seekDeviceOnLink(Portal<?> p) {
		try {
			link.open(p);
			// A found device is appended to the caller's list. The link is closed on every path.
			Device newDevice = link.seekDevice(p);
			if (newDevice != null) {
				newDevice.setIsPrimaryDevice(isPrimaryDevice());
				deviceList.add(newDevice);
				deviceFound = Boolean.TRUE;
				return null;
			}
			return link.getSeekError();
		} finally {
			link.close();
		}
	}

	void optionalRelease() {
		link.releaseLink();
	}

}
