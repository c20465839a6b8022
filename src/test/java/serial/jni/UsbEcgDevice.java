package serial.jni;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Test-side stand-in for the ECG device at the far end of a UsbDeviceConnection: it keeps what
 * the host wrote to the OUT endpoint and answers IN transfers with the bytes a test queued,
 * waiting up to the transfer's timeout.
 */
@Implements(UsbDeviceConnection.class)
public class UsbEcgDevice extends ShadowUsbDeviceConnection {
	static final List<byte[]> transfersOut = Collections.synchronizedList(new ArrayList<byte[]>());
	private static final LinkedBlockingDeque<byte[]> toHost = new LinkedBlockingDeque<>();
	private static int readPos;
	static volatile boolean refuseClaim;
	static volatile boolean closed;

	static void reset() {
		transfersOut.clear();
		toHost.clear();
		readPos = 0;
		refuseClaim = false;
		closed = false;
	}

	/** A device whose interface 0 has endpoint 0 bulk IN and endpoint 1 bulk OUT. */
	static UsbDevice newDevice() {
		UsbInterface usbInterface = new UsbInterface(0, 0, "ecg", 0xFF, 0, 0);
		usbInterface.setEndpoints(new Parcelable[] {
				new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, "ecg", 0x80, 50);
		configuration.setInterfaces(new Parcelable[] { usbInterface });
		return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "maker", "ecg",
				"1.0", new UsbConfiguration[] { configuration }, "1", false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
	}

	/** Queues bytes for the host; each IN transfer takes at most one of these chunks. */
	static void send(byte[]... chunks) {
		toHost.addAll(Arrays.asList(chunks));
	}

	/** The next n bytes the host wrote, waiting up to 5 s for them. */
	static byte[] read(int n) {
		long deadline = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < deadline) {
			byte[] all = written();
			if (all.length >= readPos + n) {
				readPos += n;
				return Arrays.copyOfRange(all, readPos - n, readPos);
			}
			BluetoothEcgDevice.sleep(5);
		}
		return new byte[0];
	}

	private static byte[] written() {
		synchronized (transfersOut) {
			int length = 0;
			for (byte[] t : transfersOut) {
				length += t.length;
			}
			byte[] all = new byte[length];
			int at = 0;
			for (byte[] t : transfersOut) {
				System.arraycopy(t, 0, all, at, t.length);
				at += t.length;
			}
			return all;
		}
	}

	@Implementation
	@Override
	protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
		return !refuseClaim && super.claimInterface(usbInterface, force);
	}

	@Implementation
	protected void close() {
		closed = true;
	}

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			transfersOut.add(Arrays.copyOfRange(buffer, offset, offset + length));
			return length;
		}
		try {
			byte[] chunk = toHost.pollFirst(timeout, TimeUnit.MILLISECONDS);
			if (chunk == null) {
				return -1;
			}
			int n = Math.min(length, chunk.length);
			System.arraycopy(chunk, 0, buffer, offset, n);
			if (n < chunk.length) {
				toHost.offerFirst(Arrays.copyOfRange(chunk, n, chunk.length));
			}
			return n;
		} catch (InterruptedException e) {
			return -1;
		}
	}
}
