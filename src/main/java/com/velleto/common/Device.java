/*
 * Parses binary replies that start with 0x0b, gathered across dataChieve calls in a 128-byte
 * buffer, and returns a string once resolveData recognizes a whole package. resolveData matches
 * fixed 5-byte replies ("0", "1"), a 6-byte battery reply ("2" or "power:N"), or a general frame
 * of 0x0b, status 0 or 1, length n, n payload bytes, one more byte and a final 0x0a. A general
 * frame yields the payload in two-digit hex plus " OK" or " FAIL". An unfinished package is
 * cleared once its first byte is more than 3 seconds old at the start of a call.
 */
package com.velleto.common;

import android.text.TextUtils;
import android.util.Log;

public class Device extends Base {

	private final int MAX_PACK_LEN = 128;

	private byte[] packBuffer = new byte[MAX_PACK_LEN];
	private int nowFlag = 0;
	private static final int RESET_INTERVAL = 3*1000;//3s
	private boolean hasNewPack = true;
	
	@Override
	protected void reset() {
		for (int i = 0; i < MAX_PACK_LEN; i++) {
			packBuffer[i] = 0x00;
		}
		nowFlag = 0;
		hasNewPack = true;
	}

	@Override
	protected void checkoutReset() {
		if(!hasNewPack) {
			finishTime = getTickCount();
			if((finishTime - startTime) > RESET_INTERVAL) {
				Log.w("w:velleto","mydevice buffer is reset,wait time out");
				reset();
			}
		}
	}


	@Override
	protected String resolveData() {
		if(nowFlag == 5) {
			byte crc = (byte) 0x0b;
			if((packBuffer[0] == (byte) 0x0b)
				&& (packBuffer[1] == (byte)0x00)
				&& (packBuffer[2] == (byte)0x00)
				&& (packBuffer[3] == crc)
				&& (packBuffer[4] == (byte) 0x0a)) {
				reset();
				return "0";
			}
			crc = (byte) 0x0c;
			if((packBuffer[0] == (byte) 0x0b)
					&& (packBuffer[1] == (byte)0x01)
					&& (packBuffer[2] == (byte)0x00)
					&& (packBuffer[3] == crc)
					&& (packBuffer[4] == (byte) 0x0a)) {
				reset();
				return "1";
			}
			// An unmatched 5-byte buffer is kept, since a longer frame may still be arriving.
			return null;
		}

		//getpower
		if(nowFlag == 6) {
			// Low 8 bits of the sum of the first four bytes; signed addition leaves the same low
			// byte as unsigned, e.g. 0x0b+0xaa+0x01+0x32 gives 0xe8.
			byte crc = (byte) ((packBuffer[0] + packBuffer[1] + packBuffer[2] + packBuffer[3]) % 256);
			Log.i("BluetoothService", "crc = " + crc);
			if ((packBuffer[0] == (byte) 0x0b)
					&& (packBuffer[1] == (byte) 0x00)
					&& (packBuffer[2] == (byte) 0x01)
					&& (packBuffer[3] == (byte) 0x02)
					&& (packBuffer[4] == (byte) 0x0e)
					&& (packBuffer[5] == (byte) 0x0a)) {
				reset();
				return "2";
			}
			if ((packBuffer[0] == (byte) 0x0b)
					&& (packBuffer[1] == (byte) 0xAA)
					&& (packBuffer[2] == (byte) 0x01)
					&& (packBuffer[4] == crc)
					&& (packBuffer[5] == (byte) 0x0a)) {
				// The level byte is printed as a signed decimal, e.g. 0x32 gives "power:50".
				String power = "power:" + packBuffer[3];
				reset();
				return power;
			}
		} else if(nowFlag < 5) {
			Log.w("w:velleto","resolvedata() return byte<5");
			return null;
		}

		//status byte: 0 ok, 1 fail
		if(packBuffer[1] != 1 && packBuffer[1] != 0) {
			reset();
			return null;
		}

		//length byte
		if(packBuffer[2] <= 0) {
			// The length byte is signed, so values of 0x80 and above are negative and end up here.
			reset();
			return null;
		}

		//real data
		if(nowFlag < (packBuffer[2]+5)) {
			// A frame needs nowFlag of at least n+5; e.g. 0b 00 02 ab 01 xx 0a has nowFlag 7,
			// which is 2+5, and returns "ab01 OK".
			return null;
		} else {
			// A wrong last byte keeps the buffer for later bytes until the timeout clears it.
			if(packBuffer[nowFlag-1] != 0x0a) {
				return null;
			}
			
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < packBuffer[2]; i++) {
				if ((packBuffer[3 + i] & 0xff) < 0x10) {
					sb.append("0").append(Integer.toHexString(packBuffer[3 + i] & 0xff));
				} else {
					sb.append(Integer.toHexString(packBuffer[3 + i] & 0xff));
				}
			}
			if (packBuffer[1] == (byte) 0x00) {
				sb.append(" OK");
			}
			if (packBuffer[1] == (byte) 0x01) {
				sb.append(" FAIL");
			}
			return sb.toString();
		}
	}


	@Override
	public String dataChieve(byte[] data, int dataLen) {
		byte[] indata = null;
		checkoutReset();

		if(nowFlag+dataLen > MAX_PACK_LEN) {
			return null;
		}

		if(dataLen < 0) {
			return null;
		}

		indata = data.clone();

		for(int i = 0; i<dataLen;i++) {
			Log.i("i:velleto.lib", "mydevice_datachieve "+Integer.toHexString(0xff & indata[i]));//debug
			if(hasNewPack) {
				// Bytes before the first 0x0b are dropped.
				if(indata[i] == (byte)0x0b) {
					Log.w("w:velleto","mydevice_mydevicenewpackage begin!!!");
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

		String ret = resolveData();
		if(!TextUtils.isEmpty(ret)) {
			Log.i("i:velleto.lib","mydevice_get whole package!!!");
			reset();
			return ret;
		} else {
			return null;
		}
	}
}
