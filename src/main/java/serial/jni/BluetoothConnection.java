/*
 * Opens a Bluetooth RFCOMM link to one device address and turns its byte stream into calls on a
 * SerialPort. A connect() call starts ConnectThread, which runs the blocking socket connect. On
 * success it starts IoThread, which sends the sync, start and authentication frames, starts
 * PacketParser and then polls the input stream into a shared ConcurrentLinkedQueue. PacketParser
 * drains that queue, frames packets by their header byte and hands each one to the matching
 * SerialPort depackage method. The threads coordinate only through mConnectionState, mConnected
 * and the one-shot callback flags, so destroy() or a lost connection stops them by clearing those
 * fields.
 */
package serial.jni;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BluetoothConnection {

	/**
	 * Service UUID passed to createRfcommSocketToServiceRecord when the socket is built.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final String TAG = "BluetoothConnect";

	public BluetoothConnection(Context context, SerialPort serial, String address,
			BluConnectionStateListener listener) {
		mContext = context;
		mAddress = address;
		mSerialport = serial;
		connectionListener = listener;

		// All three flags start armed. Each is cleared when its callback or teardown has run once,
		// and connect() arms them again.
		isInterrupt = true;
		isAbortIO = true;
		isBlDestroy = true;
		mConnectionState = STATE_NONE;
	}

	/**
	 * Clearing mConnected ends the IoThread and PacketParser loops and releases any readBytes
	 * wait.
	 */
	private void endConnection() {
		mConnected = false;
		mSerialport.BGEnd();
	}

	private ConnectThread mConnectThread = null;
	private IoThread mIoThread = null;
	private PacketParser mParserThread = null;

	/**
	 * The interruption is swallowed, so these threads cannot be stopped by interrupt(); they stop
	 * only through the state flags.
	 */
	private void sleepMillis(int time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private class EcgFrame {
		public byte[] data = new byte[15];
	}

	/**
	 * Builds three frames by linear interpolation between two packets, at 1/4, 2/4 and 3/4 of the
	 * way, channel by channel. For example, prev 100 and curr 200 give 125, 150 and 175. Each
	 * frame is re-packed into the 15-byte wire format.
	 */
	private EcgFrame[] buildEcgFrames(byte[] prev, byte[] curr) {
		EcgFrame[] eEcgFrame = new EcgFrame[3];
		short[] wIDeData = new short[8]; //单路波形数据
		short[] wBuff = new short[8 * 3];
        float k = 0;

		short[] wPrev = unpackSamples(prev);
		short[] wCurr = unpackSamples(curr);


		for (int index = 0; index < 3; index++) {

			for (int i = 0; i < 8; i++) {
				k = wPrev[i] + (index + 1) * (wCurr[i] - wPrev[i]) / 4.0f;
				wBuff[8 * index + i] = (short) k;
				// Interpolated values lie between two 12-bit samples, so this mask only trims the
				// value back to the 12-bit field.
				wBuff[8 * index + i] = (short) (wBuff[8 * index + i] & 0xFFF);
			}
		}
		for (int n = 0; n < 3; n++) {
			eEcgFrame[n] = new EcgFrame();

			for (int i = 0; i < 8; i++) {
				wIDeData[i] = wBuff[8 * n + i];
			}
			byte[] yIDeData = packSamples(wIDeData);
			for (int x = 0; x < 15; x++) {
				eEcgFrame[n].data[x] = yIDeData[x];
			}
		}
		return eEcgFrame;
	}

	/**
	 * Undoes packSamples. Bytes 3..14 carry 7 payload bits each, and bits 0..6 of byte 1 and bits
	 * 0..4 of byte 2 restore their top bits. Each 3-byte group holds two 12-bit samples: the high
	 * nibble of the first byte joins the second byte, and the low nibble joins the third. For
	 * example, 0x12 0x34 0x56 gives 0x134 and 0x256.
	 */
	private short[] unpackSamples(byte[] data) {
		byte[] mbIEcgData = new byte[12];
		short[] wIEcgData = new short[8]; //单路波形数据
		mbIEcgData[0] = (byte) ((data[1] << 7) & 0x80 | (data[3] & 0xFF));
		mbIEcgData[1] = (byte) ((data[1] << 6) & 0x80 | (data[4] & 0xFF));
		mbIEcgData[2] = (byte) ((data[1] << 5) & 0x80 | (data[5] & 0xFF));
		mbIEcgData[3] = (byte) ((data[1] << 4) & 0x80 | (data[6] & 0xFF));
		mbIEcgData[4] = (byte) ((data[1] << 3) & 0x80 | (data[7] & 0xFF));
		mbIEcgData[5] = (byte) ((data[1] << 2) & 0x80 | (data[8] & 0xFF));
		mbIEcgData[6] = (byte) ((data[1] << 1) & 0x80 | (data[9] & 0xFF));
		mbIEcgData[7] = (byte) ((data[2] << 7) & 0x80 | (data[10] & 0xFF));
		mbIEcgData[8] = (byte) ((data[2] << 6) & 0x80 | (data[11] & 0xFF));
		mbIEcgData[9] = (byte) ((data[2] << 5) & 0x80 | (data[12] & 0xFF));
		mbIEcgData[10] = (byte) ((data[2] << 4) & 0x80 | (data[13] & 0xFF));
		mbIEcgData[11] = (byte) ((data[2] << 3) & 0x80 | (data[14] & 0xFF));

		for (int i = 0; i < 4; i++) {
			wIEcgData[2 * i] = (short) (((((mbIEcgData[0 + i * 3] & 0xF0) << 4) | (mbIEcgData[1 + i * 3] & 0xFF)) & 0xFFF));

			wIEcgData[2 * i + 1] = (short) (((((mbIEcgData[0 + i * 3] & 0x0F) << 8) | (mbIEcgData[2 + i * 3] & 0xFF)) & 0xFFF));
		}
		return wIEcgData;
	}

	private byte[] packSamples(short[] samples) {
		byte[] data = new byte[15];
		byte[] mbIEcgData = new byte[12];
		data[0] = (byte) 0xA0;

		for (int i = 0; i < 4; i++) {
			mbIEcgData[0 + i * 3] = (byte) (((samples[2 * i] >> 4) & 0xF0)
					| ((samples[2 * i + 1] >> 8) & 0x0F));
			mbIEcgData[1 + i * 3] = (byte) (samples[2 * i] & 0xFF);
			mbIEcgData[2 + i * 3] = (byte) (samples[2 * i + 1] & 0xFF);
		}
		data[1] = 0;
		// 0 - 7
		for (int i = 0; i < 7; i++) {
			// Bit 7 of payload byte i moves to bit i of data[1]; for i = 0 the shift is 7, so it
			// lands in bit 0, matching the <<7 in unpackSamples.
			data[1] |= (byte) (((mbIEcgData[i] & 0x80) >> (7 - i)) & 0xFF);
			data[3 + i] = mbIEcgData[i];
		}
		data[2] = 0;
		for (int i = 0; i < 5; i++) {
			data[2] |= (byte) (((mbIEcgData[7 + i] & 0x80) >> (7 - i)) & 0xFF);
			data[10 + i] = mbIEcgData[7 + i];
		}
		// Clears bit 7 of every byte after the header. That leaves data[0] as the only byte at or
		// above 0x80, which is what the parser uses to find packet starts.
		for (int i = 1; i < 15; i++) {
			data[i] &= 0x7F;
		}
		return data;
	}

	/**
	 * Runs on its own thread and consumes the receive queue one byte at a time. It dispatches on
	 * the header byte to read a fixed-length packet for each type.
	 */
	private class PacketParser extends Thread {
		private byte[] mbParse = new byte[32];
		private boolean m_blHeadPending = false; // true - mbParse[0] already holds the next
													// packet's header
		private ConcurrentLinkedQueue<Byte> mQueue = null;

		/**
		 * Every header has bit 7 set; payload bytes never do, which lets the parser resynchronise
		 * on any byte at or above 0x80.
		 */
		private byte m_bEcgHead = (byte) 0xA0;
		private byte m_bLeadHead = (byte) 0xB0;
		private byte m_bPacerHead = (byte) 0xB1;
		private byte m_bBatteryHead = (byte) 0xB2;
		private byte m_bCalcCodeHead = (byte) 0xCF;
		private byte m_bLostHead= (byte) 0xB5;
		private byte m_bNIBPStateHead= (byte) 0xF6;

		private byte m_bNIBPResultHead = (byte) 0xA8;

		private byte m_bNIBPCuffHead = (byte) 0xA7;

		private byte m_bSPO2ResultHead= (byte) 0xA9;

		private byte m_bSPO2ConnectStateHead= (byte) 0xE5;

		private byte m_bStep_Reset_Head=(byte)0xFB;

		private byte m_bQueryParamsHead=(byte)0xF1;

		private byte m_bStep_Data_Head=(byte)0xAA;

		/**
		 * Holds the last real ECG packet for interpolation; mbIsFirst stays true until one packet
		 * has been stored.
		 */
		private byte[] mbPreFrameEcgData = new byte[15];
		private boolean mbIsFirst = true;

		public PacketParser(ConcurrentLinkedQueue<Byte> queue) {
			mQueue = queue;
		}

		public void run() {
			mbIsFirst = true;
			while (mConnected && mConnectionState == STATE_CONNECTED) {
				// Without a pending header, bytes with bit 7 clear are discarded one by one until
				// a possible header arrives.
				if (!m_blHeadPending) {
					readBytes(mbParse, 0, 1);
					if ((mbParse[0] & 0xF0) < 0x80)
						continue;
					// The byte after this one is read and dropped as well.
					if ((mbParse[0] & 0xFF) == 0xEE) { // 开机状态返回
						readBytes(mbParse, 0, 1);
						continue;
					}
					m_blHeadPending = true;
				}
				// Each branch reads the packet body plus one extra byte. That byte must be the
				// next header (at least 0x80) and the depackage call must return non-zero. Then it
				// is kept in mbParse[0] as the pending header, so no byte is lost. For ECG that is
				// 15 packet bytes, with mbParse[15] being the next header.
				if ((mbParse[0] & 0xFF) == (m_bEcgHead & 0xff)) {// 心电头
					readBytes(mbParse, 1, 15);
					if ((mbParse[15] & 0xFF) >= 0x80 && mSerialport.BGPreEcgDepackage(mbParse) != 0) {
						// In pre mode, each real packet after the first is preceded by three
						// interpolated frames, each decoded and added. So one packet yields four
						// BGDataAdd calls.
						if (mbIsPre) {
							if (!mbIsFirst) {
								EcgFrame[] fFrame = buildEcgFrames(
										mbPreFrameEcgData, mbParse);
								for (int i = 0; i < 3; i++) {
									mSerialport.BGPreEcgDepackage(fFrame[i].data);
									mSerialport.BGDataAdd();
								}
							}
							// Copies only the 15 packet bytes, not the following header at index
							// 15.
							for (int i = 0; i < mbPreFrameEcgData.length; i++) {
								mbPreFrameEcgData[i] = mbParse[i];
							}
							mbIsFirst = false;
							// Repeated after the interpolated frames so the packet handed to the
							// serial port just before BGDataAdd is the real one.
							mSerialport.BGPreEcgDepackage(mbParse);
						}
						mSerialport.BGDataAdd();
						mbParse[0] = mbParse[15];
						m_blHeadPending = true;
						continue;
					}
				} else if ((mbParse[0] & 0xFF) == (m_bLeadHead & 0xff)) {// 导联头
					readBytes(mbParse, 1, 3);
					if ((mbParse[3] & 0xFF) >= 0x80 && mSerialport.BGLeadDepackage(mbParse) != 0) {
						mbParse[0] = mbParse[3];
						continue;
					}
				} else if ((mbParse[0] & 0xFF) == (m_bPacerHead & 0xFF)) {// 起搏头
					readBytes(mbParse, 1, 2);
					if ((mbParse[2] & 0xFF) >= 0x80 && mSerialport.BGPaceDepackage(mbParse) != 0) {
						mbParse[0] = mbParse[2];
						continue;
					}
				} else if (mbParse[0] == m_bBatteryHead) { // 电量头
					readBytes(mbParse, 1, 2);
					if ((mbParse[2] & 0xFF) >= 0x80 && mSerialport.BGBatteryDepackage(mbParse) != 0) {
						mbParse[0] = mbParse[2];
						continue;
					}
				} else if (mbParse[0] == m_bCalcCodeHead) { // 授权码
					// Only the trailing header is checked here; bytes 1..8 are passed on as the
					// code with bit 7 cleared, and byte 9 is not used.
					readBytes(mbParse, 1, 10);
					if ((mbParse[10] & 0xFF) >= 0x80) {
						byte[] dataCode = new byte[8];
						System.arraycopy(mbParse, 1, dataCode, 0, 8);
						Log.e(TAG, "Res "+Integer.toHexString(dataCode[0])+
								Integer.toHexString(dataCode[1])+
								Integer.toHexString(dataCode[2])+
								Integer.toHexString(dataCode[3])+
								Integer.toHexString(dataCode[4])+
								Integer.toHexString(dataCode[5])+
								Integer.toHexString(dataCode[6])+
								Integer.toHexString(dataCode[7]));
						// 对接收的数据与0x7F
						for (int i = 0; i < dataCode.length; i++) {
							dataCode[i] &= 0x7F;
						}
						mSerialport.calcCode(dataCode);
						mbParse[0] = mbParse[10];
						continue;
					}
				}
				else if (mbParse[0] == m_bLostHead)
				{
					readBytes(mbParse, 1, 7);
					if ((mbParse[7] & 0xFF) >= 0x80 && mSerialport.BGLostDepackage(mbParse) != 0) {
						mbParse[0] = mbParse[7];
						continue;
					}
				}
				else if ((mbParse[0] & 0xFF) == (m_bNIBPStateHead & 0XFF))
				{
					readBytes(mbParse, 1, 5);
					if ((mbParse[5] & 0xFF) >= 0x80 && mSerialport.BGNibpStateDepackage(mbParse) != 0) {
						mbParse[0] = mbParse[5];
						continue;
					}
				}
				else if ((mbParse[0] & 0xFF) == (m_bNIBPResultHead & 0XFF))
				{
					readBytes(mbParse, 1, 15);
					if ((mbParse[15] & 0xFF) >= 0x80 && mSerialport.BGNibpResultDepackage(mbParse) != 0) {
						mbParse[0] = mbParse[15];
						continue;
					}
				}
				else if ((mbParse[0] & 0xFF) == (m_bSPO2ResultHead & 0XFF))
				{
					readBytes(mbParse,1,9);
					if ((mbParse[9] & 0xFF) >= 0x80 && mSerialport.BGSpO2ResultDepackage(mbParse) != 0) {
						mbParse[0] = mbParse[9];
						continue;
					}
				}
				else if ((mbParse[0] & 0xFF) == (m_bNIBPCuffHead & 0XFF))
				{
					readBytes(mbParse,1,7);
					if ((mbParse[7] & 0xFF) >= 0x80 && mSerialport.BGNibpCuffDepackage(mbParse) != 0) {
						mbParse[0] = mbParse[7];
						continue;
					}
				}
				else if ((mbParse[0] & 0xFF) == (m_bSPO2ConnectStateHead & 0XFF))
				{
					readBytes(mbParse,1,2);
					if ((mbParse[2] & 0xFF) >= 0x80 && mSerialport.BGSpO2ConnectStateDepackage(mbParse) != 0) {
						mbParse[0] = mbParse[2];
						continue;
					}
				}
				else if ((mbParse[0] & 0xFF) == (m_bQueryParamsHead & 0XFF))
				{
					readBytes(mbParse, 1, 7);
					if ((mbParse[7] & 0xFF) >= 0x80 && mSerialport.BGQueryParamsDepackage(mbParse) != 0) {
						mbParse[0] = mbParse[7];
						continue;
					}
				}
				else if ((mbParse[0] & 0xFF) == (m_bStep_Reset_Head & 0XFF))
				{
					readBytes(mbParse, 1, 5);
					if ((mbParse[5] & 0xFF) >= 0x80 && mSerialport.BGStepResetDepackage(mbParse) != 0) {
						mbParse[0] = mbParse[5];
						continue;
					}
				}
				else if ((mbParse[0] & 0xFF) == (m_bStep_Data_Head & 0XFF))
				{
					readBytes(mbParse, 1, 17);
					if ((mbParse[17] & 0xFF) >= 0x80 && mSerialport.BGStepDataDepackage(mbParse) != 0) {
						mbParse[0] = mbParse[17];
						continue;
					}
				}
				// Reached on an unknown header or a failed check: the bytes read are dropped and
				// the next pass starts scanning for a header again.
				m_blHeadPending = false;
			}
			// Reset so a later session does not interpolate from a stale packet.
			mbIsFirst = true;
		}

		/**
		 * Blocks by spinning until length bytes are read; an empty queue keeps the same index
		 * through --i. If mConnected goes false, the buffer may be partly filled, and the run loop
		 * then exits on its own condition.
		 */
		public void readBytes(byte[] buffer, int offset, int length) {
			for (int i = offset; i < offset + length && mConnected; i++) {
				if (mQueue == null || mQueue.isEmpty()) {
					--i;
					continue;
				}
				buffer[i] = mQueue.poll();
			}
		}

		/**
		 * Sleeps 10 ms per empty poll and gives up after 500 consecutive empty polls; any received
		 * byte resets the count. Returns the number of bytes actually stored.
		 */
		public int readBytesWithTimeout(byte[] buffer, int offset, int length) {
			int tr = 0, retry = 0;

			while (tr < length && mConnected) {
				if (mQueue != null && !mQueue.isEmpty()) {
					buffer[offset + tr] = mQueue.poll();
					tr++;
					retry = 0;
					continue;
				}

				sleepMillis(10); // sleep 10 ms

				retry++;
				if (retry > 500)// 定时5S
				{
					break;
				}
			}
			return tr;
		}
	}

	/**
	 * Written from the caller, ConnectThread and IoThread, so it is volatile; the constructor
	 * moves it from -1 to STATE_NONE.
	 */
	private volatile int mConnectionState = -1;
	private SerialPort mSerialport = null;
	private Context mContext = null;
	private boolean mbIsPre = false;
	private int m_iStartWay = 0;
	// 中断与IO错误的回调各只触发一次
	private boolean isInterrupt = true;
	private boolean isAbortIO = true;
	/**
	 * Cleared by destroy() when it tears down a session that is not mid-connect; while false,
	 * ConnectThread and onConnectionLost skip their listener callbacks.
	 */
	private boolean isBlDestroy = true;

	/**
	 * A new queue is made by each connect(); IoThread fills it and PacketParser drains it.
	 */
	private ConcurrentLinkedQueue<Byte> mReceiveQueue;
	private BluConnectionStateListener connectionListener = null;
	private final static int STATE_NONE = 0;
	private final static int STATE_CONNECTING = 1;
	private final static int STATE_CONNECTED = 2;

	/**
	 * Stays null until endConnection or a successful connect sets it.
	 */
	private volatile Boolean mConnected;

	/**
	 * Read by IoThread when it starts and by the parser on each ECG packet, so it is best set
	 * before connect().
	 */
	public void setPreEcgEnabled(boolean enable) {
		this.mbIsPre = enable;
	}

	/**
	 * Passed to BGStart when IoThread starts.
	 */
	public void setStartMode(int mode) {
		this.m_iStartWay = mode;
	}

	private String mAddress;

	/**
	 * Does nothing unless the state is STATE_NONE, so a second call while connecting or connected
	 * is ignored.
	 */
	public void connect() {
		if (mConnectionState != STATE_NONE) {
			return;
		}
		mConnectionState = STATE_CONNECTING;
		mReceiveQueue = new ConcurrentLinkedQueue<Byte>();
		mConnectThread = new ConnectThread(mAddress);
		mConnectThread.start();
		isInterrupt = true;
		isAbortIO = true;
		isBlDestroy = true;
	}

	/**
	 * While a connect is in progress, this only ends the connection; setting STATE_NONE then sends
	 * ConnectThread down its failure path, and with isBlDestroy still true the listener gets
	 * OnBluConnectFaild. Otherwise the first call closes the socket and drops the queue, and later
	 * calls only end the connection. In every case the state ends as STATE_NONE.
	 */
	public void destroy() {
		Log.e(TAG, "bluetoothDestroy ConnectionState = " + mConnectionState);
		Log.e(TAG, "bluetoothDestroy IsBlDestory = "
				+ isBlDestroy);
		if (isBlDestroy) {
			if (mConnectionState != STATE_CONNECTING) {
				isBlDestroy = false;
				if (mConnectThread != null) {
					mConnectThread = null;
				}
				if (mIoThread != null) {
					mIoThread.closeSocket();
					mIoThread = null;
					mParserThread = null;
				}
				if (mReceiveQueue != null) {
					mReceiveQueue.clear();
					mReceiveQueue = null;
				}
			} else {
				endConnection();
			}
		} else{
			endConnection();
		}
		mConnectionState = STATE_NONE;
		return;
	}

	/**
	 * Builds a 5-byte frame with header 0x86; it is silently dropped when no IoThread exists.
	 */
	public void sendTwoByteCommand(byte cmd1, byte cmd2) {
		byte data[] = new byte[5];

		data[0] = (byte) 0x86;
		data[1] = cmd1;
		data[2] = cmd2;
		data[3] = 0x00;
		data[4] = 0x00;
		if (mIoThread != null)
			mIoThread.writeBytes(data);
	}

	/**
	 * Writes two uppercase hex digits and a space per byte, for example {0x0A, 0xFF} gives "0A FF
	 * ".
	 */
	public String bytesToHex(byte[] bytes) {
		StringBuffer hex = new StringBuffer(bytes.length);
		String sTemp;
		for (int i = 0; i < bytes.length; i++) {
			sTemp = Integer.toHexString(0xFF & bytes[i]);
			if (sTemp.length() < 2)
				hex.append(0);
			hex.append(sTemp.toUpperCase()).append(" ");
		}
		return hex.toString();
	}

	public void sendSyncCommand() {
		byte data[] = new byte[4];
		data[0] = (byte) 0x8A;
		data[1] = 0x55;
		data[2] = 0x00;
		data[3] = 0x00;

		if (mIoThread != null)
			mIoThread.writeBytes(data);
	}

	public void sendStopCommand() {
		byte[] data = new byte[5];

		data[0] = (byte) 0x8B;
		data[1] = 0x00;
		data[2] = 0x00;
		data[3] = 0x00;
		data[4] = 0x00;
		if (mIoThread != null)
			mIoThread.writeBytes(data);
	}

	/**
	 * The socket is created on the caller's thread inside connect(); only the blocking connect
	 * runs on this thread.
	 */
	private class ConnectThread extends Thread {
		private BluetoothAdapter adapter = null;
		private BluetoothSocket socket = null;
		private BluetoothDevice device = null;

		public ConnectThread(String address) {
			adapter = BluetoothAdapter.getDefaultAdapter();
			// getRemoteDevice throws for a malformed address, and that happens in connect()
			// itself.
			device = adapter.getRemoteDevice(address);
			BluetoothSocket temp = null;

			try {
				temp = device.createRfcommSocketToServiceRecord(SPP_UUID);
			} catch (IOException e) {

			}
			socket = temp;
		}

		public void run() {
			// All listener callbacks from this thread run off the caller's thread.
			connectionListener.OnBluConnectStart();
			try {
				socket.connect();
				// destroy() during the connect has ended the session: the socket is closed as on a
				// failed connect.
				if (mConnectionState != STATE_CONNECTING)
					throw new IOException("destroyed while connecting");
				mConnectionState = STATE_CONNECTED;
			} catch (IOException | NullPointerException e) {
				// A null socket means the constructor could not create it, e.g. with Bluetooth off.
				mConnectionState = STATE_NONE;
				try {
					socket.close();
				} catch (IOException | NullPointerException closeException) {
				}
				// Failure is reported only when no teardown by destroy() has run.
				if (isBlDestroy) {
					endConnection();
					connectionListener.OnBluConnectFaild();
					Log.e(TAG, "主动连接  socket connect IOE");
				}
			}
			// mConnected must be true before IoThread starts, or its read loop would exit at once.
			if (mConnectionState == STATE_CONNECTED) {
				connectionListener.OnBluConnectSuccess();
				mIoThread = new IoThread(socket);
				mConnected = true;
				mIoThread.start();
				Log.e(TAG, "主动连接  socket start receive!");
			}
		}
	}

	private class IoThread extends Thread {
		private InputStream inputStream = null;
		private OutputStream outputStream = null;
		private BluetoothSocket socket;

		/**
		 * mbHeart is sent every 1000 loop passes. mbCode is header, eight code bytes and a
		 * checksum.
		 */
		private byte[] mbSync = {(byte) 0x90, 0x00};
		private byte[] mbStart = {(byte) 0x90, 0x07};
		private byte[] mbHeart = {0x00,0x00};
		private byte[] mbCode= {(byte) 0xbf, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

		/**
		 * Two canned 15-byte packets with the ECG header, fed into the queue while the input stays
		 * silent.
		 */
		private byte[] mBuffer = {(byte) 0xA0, (byte) 0x49, (byte) 0x04, (byte) 0x08, (byte) 0x00, (byte) 0x00,
				(byte) 0x08, (byte) 0x00, (byte) 0x00, (byte) 0x08, (byte) 0x00, (byte) 0x00, (byte) 0x08, (byte) 0x00,
				(byte) 0x00, (byte) 0xA0, (byte) 0x49, (byte) 0x04, (byte) 0x08, (byte) 0x00, (byte) 0x00, (byte) 0x08,
				(byte) 0x00, (byte) 0x00, (byte) 0x08, (byte) 0x00, (byte) 0x00, (byte) 0x08, (byte) 0x00, (byte) 0x00};

		public IoThread(BluetoothSocket socket) {
			InputStream in = null;
			OutputStream out = null;
			this.socket = socket;

			try {
				if (socket != null) {
					in = socket.getInputStream();
					out = socket.getOutputStream();
				}
			} catch (IOException e) {
			}

			inputStream = in;
			outputStream = out;
		}

		/**
		 * Places the 8 code bytes at indices 1..8. Byte 9 is the byte-wrapped sum of bytes 0..8
		 * masked to 7 bits. For example, 0xBF with eight zero bytes gives 0xBF, masked to 0x3F.
		 */
		private void sendAuthCode() {
			sleepMillis(400);

			byte[] aCode =new byte[8];
			mSerialport.getCode(aCode);
			System.arraycopy(aCode, 0, mbCode, 1, aCode.length);

			byte sum = 0;
			for (int i = 0; i < mbCode.length - 1; i++) {
				sum += (mbCode[i] & 0xFF);
			}
			mbCode[9] = (byte) (sum & 0x7F);
			writeBytes(mbCode);
		}

		private void sendWakeup() {
			sleepMillis(100);
			writeBytes(new byte[]{(byte) 0x81,0x04});
		}

		public void run() {
			byte[] buffer = new byte[2048];
			int bytes =0, count = 0;
			int delaynum=0;
			// The handshake runs only if nothing ended the connection since ConnectThread set it.
			if(mConnectionState == STATE_CONNECTED){
				//同步、鉴权
				writeBytes(mbSync);
				// The sync frame is sent twice, then 400 ms pass before the start frame.
				writeBytes(mbSync);
				sleepMillis(400);
				writeBytes(mbStart);
				sendAuthCode();
				if (mbIsPre)
					sendWakeup();

				// The parser starts only after the handshake, on the queue made by connect().
				mParserThread = new PacketParser(mReceiveQueue);
				mParserThread.start();
				mSerialport.BGStart(m_iStartWay);
			}
			while (mConnected && mConnectionState == STATE_CONNECTED) {
				sleepMillis(1);
				bytes = readInput(buffer);
				if(bytes >2048){
					bytes = 2048;
				}
				// A negative count means no data. Each empty pass takes at least 3 ms. From 101
				// consecutive empty passes on, the canned packets are queued on every pass, and
				// past 150 onIoError fires. Any non-negative read resets the count.
				if(bytes <0){
					sleepMillis(2);
					delaynum++;
					if(delaynum >100){
						for(int n =0; n<mBuffer.length; n++) {
							if (mReceiveQueue != null) {
								mReceiveQueue.offer(mBuffer[n]);
							}
						}
					}
					if(delaynum >150){
						onIoError();
					}
				}else{
					delaynum=0;
				}
				for (int n = 0; n < bytes; n++) {
					if (mReceiveQueue != null) {
						mReceiveQueue.offer(buffer[n]);
					}

				}

				count++;
				if (count == 1000) {
					count = 0;
					writeBytes(mbHeart);
				}
			}
		}

		/**
		 * available() is checked first so read() cannot block. The result is -1 when nothing is
		 * waiting or no stream exists, and 0 after an exception, once onConnectionLost has run.
		 */
		public int readInput(byte[] buffer) {
			int bytes = -1;
			if (inputStream != null) {
				bytes = 0;
				try {
					bytes = inputStream.available();
					if (bytes > 0) {
						bytes = inputStream.read(buffer);
					} else {
						bytes = -1;
					}
				} catch (IOException e) {
					onConnectionLost();
					e.printStackTrace();
				} catch (NullPointerException e) {
					onConnectionLost();
					e.printStackTrace();
				}
			}
			return bytes;
		}

		/**
		 * A failed write is treated as a lost connection; with no stream, nothing is sent.
		 */
		public void writeBytes(byte[] buffer) {
			try {
				if (outputStream != null) {
					outputStream.write(buffer);
					outputStream.flush();
				}
			} catch (IOException e) {
				onConnectionLost();
			}
		}

		/**
		 * Sends the sync frame and reads at most what is already waiting, since readInput does not
		 * block. Both outcomes wait 100 ms, then close the input stream, output stream and socket
		 * in that order.
		 */
		public void closeSocket() {
			mConnected = false;
			mSerialport.BGEnd();
			// A connection that already dropped still has its streams and socket to close.
			if (socket != null) {
				byte[] back = new byte[2];

				writeBytes(mbSync);
				readInput(back);
				if (back[0] == (byte) 0xee && back[1] == 0x10) {
					try {
						sleepMillis(100);
						if (inputStream != null) {
							inputStream.close();
							inputStream = null;
						}
						if (outputStream != null) {
							outputStream.close();
							outputStream = null;
						}
						if (socket != null) {
							socket.close();
							socket = null;
						}
					} catch (IOException e) {
						Log.e(TAG, e.getMessage());
					}
				}else{
					try {
						// Give it a few milliseconds
						sleepMillis(100);
						if (inputStream != null) {
							inputStream.close();
							inputStream = null;
						}
						if (outputStream != null) {
							outputStream.close();
							outputStream = null;
						}
						if (socket != null) {
							socket.close();
							socket = null;
						}
					} catch (IOException e) {
						e.printStackTrace();
						Log.e(TAG, "else "+e.getMessage());
					}
				}

			}
		}

		/**
		 * Setting STATE_NONE ends both loops; the listener is told once per session, and only if
		 * destroy() has not torn it down.
		 */
		public void onConnectionLost() {
			mConnectionState = STATE_NONE;
			if (isInterrupt && isBlDestroy) {
				isInterrupt = false;
				endConnection();
				connectionListener.OnBluConnectionInterrupted();
			}
		}

		/**
		 * Fires once per session and leaves the state unchanged, so the read loop keeps polling.
		 */
		public void onIoError() {
			if (isAbortIO) {
				isAbortIO = false;
				mSerialport.IOException();
				connectionListener.OnBluConnectionInterrupted();
			}
		}

	}
}
