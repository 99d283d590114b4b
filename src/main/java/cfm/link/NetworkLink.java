/*
 * Connects the application to a networked WiFi module over a TCP socket and identifies which
 * module answers. refreshConfig picks automatic or manual discovery from the config, and
 * buildPortalList gathers candidate addresses from a broadcast heartbeat and the stored defaults.
 * acquireLink opens the socket and starts a NetworkMonitor that reads incoming bytes on its own
 * thread. seekDevice probes the connected module on port 3000 and then through command mode on the
 * original port, reconnecting to the original portal afterwards. sendData writes straight to the
 * socket stream and falls back to reacquireLink, with user prompts, when a write fails.
 */
package cfm.link;

import cfm.MasterTask;
import cfm.PersistentExecutor;
import cfm.device.Amw006;
import cfm.device.Amw007;
import cfm.device.Amw106;
import cfm.device.Device;
import cfm.device.SkyQLink;
import cfm.message.Message;
import cfm.message.PlusMessage;
import cfm.message.Rs232Message;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.derik.util.ErrorCode;
import org.derik.util.Hex;

import version.Version;
import version.Versions;

public class NetworkLink extends AbstractLink {
    
    private final boolean debugWifi = false;

    /**
     * Set true by the first acquireLink call and never reset.
     */
    private boolean      connectedOnce;
    /**
     * Chosen by refreshConfig; when true, buildPortalList first listens for the module's broadcast
     * before adding the configured default address.
     */
    private boolean      isAutomaticMode;
    /**
     * Replaced by each acquireLink and nulled by closeSocket; outputStream and monitor both come
     * from the socket current at acquire time.
     */
    private Socket       socket;
    private OutputStream outputStream;
    private NetworkMonitor monitor;

    public NetworkLink(PersistentExecutor executor) {
        super(executor);
        linkHasEcho = true;
        refreshConfig();
    }

    @Override
   public long[] getMonitorList() {
        // Returns a copy of the monitor's ring of loop timestamps, so the caller gets a snapshot
        // that the reader thread cannot change underneath it.
        return monitor.timeArray.clone();
    }

    @Override
    public int getMonitorIndex() {
        // The index is the slot the monitor writes next, which holds the oldest timestamp once the
        // ring has wrapped.
        return monitor.index;
    }

    public final void refreshConfig() {
        config.reload();
        // Any DiscoveryMode other than "Manual" (case-insensitive), including a missing property,
        // selects automatic mode, because equalsIgnoreCase(null) is false.
        if (!"Manual".equalsIgnoreCase(config.getProperty("DiscoveryMode"))) {
            isAutomaticMode = true;
            activePortal = null;   // don't yet know what it should be!
        }
        else {
            isAutomaticMode = false;
            // In manual mode activePortal comes only from the stored defaults and ends up null
            // when those defaults cannot be parsed or resolved.
            InetSocketAddress socketAddress = newSocketFromDefaults();
            activePortal = newPortal(socketAddress);
        }
    }

