package cfm.devicetask;

import cfm.MasterTask;
import cfm.device.AuxBusDevice;
import cfm.device.Device;
import cfm.link.AuxBusCommander;
import cfm.message.AuxBusMessage;
import cfm.message.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.derik.util.ErrorCode;
import org.derik.util.ExceptionStrings;
import org.derik.util.Hex;
import org.derik.util.Unsigned;

public class ProgramPic18Task extends DeviceTask<ErrorCode, Integer> {

	File file;
	Device device;
	final int auxAddress;
	boolean sendEmpty;

	byte startOfProgrammingCommand, sendDataCommand, exitBootCommand;

	public ProgramPic18Task(Device device, File file, int auxAddress) {
		if (device == null || file == null)
			throw new IllegalArgumentException();
		this.device = device;
		this.file = file;
		this.auxAddress = auxAddress;
		this.display = MasterTask.getInstance().getDisplay();
		this.link = device.getLink();

		startOfProgrammingCommand = (byte) 0x86;
		sendDataCommand = (byte) 0x87;
		exitBootCommand = (byte) 0x88;
		sendEmpty = true;
	}

	@Override
	ErrorCode doInBackground() {
		ErrorCode result = new ErrorCode();
		display.println("Task for programming Pic18 begins on address: "
				+ auxAddress + " using file " + file);
		MasterTask.getInstance().displayProgress(0);
		link.addMessageListener(this);

		int[] pkgData = null;

		try {
			// The fill value 256 lies outside the byte range, so addresses never written by the
			// file stay distinguishable from real 0xff data.
			pkgData = readInHexFile(file, 256);
		} catch (IOException ex) {
			display.println("unable to read data from package file: " + file
					+ NEW_LINE + ExceptionStrings.traceToString(ex));
		}

		if (pkgData == null) {
			String errorMessage = "package data was null.  returning without programming";
			display.println(errorMessage);
			result.add(errorMessage);
			return result;
		}

		// find the last address holding data; unfilled bytes become 0xff.
		int lastAddress = 0;
		for (int i = 0; i < 65536; i++) {
			if (pkgData[i] != 256)
				lastAddress = i;
			else
				pkgData[i] = 255;

		}

		// This rounds up to the last byte of a 64-byte block, e.g. 0x1234 becomes 0x123F. The
		// value is odd, so the last pair sent is lastAddress-1 and lastAddress.
		lastAddress = (lastAddress | 63);

		byte[] sopData = { startOfProgrammingCommand };
		sendAuxMessage(sopData);
		try {
			reply = waitForReply(250);
		} catch (InterruptedException ex) {
			String errorMessage = "programmer interrupted waiting for reply to SOP";
			display.println(errorMessage);
			result.add(errorMessage);
			return result;
		}

		setProgress(0);
		// we are writing 2 bytes at a time.
		int byteAddress, verifyRetries = 0;
		// The loop never goes past 65535 for byteAddress+1, because lastAddress is at most 65535
		// and byteAddress stays even.
		loop: for (byteAddress = 0; byteAddress < lastAddress; byteAddress += 2) {
			// The boot loader is addressed by 16-bit word, e.g. byte 0x1234 becomes word 0x091A,
			// with MSB 0x09 and LSB 0x1A.
			int wordAddress = (byteAddress / 2);
			byte wordAddressMsb = (byte) (wordAddress / 256);
			byte wordAddressLsb = (byte) (wordAddress & 255);

			byte byte0 = (byte) pkgData[byteAddress];
			byte byte1 = (byte) pkgData[byteAddress + 1];

			// if the data is all 0xff, skip it.
			if( !sendEmpty )
				if (byte0 == (byte) 255 && byte1 == (byte) 255)
					continue loop;

			try {
				byte[] data = { sendDataCommand, wordAddressMsb,
						wordAddressLsb, byte0, byte1 };
				sendAuxMessageAndGetReply(data);
			} catch (InterruptedException ex) {
				String errorMessage = "programmer interrupted at byte address "
						+ byteAddress;
				display.println(errorMessage);
				result.add(errorMessage);
				return result;
			}

			if (reply == null) {
				display.println("no reply to program data request at byte Address "
						+ byteAddress
						+ " = 0x"
						+ Hex.toHexString((byte) (byteAddress >> 8))
						+ Hex.toHexString((byte) byteAddress));

				Message badMessage = link.getMessage();
				byte[] replyBytes = badMessage.getData();
				display.println("message in buffer was "
						+ Hex.toHexString(replyBytes));

				display.println("data on device is corrupted");

				String errorMessage = "no valid reply from boot loader at byte address "
						+ byteAddress;
				display.println(errorMessage);
				result.add(errorMessage);
				return result;
			}

			// On response code 7, the step back by 2 and the loop's step forward by 2 resend the
			// same pair, up to 4 times in a row, as robustSend tries a send.
			if (!bootLoaderReportsSuccess()) {
				// if this is a verification failed error retry.
				if (extractResponseCode() == 7 && verifyRetries++ < 4) {
					// re-try the same address on the next pass
					byteAddress -= 2;
				} else {
					String errorMessage = "Verify failure at byte Address: "
							+ byteAddress;
					display.println(errorMessage);
					result.add(errorMessage);
					return result;
				}
			} else {
				verifyRetries = 0;
				// lastAddress is at least 63, so the divisor is never zero.
				setProgress(byteAddress * 100 / lastAddress);
				if (isTerminated) {
					String errorMessage = "Program operation was terminated in mid flow";
					display.println(errorMessage);
					// Termination throws instead of returning an ErrorCode like the other
					// failures.
					throw new IllegalStateException(errorMessage);
				}
			}
		}

		// send exit boot command
		byte[] bootExit = { exitBootCommand };
		sendAuxMessage(bootExit);

		try {
			// An interrupt during this pause is re-flagged, and the task still reports success.
			Thread.sleep(200);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}

		setProgress(100);
		display.println("Pic18 Programmer completes without error");
		// Success returns null, while every failure path returns a non-null ErrorCode.
		return null;
	}// end doInBackground

