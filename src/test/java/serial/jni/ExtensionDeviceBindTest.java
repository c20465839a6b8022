package serial.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static serial.jni.BluetoothEcgDevice.awaitEvent;

import android.bluetooth.BluetoothAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExtensionDeviceBindTest {
	private static final byte[] SPO2 = record(new byte[] { (byte) 0x81, 0x02, (byte) 0xC3, 0x04, 0x05, 0x06, (byte) 0xF7 },
			"SpO2060001");
	private static final byte[] OTHER = record(new byte[] { 1, 2, 3, 4, 5, 6, 7 }, "Temp010001");

	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private final List<List<byte[]>> scans = Collections.synchronizedList(new ArrayList<List<byte[]>>());
	private BluetoothEcgDevice device;
	private ExtensionDeviceBind bind;

	@Before
	public void setUp() throws IOException {
		device = new BluetoothEcgDevice();
		bind = new ExtensionDeviceBind(BluetoothEcgDevice.ADDRESS, new ExtensionDeviceBind.DevBindStateListener() {
			public void onConnectState(int state) { events.add("state " + state); }
			public void onScanSuccess(List<byte[]> doc) { scans.add(doc); events.add("scan"); }
			public void onBindSuccess(String info) { events.add("bound " + info); }
			public void onBindFailed(int error, String info) { events.add("failed " + error + " " + info); }
		});
	}

	@After
	public void tearDown() {
		bind.disconnect();
	}

	/** A 17-byte add-on record (7 id bytes and a 10-byte name). */
	private static byte[] record(byte[] id, String name) {
		byte[] record = Arrays.copyOf(id, 17);
		System.arraycopy(name.getBytes(), 0, record, 7, 10);
		return record;
	}

	/** The 25 bytes the device sends for a record: bit 7 of each byte moves to bytes 1..3. */
	private static byte[] encode(byte[] record) {
		byte[] out = new byte[25];
		out[0] = (byte) 0xE3;
		for (int i = 0; i < 17; i++) {
			int maskByte = i < 7 ? 1 : i < 14 ? 2 : 3;
			int bit = i < 7 ? i : i < 14 ? i - 7 : i - 14;
			out[maskByte] |= (byte) (((record[i] >> 7) & 1) << bit);
			out[4 + i] = (byte) (record[i] & 0x7F);
		}
		return out;
	}

	/** Connects and answers the bind command with the given records. */
	private void scan(byte[]... records) throws IOException {
		bind.connect();
		assertArrayEquals(new byte[] { (byte) 0x92, 0x12 }, device.read(2));
		device.send(new byte[] { (byte) 0xE2, (byte) records.length, 0, 0, 0, 0 });
		for (byte[] record : records) {
			device.send(encode(record));
		}
	}

	private void bindWithReply(int result) throws IOException {
		scan(OTHER, SPO2);
		awaitEvent(events, "scan", 15000);
		assertEquals(Arrays.asList("state 2", "scan"), events);
		assertEquals(1, scans.get(0).size());
		assertArrayEquals(SPO2, scans.get(0).get(0));

		bind.setBindSpO2(scans.get(0).get(0));
		assertArrayEquals(new byte[] { (byte) 0x94, 0x45, 0x01, 0x02, 0x43, 0x04, 0x05, 0x06, 0x77 },
				device.read(9));
		device.send(new byte[] { (byte) 0xE4, 0, (byte) result, 0, 0, 0, 0, 0, 0 });
		awaitEvent(events, result == 1 ? "bound SpO2060001" : "failed 5 SpO2060001", 5000);
	}

	@Test
	public void bindsTheScannedSpO2AddOn() throws IOException {
		bindWithReply(1);
		assertEquals(Arrays.asList("state 2", "scan", "bound SpO2060001"), events);
	}

	@Test
	public void reportsABindTheDeviceRejects() throws IOException {
		bindWithReply(0);
		assertEquals(Arrays.asList("state 2", "scan", "failed 5 SpO2060001"), events);
	}

	@Test
	public void reportsNoSpO2AddOnInTheScan() throws IOException {
		scan(OTHER);
		awaitEvent(events, "failed 3 null", 15000);
		assertEquals(Arrays.asList("state 2", "failed 3 null"), events);
	}

	@Test
	public void keepsOnlyTheRecordsThatCameWhole() throws IOException {
		bind.connect();
		assertArrayEquals(new byte[] { (byte) 0x92, 0x12 }, device.read(2));
		device.send(new byte[] { (byte) 0xE2, 2, 0, 0, 0, 0 }, encode(SPO2));
		awaitEvent(events, "scan", 15000);
		assertEquals(1, scans.get(0).size());
	}

	@Test
	public void disconnectDuringTheScanEndsItAsFailed() throws IOException {
		bind.connect();
		assertArrayEquals(new byte[] { (byte) 0x92, 0x12 }, device.read(2));
		bind.disconnect();
		awaitEvent(events, "failed 3 null", 15000);
		assertEquals(Arrays.asList("state 2", "failed 3 null"), events);
	}

	@Test
	@Config(shadows = BluetoothEcgDevice.SwitchedOff.class)
	public void reportsFailedConnectsAndLetsThemBeRetried() throws IOException {
		device.refuse();
		bind.connect();
		awaitEvent(events, "state 0", 5000);
		BluetoothAdapter.getDefaultAdapter().disable();
		bind.connect();
		bind.connect();
		assertEquals(Arrays.asList("state 0", "state 0", "state 0"), events);
	}
}
