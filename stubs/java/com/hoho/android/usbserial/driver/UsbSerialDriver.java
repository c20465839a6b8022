package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

/**
 * Stand-in for usb-serial-for-android (not served by the registry here): a USB device whose
 * ports are its interfaces.
 */
public class UsbSerialDriver {
	private final UsbDevice device;

	public UsbSerialDriver(UsbDevice device) {
		this.device = device;
	}

	public UsbSerialPort getPort(int portNumber) {
		return new UsbSerialPort(device, portNumber);
	}
}
