package serial.jni;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.Arrays;

public class UsbSerialConnection {
	private UsbDevice usbDevice;
	private UsbManager usbManager;
	private UsbEndpoint readEndpoint;
	private UsbEndpoint writeEndpoint;
	private UsbDeviceConnection connection;
	private byte[] readBuffer;
	private byte[] writeBuffer;
	private boolean opened;
	
	protected final Object readLock = new Object();
	protected final Object writeLock = new Object();

	public UsbSerialConnection(UsbDevice usbDevice, UsbManager usbManager) {
		this.usbDevice = usbDevice;
		this.usbManager = usbManager;
		this.readBuffer = new byte[64];
		this.writeBuffer = new byte[64];
		this.connection = null;
	}

	/**
	 * Closes the connection whenever there is one, claimed or not, and clears opened; read and
	 * write test only this flag, not the connection.
	 */
	public void close() {
		if (connection != null)
			connection.close();
		opened = false;
		Arrays.fill(this.readBuffer, (byte)0);
		Arrays.fill(this.writeBuffer, (byte)0);
	}

	public boolean open() {
		opened = false;
		UsbInterface iface = this.usbDevice.getInterface(0);
		readEndpoint = iface.getEndpoint(0);
		// Assumes interface 0 has the read endpoint at index 0 and the write endpoint at index 1.
		writeEndpoint = iface.getEndpoint(1);
		connection = this.usbManager.openDevice(this.usbDevice);
		if ((connection != null) && (connection.claimInterface(iface, true)))
			opened = true;
		else {
			opened = false;
		}
		return opened;
	}

	public int write(byte[] src, int timeout) throws IOException {
		if (!opened) {
			return 0;
		}
		int offset = 0;
		while (offset < src.length) {
			int start = offset;
			int written;
			synchronized (writeLock) {
				int length = Math.min(src.length - offset, writeBuffer.length);
				byte[] data = src;
				// The first chunk is sent straight from src; later chunks are copied into the
				// 64-byte buffer, because bulkTransfer here always starts at index 0.
				if (start != 0) {
					System.arraycopy(src, offset, this.writeBuffer, 0, length);
					data = this.writeBuffer;
				}
				written = connection.bulkTransfer(writeEndpoint, data, length, timeout);
				// A zero or negative result throws an IOException.
				if (written <= 0) {
					throw rethrow(new IOException("Error writing " + length + " bytes at offset " + start + " length=" + src.length));
				}
			}
			// Advances by the bytes actually written, so a partial transfer is retried from where
			// it stopped.
			offset = start + written;
		}
		return offset;
	}

	/**
	 * Fills the buffer in chunks of up to 64 bytes and returns the sum of the bytes reported. It
	 * advances by the requested chunk length, not the number received, and copies only the bytes
	 * received. A negative result ends the read early with the count so far.
	 */
	public int read(byte[] buffer, int timeout) throws IOException {
		if (!opened) {
			return 0;
		}
		int total = 0;
		int received = 0;
		while (total < buffer.length) {
			synchronized (readLock) {
				int groupLen = Math.min(buffer.length - total, readBuffer.length);
				int num = connection.bulkTransfer(readEndpoint, readBuffer,
						groupLen, timeout);
				if (num < 0) {
					return received;
				}
				System.arraycopy(readBuffer, 0, buffer, total, num);
				total = total + groupLen;
				received = received + num;
			}
		}
		return received;
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
