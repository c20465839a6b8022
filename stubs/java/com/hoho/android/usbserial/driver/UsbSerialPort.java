package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.security.AccessControlException;

/**
 * Stand-in for usb-serial-for-android (not served by the registry here): one serial port on a
 * USB interface, with its bulk IN and OUT endpoints. Line settings go out as a CDC
 * SET_LINE_CODING request.
 */
public class UsbSerialPort {
	public static final int PARITY_NONE = 0;

	private static final int WRITE_TIMEOUT = 1000;
	private static final int SET_LINE_CODING = 0x20;
	private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;

	private final UsbDevice device;
	private final int portNumber;
	private UsbManager usbManager;
	private UsbDeviceConnection connection;
	private UsbInterface usbInterface;
	private UsbEndpoint readEndpoint;
	private UsbEndpoint writeEndpoint;

	public UsbSerialPort(UsbDevice device, int portNumber) {
		this.device = device;
		this.portNumber = portNumber;
	}

	/**
	 * Opens the device and claims this port's interface. Throws AccessControlException when the
	 * manager holds no permission for the device.
	 */
	public void open(UsbManager usbManager) throws IOException {
		if (!usbManager.hasPermission(device)) {
			throw new AccessControlException("No permission for " + device.getDeviceName());
		}
		this.usbManager = usbManager;
		connection = usbManager.openDevice(device);
		if (connection == null) {
			throw new IOException("Could not open " + device.getDeviceName());
		}
		usbInterface = device.getInterface(portNumber);
		if (!connection.claimInterface(usbInterface, true)) {
			close();
			throw new IOException("Could not claim interface " + portNumber);
		}
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = usbInterface.getEndpoint(i);
			if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
				readEndpoint = endpoint;
			} else {
				writeEndpoint = endpoint;
			}
		}
	}

	public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
		UsbDeviceConnection connection = openConnection();
		byte[] lineCoding = {
				(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
				(byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits };
		if (connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0, portNumber,
				lineCoding, lineCoding.length, WRITE_TIMEOUT) < 0) {
			throw new IOException("Setting line coding failed");
		}
	}

	public void write(byte[] src) throws IOException {
		UsbDeviceConnection connection = openConnection();
		int offset = 0;
		while (offset < src.length) {
			int length = src.length - offset;
			int written = connection.bulkTransfer(writeEndpoint, src, offset, length, WRITE_TIMEOUT);
			if (written <= 0) {
				throw new IOException("Error writing " + length + " bytes at offset " + offset);
			}
			offset += written;
		}
	}

	/**
	 * Returns the number of bytes read into dest, 0 when nothing arrived within the timeout.
	 * A transfer that fails before its timeout throws IOException.
	 */
	public int read(byte[] dest, int timeout) throws IOException {
		UsbDeviceConnection connection = openConnection();
		long start = System.nanoTime();
		int received = connection.bulkTransfer(readEndpoint, dest, dest.length, timeout);
		if (received < 0) {
			if ((System.nanoTime() - start) / 1000000 < timeout) {
				throw new IOException("Read failed");
			}
			return 0;
		}
		return received;
	}

	/** Whether the device is still in the manager's device list. */
	public boolean isAttached() {
		return usbManager != null && usbManager.getDeviceList().containsValue(device);
	}

	public void close() throws IOException {
		if (connection == null) {
			throw new IOException("Already closed");
		}
		connection.releaseInterface(usbInterface);
		connection.close();
		connection = null;
	}

	private UsbDeviceConnection openConnection() throws IOException {
		UsbDeviceConnection open = connection;
		if (open == null) {
			throw new IOException("Port not open");
		}
		return open;
	}
}
