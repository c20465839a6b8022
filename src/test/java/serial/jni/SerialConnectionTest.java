/*
 * A SerialConnection is opened against the UsbEcgDevice shadow, which keeps every host write and
 * answers IN transfers with queued chunks. The tests check the handshake bytes, the samples the
 * SerialPort decodes, and the listener events for success, removal and refusal. open() asserts the
 * whole start-up exchange in order, so each streaming test begins right after it. events and
 * listener are static and shared with UsbHidSerialTest, and setUp clears them along with the
 * shadow's static state.
 */
package serial.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static serial.jni.BluetoothEcgDevice.a0;
import static serial.jni.BluetoothEcgDevice.awaitEvent;
import static serial.jni.BluetoothEcgDevice.samples;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbEcgDevice.class)
public class SerialConnectionTest {
	/**
	 * A lone 0xA0 is queued after the frames under test, so more input follows the last of them.
	 */
	private static final byte[] LOOKAHEAD = { (byte) 0xA0 };

	/**
	 * It is synchronized because the connection's callbacks may add events on other threads while
	 * the test thread reads the list.
	 */
	static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	static final USBConnectionStateListener listener = new USBConnectionStateListener() {
		public void OnUSBConnectStart() { events.add("start"); }
		public void OnUSBConnectSuccess() { events.add("success"); }
		public void OnUSBConnectFaild() { events.add("failed"); }
		public void OnUSBConnectionError(int errorCode) { events.add("error " + errorCode); }
	};
	private final SerialPort serialPort = new SerialPort();
	private UsbManager usbManager;
	private UsbDevice device;
	private SerialConnection connection;

	@Before
	public void setUp() {
		events.clear();
		UsbEcgDevice.reset();
		serialPort.getData(); // what earlier tests left in the decoder
		usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		device = UsbEcgDevice.newDevice();
	}

	@After
	public void tearDown() {
		// Runs even when the test already closed the port, and also for tests whose connection
		// never opened a device.
		connection.closePort();
		connection.releaseDriver();
		// Waits for the connection's threads to end so they cannot write into the next test's
		// shadow state.
		BluetoothConnectionTest.awaitThreadsEnd("SerialConnection$");
	}

	private void open() {
		// The true grants permission, which the no-permission test withholds.
		shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
		connection = new SerialConnection(usbManager, serialPort, listener);
		connection.onResume();
		assertArrayEquals(new byte[] { (byte) 0x90, 0x00 }, UsbEcgDevice.read(2));
		byte[] verify = UsbEcgDevice.read(10);
		assertEquals((byte) 0xBF, verify[0]);
		int sum = 0;
		for (int i = 0; i < 9; i++) {
			sum += verify[i] & 0xFF;
		}
		// The tenth byte must equal the low 7 bits of the sum of the first nine; a sum of 0x1C5,
		// for example, needs 0x45.
		assertEquals(sum & 0x7F, verify[9]);
		assertArrayEquals(new byte[] { (byte) 0x90, 0x07 }, UsbEcgDevice.read(2));
		assertEquals(Arrays.asList("start", "success"), events);
		BluetoothEcgDevice.sleep(100); // BGStart follows the 0x90 0x07
	}

	@Test
	public void streamsFromTheFirstDeviceUntilClosed() {
		open();
		UsbEcgDevice.send(a0(0x000, 0xFFF, 0x123, 0x8F0, 0x7FF, 0x080, 0xABC, 0x001),
				a0(1, 2, 3, 4, 5, 6, 7, 8), LOOKAHEAD);
		// Values from 0x000 to 0xFFF must come out as samples in the order they were sent.
		assertEquals(samples(0x000, 0xFFF, 0x123, 0x8F0, 0x7FF, 0x080, 0xABC, 0x001, 1, 2, 3, 4, 5, 6, 7, 8),
				BluetoothEcgDevice.collect(serialPort, 16).subList(0, 16));

		connection.closePort();
		// Closing writes the same 0x90 0x00 that opening wrote first.
		assertArrayEquals(new byte[] { (byte) 0x90, 0x00 }, UsbEcgDevice.read(2));
		BluetoothConnectionTest.awaitThreadsEnd("SerialConnection$");
	}

	@Test
	public void takesEighteenLeadAndLeadFramesBetweenEcgFrames() {
		open();
		byte[] a1 = new byte[26];
		a1[0] = (byte) 0xA1;
		int[] payload = new int[25];
		// The 0xA1 frame carries 25 bytes, 5 to 125, and each one is expected as a sample between
		// the two 0xA0 frames; the 0xB0 frame adds none, which makes 8 + 25 + 8 = 41.
		for (int i = 1; i < 26; i++) {
			a1[i] = (byte) (i * 5);
			payload[i - 1] = i * 5;
		}
		UsbEcgDevice.send(a0(1, 1, 1, 1, 1, 1, 1, 1), a1, new byte[] { (byte) 0xB0, 0x01, 0x02 },
				a0(2, 2, 2, 2, 2, 2, 2, 2), LOOKAHEAD);
		List<Short> expected = samples(1, 1, 1, 1, 1, 1, 1, 1);
		expected.addAll(samples(payload));
		expected.addAll(samples(2, 2, 2, 2, 2, 2, 2, 2));
		assertEquals(expected, BluetoothEcgDevice.collect(serialPort, 41).subList(0, 41));
	}

	@Test
	public void reportsTheDeviceRemovedWhileStreaming() {
		open();
		shadowOf(usbManager).removeUsbDevice(device);
		// Removing the device mid-stream must give error code 3 within 5 s.
		awaitEvent(events, "error 3", 5000);
		assertEquals(Arrays.asList("start", "success", "error 3"), events);
	}

	@Test
	public void reportsNoDeviceAndNoPermission() {
		// With no device attached, onResume reports only a failure.
		connection = new SerialConnection(usbManager, serialPort, listener);
		connection.onResume();
		assertEquals(Arrays.asList("failed"), events);

		events.clear();
		shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
		connection = new SerialConnection(usbManager, serialPort, listener);
		connection.onResume();
		// Without permission, the code is 1 and nothing is written to the device.
		assertEquals(Arrays.asList("error 1"), events);
		assertTrue(UsbEcgDevice.transfersOut.isEmpty());
	}
}
