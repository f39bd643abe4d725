/*
 * Matches three fixed replies beginning with 0x0b in a 6-byte buffer and returns a Chinese status
 * text: command received, command executed, or command receipt failed. Every byte is stored with
 * no start marker, and epcResolveData is checked after each chunk. startTime is refreshed on every
 * byte, so the 10-second timeout counts from the latest byte.
 */
package com.velleto.common;

import android.util.Log;

public class EPC extends Base {
	private static final int MAX_PACK_LEN = 6;
	private byte[] packBuffer = new byte[MAX_PACK_LEN];
	private int nowFlag = 0;// packagelen
	private boolean hasNewPack = true;
	private static final int RESET_INTERVAL = 10 * 1000;// 10s

	@Override
	protected void reset() {
		for (int i = 0; i < MAX_PACK_LEN; i++) {
			packBuffer[i] = 0x00;
		}
		// hasNewPack is not set back to true here, so after the first byte the timeout check stays
		// active.
		nowFlag = 0;
		Log.w("w:velleto", "epc_buffer_reset !!!");
	}

	@Override
	protected void checkoutReset() {
		if (!hasNewPack) {
			finishTime = getTickCount();
			if ((finishTime - startTime) > RESET_INTERVAL) {
				Log.w("w:velleto", "EPC buffer is reset,wait time out");
				reset();
			}
		}
	}

	/**
	 * data:input dataLen:datalen return string
	 */
	@Override
	public String dataChieve(byte[] data, int dataLen) {
		byte[] indata = null;
		checkoutReset();

		// At most 6 bytes fit; e.g. 5 stored plus 2 new returns null and keeps the 5.
		if (nowFlag + dataLen > MAX_PACK_LEN) {
			return null;
		}

		if (dataLen <= 0) {
			return null;
		}

		indata = data.clone();

		for (int i = 0; i < dataLen; i++) {
			// Without a 0xff mask, negative bytes are logged sign-extended, e.g. ffffff8a.
			Log.i("i:velleto.lib", "epc_rfid package " + Integer.toHexString(indata[i]));// debug
			if (hasNewPack) {
				Log.i("i:velleto.lib", "epc_rfidnewpackage begin!!!");
				startTime = getTickCount();
				packBuffer[nowFlag] = indata[i];
				nowFlag++;
				hasNewPack = false;

			} else {
				startTime = getTickCount();
				packBuffer[nowFlag] = indata[i];
				nowFlag++;
			}
		}

		int result = epcResolveData();
		if (result > 0) {
			Log.i("i:velleto.lib", "epc_get whole package!!!");
			reset();
			if (result == 1) {
				return "指令接收成功";
			} else if (result == 2) {
				return "指令执行成功";
			} else if (result == 3) {
				return "指令接收失败";
			}
			return null;
		} else
			return null;
	}

	/**
	 * Replies 1 and 3 are matched on their first five bytes, so byte 5 is ignored for them; an
	 * unmatched buffer is kept.
	 */
	private int epcResolveData() {
		if ((packBuffer[0] == (byte) 0x0b) && (packBuffer[1] == (byte) 0x00)
				&& (packBuffer[2] == (byte) 0x00)
				&& (packBuffer[3] == (byte) 0x0b)
				&& (packBuffer[4] == (byte) 0x0a)) {
			return 1;
		} else if ((packBuffer[0] == (byte) 0x0b)
				&& (packBuffer[1] == (byte) 0x00)
				&& (packBuffer[2] == (byte) 0x01)
				&& (packBuffer[3] == (byte) 0x02)
				&& (packBuffer[4] == (byte) 0x0e)
				&& (packBuffer[5] == (byte) 0x0a)) {
			return 2;
		} else if ((packBuffer[0] == (byte) 0x0b)
				&& (packBuffer[1] == (byte) 0x01)
				&& (packBuffer[2] == (byte) 0x00)
				&& (packBuffer[3] == (byte) 0x0b)
				&& (packBuffer[4] == (byte) 0x0a)) {
			return 3;
		} else
			return -1;
	}
}
