package cfm.devicetask;

import cfm.DeviceController;
import cfm.MasterTask;
import cfm.device.AuxNexStarPlusHC;
import cfm.device.AuxStarSenseHC;
import cfm.device.BridgingAuxBusDevice;
import cfm.device.PlusDevice;
import cfm.message.PlusMessage;

import crc.Crc16;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.swing.JOptionPane;

import org.derik.util.ErrorCode;
import org.derik.util.Hex;
import org.derik.util.Unsigned;

import version.PlusVersion;

public class ProgramPlusTask extends PlusTask<ErrorCode, Integer> {

    private final File file;// full file path for package file
    private short minWriteSize;
    private int eraseBlockSize;
    private int maxDataSize;

    BufferedInputStream inBuffer;

    public ProgramPlusTask(final PlusDevice device, final File file) {
        if (device == null || file == null) throw new IllegalArgumentException();
        this.device = device;
        this.file = file;
        display = MasterTask.getInstance().getDisplay();
        link = device.getLink();
    }

    @Override
    protected ErrorCode doInBackground() throws Exception {
        final ErrorCode retValue = new ErrorCode();
        final Crc16 crc = new Crc16();
        MasterTask.getInstance().displayProgress(0);// make sure the progress bar is shown
        // listen to this link
        link.addMessageListener(this);

        // get version info
        if (device.getBootVersion().asInt() == 0) {
            display.println("requesting boot version");
            if (!updateBootVersion(retValue)) {
                display.println("aborting update - unknown version");
                return retValue;
            }
        }

        // get write block info
        if (!requestBlockInfo()) {
            // A failed BlockInfo request is retried once.
            if (!requestBlockInfo()) return new ErrorCode("Could not acquire BlockInfo");
        }

        // The params come from the reply accepted by requestBlockInfo.
        final ByteBuffer replyBuffer = ByteBuffer.wrap(reply.params);
        replyBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // The BlockInfo parameters are little-endian: a 2-byte write size, a 4-byte erase block
        // size, then a 2-byte maximum data size.
        minWriteSize = replyBuffer.getShort();
        eraseBlockSize = replyBuffer.getInt();
        maxDataSize = replyBuffer.getShort();

        /**
         * determine the appropriate maxDataSize to use in programming the device
         * take the minimum of 1) maxDataSize from device, 2) maximum configured
         * in config file, and 3) the maximum allowed for the connection
         * protocol
         */
        final int devicePacketSize = device.requiresSmallPackets();
        final int linkPacketSize = link.getMaximumPacketSize();
        int packetSize;

        // A value of 0 or less means no limit. Example: device 64 and link 0 gives 64. Both unset
        // gives 0, which leaves maxDataSize as reported by the device.
        if (linkPacketSize > 0 && devicePacketSize > 0) {//both set
            packetSize = Math.min(devicePacketSize, linkPacketSize);
        } else {//one or both unset
            packetSize = Math.max(devicePacketSize, linkPacketSize);
            packetSize = Math.max(packetSize, 0);
        }
        if (packetSize > 0 && maxDataSize > packetSize)
            maxDataSize = packetSize;

        final String configPacketSizeString = MasterTask.getInstance().getConfig().getProperty("PacketSize", "0");
        int configPacketSize;
        try {
            configPacketSize = Integer.parseInt(configPacketSizeString);
        } catch (NumberFormatException e) {
            display.println("WARNING: ignoring un-parseable data found for PacketSize in the config file.");
            // -1 fails the > 0 test below, so an unparseable value is simply ignored.
            configPacketSize = -1;
        }
        if (configPacketSize > 0 && configPacketSize < maxDataSize) {
            display.println("INFO: using packetsize specified in the config file");
            maxDataSize = configPacketSize;
        }

        // Example: minWriteSize 6 gives lcm(6, 8) = 24, so a maxDataSize of 250 is cut to 240
        // below.
        final int lcm = leastCommonMultiple(minWriteSize, 8);// 8 is the size of the encryption bucket
        // An LCM larger than maxDataSize would round maxDataSize down to 0, and then no data
        // packet could make progress.
        if (lcm == 0 || lcm > maxDataSize) {
            final String errorMessage = new StringBuilder("The minWriteSize (")
                    .append(minWriteSize).append(" bytes) and the maxDaxData size (")
                    .append(maxDataSize).append(" bytes) are incompatible with the ecryption bucket size")
                    .append(" (8 bytes). Check these values in the boot loader and")
                    .append(" the config file.  Programming aborted.").toString();
            display.println(errorMessage);
            // The link is closed before throwing, because programming never started.
            link.close();
            throw new IllegalArgumentException(errorMessage);
        }

        // ensure maxdatasize is a multiple of LCM (minWriteBytes,8)
        maxDataSize = maxDataSize - (maxDataSize % lcm);

        // prepare the file for access
        try {
            inBuffer = new BufferedInputStream(new FileInputStream(file));
        } catch (FileNotFoundException ex) {
            display.println("File not found" + file.getPath());
            throw new IllegalArgumentException(ex);
        }

        /**
         * Pad the package data so that the image after the 16 byte header is an
         * exact multiple of minWriteSize in length. The padding bytes are zero.
         */
        int fileLength = (int) file.length();

        if (fileLength < 34) {
            display.println("file is not a valid .cfm file");
            closeFiles();
            throw new IllegalArgumentException("file is not a valid .cfm file");
        }

        int pkgLength = fileLength - 16;// length of image excluding header
        // minWriteSize cannot be zero here: a zero value makes the LCM 0, and the check above
        // aborts on that.
        int overage = pkgLength % minWriteSize;
        if (overage != 0) {
            pkgLength += (minWriteSize - overage);
        }
        // Example: a 1000-byte file with minWriteSize 64 gives an image of 984 bytes, overage 24,
        // padded to 1024. The array is then 1040 bytes. The padding bytes stay zero because the
        // array is freshly allocated.
        final byte[] pkgData = new byte[pkgLength + 16];// a full multiple of minWriteSize

        try {
            // The array is longer than the file, so any count other than the exact file length is
            // treated as a failed read.
            if (fileLength != inBuffer.read(pkgData)) {// read the file into the buffer. Remaining bytes are zero filled.
                display.println("error reading file: " + file.getPath());
                closeFiles();
                throw new IllegalArgumentException("error reading file: " + file.getPath());
            }
        } catch (IOException ex) {
            display.println("can't read file contents: " + file.getPath());
            retValue.add("can't read from file called " + file.getPath());
            closeFiles();
            throw new IllegalArgumentException(ex);
        }
        closeFiles();

        /**
         * Read the header info and validate package file
         */

        ByteBuffer fileBuffer = ByteBuffer.wrap(pkgData);
        fileBuffer.order(ByteOrder.LITTLE_ENDIAN);
        fileBuffer.rewind();
        byte firstByte = fileBuffer.get();
        byte secondByte = fileBuffer.get();
        // skip ahead to the 0xFF 0xFF marker
        while (firstByte != -1 || secondByte != -1) {
            firstByte = secondByte;
            secondByte = fileBuffer.get();
        }
        // The fields after the marker take 14 bytes (CRC 2, version 4, start address 4, type 2,
        // reserve 2). When the marker is at offset 0, they end exactly at offset 16, where the
        // image starts.
        final short fileCRC = fileBuffer.getShort();
        final PlusVersion minCFMVersion = new PlusVersion(fileBuffer.getInt());
        final int fileStartAddress = fileBuffer.getInt();
        int imageType = fileBuffer.getShort();
        final short reserveBits = fileBuffer.getShort();

        display.println("package file says:  minimum CFM version = " + minCFMVersion);

        if (minCFMVersion.greaterThan(MasterTask.getCfmVersion())) {
            final String errorMessage = "CFM Version Violation.  This package file requires at least version " + minCFMVersion;
            display.println(errorMessage + "   **********************************************************");
            JOptionPane.showMessageDialog(null, errorMessage);
            throw new IllegalStateException("CFM Version Violation");
        }
        if (minCFMVersion.lessThan(new PlusVersion(2, 9, 2222)) && ((file.getName().toLowerCase().contains("alpha") || imageType == 1 || imageType == 2) && (device.getName().equalsIgnoreCase("NexStar+") || device.getName().equalsIgnoreCase("StarSense HC")))) {
            display.println("Old AlphaFont package or old application or old Bootloader package file detected.  " + file.getName() + "     minCFMVersion = " + minCFMVersion + "  ***************************************************************");
            JOptionPane.showMessageDialog(null, "CFM has detected a package from an old version of the build tool." + System.lineSeparator() + "If your hardware was built after June 2021, then proceeding could render your device inoperable." + System.lineSeparator() + "Download the latest package files automatically by unchecking the Work Offline item in the Options menu." + System.lineSeparator() + "If you continue to see this error after downloading the current files, contact Vendor technical support." + System.lineSeparator() + "The file that caused the problem was : " + file.getName());
            throw new IllegalStateException("Package File is Old Violation");
        }
        // deal with legacy alpha / bootloader CFM file
        if (minCFMVersion.version == 0) {
            display.println("WARNING: .CFM file created before April 30.  Converting file.");
            if (imageType == 1) imageType = 0xff;
        }

        // calculate the true boot load address if this is a bootloader package file.
        int executableStartAddress = 0;// only used if this is a bootloader package
        if (imageType == 1) {
            // When reserve bit 0 is set, the start address is read from absolute offset 532 of the
            // package. Otherwise it is the load address plus the 16-byte header.
            if ((reserveBits & 0x01) == 1) {
                fileBuffer.position(532);// beginning of executable code
                executableStartAddress = fileBuffer.getInt();
                fileBuffer.position(16);// set pointer back to the beginning of the content section
            } else {
                executableStartAddress = fileStartAddress + 16;
            }
        }

        // The CRC runs from byte 4 to the real file length, so the zero padding is never included.
        // When the marker sits at offset 0, the stored CRC is at bytes 2-3, so starting at 4
        // leaves both the marker and the CRC out.
        final int computedCrc = crc.computeCrc(pkgData, 4, fileLength - 4);
        if (computedCrc != fileCRC) {
            final String text = "ERROR: CRC does not match file Image info: " + file.getName();
            display.println(text);
            JOptionPane.showMessageDialog(null, file.getName() + ", downloaded from software.vendor.example, is defective.  "
                + " Please inform Vendor Technical Supprot at " + "support@vendor.example.  Thank you.", "CRC ERROR", JOptionPane.ERROR_MESSAGE);
            throw new IllegalStateException(text);
        }
        display.println("Loading Pacakge type: " + imageType);

        // prepare the message buffers
        final byte[] message = new byte[maxDataSize + 3];
        ByteBuffer messageBuffer = ByteBuffer.wrap(message);
        messageBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // instruct the device to prepare for a new package
        messageBuffer.put((byte) 5);
        messageBuffer.putInt(fileStartAddress);
        messageBuffer.putInt(pkgLength);
        request = new PlusMessage(message, 0, 9);
        link.sendMessage(request);

        waitForReply(250);// Wait 250 ms for the initial reply message from the motor controller

        if (reply == null) {// the motor controller did not reply within the timeout
            display.println("did not get reply to Program Start");
            throw new IllegalStateException("did not get reply to program start");
        }
        if (!request.equals(reply)) {
            display.println("Returned parameters on Program Op request did not match");
            throw new IllegalStateException("Returned parameters on Program Op request did not match");
        }

        display.println("Erasing Memory...");

        /**
         * Issue the erase memory command. A 0 erase code asks the device to
         * erase the memory pages touched by the incoming data packets.
         */
        message[0] = 0x06;
        message[1] = 0;// send a 0 erase code for erasing mempages touched by incoming packets
        message[2] = 0;
        request = new PlusMessage(message, 0, 3);
        link.sendMessage(request);

        fileBuffer.position(16);// move to the beginning of the actual image in fileBuffer
        boolean allDataSent = false;
        // This starts at -1 so the first increment makes packet 0, matching the serial numbers the
        // device reports.
        int packetCount = -1;// keep track of which packet being sent.
        int eraseDelay = 1200;// extra wait for the first reply while memory is erased

        while (!allDataSent) {
            packetCount++;

            /**
             * fileBuffer.position returns the number of bytes read so far
             * (including the 16 byte header); use it to report programming
             * progress.
             */
            setProgress(100 * fileBuffer.position() / pkgLength);
            int retries = 3;
            while (retries > 0) {// data packet retry loop
                // Each pass waits for the device to ask for the next packet. After the last
                // packet, the next reply is instead the CRC acknowledgement handled below.
                final ErrorCode error = waitForReply(2600 + eraseDelay, 3);
                eraseDelay = 0;// only the first wait covers the erase

                if (isCancelled() || isTerminated) {
                    final String exitString = (isTerminated ? "terminated." : "cancelled.");
                    display.println("Programming " + exitString + " ...Memory is corruptted!");
                    System.out.println("Programming " + exitString + " ...Memory is corruptted!");
                    retValue.add(error);
                    retValue.add("Programming " + exitString + " ...Memory is corruptted!");
                    return retValue;
                }
                if (reply == null) {// problem - no reply within the defined timeout
                    // A timeout resends the last request. The third timeout in a row aborts.
                    retries--;
                    if (retries == 0) {
                        final String text = "Correct response not received within 5 attempts for packet #" + packetCount;
                        display.println(text);
                        throw new IllegalStateException(text);
                    }
                    display.println("No message recieved within timeout for packet #" + packetCount + ".  Sending attmept #" + (5 - retries) + ".");

                    if (link.sendMessage(request) != 0) {
                        System.out.println("Unable to write to the link");
                        display.println("write failure during attempted resend original message");
                        return new ErrorCode(link.getType() + " Link can not send");
                    } else {
                        continue;
                    }
                }

                // Only a REQUEST (type 2) whose first parameter is 1 asks for data. Any other
                // reply uses up a retry without a resend.
                if (reply.type != 2 || reply.params == null || reply.params[0] != 0x01) {
                    final String text = "Message recieved for packet #" + packetCount + " was not REQUEST Data";
                    display.println(text + ":  " + Hex.toHexString(reply.getData()));
                    retries--;
                    if (retries == 0) {
                        display.println("Ran out of retries on packet not Data");
                        throw new IllegalStateException(text);
                    }
                    continue;
                }

                if (!device.supportsSerialization) {
                    break;
                }

                /**
                 * If serialization is supported, the plus MC returns the serial
                 * number of the segment it wants next. Normally this is packetCount.
                 *
                 * If it is packetCount - 1, resend the same packet again.
                 *
                 * If it is less than packetCount - 1, ignore it and wait again.
                 *
                 * If it is greater than packetCount, throw an exception.
                 */
                final int packetNumber = Unsigned.toIntLE(reply.params, 1, 2);// number returned by the MC
                // The request field still holds the previous data packet here, because it is only
                // reassigned after this loop. These continue branches leave retries unchanged.
                if (packetNumber == packetCount - 1) {
                    // resend the previous packet
                    display.println("Resending previous packet,  #" + packetNumber + ", by request");
                    link.sendMessage(request);
                    continue;
                } else if (packetNumber < packetCount - 1) {// else if it is less than the previous packet, ignore
                    display.println("Recieved Request for packet #" + packetNumber + " when expecting " + packetCount + ".  Silently ignored.  Wating again...");
                    continue;
                } else if (packetNumber > packetCount) {// else if it is greater than packetCount throw an exception.  packetNumber should be == packetCount
                    final String text = "Recieved reuqest for packet #" + packetNumber + " but I have only sent " + packetCount + "packets.";
                    display.println(text);
                    throw new IllegalStateException(text);
                } else {// packetNumber == packetcount, so send the next packet as normal
                    break;
                }
            }// end of while retries

            if (packetCount == 0) {
                display.println("Programming...");
            }

            // start constructing the message to send
            int numBytes = fileBuffer.remaining();
            // The image length is padded to a multiple of minWriteSize, and maxDataSize is a
            // multiple of the LCM. So every chunk, including a short last one, is a whole number
            // of write units. An image of exactly N full chunks ends on a full chunk.
            if (numBytes <= maxDataSize) {
                allDataSent = true;
            }
            if (numBytes > maxDataSize) {
                numBytes = maxDataSize;
            }

            message[0] = 0x01;// first byte of data packet is 1
            if (device.supportsSerialization) {
                // add two byte serialization number - packet # - to keep data ordered during flash write.
                message[1] = (byte) (packetCount & 0xff);// LSB
                message[2] = (byte) ((packetCount >> 8) & 0xff);// MSB
                fileBuffer.get(message, 3, numBytes);
            } else {
                fileBuffer.get(message, 1, numBytes);
            }
            request = new PlusMessage(message, 0, numBytes + (device.supportsSerialization ? 3 : 1));
            link.sendMessage(request);
        }// end of while !allDataSent

        /**
         * All the package file has been sent. Now we are waiting for the
         * bootloader to validate the CRC.
         */
        display.println("Package sent.  Waiting for CRC validation.");
        // Example: a 200000-byte image waits 1000 + 2000 = 3000 ms. Type 0x21 always waits 25 s.
        int waitDelay = 1000 + (pkgLength / 100);
        if (imageType == 0x21) {
            waitDelay = 1000 * 25;
        }
        waitForReply(waitDelay, 0);
        if (reply == null) {
            display.println("Didn't recieve CRC confirmation message");
            throw new IllegalStateException("Didn't receive CRC confirmation message");
        }
        if (reply.type != 6) {
            display.println("Reply to final DATA message was not ACKNOWLEDGE... Device memory is probably corrupted!");
            display.println("Reply:  " + reply);

            throw new IllegalStateException("Reply to FINAL DATA message was not ACKNOWLEDGE");
        }
        setProgress(99);
        display.println("Bootloader reports package is verified.");

        // if this is an application package, record the new application version
        if (imageType == 2) {
            // The new application version comes from the file name, not from the device.
            device.setAppVersion(PlusVersion.fromFileName(file.getName()));// get info from file name
            DeviceController.INSTANCE.refreshDeviceDisplay();
            setProgress(100);
        }

        // if this is a bootloader, restart boot loader
        if (imageType == 1) {
            display.println("Attempting connection to new bootloader...");

            // The buffer is rewrapped so the restart command is written from offset 0. It is 7
            // bytes: 0x02, 0x07, the 4-byte address and the update code.
            messageBuffer = ByteBuffer.wrap(message);
            messageBuffer.order(ByteOrder.LITTLE_ENDIAN);

            messageBuffer.put((byte) 0x02);// message code for Function Call
            messageBuffer.put((byte) 0x07);// code for restart, boot loader

            // executable start address of the new boot loader
            messageBuffer.putInt(executableStartAddress);

            byte updateCode = link.getBootUpdateCode();
            if (device instanceof AuxNexStarPlusHC || device instanceof AuxStarSenseHC) {
                updateCode = (byte) 0x83;
            }

            messageBuffer.put(updateCode);
            display.println("Sending boot restart command with boot update code: " + updateCode);

            request = new PlusMessage(message, 0, 7);
            link.sendMessage(request);

            // give the new boot loader time to start before listening for its sync signal
            Thread.sleep(700);

            if (device instanceof BridgingAuxBusDevice) {
                final BridgingAuxBusDevice baDevice = (BridgingAuxBusDevice) device;
                link.reacquireLink("Switching to new boot loader...", 1000, 10000);//delay 1000ms, retry for 10000ms
                baDevice.resetBridgeBaudRate();
            }

            // Any reply within 3 s counts as the sync signal. It is acknowledged up to three
            // times, until the device stops sending.
            waitForReply(3000, 0);
            if (reply != null) {
                display.println("Receiving sync signal from new bootlaoder");
                // and hit that sync signal with an ACKNOWLEDGE response
                int retries = 3;
                while (retries > 0) {
                    retries--;
                    final byte[] acknowledgeMessage = new byte[1];
                    acknowledgeMessage[0] = 0x06;// Message ID for Acknowledge
                    request = new PlusMessage(acknowledgeMessage);
                    // Clearing the cached reply and the queue keeps an earlier sync message from
                    // being taken as the answer to this acknowledgement.
                    link.setMessage(new PlusMessage());//clear the cached reply
                    messageQueue.clear();// in case there is something in the queue
                    link.sendMessage(request);
                    waitForReply(600, 0);
                    if (reply == null) {// This is what we want
                        break;
                    } else {
                        display.println("received unexpected data.   " + reply);
                    }
                }

                // After a sync, a failed version read returns the errors. Without a sync, the same
                // failure throws instead.
                if (updateBootVersion(retValue) == false) {
                    display.println("Could not read version information.");
                    link.close();
                    return retValue;
                }
            } else {
                display.println("New bootloader did not send sync signal...");
                display.println("Testing boot loader veresion");
                if (updateBootVersion(retValue) == false) {
                    display.println("Could not read version information.");
                    link.close();
                    throw new IllegalStateException("Bootloader did not restart...");
                }
            }
        }// end of if this is a bootloader, restart boot loader

        setProgress(100);
        display.println("Package Installed");
        // Success returns null. Failures return a non-null ErrorCode or throw.
        return null;
    }

