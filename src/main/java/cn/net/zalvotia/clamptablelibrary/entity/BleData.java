package cn.net.zalvotia.clamptablelibrary.entity;

/**
 * One reading as listed and saved: its value, its unit label and its time. JXLUtil reads the
 * fields by name.
 */
public class BleData {

	private String value;
	private String type;
	private String time;

	public BleData(String value, String type, String time) {
		this.value = value;
		this.type = type;
		this.time = time;
	}

	public String getValue() {
		return value;
	}

	public String getType() {
		return type;
	}

	public String getTime() {
		return time;
	}

	/**
	 * The n-th line of the text file: number, value, unit and time, tab separated.
	 */
	public String printLine(int n) {
		return n + "\t" + value + "\t" + type + "\t" + time;
	}

	@Override
	public String toString() {
		return "BleData{value=" + value + ", type=" + type + ", time=" + time + "}";
	}
}