    private InetSocketAddress newSocketFromDefaults() {
        String addressName = config.getProperty("DefaultIpAddress");
        String portName = config.getProperty("DefaultIpPort");
        InetAddress    address;
        int            port;
        try {
            // A missing or non-numeric port throws NumberFormatException, and a port outside 0 to
            // 65535 (for example 70000) makes the InetSocketAddress constructor throw
            // IllegalArgumentException; every failure yields null instead of an exception.
            port = Integer.parseInt(portName);
            address = InetAddress.getByName(addressName);
            return new InetSocketAddress(address, port);
        } catch (NumberFormatException ex) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        } catch (UnknownHostException ex) {
            return null;
        }
    }

    private InetSocketAddress newSocketFromHeartBeat() {
        try {
            // A timeout and a network failure both return null, so buildPortalList simply adds no
            // heartbeat entry; only the message shown differs.
            return getBroadcast(16500);
        } catch (SocketTimeoutException ex) {
            display.println("WiFi module is not broadcasting heartbeat");
            return null;
        } catch (IOException ex) {
            Logger.getLogger(NetworkLink.class.getName()).log(Level.SEVERE, null, ex);
            display.println("Unable to reach TCP/IP network on this computer");
            return null;
        }
    }

    private NetworkPortal newPortal(InetSocketAddress socketAddress) {
        if (socketAddress != null)
            return new NetworkPortal(socketAddress, socketAddress.toString());
        else
            return null;
    }

    @Override
    public void buildPortalList() {
        if (connectedOnce) {
        }
        // The list is rebuilt from scratch on each call: the heartbeat address comes first in
        // automatic mode, then the configured default, so the list can hold zero, one or two
        // entries and both can name the same address.
        InetSocketAddress socketAddress;
        portalList.clear();
        display.println("building... Network Portal List");

        // 1. discover active WiFi unit
        if (isAutomaticMode) {
            socketAddress = newSocketFromHeartBeat();
            if (socketAddress != null)
                portalList.add(newPortal(socketAddress));
        }

        // 2. get config socketAddress of WiFi unit
        socketAddress = newSocketFromDefaults();
        if (socketAddress != null)
            portalList.add(newPortal(socketAddress));
        
    }

    void closeSocket() {
        try {
            // socket is set to null on both paths and isConnected is cleared in every case, so a
            // later acquireLink always starts from a closed state.
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (IOException ex) {
            socket = null;
            display.println("Network Socket threw exception when closing. \r\n" + ex);
        }
        isConnected = false;
    }

    /**
     * returns updateCode for the boot up procedure
     */
    @Override
    public byte getBootUpdateCode() {
        return (byte) 0x83;
    }

    @Override
    public Link.Type getType() {
        return Link.Type.NETWORK;
    }

    @Override
    public String toString() {
        return "Wifi Netowrk Link";
    }

    @Override
    public ErrorCode acquireLink(Portal<?> newPortal) {
        SocketAddress addr;
        display.println("acquiring Network Link resources");
        if (connectedOnce) {
        }
        connectedOnce = true;
         // An already connected link that holds acquireLock is treated as success (null) without
         // touching the socket.
         if (isConnected && acquireLock) {
            return null;   // link is already acquired and doesn't need closing
        }
        if (isConnected) {
            display.println("Warning: open called on Netowrk Port when already connected and not locked.  closing");
            // releaseLink also clears activePortal, so after this step a call with a null argument
            // fails at the activePortal check below.
            releaseLink();
        }
        if (newPortal != null) {
            setActivePortal(newPortal);
        }
        if (activePortal == null) {
            return new ErrorCode("acquireLink(null) called when activePortal was also null");
        }
        // Every portal reaching this point is expected to wrap a SocketAddress; NetworkPortal
        // holds an InetSocketAddress.
        addr = (SocketAddress) activePortal.getPortal();
        setMessage(new PlusMessage());

        // stop any previous monitor before opening a new socket
        if (monitor != null) {
            // Interrupts the reader of the previous socket so two monitors do not read side by
            // side; it does not wait for that thread to finish.
            monitor.terminate();
        }

        display.println("Connecting to Telescope at " + addr);
        try {
            socket = new Socket();
            long debugTime = System.currentTimeMillis();
            // The connect attempt is bounded at 500 ms, which also sets the minimum cost of each
            // failed retry inside reacquireLink.
            socket.connect(addr, 500);
            display.println("Time to connect socket = " + (System.currentTimeMillis() - debugTime));
            Thread.sleep(5);
        } catch (IOException ex) {
            String s = "Can't connect to port: " + addr + "\r\n";
            display.println(s);
            return new ErrorCode(s);
        } catch (InterruptedException ex) {
            String s = "Inturrupted while opening socket.  Closing socket.";
            display.println(s);
            closeSocket();
            return new ErrorCode(s);
        }

        try {
            outputStream = socket.getOutputStream();
            // The monitor takes the socket's input stream and sets a 10 ms read timeout on the
            // socket; a failure here releases the link so the half-opened socket is closed.
            monitor = new NetworkMonitor(this, socket);
            monitor.start();
        } catch (IOException ex) {
            releaseLink();
            String s = "\r\nError creating Network input/output streams. Releasing link...\r\n";
            display.println(s);
            return new ErrorCode(s);
        }

        // isConnected is set only after the monitor has started, because sendData rejects writes
        // unless both the monitor runs and the link is connected.
        isConnected = true;
        addDataListener(this);
        
        try {
            // Blocks until the monitor thread has set isRunning, since sendData throws
            // IllegalStateException while the monitor is not running; the monitor notifies lock
            // right after setting the flag.
            synchronized(monitor.lock) {
                while(!monitor.isRunning)
                    monitor.lock.wait();
            }
            display.println("Network connection Established...");

            byte[] data = {13, 10};   // CR LF
            Message request = new Rs232Message(data);
            sendMessage(request);
            Thread.sleep(210);
        } catch (InterruptedException interruptedException) {
        Thread.currentThread().interrupt(); // mark this thread as interrupted
        }

        // null means success; every failure path above returns an ErrorCode with the message that
        // was also displayed.
        return null;
    }
      
    @Override
    public ErrorCode releaseLink() {
        if (connectedOnce) {
        }
        display.println("Network port is closing...");
        // Waits until the reader thread has stopped before the socket closes. When the monitor
        // thread itself calls releaseLink it has already cleared isRunning, so this wait returns
        // at once.
        if (monitor != null)
            monitor.terminateAndWait();
        // Clearing activePortal means a following acquireLink needs an explicit portal;
        // reacquireLink and testDeviceWithPort3000 capture or pass the portal for that reason.
        activePortal = null;
        closeSocket();
        removeDataListener(this);
        isConnected = false;
        display.println("Network port has shut down.  ------<<<<-------<<<<---------<<<<");
        return null;
    }

   @Override
    public boolean open(Portal<?> portal) throws IllegalStateException {
        return true;
    }

    // This command intentionally left blank...
    @Override
    public void close() {
    }
    
    @Override
    public Device seekDevice(Portal<?> p) {
        Device       result = null;

        // The portal must be the very same object as activePortal (reference comparison), not just
        // an equal address.
        if (p != activePortal)
            throw new IllegalArgumentException("seekDevice called on unknown portal.");
        open(p);
        if (!isConnected) {
            display.println("seekDevice called when network link not acquired");
            return null;
        }
        // Parsing stays off during probing so module replies reach WifiCommander's matching
        // unparsed; the finally block turns it back on on every exit, including interrupts.
        enableMessageParsing(false);  // message parsing is off while probing the device
        try {
            result = testDevice(p);
            if (result != null) {
                display.println("testing echo: " + p);
                // Echo detection runs only when a device was identified, and its result replaces
                // the default of true set in the constructor.
                setLinkHasEcho();           // set linkHasEcho
            }
            return result;
        } catch (InterruptedException ex) {
            display.println("Interrupted while seeking WiFi module");
            Thread.currentThread().interrupt();
            return null;
        } finally {
            enableMessageParsing(true);
        }
    }

    private void setLinkHasEcho() throws InterruptedException {
        WifiCommander commander = new WifiCommander(display, this);
        try {
            linkHasEcho = commander.detectEcho();
            display.println("linkHasEcho = " + linkHasEcho);
            Thread.sleep(100);
        } finally {
            commander.release();
        }
    }

    private Device testDevice(Portal<?> p) throws InterruptedException {
        Device result;
        
        // Port 3000 is tried first; the command-mode probe on the original port runs only when
        // that returns null. Only a found device causes the address to be stored as the new
        // default.
        result = testDeviceWithPort3000(p);
        if (result == null)
            result = testDeviceWithPort2000(p);
        if (result != null) {
            saveActivePortal();
        }
        return result;
    }

    // sends the command "ver" and looks for "WiFly" or "Celestron" in the response
    private Device testDeviceWithPort2000(Portal<?> p) throws InterruptedException {
        WifiCommander commander = new WifiCommander(display, this);
        try {
            // "$$$" must be accepted with "CMD" before "ver" is sent; the returned number is the
            // index of the expected reply that matched, so 0 selects SkyQLink and 1 selects
            // Amw006.
            commander.command("$$$", "CMD");
            int wifiType = commander.command("ver\r\n", "WiFly", "Celestron");
            if (wifiType == 0) {
                display.println("Found SkyQLink module");
                return new SkyQLink(this, p);
            } else if (wifiType == 1) {
                display.println("Found WiFi Accessory (AMW-006)");
                Amw006 result = new Amw006(this, p);
                // The Amw006 version is parsed from the whole reply text that matched.
                Version v = Versions.fromString(commander.acceptedString);
                result.setAppVersion(v);
                return result;
            } else {
                display.println("Found unknown device responding on the network: " + commander.acceptedString);
                return null;
            }
        } finally {
            try {
                // The exit command runs on every path, including after a match; if it is
                // interrupted, the return inside this finally replaces any device found above, so
                // the method then yields null.
                commander.command("exit\r\n", "EXIT");
            } catch (InterruptedException ex) {
                display.println("Interrupted while exitting command mode of WiFi module");
                Thread.currentThread().interrupt();
                return null;
            } finally {
                commander.release();
            }
        }
    }

    // For port 3000, we send command "version" and get module type response
    // (AMW106 or AMW007), then restore the link to the original portal
    private Device testDeviceWithPort3000(Portal<?> p) throws InterruptedException {
        Device result = null;
        // Only the IP address of the original portal is kept; the test connection uses the same
        // host on port 3000, and p itself is left unchanged for the reconnect at the end.
        NetworkPortal oldPortal = (NetworkPortal) p;
        InetSocketAddress oldSocketAddress = oldPortal.getPortal();
        InetAddress oldIpAddress = oldSocketAddress.getAddress();

        // close our current link, create a new portal & open it
        final int newPort = 3000;
        InetSocketAddress newSocketAddress = new InetSocketAddress(oldIpAddress, newPort);
        NetworkPortal newPortal = newPortal(newSocketAddress);
        display.println("testing TCP/IP port " + newPort + " on IP address: " + oldIpAddress);
        // The original connection has to be released first because the link holds a single socket
        // and monitor at a time.
        releaseLink();     // release the port
        setActivePortal(newPortal);     // set active portal & open it
        ErrorCode errorCode = acquireLink(newPortal);
        if (errorCode == null) {
            display.println("port 3000 opened successfully.  testing version...");
            WifiCommander commander = new WifiCommander(display, this);
            try {
                // Reply index 0 or 1 selects Amw106, 2 selects Amw007; any other result leaves
                // result null but still goes through the reconnect below.
                int wifiType = commander.command("version\r\n", "ZENTRI-AMW106", "CEL_WIFI_106", "AMW007");
                String versionString = commander.acceptedString;
                if (wifiType == 0 || wifiType == 1) {
                    // Amw106 version text is split on hyphen, dot, comma or space, while the
                    // Amw007 branch uses the default parsing of Versions.fromString.
                    Version version = Versions.fromString(versionString, "[\\-\\., ]");
                    display.println("found AM106");
                    result = new Amw106(this, p, newPortal);
                    result.setAppVersion(version);
                } else if (wifiType == 2) {
                    Version version = Versions.fromString(versionString);
                    // networkStatus is the index of the matching reply, so "0", "1" and "2" map to
                    // 0, 1 and 2.
                    int networkStatus = commander.command("get wlan.network.status\r\n", "0", "1", "2");
                    int wlanReply = commander.command("get wlan.info\r\n", "down", "up");
                    // Only reply index 0 ("down") gives DIRECT_CONNECT; any other index gives
                    // WLAN.
                    Amw007.ConnectionMode mode = wlanReply == 0 ? Amw007.ConnectionMode.DIRECT_CONNECT
                            : Amw007.ConnectionMode.WLAN;
                    display.println("found AMW007 module through network.  network switch setting  = " + mode);
                    // Amw106 and Amw007 devices receive both the original portal and the port-3000
                    // portal.
                    result = new Amw007(this, p, newPortal, mode, networkStatus);
                    result.setAppVersion(version);
                } else {
                    display.println("Invalid response to 'version': " + versionString);
                }
            } finally {
                commander.release();
            }
        } else {
            display.println("No module is responding on port 3000." + errorCode);
        }
        display.println("restoring NetworkLink to port 2000");
        // The link is always returned to the original portal, whatever the probe found, so
        // seekDevice and testDeviceWithPort2000 continue on the first connection.
        releaseLink();
        setActivePortal(p);
        Thread.sleep(1000);
        errorCode = acquireLink(p);
        if (errorCode != null) {
            display.println("ERROR:    Unable to reacquire port 2000!  !!!!!-----!!!!!------------");
            releaseLink();  // to prevent followup errors
            // A failed reconnect is thrown as IllegalStateException after releasing, so the link
            // is left closed instead of half-open.
            throw new IllegalStateException("Unable to NetworkLink.acquireLink() failed.");
        }
        return result;
    }

    @Override
    public int sendData(byte[] data) {
        // The three checks run in this order, and each throws IllegalStateException; callers must
        // have completed acquireLink before sending.
        if (monitor == null) {
            String s = "sendData called with no network monitor.";
            display.println(s);
            throw new IllegalStateException(s);
        } else if(!monitor.isRunning) {
            String s = "Call to send when monitor is not running";
            linkDisplay.println(s);
            throw new IllegalStateException(s);
        } else if (!isConnected) {
            String s = "call to sendData when Link is not connected.";
            display.println(s);
            throw new IllegalStateException(s);
        }
            linkDisplay.println("Network data queueing....");
            try {
              outputStream.write(data);
            } catch (IOException ex) {
                ErrorCode error = null;
                String s = "Unable to write to the Network Port";
                display.println("Unable to write to the Network Port.   Attempting to re-acquire link...");
                boolean acquired = false;
                try {
                    // One recovery attempt: no initial delay and a 4000 ms retry window, after
                    // which the same bytes are written once more on the new stream.
                    acquired = reacquireLink("Comm Failure", 0, 4000);
                } catch (InterruptedException ex1) {
                    Thread.currentThread().interrupt();
                }
                if (!acquired) {
                    throw new IllegalStateException("Unable to write to the Network Port");
                } else {
                    display.println("Link re-acquired.  Attempting to resend text.");
                    try {
                       outputStream.write(data);
                    } catch (IOException ex1) {
                        throw new IllegalStateException("Unable to write to the Network Port");
                    }
                }
            }
        // At most the first 50 bytes are logged in hex, so a 120-byte message shows 50 bytes while
        // its full length of 120 is still printed; the return value is always 0.
        linkDisplay.println("Networkd data sent: " + data.length + "bytes: " + Hex.toHexString(data, 0, data.length < 50 ? data.length : 50));
        return 0;
    }

    /**
     * Releases and re-acquires the link, retrying until timeout, while a
     * stand-by dialog is shown for 'displayedTime' milliseconds. If the link
     * can't be re-acquired, the user is asked to reconnect the hardware.
     *
     * @param message
     * @return
     * @throws java.lang.InterruptedException
     */
   @Override
    public boolean reacquireLink(String message, int initialDelay, long  timeout) throws InterruptedException {
        boolean result = false;
        try {
            // Captured before releaseLink, which sets activePortal to null; without this copy
            // every retry would call acquireLink(null) and fail.
            Portal<?> lastPortal = activePortal;
            while (true) {
                display.println("attempting to reacquire Netwrok port... (" + timeout + " ms)");
                long startTime = System.currentTimeMillis();
                long exitTime = startTime + timeout;
                // The stand-by dialog covers the longer of the two waits, so timeout 4000 with
                // initialDelay 0 shows it for 4000 ms.
                long displayedTime = Math.max(timeout, initialDelay);
                MasterTask.getInstance().showStandByDialog(message, displayedTime);
                close();
                releaseLink();
                if(initialDelay != 0) {
                    display.println("Waiting " + initialDelay + "[ms] for AMW007 to restart");
                    Thread.sleep(initialDelay);
                }
                long currentTime;
                // Time is checked only after an attempt, so at least one acquire is tried even
                // with a zero timeout; each failure releases the link and sleeps 1000 ms before
                // the next try.
                do {
                    ErrorCode acquireError = acquireLink(lastPortal);
                    if (acquireError == null) {
                        // open always returns true, so any acquire that returns no error ends the
                        // loop with success.
                        result = open(lastPortal);
                    } else {
                        display.println("unable to acquire Link.  " + acquireError.toString());
                        close();
                        releaseLink();
                        Thread.sleep(1000);
                    }
                    currentTime = System.currentTimeMillis();
                } while (!result && currentTime < exitTime);
                long elapsedTime = currentTime - startTime;
                display.println("returning :" + result + ": in " + elapsedTime + " ms.");
                MasterTask.getInstance().disposeStandByDialog();
                if (result) {
                    return result;
                }

                display.println("Couldn't reconnect.  Asking user to reconnect hardware...");
                Object[] options = {"Try Again", "Abort Programming"};
                String reconnectMessage = "CFM has lost its connection to your equipment." + MasterTask.NEW_LINE
                        + "To continue: please disconnect your computer from your mount, then" + MasterTask.NEW_LINE
                        + "reconnect it to the mount, and then press Try Again." + MasterTask.NEW_LINE
                        + "Press Abort to give up.";
                int reconnectionResult = JOptionPane.showOptionDialog(null,
                        reconnectMessage,
                        "Warning",
                        JOptionPane.DEFAULT_OPTION,
                        JOptionPane.WARNING_MESSAGE,
                        null, options, options[0]);

                // If 'Try Again' was not selected, give up.
                if (reconnectionResult != 0) {
                    break;
                }
                display.println("User told us to Try Again....");
            }
            display.println("User choose to abort programing");
        } finally {
            // Runs on every exit, including interrupts, so the stand-by dialog never stays on
            // screen.
            MasterTask.getInstance().disposeStandByDialog();
        }
        return result;
    }

    private void saveActivePortal() {
        // save the detected TCP/IP address in config for future use
        if ("True".equalsIgnoreCase(config.getProperty("UpdateDefaultsUponDiscovery"))) {
            InetSocketAddress addr = (InetSocketAddress) activePortal.getPortal();
            // Stored as the numeric host address and the port as text, the same two properties
            // newSocketFromDefaults parses.
            String ipAddress = addr.getAddress().getHostAddress();
            String ipPort = Integer.toString(addr.getPort());

            config.setProperty("DefaultIpAddress", ipAddress);
            config.setProperty("DefaultIpPort", ipPort);
        }
}

    private InetSocketAddress getBroadcast(int timeOut) throws IOException, SocketTimeoutException {
            display.println("Waiting for WiFi module broadcast...");
            // Throws SocketTimeoutException when nothing is heard within timeOut, which
            // newSocketFromHeartBeat reports separately from other IOExceptions.
            return NetworkBroadcastListener.getSocketAddress(timeOut);
    }
}
