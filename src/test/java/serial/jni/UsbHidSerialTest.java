/*
 * UsbHidSerial's read thread and UsbSerialConnection are run against the UsbEcgDevice shadow.
 * Starting writes an 8-byte command that begins with 0x90, and disconnecting writes one that
 * begins with 0x91 and closes the connection. Each 64-byte report that begins with 0xE0 gives its
 * 63 body bytes to the SerialPort as samples. events is the same static list SerialConnectionTest
 * fills through the shared listener.
 */
package serial.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbEcgDevice.class)
public class UsbHidSerialTest {
	private final List<String> events = SerialConnectionTest.events;
	private final SerialPort serialPort = new SerialPort();
	private UsbManager usbManager;
	private UsbDevice device;

	@Before
	public void setUp() {
		events.clear();
		UsbEcgDevice.reset();
		serialPort.getData(); // what earlier tests left in the decoder
		usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		device = UsbEcgDevice.newDevice();
		shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
	}

	/** A 64-byte report: 0xE0 and 63 body bytes from first on. */
	private static byte[] report(int first) {
		// report(0) holds 0..62, report(63) holds 63..125 and report(126) holds 126..188, so the
		// first 126 samples run 0..125 without a gap.
		byte[] report = new byte[64];
		report[0] = (byte) 0xE0;
		for (int i = 1; i < 64; i++) {
			report[i] = (byte) (first + i - 1);
		}
		return report;
	}

	@Test
	public void streamsReportsUntilDisconnected() {
		UsbHidSerial hid = new UsbHidSerial(device, usbManager, serialPort, SerialConnectionTest.listener);
		hid.startReadThread();
		// The start command must be the host's first write.
		assertArrayEquals(new byte[] { (byte) 0x90, 0, 0, 0, 0, 0, 0, 0 }, UsbEcgDevice.read(8));
		BluetoothEcgDevice.sleep(100); // HidStart follows the start callbacks
		assertEquals(Arrays.asList("start", "success"), events.subList(0, 2));

		UsbEcgDevice.send(report(0));
		BluetoothEcgDevice.sleep(700); // a read times out
		UsbEcgDevice.send(report(63), report(126));
		List<Short> expected = new ArrayList<>();
		for (int i = 0; i < 126; i++) {
			expected.add((short) i);
		}
		// The samples must stay in order even though a read timed out between the first report and
		// the next two.
		assertEquals(expected, BluetoothEcgDevice.collect(serialPort, 126).subList(0, 126));

		hid.disconnect();
		assertArrayEquals(new byte[] { (byte) 0x91, 0, 0, 0, 0, 0, 0, 0 }, UsbEcgDevice.read(8));
		assertTrue(UsbEcgDevice.closed);
		BluetoothConnectionTest.awaitThreadsEnd("UsbHidSerial$");
		hid.release();
	}

	@Test
	public void reportsAnOpenThatFails() {
		// With the claim refused, starting reports only error code 4, and disconnect still closes
		// the connection.
		UsbEcgDevice.refuseClaim = true;
		UsbHidSerial hid = new UsbHidSerial(device, usbManager, serialPort, SerialConnectionTest.listener);
		hid.startReadThread();
		assertEquals(Arrays.asList("error 4"), events);
		hid.disconnect();
		assertTrue(UsbEcgDevice.closed);
	}

	@Test
	public void writesInChunksOf64BytesAndReadsOnlyWhatCame() throws IOException {
		UsbSerialConnection connection = new UsbSerialConnection(device, usbManager);
		connection.open();
		byte[] data = new byte[150];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		assertEquals(150, connection.write(data, 500));
		// The shadow accepts a transfer of any length, so the 64, 64, 22 split comes from
		// UsbSerialConnection itself.
		assertEquals(Arrays.asList(64, 64, 22), Arrays.asList(UsbEcgDevice.transfersOut.get(0).length,
				UsbEcgDevice.transfersOut.get(1).length, UsbEcgDevice.transfersOut.get(2).length));
		assertArrayEquals(data, UsbEcgDevice.read(150));

		// Each IN transfer takes one chunk, so the first read drains the 10 bytes and the second
		// returns just the 1 byte, leaving the rest of the buffer zero.
		UsbEcgDevice.send(Arrays.copyOf(data, 10), new byte[] { 7 });
		connection.read(new byte[64], 500);
		byte[] in = new byte[64];
		assertEquals(1, connection.read(in, 500));
		assertArrayEquals(Arrays.copyOf(new byte[] { 7 }, 64), in);
		connection.close();
	}
}
