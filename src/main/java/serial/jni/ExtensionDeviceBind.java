/*
 * Drives a Bluetooth RFCOMM link to an ECG device in order to scan for and pair an SpO2 device.
 * connect() starts a ConnectThread that opens the socket and, on success, hands it to a
 * BindWorkerThread. The worker sends the scan command, decodes 25-byte replies into 17-byte
 * records and reports those passing the name check through onScanSuccess. It then waits up to 60
 * seconds for setBindSpO2 to supply the chosen record before it sends the pairing request.
 * connectState, bindData and bindThread are shared between the caller and both threads.
 */
package serial.jni;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 心电-血氧绑定操作类: 
 * 	连接设备，接收扫到的血氧设备
 *	向ECG发送含有血氧名字的配对指令
 *
 */
public class ExtensionDeviceBind {
	
	/**
	 * Codes passed to onBindFailed: ERROR_NO_DEVICE when no record passes the name check,
	 * ERROR_NOT_SENT when nothing was chosen in time, ERROR_BIND_REJECTED when the reply's third
	 * byte is not 1, and ERROR_NO_RESPONSE for a missing or malformed reply.
	 */
	static class BindResult{
		public static int NO_ERROR 			= 	0;
		public static int ERROR_CONNECT 		= 	1;
		public static int ERROR_NO_RESPONSE 	= 	2;
		public static int ERROR_NO_DEVICE 	= 	3;
		public static int ERROR_NOT_SENT 	=	4;
		public static int ERROR_BIND_REJECTED= 	5;
	}
	
	/**
	 * The listener is told only DISCONNECT or CONNECTED; CONNECTING is kept internally so that
	 * connect() ignores repeat calls.
	 */
	public static final int ECG_DEV_DISCONNECT		= 	0x00;
	public static final int ECG_DEV_CONNECTING 		= 	0x01;
	public static final int ECG_DEV_CONNECTED 		= 	0x02;
	
	//蓝牙连接状态
	private int connectState;
	
	private ConnectThread connectThread = null;
	private BindWorkerThread bindThread = null;
	private DevBindStateListener listener;	
	/**
	 * Set by setBindSpO2 on the caller's thread and polled by the worker's wait loop; null means
	 * no device has been chosen yet.
	 */
	private volatile byte[] bindData = null;
	private String deviceAddress;
	/**
	 * Passed with each bind result and stays null until a 17-byte record is set.
	 */
	private String bindInfo = null;
	
	// 蓝牙协议的唯一ID,服务协议ID
	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	private boolean debugLog = false;
	
	public ExtensionDeviceBind(String deviceAddress,DevBindStateListener listener){
		this.deviceAddress = deviceAddress;
		this.listener = listener;
		connectState = ECG_DEV_DISCONNECT; 
	}

	
	/**
	 * 将ECG返回的数据包还原为17字节的血氧设备信息
	 * @param bb
	 * @return
	 */
	private byte[] buildBindPacket(byte[] bb){
		// Restores 17 bytes from bb[4..20] by ORing each byte with one high bit: bit 0 of bb[1]
		// goes to ret[0] and bits 1..6 to ret[1..6]; bb[2] bits 0..6 go to ret[7..13]; bb[3] bits
		// 0..2 go to ret[14..16]. For example, bb[1]=0x01 with bb[4]=0x12 gives ret[0]=0x92. bb
		// needs at least 21 bytes.
		byte[] ret = new byte[17];
		byte[] b2 = new byte[6];
		byte[] b3 = new byte[10];
		byte b1 = (byte) ((0x80 & (byte) (bb[1] << 7)) | bb[4]);
		
		int i;
		for (i = 0; i < 6; i++) {
			b2[i] = (byte) ((0x80 & (byte) (bb[1] << (6 - i))) | bb[5 + i]);
		}
		for (i = 0; i < 7; i++) {
			b3[i] = (byte) ((0x80 & (byte) (bb[2] << (7 - i))) | bb[11 + i]);
		}
		for (i = 0; i < 3; i++) {
			b3[7 + i] = (byte) ((0x80 & (byte) (bb[3] << (7 - i))) | bb[18 + i]);
		}

		ret[0] = b1;
		for (i = 0; i < b2.length; i++) {
			ret[i + 1] = b2[i];
		}
		for (i = 0; i < b3.length; i++) {
			ret[i + 7] = b3[i];
		}
		return ret;
	}
	
