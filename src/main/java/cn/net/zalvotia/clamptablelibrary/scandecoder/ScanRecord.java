/*
 * Walks the advertising record as a chain of structures, each a length byte that counts the type
 * byte and the data after it. Service UUID lists of 16, 32 and 128 bits are all expanded to full
 * UUIDs and collected in order. A manufacturer field is copied whole, and a later one replaces an
 * earlier one. Other types are skipped by their length.
 */
package cn.net.zalvotia.clamptablelibrary.scandecoder;

import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Parses raw advertising bytes (length, type, data structures) into the advertised service UUIDs
 * and the whole manufacturer specific field (company bytes first).
 */
public class ScanRecord {

	private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02;
	private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03;
	private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL = 0x04;
	private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE = 0x05;
	private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06;
	private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07;
	private static final int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

	/**
	 * The Bluetooth base UUID; a short UUID is added into bits 32 to 63 of its high half.
	 */
	private static final UUID BASE_UUID = UUID.fromString("00000000-0000-1000-8000-00805F9B34FB");

	private final List<ParcelUuid> mServiceUuids;
	private final byte[] mManufacturerSpecificData;

	private ScanRecord(List<ParcelUuid> serviceUuids, byte[] manufacturerSpecificData) {
		mServiceUuids = serviceUuids;
		mManufacturerSpecificData = manufacturerSpecificData;
	}

	/**
	 * Null when nothing was advertised.
	 */
	public List<ParcelUuid> getServiceUuids() {
		return mServiceUuids;
	}

	/**
	 * Null when no manufacturer field was advertised.
	 */
	public byte[] getManufacturerSpecificData() {
		return mManufacturerSpecificData;
	}

	/**
	 * A structure that runs past the end stops the parse; what came before it is kept.
	 */
	public static ScanRecord parseFromBytes(byte[] scanRecord) {
		if (scanRecord == null) {
			return null;
		}
		List<ParcelUuid> serviceUuids = new ArrayList<>();
		byte[] manufacturerData = null;
		int currentPos = 0;
		while (currentPos < scanRecord.length) {
			int length = scanRecord[currentPos++] & 0xFF;
			// A zero length ends the significant data, and a length running past the array would
			// read out of bounds; both stop the loop.
			if (length == 0 || currentPos + length > scanRecord.length) {
				break;
			}
			// The length includes the type byte, so the data is one byte shorter: bytes 03 03 B0
			// FF give length 3, type 0x03 and the two data bytes B0 FF.
			int dataLength = length - 1;
			int fieldType = scanRecord[currentPos] & 0xFF;
			int dataPos = currentPos + 1;
			switch (fieldType) {
				case DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
				case DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
					parseServiceUuids(scanRecord, dataPos, dataLength, 2, serviceUuids);
					break;
				case DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL:
				case DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE:
					parseServiceUuids(scanRecord, dataPos, dataLength, 4, serviceUuids);
					break;
				case DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
				case DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:
					parseServiceUuids(scanRecord, dataPos, dataLength, 16, serviceUuids);
					break;
				case DATA_TYPE_MANUFACTURER_SPECIFIC_DATA:
					manufacturerData = new byte[dataLength];
					System.arraycopy(scanRecord, dataPos, manufacturerData, 0, dataLength);
					break;
				default:
					break;
			}
			// currentPos points at the type byte, so adding the length lands on the next length
			// byte.
			currentPos += length;
		}
		// An empty list becomes null, as getServiceUuids documents.
		return new ScanRecord(serviceUuids.isEmpty() ? null : serviceUuids, manufacturerData);
	}

	private static void parseServiceUuids(byte[] scanRecord, int pos, int dataLength, int uuidLength,
										  List<ParcelUuid> serviceUuids) {
		// A trailing piece shorter than one UUID is ignored: five data bytes of 16-bit UUIDs yield
		// two UUIDs.
		for (int end = pos + dataLength; pos + uuidLength <= end; pos += uuidLength) {
			serviceUuids.add(parseUuidFrom(scanRecord, pos, uuidLength));
		}
	}

	/**
	 * UUIDs are little endian on air; 16- and 32-bit ones sit in the Bluetooth base UUID.
	 */
	private static ParcelUuid parseUuidFrom(byte[] bytes, int pos, int uuidLength) {
		if (uuidLength == 16) {
			long lsb = 0;
			long msb = 0;
			for (int i = 7; i >= 0; i--) {
				// Reading from the last byte back puts the first byte on air in the lowest
				// position; bytes 0 to 7 form the low half and bytes 8 to 15 the high half.
				lsb = (lsb << 8) | (bytes[pos + i] & 0xFF);
				msb = (msb << 8) | (bytes[pos + 8 + i] & 0xFF);
			}
			return new ParcelUuid(new UUID(msb, lsb));
		}
		long shortUuid = 0;
		for (int i = uuidLength - 1; i >= 0; i--) {
			shortUuid = (shortUuid << 8) | (bytes[pos + i] & 0xFF);
		}
		// For example, B0 FF reads as 0xFFB0 and gives 0000ffb0-0000-1000-8000-00805f9b34fb, the
		// service MultimeterManager looks for.
		long msb = BASE_UUID.getMostSignificantBits() + (shortUuid << 32);
		return new ParcelUuid(new UUID(msb, BASE_UUID.getLeastSignificantBits()));
	}
}
