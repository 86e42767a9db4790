/*
 * Checks ParseData's frame and address decoding and ScanRecord's parsing of raw advertising
 * records, using fixed byte arrays, plus the round trip of getTime through stringToDate.
 */
package cn.net.zalvotia.clamptable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.ParcelUuid;

import cn.net.zalvotia.clamptablelibrary.scandecoder.ScanRecord;
import cn.net.zalvotia.clamptablelibrary.utils.ParseData;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The meter's frames, its advertising record and its address, as the connection rests on them.
 */
@RunWith(RobolectricTestRunner.class)
public class ParseDataTest {

	@Test
	public void frameFlagsComeFromAllThreeBytesAndTheTextFollows() {
		// Bytes 0x01, 0x01 and 0x20 set bits 0, 8 and 21, which are BATTERY, DIODE and Hz. The
		// text after them is trimmed to "0.L".
		byte[] frame = {0x01, 0x01, 0x20, ' ', '0', '.', 'L', ' '};
		assertEquals(Arrays.asList("BATTERY", "DIODE", "Hz"), ParseData.getFlags(frame));
		assertEquals("0.L", ParseData.getData(frame));

		// 0x80 sets bit 7 (MINUS), and 0x90 in the second byte sets bits 12 and 15 (m and A).
		byte[] minusMilliamps = {(byte) 0x80, (byte) 0x90, 0x00, '1', '2', '.', '3', '4'};
		assertEquals(Arrays.asList("MINUS", "m", "A"), ParseData.getFlags(minusMilliamps));

		// A frame shorter than three bytes has no flags, and a frame of exactly three bytes has no
		// text.
		assertEquals(Collections.emptyList(), ParseData.getFlags(new byte[]{0x01}));
		assertEquals("", ParseData.getData(new byte[]{0x01, 0x00, 0x00}));
	}

	@Test
	public void advertisedMacMatchesTheDeviceAddress() {
		// The first two bytes are the company code and the next six are the MAC, which must equal
		// the device address with its colons removed and in upper case.
		byte[] specific = {(byte) 0xAC, (byte) 0xFF, (byte) 0xA4, (byte) 0xC1, 0x38, 0x5B, 0x20, 0x01};
		assertEquals(ParseData.getAddressStr("a4:c1:38:5b:20:01"), ParseData.getAddress(specific));
		// binaryToHex pads to two upper-case digits.
		assertEquals("0A", ParseData.binaryToHex((byte) 0x0A));
	}

	@Test
	public void scanRecordGivesServiceUuidsOfEachSizeAndTheWholeManufacturerField() {
		// Each structure is a length byte, a type byte and length-1 data bytes. Type 0x03 holds
		// the 16-bit UUIDs FFB0 and 180F, little endian, and 0x05 holds a 32-bit one, 12345678.
		// Type 0x07 holds a 128-bit UUID with its bytes reversed, and 0xFF is the manufacturer
		// field, returned whole with its company bytes.
		byte[] raw = {
				0x02, 0x01, 0x06,
				0x05, 0x03, (byte) 0xB0, (byte) 0xFF, 0x0F, 0x18,
				0x05, 0x05, 0x78, 0x56, 0x34, 0x12,
				0x11, 0x07, 0x0F, 0x0E, 0x0D, 0x0C, 0x0B, 0x0A, 0x09, 0x08, 0x07, 0x06, 0x05, 0x04, 0x03, 0x02, 0x01, 0x00,
				0x05, (byte) 0xFF, (byte) 0xAC, (byte) 0xFF, 0x01, 0x02};
		ScanRecord record = ScanRecord.parseFromBytes(raw);
		assertEquals(Arrays.asList(
				ParcelUuid.fromString("0000ffb0-0000-1000-8000-00805f9b34fb"),
				ParcelUuid.fromString("0000180f-0000-1000-8000-00805f9b34fb"),
				ParcelUuid.fromString("12345678-0000-1000-8000-00805f9b34fb"),
				ParcelUuid.fromString("00010203-0405-0607-0809-0a0b0c0d0e0f")), record.getServiceUuids());
		assertArrayEquals(new byte[]{(byte) 0xAC, (byte) 0xFF, 0x01, 0x02}, record.getManufacturerSpecificData());
	}

	@Test
	public void aStructureRunningPastTheEndStopsTheParse() {
		// The UUID structure parses, but the next one claims 9 bytes with only two after its
		// length byte, so parsing stops with the UUID kept and no manufacturer data.
		byte[] raw = {0x03, 0x03, (byte) 0xB0, (byte) 0xFF, 0x09, (byte) 0xFF, (byte) 0xAC};
		ScanRecord record = ScanRecord.parseFromBytes(raw);
		assertTrue(record.getServiceUuids().contains(ParcelUuid.fromString("0000ffb0-0000-1000-8000-00805f9b34fb")));
		assertNull(record.getManufacturerSpecificData());
		// A record holding only a flags structure gives null, not an empty list, for its UUIDs.
		assertNull(ScanRecord.parseFromBytes(new byte[]{0x02, 0x01, 0x06}).getServiceUuids());
	}

	@Test
	public void aTimeReadsBackAsItWasStamped() {
		String time = ParseData.getTime();
		assertTrue(time, time.matches("\\d\\d:\\d\\d:\\d\\d"));
		// The stamp formats back to the same HH:mm:ss text, and getTxtTime is 14 digits long.
		assertEquals(time, new java.text.SimpleDateFormat("HH:mm:ss").format(ParseData.stringToDate(time)));
		assertTrue(ParseData.getTxtTime().matches("\\d{14}"));
	}
}