	// response code 2 means the boot loader executed the command.
	boolean bootLoaderReportsSuccess() {
		return extractResponseCode() == 2;
	}

	// the response code is the sixth byte of the reply.
	int extractResponseCode() {
		// A reply shorter than six bytes throws ArrayIndexOutOfBoundsException.
		return Unsigned.toInt(reply.getData()[5]);
	}

	private void sendAuxMessageAndGetReply(byte[] data)
			throws InterruptedException {
		request = new AuxBusMessage(data, auxAddress);
		// The stale link message and queued replies are dropped first, so a later wait cannot pick
		// up an older reply.
		link.setMessage(new AuxBusMessage());
		messageQueue.clear();

		AuxBusCommander commander = ((AuxBusDevice) device)
				.getAuxBusCommander();
		reply = commander.robustSend(data, auxAddress, 4);
	}

	private void sendAuxMessage(byte[] data) {
		request = new AuxBusMessage(data, auxAddress);
		link.setMessage(new AuxBusMessage());
		messageQueue.clear();
		link.sendMessage(request);
	}

	Message waitForReply(int timeout) throws InterruptedException {
		return messageQueue.poll(timeout, TimeUnit.MILLISECONDS);
	}

	@Override
	protected void finish() {
		// This removes the listener that doInBackground added.
		link.removeMessageListener(this);
	}

	public int[] readInHexFile(File file, int fill)
			throws FileNotFoundException, IOException {
		int[] result = new int[65536];

		for (int i = 0; i < result.length; i++)
			result[i] = fill;

		List<String> lines = new ArrayList<String>(50);

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = reader.readLine()) != null)
				lines.add(line);
		} finally {
			if (reader != null)
				reader.close();
		}

		if (lines.isEmpty()) {
			display.println("found no strings in inHex file.  Returning null");
			result = null;
		} else {
			int addressMSB = -1, addressLSB = -1, address = -1;
			long base = 0;

			for (String l : lines)
				if (l.startsWith(":")) { // lines that do NOT begin with a ':'
											// are invalid
					if (l.length() > 12) { // anything 12 chars or shorter is
											// invalid
						int[] lineBytes = Hex.toIntArray(l.substring(1));
						// Field layout is count, address MSB, address LSB, record type, then data.
						// Extended segment (2) and linear (4) address records set the base of the
						// data records that follow; data based past 65535 is not boot-loaded.
						if (lineBytes[3] == 2 || lineBytes[3] == 4)
							base = (256L * lineBytes[4] + lineBytes[5]) << (lineBytes[3] == 2 ? 4 : 16);
						if (lineBytes[3] != 0 // only data records are used
												// for boot-loading
								|| base + 256 * lineBytes[1] + lineBytes[2] > 65535)
							continue;
						addressMSB = lineBytes[1];
						addressLSB = lineBytes[2];
						address = (int) base + 256 * addressMSB + addressLSB;

						for (int i = 0; i < lineBytes[0]; i++)
							result[address + i] = lineBytes[4 + i];
					}
				}// end for
			display.println("Last line in hex file was for address range : "
					+ address
					+ " = 0x"
					+ Hex.toHexString((byte) addressMSB)
					+ Hex.toHexString((byte) addressLSB));

			// address stays -1 only when no type-0 record was read.
			if (address == -1) {
				display.println("inHex reader found no data lines, returning null");
				result = null;
			}
		}

		return result;
	}// end readInHexFile()
}
