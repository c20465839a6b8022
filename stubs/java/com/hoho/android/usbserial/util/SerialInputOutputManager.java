package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in for usb-serial-for-android (not served by the registry here): reads the port in a
 * loop and hands what arrived to the listener, until stopped, a read fails or the device leaves.
 */
public class SerialInputOutputManager implements Runnable {

	public interface Listener {
		void onNewData(byte[] data);

		void onRunError(Exception e);

		void onDisconnect();
	}

	private final UsbSerialPort port;
	private final Listener listener;
	private final int readTimeout;
	private final byte[] buffer = new byte[4096];
	private volatile boolean running = true;

	public SerialInputOutputManager(UsbSerialPort port, Listener listener, int readTimeout) {
		this.port = port;
		this.listener = listener;
		this.readTimeout = readTimeout;
	}

	public void stop() {
		running = false;
	}

	@Override
	public void run() {
		while (running) {
			if (!port.isAttached()) {
				listener.onDisconnect();
				return;
			}
			try {
				int len = port.read(buffer, readTimeout);
				if (len > 0) {
					listener.onNewData(Arrays.copyOf(buffer, len));
				}
			} catch (IOException e) {
				if (running) {
					listener.onRunError(e);
				}
				return;
			}
		}
	}
}