	/**
	 * 构建请求绑定指令
	 * @param data
	 * @return
	 */
	private byte[] buildRequestPacket(byte[] data) {	
		
		// Builds the 9-byte frame 0x94, a mask whose bit i holds bit 7 of data[i], then data[0..6]
		// with bit 7 cleared. This mirrors buildBindPacket's layout for ret[0..6]; for example,
		// data[0]=0x85 sets mask bit 0 and becomes 0x05.
		byte[] bindPacket = new byte[9];
		bindPacket[0] = (byte) 0x94;
		bindPacket[1] = 0;
		
		for (int i = 0; i < 7; i++) {
			bindPacket[1] |= (data[i] & 0x80) >> (7 - i);
			bindPacket[i + 2] = (byte) (data[i] & 0x7F);
		}

		bindPacket[1] &= 0x7F;

		return bindPacket;
		
	}
	
	
	private void unpackFrame(byte[] bb) {
		int i;
		byte[] frame = new byte[6];//8*6 (0, 5)
		byte[] mask = new byte[2];
		mask[0] = bb[1];
		mask[1] = bb[2];
		
		for(i = 0; i < 6; i++){                          
			frame[i] = (byte) ((0x80 & (byte) (bb[1] << (6 - i))) | bb[3+i]);
		}
	}
	
	
	/**
	 * 断开连接，退出线程
	 */
	public void disconnect() {
		// The connect thread is only dropped, not stopped; a connect in progress that then
		// succeeds closes its socket and starts no worker.
		if (connectThread != null) {
			connectThread = null;
		}
		
		if(bindThread != null){
			bindThread.closeStreams();
			bindThread = null;
		}
		// Keeps a record chosen earlier from satisfying a later worker's wait.
		bindData = null;
		connectState = ECG_DEV_DISCONNECT;
	}

	public void connect() {
		if (deviceAddress == null || listener == null) {
			return;
		}
		
		// Calls made while CONNECTING or CONNECTED are ignored.
		if (connectState == ECG_DEV_DISCONNECT) {
			connectState = ECG_DEV_CONNECTING;
			connectThread = new ConnectThread(deviceAddress);
			connectThread.start();
		}
	}

	
	/**
	 * 设置血氧设备
	 * @param data
	 */
	public void setBindSpO2(byte[] data) {
		// A non-null value ends the worker's wait. Only a 17-byte array sets bindInfo, from bytes
		// 7..16 decoded with the default charset.
		this.bindData = data;
		if(bindData != null && bindData.length == 17) {
			this.bindInfo = new String(bindData, 7, 10);
		}
	}
	
	
	public String bytesToHexString(byte[] bArray) {
		// Gives two uppercase hex digits and a space per byte, so {0x0A, 0xFF} becomes "0A FF ".
		StringBuffer sb = new StringBuffer(bArray.length);
		String sTemp;

		for (int i = 0; i < bArray.length; i++) {
			sTemp = Integer.toHexString(0xFF & bArray[i]);
			if (sTemp.length() < 2)
				sb.append(0);

			sb.append(sTemp.toUpperCase()).append(" ");

		}

		return sb.toString();
	}

	// -------------------------------------------------------------------------自定义内部类,线程

	/**
	 * 连接线程，如果成功，则进入工作线程
	 */
	private class ConnectThread extends Thread {
		private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		private BluetoothDevice device;
		private BluetoothSocket socket;

		/**
		 * Runs on the caller's thread, so a socket-creation failure reaches the listener from
		 * inside connect().
		 */
		public ConnectThread(String address) {
			device = adapter.getRemoteDevice(address); // 得到远程设备
			try {
				socket = device
						.createRfcommSocketToServiceRecord(SPP_UUID);
			} catch (IOException e) {
				//不能得到socket，指示连接一个未知设备错误
				connectState = ECG_DEV_DISCONNECT;
				listener.onConnectState(ECG_DEV_DISCONNECT);
			}
		}

		public void run() {
			//在外部调用连接后，进入异步连接，开始进行连接。
			if (socket == null) // the constructor has reported the failure
				return;
			try {
				socket.connect();
				// If disconnect() ran during the blocking connect, connectThread no longer points
				// here, and the failure path closes the socket and reports DISCONNECT.
				if (connectThread != this)
					throw new IOException("disconnected while connecting");
				listener.onConnectState(ECG_DEV_CONNECTED);
				connectState = ECG_DEV_CONNECTED;
			} catch (IOException e) {
				connectState = ECG_DEV_DISCONNECT;
				try {
					socket.close();
				} catch (IOException ee) { 
				} finally{				
					listener.onConnectState(ECG_DEV_DISCONNECT);
				}
			}
			
			if(connectState == ECG_DEV_CONNECTED){
				// The worker now owns the socket and closes it in closeStreams.
				bindThread = new BindWorkerThread(socket);
				bindThread.start();
			}
 		}
	}
	
