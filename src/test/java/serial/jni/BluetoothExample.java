package serial.jni;

import static serial.jni.BluetoothEcgDevice.a0;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The README's example: an app's part of ECG over Bluetooth. It connects to the device (here the
 * test-side stand-in, which answers the handshake with a few frames), reads what the decoder
 * decoded, hands it to a GLView and prints it. Run: mvn -q test -Dtest=BluetoothExample
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothExample {

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		BluetoothEcgDevice device = new BluetoothEcgDevice();
		SerialPort serialPort = new SerialPort();
		BluetoothConnection connection = new BluetoothConnection(context, serialPort,
				BluetoothEcgDevice.ADDRESS, new BluConnectionStateListener() {
					public void OnBluConnectStart() { System.out.println("connecting"); }
					public void OnBluConnectSuccess() { System.out.println("connected"); }
					public void OnBluConnectFaild() { System.out.println("connect failed"); }
					public void OnBluConnectionInterrupted() { System.out.println("interrupted"); }
				});
		connection.connect();

		device.read(16); // sync, sync, start and the auth frame
		device.send(a0(2048, 2100, 2200, 2300, 2400, 2300, 2200, 2100),
				a0(2048, 2000, 1900, 1800, 1700, 1800, 1900, 2000), new byte[] { (byte) 0xA0 });

		short[] decoded = new short[0];
		for (int tries = 0; decoded.length == 0 && tries < 100; tries++) {
			Thread.sleep(20);
			decoded = serialPort.getData();
		}
		System.out.println("decoded " + decoded.length + " samples: " + Arrays.toString(decoded));

		GLView view = new GLView(context, null);
		ConcurrentLinkedQueue<Short> queue = new ConcurrentLinkedQueue<>();
		for (short sample : decoded) {
			queue.offer(sample);
		}
		view.setEcgDataBuf(queue);
		view.startRenderer();

		view.stopRenderer();
		connection.destroy();
	}
}
