/*
 * Links a USB serial device to a SerialPort decoder. The constructor takes the first detected
 * port. onResume opens it, sends a close command and a verify frame, then restarts IO. Received
 * bytes go from the IO manager's listener into a shared queue. A ReaderThread splits that queue
 * into frames by their header byte and passes each frame to the matching SerialPort depackage
 * method. The volatile running flag, cleared by stopIo, ends both the reader loop and any blocked
 * buffer fill.
 */
package serial.jni;

import android.hardware.usb.UsbManager;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.security.AccessControlException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 通过USB串口连接设备，把收到的数据包交给 SerialPort 解析
 */
public class SerialConnection {
	/**
	 * Static, so every instance shares the same port, and releaseDriver or an error clears it for
	 * all of them.
	 */
	private static UsbSerialPort port;
	private final String tag = "UsbSerialConnect";
	private USBConnectionStateListener listener;
	private ConcurrentLinkedQueue<Byte> rxQueue;
	private SerialPort serialPort;
	private UsbManager usbManager;
	private volatile Boolean running;//whether the device is running or not
	private SerialInputOutputManager ioManager;
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private ReaderThread readerThread = null;
	private final byte[] closeCmd = {(byte) 0x90,0};
	private final byte[] startCmd = {(byte) 0x90,1};
	private final byte[] verifyCmd = {(byte) 0x90,7};
	/**
	 * Layout: header byte, then 8 code bytes filled from serialPort.getCode at indexes 1 to 8,
	 * then a checksum at index 9.
	 */
	private byte[] verifyFrame = {(byte)0xbf,0,0,0,0,0,0,0,0,0};
	private int baudRate;
	private boolean connected;
	/**
	 * Runs on the executor thread. It only fills rxQueue; ReaderThread on its own thread drains
	 * it.
	 */
	private final SerialInputOutputManager.Listener ioListener = new SerialInputOutputManager.Listener() {
		@Override
		public void onNewData(final byte[] data) {
			// 队列为空(null)时不前进，等待队列可用
			int i = 0;
			int l = data.length;
			while (i < l) {
				if (rxQueue != null){
					rxQueue.offer(data[i]);
					i++;
				}
			}
		}
		// A run error and a physical disconnect take the same path and differ only in the error
		// code passed to the listener.
		@Override
		public void onRunError(Exception e) {
			Log.e("USB", "onRunError");
			markDisconnected();
			stopIo();
			listener.OnUSBConnectionError(USBConnectionStateListener.ERROR_INTERRUPTED);
		}
		@Override
		public void onDisconnect() {
			Log.e("USB", "onDisconnect");
			markDisconnected();
			stopIo();
			listener.OnUSBConnectionError(USBConnectionStateListener.ERROR_REMOVE_DEVICE);
		}
	};


	/**
	 * port stays null when no device is found; onResume then reports a failure. connected starts
	 * true so the first markDisconnected call notifies SerialPort.
	 */
	public SerialConnection(UsbManager usbManager,SerialPort serialPort,USBConnectionStateListener listener){
		super();
		this.usbManager=usbManager;
		UsbSerialDriver sDriver = UsbSerialProber.findFirstDevice(this.usbManager);
		if(sDriver != null) {
			port = sDriver.getPort(0);
		}
		this.serialPort=serialPort;
		this.listener=listener;
		baudRate = 230400;
		connected=true;
	}

	public SerialConnection(UsbManager usbManager, SerialPort serialPort, USBConnectionStateListener listener,int baudRate){
		super();
		this.usbManager=usbManager;
		UsbSerialDriver sDriver = UsbSerialProber.findFirstDevice(this.usbManager);
		if(sDriver != null) {
			port = sDriver.getPort(0);
		}
		this.serialPort=serialPort;
		this.listener=listener;
		this.baudRate=baudRate;
		connected=true;
	}
	
	/**
	 * Clearing running makes the reader loop and fillBuffer return. serialPort.BGEnd is called
	 * even when no IO manager was running.
	 */
	private void stopIo() {
		if (ioManager != null) {
			Log.i(tag, "Stopping io manager ..");
			ioManager.stop();
			ioManager = null;
		}
		running=false;
		serialPort.BGEnd();
	}

