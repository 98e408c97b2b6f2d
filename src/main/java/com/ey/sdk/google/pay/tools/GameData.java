/*
 * Wraps a save payload as a String and converts it to and from bytes with the platform default
 * charset; a null argument leaves data null.
 */
package com.ey.sdk.google.pay.tools;

public class GameData {

	public String data;

	public GameData() {
		super();
	}

	public GameData(String data) {
		super();
		if (data == null)
			return;
		this.data = data;
	}

	public GameData(byte[] data) {
		super();
		if (data == null)
			return;
		this.data = new String(data);
	}

	public byte[] toBytes() {
		return data.getBytes();
	}

	@Override
	public String toString() {
		return data;
	}

}
