/*
 * Bridges a USB HID device to SerialPort. startReadThread opens the connection and starts
 * UsbReadThread, which first runs startConnect to write startCmd and, if that succeeds, starts
 * EcgReadThread. UsbReadThread pushes received bytes into byteQueue. EcgReadThread pulls them,
 * frames 65-byte packets by their first byte, and hands them to SerialPort's HID parsers. Both
 * loops run while the shared running flag is true; endHid clears it, and disconnect then writes
 * stopCmd and closes the device.
 */
package serial.jni;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class UsbHidSerial {
	private UsbManager usbManager = null;
	private UsbDevice usbDevice = null;
	private UsbSerialConnection hidDevice = null;
	private final int timeoutMs = 500; // 超时
	private USBConnectionStateListener connectionListener;
	private EcgReadThread ecgThread = null;
	private UsbReadThread usbReadThread = null;
	private ConcurrentLinkedQueue<Byte> byteQueue;
	private SerialPort serialPort = null;
	/**
	 * Shared stop flag for both threads. startReadThread sets it true before the reader starts,
	 * and endHid sets it false.
	 */
	private volatile Boolean running;

	private final byte[] stopCmd = { (byte) 0x91, 0, 0, 0, 0, 0, 0, 0 };
	private final byte[] startCmd = { (byte) 0x90, 0, 0, 0, 0, 0, 0, 0 };

	// 初始化 USB 管理器和设备
	public UsbHidSerial(UsbDevice usbDevice, UsbManager usbManager, SerialPort serialPort,
			USBConnectionStateListener connectionListener) {
		this.usbManager = usbManager;
		this.usbDevice = usbDevice;
		hidDevice = new UsbSerialConnection(this.usbDevice, usbManager);
		this.serialPort = serialPort;
		this.connectionListener = connectionListener;

	}

	private void endHid() {
		running = false;
		serialPort.HidEnd();
	}
	// 启动连接流程：发送开始指令、回调状态、启动解析线程
	private void startConnect() {
		connectionListener.OnUSBConnectStart();
		if (hidDevice == null) {
			connectionListener.OnUSBConnectFaild();
			return;
		}

		int result = 0;
		try {
			result = hidDevice.write(startCmd, timeoutMs);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// If the write returns 0 or less, including when an IOException left result at 0,
		// ERROR_INTERRUPTED is reported and no parser thread starts.
		if (result > 0) {
			// 若写成功，则启动数据解析线程
			connectionListener.OnUSBConnectSuccess();
			ecgThread = new EcgReadThread(byteQueue);
			ecgThread.start();
			serialPort.HidStart();
		} else {
			// 写失败，则进入异常状态流程
			connectionListener.OnUSBConnectionError(USBConnectionStateListener.ERROR_INTERRUPTED);
		}
	}

	public void startReadThread() {

		if (hidDevice == null) {
			connectionListener.OnUSBConnectFaild();
			return;
		}

		// A new queue is created before the reader starts, so startConnect passes this same queue
		// to EcgReadThread.
		byteQueue = new ConcurrentLinkedQueue<Byte>();
		if (hidDevice.open()) {
			running = true;
			usbReadThread = new UsbReadThread();
			usbReadThread.start();
		} else
			connectionListener.OnUSBConnectionError(USBConnectionStateListener.ERROR_OPEN_DEVICE);
	}

	public void disconnect() {
		// Clearing running first ends both thread loops before the stop command is written and the
		// device is closed; exceptions from write or close are ignored.
		endHid();
		if (hidDevice != null) {
			try {
				hidDevice.write(stopCmd, timeoutMs);
				hidDevice.close();
			} catch (IOException e) {
			}
			hidDevice.close();
		}
	}

	public void release() {
		// Only drops the reference. A later startReadThread then reports OnUSBConnectFaild.
		if (hidDevice != null)
			hidDevice = null;
	}

	private class UsbReadThread extends Thread {
		private byte[] buffer = new byte[64];

		private UsbReadThread() {

		}

		@Override
		public void run() {
			// startConnect runs on this thread before the first read, so the parser thread exists
			// before bytes are queued.
			startConnect();
			while (running) {
				try {
					// Only the bytes the read returned are queued.
					int len = hidDevice.read(buffer, timeoutMs);
					// A zero-length read is reported as ERROR_REMOVE_DEVICE, but the loop keeps
					// reading while running.
					if (len == 0) {
						connectionListener.OnUSBConnectionError(USBConnectionStateListener.ERROR_REMOVE_DEVICE);
					}
					int i = 0;
					while (i < len) {
						if (byteQueue != null) {
							byteQueue.offer(buffer[i]);
							i++;
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					// An IOException stops both loops through endHid.
					endHid();
				}
			}
		}
	}

	private class EcgReadThread extends Thread {
		private byte[] temp = new byte[65];
		private boolean state = false;
		private ConcurrentLinkedQueue<Byte> dataQueue = null; // 缓存接收到的字节数据
		private byte hidEcgPrefix = (byte) 0xE0; // HID 心电波形数据前缀
		private byte hidLeadPrefix = (byte) 0xA0; // HID 导联数据前缀

		public EcgReadThread(ConcurrentLinkedQueue<Byte> ecg) {
			dataQueue = ecg;
		}



		@Override
		public void run() {
			while (running) {
				// When state is true, temp[0] already holds byte 64 of the last accepted packet,
				// so no new first byte is read.
				if (state == false)
					fillBuffer(temp, 0, 1);

				// The masked prefix is 0xE0, so the first byte must equal 0xE0 exactly; 64 more
				// bytes then fill temp[1..64].
				if ((temp[0] & 0xFF) == (hidEcgPrefix & 0xF0)) { // 心电数据
					fillBuffer(temp, 1, 64);
					if (serialPort.HidPreEcgDepackage(temp) != 0) {
						temp[0] = temp[64];
						state = true;
						serialPort.HidDataAdd();
						continue;
					}
				} else if ((temp[0] & 0xFF) == (hidLeadPrefix & 0xF0)) { // 导联数据
					fillBuffer(temp, 1, 64);
					byte[] lead = new byte[2];
					lead[0] = temp[1];
					lead[1] = temp[2];
					// Only bytes 1 and 2 of the packet are passed to HidLeadDepackage.
					if (serialPort.HidLeadDepackage(lead) != 0) {
						temp[0] = temp[64];
						state = true;
						continue;
					}
				}
				// An unknown first byte, or a packet that its parser rejects with 0, clears state.
				// The next byte is then read as a new candidate header, so the stream resyncs one
				// byte at a time.
				state = false;
			}

		}

		/**
		 * Busy-waits on an empty queue by retrying the same index. If running turns false it
		 * returns early and leaves the rest of the range unfilled.
		 */
		public void fillBuffer(byte[] buffer, int offset, int len) {
			for (int i = offset; i < (len + offset); i++) {
				if (running) {
					if (dataQueue != null && !dataQueue.isEmpty())
						buffer[i] = dataQueue.poll().byteValue();
					else
						i--;
				} else
					break;
			}
		}

	}
}
