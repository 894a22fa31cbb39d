/*
 * Holds an unsigned 16-bit value decoded from and encoded to two little-endian bytes, low byte
 * first; equality and hash both use the int value.
 */
package com.tencent.tmselfupdatesdk.codec;

public final class ShortValue implements Cloneable {
	/** 值 */
	private int value;

	public ShortValue(int value) {
		this.value = value;
	}

	/**
	 * 构造器
	 */
	public ShortValue(byte[] bytes) {
		this(bytes, 0);
	}

	/**
	 * 构造器
	 */
	public ShortValue(byte[] bytes, int offset) {
		// Masking after the shift drops the sign bits of a negative byte; e.g. bytes {0x34, 0x12}
		// give 0x1200 + 0x34 = 4660.
		value = ((bytes[offset + 1] << 8) & 0x0000ff00);
		value = value + (bytes[offset + 0] & 0xFF);
	}

	@Override
	public boolean equals(Object obj) {
		if (null != obj) {
			if (obj instanceof ShortValue) {
				int value = ((ShortValue) obj).getValue();
				if (this.value == value) {
					return true;
				}
			} else {
				return false;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		return value;
	}

	public byte[] toBytes() {
		byte[] bytes = new byte[2];
		bytes[0] = (byte) (value & 0x000000ff);
		bytes[1] = (byte) ((value & 0x0000ff00) >> 8);
		return bytes;
	}

	public int getValue() {
		return value;
	}

}
