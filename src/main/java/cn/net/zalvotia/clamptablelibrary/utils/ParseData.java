package cn.net.zalvotia.clamptablelibrary.utils;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Decodes the meter's frames and addresses, and formats the times that stamp readings and name
 * saved files.
 */
public class ParseData {

	private static final String TIME_FORMAT = "HH:mm:ss";
	private static final String TXT_TIME_FORMAT = "yyyyMMddHHmmss";

	/**
	 * Flag i is set when bit i of (b0 | b1 << 8 | b2 << 16) is set.
	 */
	public static final String[] FLAGS = {"BATTERY", "AUTO", "PC_LINK", "HOLD", "Triangle", "AC", "DC",
			"MINUS", "DIODE", "HORN", "%", "C", "m", "u", "V", "A", "n", "F", "K", "M", "OHM", "Hz"};
	private static final int FLAG_BYTES = 3;
	private static final int MAC_LENGTH = 6;
	private static final int COMPANY_LENGTH = 2;

	private ParseData() {
		throw new UnsupportedOperationException("cannot be instantiated");
	}

	/**
	 * The display's text: the frame's bytes after the flags, as ASCII.
	 */
	public static String getData(byte[] frame) {
		if (frame == null || frame.length <= FLAG_BYTES) {
			return "";
		}
		return new String(frame, FLAG_BYTES, frame.length - FLAG_BYTES, StandardCharsets.US_ASCII).trim();
	}

	/**
	 * The names of the flags set in the frame's first three bytes, in bit order.
	 */
	public static ArrayList<String> getFlags(byte[] frame) {
		ArrayList<String> flags = new ArrayList<>();
		if (frame == null || frame.length < FLAG_BYTES) {
			return flags;
		}
		int bits = (frame[0] & 0xFF) | (frame[1] & 0xFF) << 8 | (frame[2] & 0xFF) << 16;
		for (int i = 0; i < FLAGS.length; i++) {
			if ((bits & (1 << i)) != 0) {
				flags.add(FLAGS[i]);
			}
		}
		return flags;
	}

	public static String getTime() {
		return new SimpleDateFormat(TIME_FORMAT, Locale.getDefault()).format(new Date());
	}

	public static String getTxtTime() {
		return new SimpleDateFormat(TXT_TIME_FORMAT, Locale.getDefault()).format(new Date());
	}

	/**
	 * Reads back a time made by getTime; text in any other form gives the current time.
	 */
	public static Date stringToDate(String time) {
		try {
			return new SimpleDateFormat(TIME_FORMAT, Locale.getDefault()).parse(time);
		} catch (ParseException | NullPointerException e) {
			return new Date();
		}
	}

	public static String binaryToHex(byte b) {
		return String.format("%02X", b & 0xFF);
	}

	/**
	 * "aa:bb:cc:dd:ee:ff" gives "AABBCCDDEEFF".
	 */
	public static String getAddressStr(String address) {
		return address.replace(":", "").toUpperCase(Locale.US);
	}

	/**
	 * The MAC that follows the company bytes of the manufacturer data, in getAddressStr's form.
	 */
	public static String getAddress(byte[] specificData) {
		StringBuilder sb = new StringBuilder();
		for (int i = COMPANY_LENGTH; i < COMPANY_LENGTH + MAC_LENGTH && i < specificData.length; i++) {
			sb.append(binaryToHex(specificData[i]));
		}
		return sb.toString();
	}
}