	/**
	 * 这是一种用于扫描ECG设备绑定状态的线程。
	 * 此线程可以打开蓝牙socket IN和OUT流，
	 * 用于线程和ECG通信。
	 */
	private class BindWorkerThread extends Thread {
		
		private InputStream inputStream;
		private OutputStream outputStream;
		private BluetoothSocket socket;
		
		final byte[] bindCommand = new byte[] {(byte) 0x92, 0x12};
		/**
		 * Cleared either when bindData appears or by the timer thread.
		 */
		private volatile boolean waiting = false;
		
		private Timer timeoutTimer = null;
		
		/**
		 *  流连接
		 *  socket的输入和输出数据流
		 *   
		 * @param socket
		 */
		public BindWorkerThread(BluetoothSocket socket) {
			this.socket = socket;
			
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			if(socket != null)
			{
				try {
					tmpIn = socket.getInputStream();
					tmpOut = socket.getOutputStream();
				} catch (IOException e) {}
			}
			inputStream = tmpIn;
			outputStream = tmpOut;
		}
 
		/**
		 * ECG接收线程
		 * 
		 */
		public void run() {
			performBinding();
		}
		
		/**
		 * 执行绑定操作
		 * a. 向ECG发送绑定指令，并等待返回数据包 {e2} {数据包数目} {0AABBCC}
		 * b. 在set时间内未收到数据包，则绑定失败
		 */
		@SuppressWarnings("unused")
		private void performBinding()
		{
			// Sends the scan command and pauses 10 s. It then polls up to 50 times, 20 ms apart,
			// for a 6-byte header that starts with 0xE2 and carries the record count in byte 1. It
			// reads that many 25-byte records, waits for the choice, sends it, and polls up to 500
			// times for a 9-byte reply that starts with 0xE4.
			byte[] buffer = new byte[32];						//接收数据报
			
			int retry = 0, len = 0;

			writeFrame(bindCommand);
			sleepQuietly(10000);
			do {
				len = readFrame(buffer, 0, 6);
				if(len == 6){
					break;
				}
				
				sleepQuietly(20);
				retry++;
			}while (retry < 50);

			// 0 comes only from readFrame's error path with nothing available; -1 (no data) falls
			// through to ERROR_NO_RESPONSE.
			if(len == 0)
			{
				listener.onBindFailed(BindResult.ERROR_NO_DEVICE, bindInfo);
				return;
			}else
			{
				if(debugLog)
					Log.e("ECGSpo2BindedThread", len+ ",retryCounter:" + retry + ",byte2hex:" + bytesToHexString(buffer));
			}
				
			//接收到数据包
			if(len == 6)
			{
				if((buffer[0] & 0xFF) == 0xE2){
					// The byte is signed, so a count of 0x80 or more is negative, reads no records
					// and ends in ERROR_NO_DEVICE.
					int count = buffer[1];
					if(debugLog)
						Log.e("ECGSpo2BindedThread", "count:" + count + "," + bytesToHexString(buffer));
					
					List<byte[]> chkList = new ArrayList<byte[]>();
					
					try {
						Thread.sleep(15); 
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
									
					for(int i = 0; i < count; i++){
						try {
							Thread.sleep(10); 
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						len = readFrame(buffer, 0, 25);
						if(debugLog)
							Log.e("ECGSpo2BindedThread", "count:"+ count + ",len\uff1a"+len+" ,"+ bytesToHexString(buffer));
						// Only a full 25-byte read is kept; a shorter one would decode stale
						// buffer contents from earlier reads.
						byte[] chkBuffer = buildBindPacket(buffer);
						if(debugLog)
							Log.e("ECGSpo2BindedThread", "info:" + new String(chkBuffer, 7, 10));
						if(len == 25 && isSpO2Frame(chkBuffer))
						{
							chkList.add(chkBuffer);
						}
					}
					
					if(chkList.size() == 0){
						listener.onBindFailed(BindResult.ERROR_NO_DEVICE, bindInfo);
						return;
					}
				
					listener.onScanSuccess(chkList);

					//等待配对指令
					waiting = true;
					// Spins without sleeping until bindData is set or the 60-second timer clears
					// waiting.
					startTimeout();
					while(waiting){
						if(bindData != null){
							waiting = false;
							cancelTimeout();
						}
					}
					
					if(bindData == null){
						listener.onBindFailed(BindResult.ERROR_NOT_SENT, bindInfo);
						return;
					}

					//发送配对指令，读取血氧返回值
					writeFrame(buildRequestPacket(bindData));

					sleepQuietly(200);
					retry = 0;
					do {
						len = readFrame(buffer, 0, 9);
						if(len == 9 ){
							break;
						}
						
						sleepQuietly(20);
						retry++;
					}while (retry < 500);

					if(debugLog)
						Log.e("ECGSpo2BindedThread", "bindResult:" + bytesToHexString(buffer));
					
					//血氧配对成功
					if(len == 9 && (buffer[0] & 0xFF) == 0xE4)
					{
						// A third byte of 1 means the ECG accepted the pairing.
						if(buffer[2] == 1){
							listener.onBindSuccess(bindInfo);
						}else{
							listener.onBindFailed(BindResult.ERROR_BIND_REJECTED, bindInfo);
						}
						return;
					}
				}
			}

			listener.onBindFailed(BindResult.ERROR_NO_RESPONSE, bindInfo);
		}
		
		/**
		 * 判断绑定设备是否为血氧设备
		 * @param buffer: 待判断的数据包
		 * @return
		 */
		private boolean isSpO2Frame(byte[] buffer)
		{
			//设备名字检测
			StringBuffer devName = new StringBuffer();
			// Each name byte is widened to a char, so only ASCII bytes can match the "SpO206"
			// prefix.
			for(int i = 7; i < 17; i++){
				devName.append((char)buffer[i]);
			}
			
			return devName.toString().startsWith("SpO206");
		}

		private void sleepQuietly(int time){
			try {
				Thread.sleep(time);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		private void startTimeout(){
			timeoutTimer = new Timer();		
			timeoutTimer.schedule(new TimerTask(){
				@Override
				public void run() {
					waiting = false;
					timeoutTimer = null;
				}
			}, 60000);//60秒后以后执行
		}
		
		/**
		 * 计时器结束
		 */
		private void cancelTimeout(){
			if(timeoutTimer != null){
				timeoutTimer.cancel();
				timeoutTimer = null;
			}
			
		}
		
		/**
		 * 从ECG 读一个数据包 
		 *
		 * @param buffer the buffer
		 * @return 数据长度，如果读不到数据，则返回-1；出错时返回可读字节数。
		 */
		public int readFrame(byte[] buffer, int offset, int len) {
			// Reads only when bytes are already available, so it returns -1 at once when nothing
			// has arrived. A read can return fewer than len bytes, which is why callers check the
			// count. On an error it returns the available count, which is 0 when the stream is
			// null.
			int bytes = -1;
			int available = 0;
			
			try {
				available = inputStream.available();
				if(debugLog)
					Log.e("ECGSpo2BindedThread", "available:" + available);
				if(available > 0){
					bytes = inputStream.read(buffer, offset, len);
				}
			} catch (IOException | NullPointerException e) { // disconnect() nulls the stream
				bytes = available;
				e.printStackTrace();
			}
			
			return bytes;
		}

		/**
		 * 向OUT写一个数据包。
		 *
		 * @param buf the buffer
		 */
		public void writeFrame(byte[] buf) {
			try {
				if(outputStream != null)
				{
					outputStream.write(buf);
					outputStream.flush();
				}
			} catch (IOException e) {
				// Marks the link DISCONNECT while the streams stay open until closeStreams.
				resetState();
			}
		}

		/**
		 * 关闭streams
		 */
		public void closeStreams() {
			// Closed whatever the state, so a write failure that reset it leaves nothing open.
			if(socket != null)
			{
				try {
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
				
				}
			}
		}
		
		/**
		 * 重置状态
		 */
		public void resetState() {
			connectState = ECG_DEV_DISCONNECT;
		}
	}
	
	/**
	 * Callbacks arrive on the connect or worker thread, or inside connect() itself, and not
	 * necessarily on the UI thread.
	 */
	public interface DevBindStateListener
	{	
		void onConnectState(int state);	//连接状态
		void onScanSuccess(List<byte[]> doc);	//扫描到血氧设备
		void onBindSuccess(String info);	//配对成功
		void onBindFailed(int error, String info);	//配对失败
	} 
}