    /**
     * A close failure is rethrown as IllegalStateException. When called from a catch block, this
     * replaces the exception being handled.
     */
    private void closeFiles() {
        try {
            if (inBuffer != null) {
                inBuffer.close();
            }
            display.println("Closed: " + file.getName());
        } catch (IOException ex) {
            display.println("Can't close the input package file" + file.getPath());
            throw new IllegalStateException(ex);
        }
    }

    /**
     * A slow and dumb lowest common multiple implementation.
     */
    int leastCommonMultiple(final int a, final int b) {
        if (a == 0 || b == 0) {
            return 0;
        }
        final int largest, smallest;
        final int absA = Math.abs(a);
        final int absB = Math.abs(b);
        if (absA > absB) {
            largest = absA;
            smallest = absB;
        } else {
            largest = absB;
            smallest = absA;
        }
        int multiple = largest;
        while (multiple % smallest != 0) {
            multiple += largest;
        }
        return multiple;
    }

    /**
     * Call after done processing, success or failure
     */
    @Override
    protected void finish() {
        // This removes the listener that doInBackground adds at its start.
        link.removeMessageListener(this);
    }

    /**
     * The cached reply and queue are cleared first, so only an answer to this request is seen. A
     * valid BlockInfo is a DATA reply (type 1) of length 13.
     */
    private boolean requestBlockInfo() {
        final byte[] message = new byte[2];

        message[0] = 2;// Request
        message[1] = 3;// request write block info
        request = new PlusMessage(message);
        link.setMessage(new PlusMessage());//clear the cached reply
        messageQueue.clear();// in case there is something in the queue
        link.sendMessage(request);// send the packet to the Plus Device

        waitForReply(250, 2);
        if (reply == null) {
            display.println("Could not acquire write block info");
            return false;
        }
        if (reply.type != 1) {
            display.println("Repsonse to REQUEST BlockInfo was not DATA");
            return false;
        }
        if (reply.length != 13) {
            display.println("Response to REQUEST BlockInfo was not BlockInfo");
            return false;
        }
        return true;
    }

