/*
 * Parses frames of 0x01, status 1, length n, n payload bytes and a final 0x02 from a 128-byte
 * buffer fed by dataChieve. A complete frame yields "rfid:" plus the payload in hex, or "key" when
 * n is 2 and the first payload byte is 0xff or 0xfe. rfidResolveData leaves its result in the
 * shared sb, which dataChieve reads after clearing the buffer. Key results within 100 ms of the
 * last returned key are dropped.
 */
package com.velleto.common;

import android.util.Log;

public class Rfid extends Base {
	private static final int MAX_PACK_LEN = 128;
	private byte[] packBuffer = new byte[MAX_PACK_LEN];
	private int nowFlag = 0;// packagelen
	private static final int RESET_INTERVAL = 10 * 1000;// 10s
	private boolean hasNewPack = true;
	/**
	 * Time of the last key result actually returned; dropped keys leave it unchanged.
	 */
	private long keylast = 0;
	private long keynow = 0;
	private StringBuffer sb = new StringBuffer();

	@Override
	protected void reset() {
		for (int i = 0; i < MAX_PACK_LEN; i++) {
			packBuffer[i] = 0x00;
		}
		nowFlag = 0;
		hasNewPack = true;
		Log.w("w:velleto", "rfid_buffer_reset !!!");
	}

	@Override
	protected void checkoutReset() {
		if (!hasNewPack) {
			finishTime = getTickCount();
			if ((finishTime - startTime) > RESET_INTERVAL) {
				Log.w("w:velleto", "rfid buffer is reset,wait time out");
				reset();
			}
		}
	}

	private boolean rfidResolveData() {

		if (nowFlag < 5) {
			Log.i("i:velleto.lib", "rfid_resolvedata() return byte<5");
			return false;
		}

		// status byte must be 1
		if (packBuffer[1] != 1) {
			reset();
			return false;
		}

		// length byte
		if (packBuffer[2] <= 0) {
			reset();
			return false;
		}

		// real data
		if (nowFlag < (packBuffer[2] + 4)) {
			// Needs nowFlag of at least n+4; e.g. 01 01 02 12 34 02 has nowFlag 6 and gives
			// "rfid:1234".
			return false;
		} else {
			// A wrong end byte keeps the buffer for more bytes until the timeout clears it.
			if (packBuffer[nowFlag - 1] != 0x2) {
				return false;
			}

			if (packBuffer[2] == 2) {
				if ((packBuffer[3] == (byte) 0xff) || ((packBuffer[3] == (byte) 0xfe))) {

					sb = new StringBuffer();
					sb.append("key");

					return true;

				}
			}

			sb = new StringBuffer();
			sb.append("rfid:");
			for (int i = 0; i < packBuffer[2]; i++) {
				if ((packBuffer[3 + i] & 0xff) < 0x10) {
					sb.append("0");
					sb.append(Integer.toHexString(packBuffer[3 + i] & 0xff));
				} else {
					sb.append(Integer.toHexString(packBuffer[3 + i] & 0xff));
				}
			}
		}
		return true;
	}

	@Override
	protected boolean isValid(byte data) {
		if ((data >= 0x20 && data <= 0x7e) || data == 0x0a || data == 0x0d) {
			return true;
		}
		return false;
	}

	/*
	 * data:input dataLen:datalen return string
	 */
	@Override
	public String dataChieve(byte[] data, int dataLen) {
		byte[] indata = null;
		checkoutReset();

		if (nowFlag + dataLen > MAX_PACK_LEN) {
			return null;
		}

		if (dataLen < 0) {
			return null;
		}

		indata = data.clone();

		for (int i = 0; i < dataLen; i++) {
			Log.i("i:velleto.lib", "rfid_datachieve " + Integer.toHexString(indata[i]));// debug
			if (hasNewPack) {
				// Bytes before the first 0x01 are dropped.
				if (indata[i] == (byte) 0x01) {
					Log.i("i:velleto.lib", "rfid_rfidnewpackage begin!!!");
					startTime = getTickCount();
					packBuffer[nowFlag] = indata[i];
					nowFlag++;
					hasNewPack = false;
				}
			} else {
				packBuffer[nowFlag] = indata[i];
				nowFlag++;
			}
		}

		if (rfidResolveData()) {
			Log.i("i:velleto.lib", "rfid_get whole package!!!");
			// sb still holds the result, at least "key" or "rfid:", so the 3-character substring
			// below is in range.
			reset();

			// debounce key events within 100 ms
			if ("key".equals(sb.substring(0, 3))) {
				keynow = getTickCount();
				// E.g. keys 50 and 120 ms after a returned key: the first is dropped, the second
				// returned.
				if (keynow - keylast > 100) {
					keylast = keynow;
					return sb.toString();
				} else
					return null;
			} else
				return sb.toString();
		} else
			return null;
	}

}
