/*
 * Collects bytes other than 0xe0 and 0x02 into a 1280-byte buffer until two consecutive CR bytes,
 * then returns "Tbarcode:" plus the text after any header found by filterData. The first byte of a
 * package may not be a comma. A package is cleared when a call finds its first byte more than 10
 * seconds old.
 */
package com.velleto.common;

import android.util.Log;

public class QRCode extends Base {
	private static final int MAX_PACK_LEN = 1280;
	private byte[] packBuffer = new byte[MAX_PACK_LEN];
	private int nowFlag = 0;// packagelen
	private static final int TRESET_INTERVAL = 10 * 1000;// 10s
	private boolean hasNewPack = true;

	@Override
	protected void reset() {
		for (int i = 0; i < MAX_PACK_LEN; i++) {
			packBuffer[i] = 0x00;
		}
		nowFlag = 0;
		hasNewPack = true;
		Log.w("w:velleto", "tbarcode_buffer_reset !!!");
	}

	@Override
	protected void checkoutReset() {
		if (!hasNewPack) {
			finishTime = getTickCount();
			if ((finishTime - startTime) > TRESET_INTERVAL) {
				Log.i("i:velleto.lib", "Tbarcode buffer is reset,wait time out " + finishTime + " , " + startTime);
				reset();
			}
		}
	}

	@Override
	protected boolean isValid(byte data) {
		if (data == (byte) 0xe0 || data == 0x02)
			return false;
		else
			return true;
	}

	/**
	 * Scans for two fixed header sequences and returns the index just after the last one found, or
	 * 0 if none; e.g. 04 d0 00 00 ff ',' 'A' 'B' gives 6, so the text is "AB".
	 */
	private int filterData() {
		int pos = 0;
		if(nowFlag < 1)
			return 0;
		for (int i = 0; i < nowFlag; i++) {
			if (packBuffer[i] == 0x04 && packBuffer[i + 1] == (byte) 0xd0
					&& packBuffer[i + 2] == 0x00 && packBuffer[i + 3] == 0x00
					&& packBuffer[i + 4] == (byte) 0xff && packBuffer[i + 5] == ',') {
				i = i + 5;
				pos = i + 1;
			}

			if (packBuffer[i] == 0x05 && packBuffer[i + 1] == (byte) 0xd1
					&& packBuffer[i + 2] == 0x00 && packBuffer[i + 3] == 0x00
					&& packBuffer[i + 4] == 0x01 && packBuffer[i + 5] == (byte) 0xff
					&& packBuffer[i + 6] == ')') {
				i = i + 6;
				pos = i + 1;
			}
		}
		return pos;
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
		int i;
		for (i = 0; i < dataLen; i++) {
			Log.d("d:velleto.lib", "Tbarcode_datachieve " + Integer.toHexString(indata[i]));// debug

			if (hasNewPack) {
				if (isValid(indata[i]) && indata[i] != 0x2c && indata[i] != (byte) 0xe0) {
					Log.i("i:velleto.lib", "Tbarcode_tbarnewpackage begin!!!");
					startTime = getTickCount();
					packBuffer[nowFlag] = indata[i];
					nowFlag++;
					hasNewPack = false;
					if (nowFlag > 2 && packBuffer[nowFlag - 2] == (byte) 0x0d &&
							packBuffer[nowFlag - 1] == (byte) 0x0d) {
						// Stops on the CR pair, so bytes after it in this chunk are never stored.
						break;
					}
				}
			} else {
				if (isValid(indata[i])) {
					packBuffer[nowFlag] = indata[i];
					nowFlag++;
					if (nowFlag > 2 && packBuffer[nowFlag - 2] == (byte) 0x0d &&
							packBuffer[nowFlag - 1] == (byte) 0x0d) {
						break;
					}
				} else {
					// A 0xe0 or 0x02 inside a package discards it.
					reset();
					return null;
				}
			}
		}
		StringBuffer sb = new StringBuffer();
		// E.g. 'A' 'B' CR CR gives nowFlag 4 and "Tbarcode:AB"; a lone CR pair has nowFlag 2 and
		// is not returned.
		if (nowFlag > 2 &&
				packBuffer[nowFlag - 2] == (byte) 0x0d &&
				packBuffer[nowFlag - 1] == (byte) 0x0d) {
			packBuffer[nowFlag - 1] = 0;
			packBuffer[nowFlag - 2] = 0;
			sb.append("Tbarcode:");
			int jpos = filterData();
			for (; jpos < nowFlag - 2; jpos++) {
				// Masking maps each byte to a char value from 0 to 255.
				sb.append((char) (packBuffer[jpos] & 0xff));
			}

			reset();
			return sb.toString();
		} else
			return null;
	}
}