    /**
     * Makes two attempts of 220 ms each. On failure the stored boot version is left unchanged. On
     * success, the version is the first 4 parameter bytes, little-endian, and setSerialization
     * runs between two 50 ms pauses.
     */
    private boolean updateBootVersion(final ErrorCode retValue) throws InterruptedException {
        int retries = 2;
        while (retries != 0) {
            display.println("requesting boot version.  retries: " + retries);
            // set up and transmit request version message
            final byte[] requestVersionBytes = new byte[2];
            requestVersionBytes[0] = 2;// Request = 2
            requestVersionBytes[1] = 2;// request version = 2
            request = new PlusMessage(requestVersionBytes);
            link.setMessage(new PlusMessage());// clear the cached reply
            messageQueue.clear();// in case there is something in the queue
            link.sendMessage(request);
            final ErrorCode error = waitForReply(220, 0);
            if (error != null) {
                retValue.add(error, "Error seeking Boot loader");
                retries--;
                continue;
            }
            if (reply.type != 1 || reply.params.length < 4) {
                retValue.add(": Response to REQUEST_VERSION was not DATA" + " and/or not long enough" + NEW_LINE + "Reply: " + reply + "  Retries remaining " + retries);
                retries--;
            } else {
                break;
            }
        }
        if (retries == 0) {
            retValue.add("All retries exhausted on this portal.");
            display.println(retValue.toString());
            return false;
        }
        device.setBootVersion(new PlusVersion(Unsigned.toIntLE(reply.params, 0, 4)));
        display.println("Device found. Boot Version: " + device.getBootVersion());
        DeviceController.INSTANCE.refreshDeviceDisplay();// update the display of the device listed

        Thread.sleep(50);
        setSerialization();
        Thread.sleep(50);
        return true;
    }
}
