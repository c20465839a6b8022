package serial.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static serial.jni.BluetoothEcgDevice.a0;
import static serial.jni.BluetoothEcgDevice.awaitEvent;
import static serial.jni.BluetoothEcgDevice.collect;
import static serial.jni.BluetoothEcgDevice.samples;

import android.bluetooth.BluetoothAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectionTest {
	private static final byte[] LOOKAHEAD = { (byte) 0xA0 };

	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private final BluConnectionStateListener listener = new BluConnectionStateListener() {
		public void OnBluConnectStart() { events.add("start"); }
		public void OnBluConnectSuccess() { events.add("success"); }
		public void OnBluConnectFaild() { events.add("failed"); }
		public void OnBluConnectionInterrupted() { events.add("interrupted"); }
	};
	private BluetoothEcgDevice device;
	private SerialPort serialPort;
	private BluetoothConnection connection;

	@Before
	public void setUp() throws IOException {
		device = new BluetoothEcgDevice();
		serialPort = new SerialPort();
		serialPort.getData(); // what earlier tests left in the decoder
		connection = new BluetoothConnection(RuntimeEnvironment.getApplication(), serialPort,
				BluetoothEcgDevice.ADDRESS, listener);
	}

	@After
	public void tearDown() {
		connection.destroy();
		awaitThreadsEnd("BluetoothConnection$");
	}

	private void connectAndHandshake() throws IOException {
		connection.connect();
		assertArrayEquals(new byte[] { (byte) 0x90, 0x00 }, device.read(2));
		assertArrayEquals(new byte[] { (byte) 0x90, 0x00 }, device.read(2));
		assertArrayEquals(new byte[] { (byte) 0x90, 0x07 }, device.read(2));
		byte[] auth = device.read(10);
		assertEquals((byte) 0xBF, auth[0]);
		int sum = 0;
		for (int i = 0; i < 9; i++) {
			sum += auth[i] & 0xFF;
			assertTrue(i == 0 || auth[i] >= 0);
		}
		assertEquals(sum & 0x7F, auth[9]);
	}

	@Test
	public void streamsDecodedFramesUntilDestroyed() throws IOException {
		connectAndHandshake();
		assertEquals(Arrays.asList("start", "success"), events);

		device.send(a0(0x000, 0xFFF, 0x123, 0x8F0, 0x7FF, 0x080, 0xABC, 0x001),
				a0(1, 2, 3, 4, 5, 6, 7, 8), LOOKAHEAD);
		assertEquals(samples(0x000, 0xFFF, 0x123, 0x8F0, 0x7FF, 0x080, 0xABC, 0x001,
				1, 2, 3, 4, 5, 6, 7, 8), collect(serialPort, 16).subList(0, 16));

		connection.destroy();
		assertArrayEquals(new byte[] { (byte) 0x90, 0x00 }, device.read(2));
		awaitThreadsEnd("BluetoothConnection$");
	}

	@Test
	public void preModeWakesTheDeviceAndInsertsThreeInterpolatedFrames() throws IOException {
		connection.setPreEcgEnabled(true);
		connectAndHandshake();
		assertArrayEquals(new byte[] { (byte) 0x81, 0x04 }, device.read(2));

		device.send(a0(100, 0, 0, 0, 0, 0, 0, 4000), a0(200, 4, 0, 0, 0, 0, 0, 0), LOOKAHEAD);
		List<Short> expected = samples(100, 0, 0, 0, 0, 0, 0, 4000,
				125, 1, 0, 0, 0, 0, 0, 3000,
				150, 2, 0, 0, 0, 0, 0, 2000,
				175, 3, 0, 0, 0, 0, 0, 1000,
				200, 4, 0, 0, 0, 0, 0, 0);
		assertEquals(expected, collect(serialPort, 40).subList(0, 40));
	}

	@Test
	public void chainsOtherPacketsAndSkipsUnknownHeadersAndBadFrames() throws IOException {
		connectAndHandshake();
		byte[] bad = a0(9, 9, 9, 9, 9, 9, 9, 9);
		bad[5] |= (byte) 0x80;
		// The bad frame's lookahead is the next frame's header, so resync also drops that frame.
		device.send(new byte[] { (byte) 0xB0, 0x00, 0x00 }, a0(1, 1, 1, 1, 1, 1, 1, 1),
				new byte[] { (byte) 0xC5, 0x01, 0x02 },
				a0(2, 2, 2, 2, 2, 2, 2, 2), bad, a0(3, 3, 3, 3, 3, 3, 3, 3),
				a0(4, 4, 4, 4, 4, 4, 4, 4), LOOKAHEAD);
		assertEquals(samples(1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 4, 4, 4, 4, 4, 4, 4, 4),
				collect(serialPort, 24).subList(0, 24));
	}

	@Test
	@Config(shadows = BluetoothEcgDevice.SwitchedOff.class)
	public void reportsFailedConnects() throws IOException {
		device.refuse();
		connection.connect();
		awaitEvent(events, "failed", 5000);
		assertEquals(Arrays.asList("start", "failed"), events);

		events.clear();
		BluetoothAdapter.getDefaultAdapter().disable();
		connection.connect();
		awaitEvent(events, "failed", 5000);
		assertEquals(Arrays.asList("start", "failed"), events);
	}

	@Test
	public void closesAConnectThatSucceedsAfterDestroy() {
		device.socket.blockConnect();
		connection.connect();
		awaitEvent(events, "start", 5000);
		connection.destroy();
		device.socket.unblockConnect();
		awaitEvent(events, "failed", 5000);
		assertEquals(Arrays.asList("start", "failed"), events);
		assertFalse(device.real.isConnected());
	}

	@Test
	public void destroyClosesTheSocketOfADroppedConnection() throws IOException {
		connectAndHandshake();
		device.socket.getOutputStreamSink().close();
		connection.sendSyncCommand();
		assertTrue(events.contains("interrupted"));
		connection.destroy();
		assertFalse(device.real.isConnected());
	}

	@Test
	public void writesTheDeviceCommands() throws IOException {
		connectAndHandshake();
		connection.sendTwoByteCommand((byte) 0x12, (byte) 0x34);
		assertArrayEquals(new byte[] { (byte) 0x86, 0x12, 0x34, 0, 0 }, device.read(5));
		connection.sendSyncCommand();
		assertArrayEquals(new byte[] { (byte) 0x8A, 0x55, 0, 0 }, device.read(4));
		connection.sendStopCommand();
		assertArrayEquals(new byte[] { (byte) 0x8B, 0, 0, 0, 0 }, device.read(5));
	}

	/** Waits up to 5 s for every thread of the given class name prefix to end. */
	static void awaitThreadsEnd(String classPrefix) {
		long deadline = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < deadline) {
			boolean alive = false;
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				alive |= t.getClass().getName().startsWith("serial.jni." + classPrefix);
			}
			if (!alive) {
				return;
			}
			BluetoothEcgDevice.sleep(20);
		}
		throw new AssertionError("threads of " + classPrefix + " still running");
	}
}
