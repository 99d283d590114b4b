/*
 * Runs a background thread that reads a connected socket and hands each burst of received bytes to
 * the owning link, stamping the time of every loop pass into a 16-slot ring. The link calls start,
 * waits on lock until isRunning turns true, and later stops the thread with terminate or
 * terminateAndWait, which interrupt it. When the stream ends or a read fails, the thread closes
 * and releases the link itself.
 */
package cfm.link;

import cfm.MasterTask;
import cfm.viewer.MultiViewer;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.derik.util.ExceptionStrings;

/*
 * Reads data from a network socket and distributes it to the link.
 */
class NetworkMonitor implements Runnable {
    /**
     * One byte from the blocking read plus at most 1049 available bytes, so a read never passes
     * the end of the buffer.
     */
    private static final int BUFFER_SIZE   = 1050;

    /**
     * Socket read timeout in milliseconds; it bounds how long the thread takes to notice an
     * interrupt.
     */
    private static final int READ_TIMEOUT  = 10;

    long[]               timeArray = new long[16];
    /**
     * Wraps 0 to 15 through the mask in starvationCheck, so after slot 15 the next write goes to
     * slot 0.
     */
    volatile int         index = 0;
    long                 lastTime;

    private Thread       runningThread = null;
    volatile boolean     isRunning = false;

    /**
     * Used for both handshakes: run notifies it on start and on an interrupt-driven exit, and
     * terminateAndWait waits on it.
     */
    public final Object  lock = new Object();

    private final InputStream inputStream;

    private final MultiViewer display = MasterTask.getInstance().getDisplay();

    private final Link   link;

    NetworkMonitor(Link link, Socket socket) throws IOException {
        this.link = link;
        this.inputStream = socket.getInputStream();
        socket.setSoTimeout(READ_TIMEOUT);
    }

    /**
     * Creates and starts a thread that executes run(), using the thread
     * factory supplied by the link.
     *
     * @return
     */
    NetworkMonitor start() {
        runningThread = link.getMonitorThreadFactory().newThread(this);
        runningThread.start();
        return this;
    }

    @Override
    public void run() {
        int count;
        isRunning = true;

        // Wakes acquireLink, which is waiting for isRunning before it sends anything.
        synchronized(lock) {lock.notifyAll();}

        lastTime = System.currentTimeMillis();

        byte[]   data = new byte[BUFFER_SIZE];
        display.println("Network Monitor is running...-------->>>>-------->>>>--------->>>>");
        try {
            while (true) {
                try {
                    // Data arriving within every read timeout never reaches the timeout path, so
                    // an interrupt leaves through it from here.
                    if (runningThread.isInterrupted())
                        throw new SocketTimeoutException();
                    count = inputStream.read(data, 0, 1);
                    starvationCheck();
                    if (count < 1)
                        exitByEndOfFile();
                } catch(SocketTimeoutException e) {
                    starvationCheck();
                    if (runningThread.isInterrupted()) {
                        isRunning = false;
                        synchronized(lock) {lock.notifyAll();}
                        return;
                    } else {
                        continue;
                    }
                }
                int available = inputStream.available();
                if (available >= BUFFER_SIZE)
                    available = BUFFER_SIZE - 1;    // keeps the read within the buffer
                // The byte already read sits at index 0, so the rest is read from index 1. For
                // example, 3 available bytes give count 3 and a copy of 4 bytes is passed on.
                count = inputStream.read(data, 1, available);
                if (count != available) {
                    display.println("tried to read " + available + "bytes but only recieved " + count);
                    if (count == -1)
                        exitByEndOfFile();
                }
                ((AbstractLink)link).distributeLinkData(Arrays.copyOf(data, count+1));
            }
        } catch(Exception ex) {
            String s = ExceptionStrings.traceToString(ex);
            display.println("Network Monitor RunTime Exception. " + ex + "\r\n" + s);
        }
        display.println("Netowrk monitor thread exits....  <<<----------<<<<-----------<<<<-----");
        // isRunning is cleared before releaseLink, so the link's terminateAndWait on this same
        // monitor returns at once instead of waiting on its own thread.
        isRunning = false;
        link.close();
        link.releaseLink();
    }

    private void starvationCheck() {
        long time = System.currentTimeMillis();
        timeArray[index] = time;
        index++;
        index &= 0x0f;
        int deltaTime = (int) (time - lastTime);
        lastTime = time;
        // A gap of more than 100 ms between two loop passes is reported, for example two stamps
        // 150 ms apart.
        if (deltaTime > 100) {
            display.println("network monitor thread blocked " + deltaTime + "milliseconds at timeIndex = " + index);
        }
    }

    void terminate() {
        if (isRunning) {
            display.println("Network Monitor recieved termination request.  Sending Interrupt.");
            runningThread.interrupt();
        }
    }

    void terminateAndWait() {
        terminate();
        try {
            synchronized(lock) {
                while (isRunning) {
                    // The wait is timed, so isRunning is rechecked every 11 ms; this also covers
                    // the exit path after an exception, which clears the flag without notifying
                    // lock.
                    lock.wait(READ_TIMEOUT + 1);
                }
            }
        } catch (InterruptedException ex) {
            display.println("inttreupted while waiting for monitor to shut down");
            Thread.currentThread().interrupt();
        }
    }

    private void exitByEndOfFile() {
        // Exit by end of File.
        throw new IllegalStateException("Netowrk Monitor reached End of File.");
    }
}
