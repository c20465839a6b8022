package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Stand-in for usb-serial-for-android (not served by the registry here): only what
 * serial.jni.SerialConnection calls, written on android.hardware.usb.
 */
public class UsbSerialProber {

	/** The first attached USB device as a serial driver, or null when none is attached. */
	public static UsbSerialDriver findFirstDevice(UsbManager usbManager) {
		for (UsbDevice device : usbManager.getDeviceList().values()) {
			return new UsbSerialDriver(device);
		}
		return null;
	}
}
