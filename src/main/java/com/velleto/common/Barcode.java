/*
 * Collects printable ASCII text, fed in chunks through dataChieve, into a 1280-byte buffer and
 * returns "barcode:" plus the text once the stored bytes end with an LF/CR pair in either order.
 * Until the first byte of a package is stored, commas and invalid bytes are skipped; after that,
 * an invalid byte discards the partial package. checkoutReset runs at the start of each call and
 * clears a package whose first byte arrived more than 10 seconds earlier.
 */
package com.velleto.common;

import android.util.Log;

public class Barcode extends Base {
	private static final int MAX_PACK_LEN = 1280;
	private byte[] packBuffer = new byte[MAX_PACK_LEN];
	/**
	 * Count of stored bytes, which is also the index of the next write.
	 */
	private int nowFlag = 0;//packagelen
	private static final int RESET_INTERVAL = 10*1000;//10s
	private boolean hasNewPack = true;

	@Override
	protected void reset() {
		for(int i = 0 ; i < MAX_PACK_LEN ; i++) {
			packBuffer[i] = 0x00;
		}
		nowFlag = 0;
		hasNewPack = true;
		Log.w("w:velleto","barcode_buffer_reset !!!");
	}

	@Override
	protected void checkoutReset() {
		if(!hasNewPack) {
			finishTime = getTickCount();
			if((finishTime - startTime) > RESET_INTERVAL) {
				Log.w("w:velleto","barcode buffer is reset,wait time out");
				reset();
			}
		}
	}

	@Override
	protected boolean isValid(byte data) {
		// Java bytes are signed, so values 0x80 to 0xff arrive negative and fail the range test.
		if((data >= 0x20 && data <= 0x7e) || data == 0x0a || data == 0x0d || data == 0x1d) {
			return true;
		}
		return false;
	}

	/*
	data:input
	dataLen:datalen
	return string
	 */
	@Override
	public String dataChieve(byte[] data, int dataLen) {
		byte[] indata = null;
		checkoutReset();

		// A chunk that would not fit is refused whole and the stored bytes stay; e.g. 1275 stored
		// plus 10 new gives null.
		if(nowFlag+dataLen > MAX_PACK_LEN) {
			return null;
		}
		if(dataLen < 0) {
			return null;
		}

		indata = data.clone();

		for(int i = 0; i<dataLen;i++) {
			Log.i("i:velleto.lib", "barcode_datachieve "+Integer.toHexString(0xff & indata[i]));//debug
			if(hasNewPack) {
				if(isValid(indata[i]) && indata[i] !=0x2c) {//comma
					Log.w("w:velleto","barcode_barnewpackage begin!!!");
					startTime = getTickCount();
					packBuffer[nowFlag] = indata[i];
					nowFlag++;
					hasNewPack = false;
				}
			} else {
				if(isValid(indata[i])) {
					packBuffer[nowFlag] = indata[i];
					nowFlag++;
				} else {
					// The remaining bytes of this chunk are dropped along with the partial
					// package.
					reset();
					return null;
				}
			}
		}

		// Only the last two stored bytes are checked, after the whole chunk is stored; e.g. "AB"
		// LF CR gives nowFlag 4 and returns "barcode:AB", while a lone LF CR (nowFlag 2) waits.
		if(nowFlag > 2 && packBuffer[nowFlag-2] == 0x0a && packBuffer[nowFlag-1] == 0x0d) {
			packBuffer[nowFlag-1] = 0;
			packBuffer[nowFlag-2] = 0;

			StringBuffer sb = new StringBuffer();
			sb.append("barcode:");
			for(int i=0;i<nowFlag-2;i++) {
				sb.append((char)packBuffer[i]);
			}
			reset();
			return sb.toString();
		} else if(nowFlag > 2 && packBuffer[nowFlag-1] == 0x0a &&packBuffer[nowFlag-2] == 0x0d) {
			packBuffer[nowFlag-1] = 0;
			packBuffer[nowFlag-2] = 0;

			StringBuffer sb = new StringBuffer();
			sb.append("barcode:");
			for(int i=0;i<nowFlag-2;i++) {
				sb.append((char)packBuffer[i]);
			}
			reset();
			return sb.toString();
		} else {
			return null;
		}
	}
}