	/**
	 * The reader thread gets the rxQueue created in onResume, so onResume must run first.
	 */
	private void startIo() {
		listener.OnUSBConnectStart();
		if (port != null) {
			Log.i(tag, "Starting io manager ..");
			ioManager = new SerialInputOutputManager(port, ioListener,5);
			executor.submit(ioManager);
		}else{
			listener.OnUSBConnectFaild();
		}
		listener.OnUSBConnectSuccess();
		running =true;
		readerThread = new ReaderThread(rxQueue);
		readerThread.start();
		try {
			port.write(verifyCmd);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Only a baud rate of exactly 460800 selects mode 1; every other rate, including the
		// default 230400, selects mode 0.
		if(baudRate == 460800 ) {
			serialPort.BGStart(1);
		} else{
			serialPort.BGStart(0);
		}
	}

	private void reconnect() {
		stopIo();
		startIo();
	}

	/**
	 * The 400 ms pause comes on top of the 400 ms sleep already taken in onResume after the close
	 * command.
	 */
	private void sendVerify(){
		pause(400);
		byte[] code = new byte[8];
		serialPort.getCode(code);
		System.arraycopy(code,0, verifyFrame,1,8);
		// The sum wraps in a byte, but only its low 7 bits are kept, and those don't depend on the
		// wrap. Example: with all code bytes 0, sum = 0xBF and the checksum is 0x3F.
		byte sum = 0;
		for (int i = 0; i < 9; i++) {
			sum += (verifyFrame[i]&0xff);
		}
		verifyFrame[9] = (byte)(sum&0x7F);
		try {
			port.write(verifyFrame);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Order matters: open, set 8 data bits, 1 stop bit and no parity, send the close command, send
	 * the verify frame, and only then start reading.
	 */
	public void onResume() {
	    Log.e(tag, "Resumed, sDriver=" + port);
	    if (port == null) {
	    	listener.OnUSBConnectFaild();
	    } else {
			rxQueue = new ConcurrentLinkedQueue<>();
	        try {
	        	port.open(usbManager);
	        	port.setParameters(baudRate, 8, 1, UsbSerialPort.PARITY_NONE);
	        	port.write(closeCmd);
	        	try {
					Thread.sleep(400);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Log.e("Code","sendVerify()");
	        	sendVerify();
				Log.e("Code","sendVerify() end");
			} catch (IOException e) {
	            Log.e(tag, "Error setting up device: " + e.getMessage(), e);
	            listener.OnUSBConnectionError(USBConnectionStateListener.ERROR_SETTING_DEVICE);
				// On failure the port is closed and nulled, and the method returns before
				// reconnect, so no reader thread starts.
				try {
					port.close();
				} catch (IOException ex) {
				}
				port = null;
				return;
	        }catch(AccessControlException e){
	            listener.OnUSBConnectionError(USBConnectionStateListener.ERROR_NO_USB_PERMISSION);
	        	Log.e(tag, "Error AccessControlException: " + e.getMessage());
				port = null;
				return;
	        }

	        reconnect();
	    }
	 }
	
	/**
	 * stopIo runs first so the reader is stopped before the port is closed.
	 */
	public void closePort(){
		stopIo();
		if(port!=null){
			try {
				port.write(closeCmd);
				port.close();
			} catch (IOException e) {}
		}
	}
	
	public void releaseDriver(){
		if(port!=null){
			port=null;
		}
	}

	public void pause(int time){
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Example: {0x0A, 0xFF} gives "0A FF ", with a trailing space after every byte.
	 */
	public String bytesToHex(byte[] bytes) {
	    StringBuffer hex = new StringBuffer(bytes.length);
	    //把数组每一字节换成两位16进制，以空格分隔
	    int digital;
	    for (int i = 0; i < bytes.length; i++) {
	        digital = bytes[i] & 0xFF;
	        String temp = Integer.toHexString(digital);
	        if (temp.length() < 2) {
	        	hex.append(0);
	        }
	        hex.append(temp.toUpperCase()).append(" ");
	    }
	    return hex.toString();
	}

	/** 只在第一次断开时通知 SerialPort */
	public void markDisconnected() {
		// Guards against repeat notices, since both onRunError and onDisconnect call this.
		if (connected) {
			connected = false;
			serialPort.IOException();
		}
	}


	/**
	 * A simple thread to read incoming data.
	 */
	private class ReaderThread extends Thread {
		/**
		 * 27 bytes fits the largest read: a 26-byte a1 frame plus the next frame's header at index
		 * 26.
		 */
		private byte[] buffer = new byte[27];
		private boolean pending = false;
		private ConcurrentLinkedQueue<Byte> queue = null;
		private byte preEcgCode = (byte)0xa0;
		private byte leadCode = (byte)0xb0;
		private byte paceCode = (byte)0xb1;
		private byte batteryCode = (byte)0xB2;
		private byte responseCode = (byte)0xCF;
		private byte preEcg18Code = (byte)0xa1;
		private byte lead18Code = (byte)0xb3;


		public ReaderThread(ConcurrentLinkedQueue<Byte> rxQueue) {
			super();
			queue = rxQueue;
		}

		@Override
		public void run() {
			// Frames start with a byte of 0x80 or higher, and payload bytes are below 0x80. Each
			// fixed-length read takes one extra byte. If that byte is a header and the depackage
			// call succeeds, it moves to buffer[0] and pending stays true, so it is not read
			// again.
			while (true) {
				if (!running) break;
				if(!pending){
					fillBuffer(buffer, 0, 1);
					// Payload bytes are skipped one at a time until a header byte appears, which
					// resyncs after a bad frame.
					if ((buffer[0] & 0xF0) < 0x80) {
						continue;
					}else if ((buffer[0] & 0xFF) == 0xEE) {
						fillBuffer(buffer, 0, 1);
						continue;
					}
					pending = true;
				}
				// Example: header a0, then bytes 1 to 15 are read. The frame is bytes 0 to 14, and
				// byte 15 must be the next header.
				if ((buffer[0]&0xFF) == (preEcgCode&0xFF)) {//a0
					fillBuffer(buffer, 1, 15);
					if ((buffer[15]&0xFF)>= 0x80) {
						if (serialPort.BGPreEcgDepackage(buffer) != 0) {
							buffer[0] = buffer[15];
							pending = true;
							serialPort.BGDataAdd();
						    continue;
						}
					}
				}else if((buffer[0]&0xFF) == (preEcg18Code&0xFF)){ //a1
					fillBuffer(buffer, 1, 26);
					if ((buffer[26]&0xFF)>= 0x80) {
						if (serialPort.BGPreEcgDepackage18(buffer) != 0) {
							buffer[0] = buffer[26];
							pending = true;
							serialPort.BGDataAdd();
						    continue;
						}
					}
				}else if((buffer[0]&0xFF) == (leadCode&0xFF)){//b0
					fillBuffer(buffer, 1, 3);
					if ((buffer[3]&0xFF)>= 0x80) {
						if (serialPort.BGLeadDepackage(buffer) != 0) {
							buffer[0] = buffer[3];
							continue;
						}
					}
				} else if((buffer[0]&0xFF) == (lead18Code&0xFF)){//b3
					fillBuffer(buffer, 1, 4);
					if ((buffer[4]&0xFF)>= 0x80) {
						if (serialPort.BGLeadDepackage18(buffer) != 0) {
							buffer[0] = buffer[4];
							continue;
						}
					}
				} else if((buffer[0]&0xFF) == (paceCode&0xFF)){
					fillBuffer(buffer, 1, 2);
					if ((buffer[2]&0xFF)>= 0x80) {
						if (serialPort.BGPaceDepackage(buffer) != 0) {
							buffer[0] = buffer[2];
							continue;
						}
					}
				}else if(buffer[0] == batteryCode){
					fillBuffer(buffer, 1, 2);
					if ((buffer[2]&0xFF)>= 0x80) {
						if (serialPort.BGBatteryDepackage(buffer) != 0) {
							buffer[0] = buffer[2];
							continue;
						}
					}
				} else if (buffer[0] == responseCode) {
					fillBuffer(buffer, 1, 10);
					if ((buffer[10]&0xFF) >= 0x80) {
						byte[] code = new byte[8];
						System.arraycopy(buffer,1,code,0,8);
						Log.e("Res ", Integer.toHexString(code[0]) + Integer.toHexString(code[1])
								+ Integer.toHexString(code[2]) + Integer.toHexString(code[3])
								+ Integer.toHexString(code[4]) + Integer.toHexString(code[5])
								+ Integer.toHexString(code[6]) + Integer.toHexString(code[7]));
						// Clears the top bit of each code byte before calcCode, leaving values 0
						// to 0x7F.
						for (int i = 0; i < 8; i++) {
							code[i] = (byte)(code[i]&0x7f);
						}
						serialPort.calcCode(code);
						buffer[0] = buffer[10];
						continue;
					}
				}
				// Reached on an unknown header, a failed depackage or a bad trailing byte, so the
				// next pass reads a fresh header.
				pending = false;
			}
		}

		/**
		 * Busy-waits until len bytes arrive. If running goes false it returns early and leaves the
		 * buffer partly filled.
		 */
		public void fillBuffer(byte[] buf, int st, int len) {
			for (int i = st; i < len + st; i++) {
				if (!running) return;
				if(rxQueue==null){
					i--;
				}else{
					// Checks the outer rxQueue for null but polls this thread's own queue
					// reference.
					if(queue.isEmpty()){
						i--;
					}else{
						buf[i] = queue.poll().byteValue();
					}
				}
			}
		}
	}

}
