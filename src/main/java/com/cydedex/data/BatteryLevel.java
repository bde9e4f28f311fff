package com.cydedex.data;

/** Battery level codes of a device (battery_level); UNSUPPORT means no battery reading. */
public enum BatteryLevel {

	EMPTY(0), LOW(1), HIGH_50(2), HIGH_75(3), HIGH_80(4), FULL(5), UNSUPPORT(-1);

	private final int value;

	private BatteryLevel(int value) {
		this.value = value;
	}

	/** Unknown codes give UNSUPPORT. */
	public static BatteryLevel valueOf(int value) {
		for (BatteryLevel level : values()) {
			if (level.value == value) {
				return level;
			}
		}
		return UNSUPPORT;
	}

	public int value() {
		return this.value;
	}
}
