/*
 * Builds the byte frames sent to a device, with one static builder per operation and no state
 * shared between calls. Two frame families appear: short frames that begin with 0x0a and end with
 * 0x0b, and frames built from a hex string starting "68" that end with 0x16, with 0x33 added to
 * their time and password fields. In each frame the byte before the last holds the low eight bits
 * of the sum of all bytes before it. Hex text becomes bytes through StringUtils.parseHexStrToHex
 * or Integer.parseInt, and getPwd supplies the password field for the two switch frames.
 */
package com.velleto.utils;

import android.text.TextUtils;
import android.util.Log;

import com.velleto.constant.ConstParam;

public class BTCmdUtils {

	public static byte[] getCmdsOnStartScanner() {
		// This is a fixed frame whose checksum byte 0x13 already equals 0x0a+0x07+0x01+0x01.
		byte[] cmds = new byte[] { 0x0a, 0x07, 0x01, 0x01, 0x13, 0x0b };
		return cmds;
	}

	/**
	 * meter must hold at least 12 hex digits, giving six bytes at positions 3..8; fewer throws
	 * StringIndexOutOfBoundsException. Position 9 gets the sum of bytes 0..8.
	 */
	public static byte[] getCmdsOnUnlockESAM(String meter) {
		byte[] cmds = new byte[] { 0x0a, 0x0c, 0x06, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x0b };
		cmds[3] = (byte) Integer.parseInt(meter.substring(0, 2), 16);
		cmds[4] = (byte) Integer.parseInt(meter.substring(2, 4), 16);
		cmds[5] = (byte) Integer.parseInt(meter.substring(4, 6), 16);
		cmds[6] = (byte) Integer.parseInt(meter.substring(6, 8), 16);
		cmds[7] = (byte) Integer.parseInt(meter.substring(8, 10), 16);
		cmds[8] = (byte) Integer.parseInt(meter.substring(10, 12), 16);
		// The sum runs over signed bytes, but the byte cast keeps only the low eight bits, so the
		// result matches an unsigned sum. For meter "0000000000C8", cmds[8] is -56, the total is
		// 10+12+6-56=-28, and the cast yields 0xE4, the same as 228 unsigned.
		int tot = cmds[0] + cmds[1] + cmds[2] + cmds[3] + cmds[4] + cmds[5]
				+ cmds[6] + cmds[7] + cmds[8];
		cmds[9] = (byte) (tot % 256);
		return cmds;
	}

	public static byte[] getCmdsOnGetPower1() {
		byte[] cmds = new byte[] { 0x0a, 0x27, 0x01, 0x00, 0x00, 0x00 };
		// Slots 4 and 5 are still zero when they are summed, so they add nothing; here the
		// checksum is 0x0a+0x27+0x01=0x32.
		int tot = cmds[0] + cmds[1] + cmds[2] + cmds[3] + cmds[4] + cmds[5];
		cmds[4] = (byte) (tot % 256);
		cmds[5] = 0x0b;
		return cmds;
	}

	public static byte[] getCmdsOnSetPower1(int args) {
		byte[] cmds = new byte[] { 0x0a, 0x26, 0x01, 0x00, 0x00, 0x00 };
		// Only the low eight bits of args are sent. For example, 300 becomes 0x2c and the checksum
		// is 10+38+1+44=0x5d; 200 becomes -56 and the checksum is still 0xF9.
		cmds[3] = (byte) args;
		int tot = cmds[0] + cmds[1] + cmds[2] + cmds[3] + cmds[4] + cmds[5];
		cmds[4] = (byte) (tot % 256);
		cmds[5] = 0x0b;
		return cmds;
	}

	public static byte[] getCmdsOnGetPower2() {
		// Same layout as getCmdsOnGetPower1 with 0x29 in the second slot, which gives a checksum
		// of 0x34.
		byte[] cmds = new byte[] { 0x0a, 0x29, 0x01, 0x00, 0x00, 0x00 };
		int tot = cmds[0] + cmds[1] + cmds[2] + cmds[3] + cmds[4] + cmds[5];
		cmds[4] = (byte) (tot % 256);
		cmds[5] = 0x0b;
		return cmds;
	}

	public static byte[] getCmdsOnSetPower2(int args) {
		byte[] cmds = new byte[] { 0x0a, 0x28, 0x01, 0x00, 0x00, 0x00 };
		cmds[3] = (byte) args;
		int tot = cmds[0] + cmds[1] + cmds[2] + cmds[3] + cmds[4] + cmds[5];
		cmds[4] = (byte) (tot % 256);
		cmds[5] = 0x0b;
		return cmds;
	}

	public static byte[] getCmdsOnSetRunTime(int args) {
		// Same layout as the set-power builders, so args above 255 are also cut to their low byte.
		byte[] cmds = new byte[] { 0x0a, 0x2a, 0x01, 0x00, 0x00, 0x00 };
		cmds[3] = (byte) args;
		int tot = cmds[0] + cmds[1] + cmds[2] + cmds[3] + cmds[4] + cmds[5];
		cmds[4] = (byte) (tot % 256);
		cmds[5] = 0x0b;
		return cmds;
	}

	public static byte[] getCmdsOnReadTID() {
		byte[] cmds = new byte[] { 0x0a, 0x0d, 0x01, 0x00, 0x18, 0x0b };
		return cmds;
	}

	public static byte[] getCmdsOnWareMethod(String msg) {
		// When msg is empty, temp stays a single zero byte and the payload is 0x00; otherwise only
		// the first parsed byte is used.
		byte[] temp = new byte[1];
		if (!TextUtils.isEmpty(msg)) {
			temp = StringUtils.parseHexStrToHex(msg);
		}
		byte[] cmds = new byte[] { 0x0a, 0x24, 0x01, 0x00, 0x00, 0x00 };
		cmds[3] = temp[0];
		int tot = 0;
		for (byte h : cmds) {
			tot = tot + h;
		}
		cmds[4] = (byte) (tot % 256);
		cmds[5] = 0x0b;
		return cmds;
	}

	public static byte[] getCmdsOnReadEPC(String msg) {
		byte[] temp = new byte[1];
		// The frame has nine bytes with the payload at position 6. With an empty msg the checksum
		// is 0x0a+0x0d+0x04+0x01=0x1c.
		byte[] cmds = new byte[9];
		if (!TextUtils.isEmpty(msg)) {
			temp = StringUtils.parseHexStrToHex(msg);
		}
		cmds[0] = 0x0a;
		cmds[1] = 0x0d;
		cmds[2] = 0x04;
		cmds[3] = 0x01;
		cmds[4] = 0x00;
		cmds[5] = 0x00;
		cmds[6] = temp[0];
		cmds[7] = 0x00;
		cmds[8] = 0x00;
		int tot = 0;
		for (byte h : cmds) {
			tot = tot + h;
		}
		cmds[7] = (byte) (tot % 256);
		cmds[8] = 0x0b;
		return cmds;
	}

	public static byte[] getCmdsOnReadUSER(String bank, String address,
			String count) {
		// Logs all three arguments under the tag "TEST" on every call.
		Log.i("TEST", bank + "," + address + "," + count);
		// Each of bank, address and count defaults to one zero byte when empty, and only its first
		// byte goes into the frame.
		byte[] banks = new byte[1];
		byte[] addresses = new byte[1];
		byte[] counts = new byte[1];
		byte[] cmds = new byte[9];
		if (!TextUtils.isEmpty(bank)) {
			banks = StringUtils.parseHexStrToHex(bank);
		}
		if (!TextUtils.isEmpty(address)) {
			addresses = StringUtils.parseHexStrToHex(address);
		}
		if (!TextUtils.isEmpty(count)) {
			counts = StringUtils.parseHexStrToHex(count);
		}
		cmds[0] = 0x0a;
		cmds[1] = 0x0d;
		cmds[2] = 0x04;
		cmds[3] = 0x02;
		cmds[4] = banks[0];
		cmds[5] = addresses[0];
		cmds[6] = counts[0];
		cmds[7] = 0x00;
		cmds[8] = 0x00;
		int tot = 0;
		for (byte h : cmds) {
			tot = tot + h;
		}
		cmds[7] = (byte) (tot % 256);
		cmds[8] = 0x0b;
		return cmds;
	}

	public static byte[] getCmdsOnEditEPC(String data) {
		byte[] datas = StringUtils.parseHexStrToHex(data);
		// The frame is three header bytes, n data bytes, the checksum and 0x0b. cmds[2] stores n
		// through a byte cast, so lengths of 256 or more wrap.
		byte[] cmds = new byte[5 + datas.length];

		cmds[0] = 0x0a;
		cmds[1] = 0x10;
		cmds[2] = (byte) datas.length;
		// The loop runs n+2 times: it places the data and writes zeros into the two trailer slots,
		// so those slots add nothing to the sum.
		for (int i = 0; i < datas.length + 2; i++) {
			if (i < datas.length) {
				cmds[3 + i] = datas[i];
			} else {
				cmds[3 + i] = 0;
			}
		}
		int tot = 0;
		for (byte h : cmds) {
			tot += h;
		}
		cmds[cmds.length - 2] = (byte) (tot % 256);
		cmds[cmds.length - 1] = 0x0b;
		return cmds;
	}

	public static byte[] getCmdsOnReadTag() {
		byte[] cmds = new byte[] { 0x0a, 0x04, 0x01, 0x01, 0x10, 0x0b };
		return cmds;
	}

	public static byte[] getCmdsOnEditEPC(String oldStr, String newStr) {
		byte[] tempold = StringUtils.parseHexStrToHex(oldStr);
		byte[] tempnew = StringUtils.parseHexStrToHex(newStr);

		// Layout: 0x0a, 0x11, old+new+2, old length, old bytes, new length, new bytes, checksum,
		// 0x0b. For a 2-byte old value and a 4-byte new value, the frame is 13 bytes, cmds[2] is
		// 8, the new length sits at index 6 and the checksum at index 11.
		byte[] cmds = new byte[7 + tempold.length + tempnew.length];

		cmds[0] = 0x0a;
		cmds[1] = 0x11;
		cmds[2] = (byte) (tempold.length + tempnew.length + 2);
		cmds[3] = (byte) tempold.length;

		for (int i = 0; i < tempold.length; i++) {
			cmds[4 + i] = tempold[i];
		}

		cmds[4 + tempold.length] = (byte) tempnew.length;

		for (int i = 0; i < 2 + tempnew.length; i++) {
			if (i < tempnew.length) {
				cmds[5 + tempold.length + i] = tempnew[i];
			} else {
				cmds[5 + tempold.length + i] = 0;
			}
		}
		int tot = 0;
		for (byte h : cmds) {
			tot += h;
		}
		cmds[cmds.length - 2] = (byte) (tot % 256);
		cmds[cmds.length - 1] = 0x0b;
		return cmds;
	}

	public static byte[] getCmdsOnEditUser(String str, String bank,
			String address, String count) {
		// Unlike getCmdsOnReadUSER, these arguments are not checked for being empty. Only the
		// first byte of bank, address and count is used, and cmds[2] is 3 plus the data length.
		byte[] banks = StringUtils.parseHexStrToHex(bank);
		byte[] addresses = StringUtils.parseHexStrToHex(address);
		byte[] counts = StringUtils.parseHexStrToHex(count);

		byte[] datas = StringUtils.parseHexStrToHex(str);
		byte[] cmds = new byte[8 + datas.length];

		cmds[0] = 0x0a;
		cmds[1] = 0x23;
		cmds[2] = (byte) (3 + datas.length);
		cmds[3] = banks[0];
		cmds[4] = addresses[0];
		cmds[5] = counts[0];

		for (int i = 0; i < 2 + datas.length; i++) {
			if (i < datas.length) {
				cmds[6 + i] = datas[i];
			} else {
				cmds[6 + i] = 0;
			}
		}
		int tot = 0;
		for (byte h : cmds) {
			tot += h;
		}
		cmds[cmds.length - 2] = (byte) (tot % 256);
		cmds[cmds.length - 1] = 0x0b;
		return cmds;
	}

	public static byte[] getCmdsOnHardwareVersion() {
		byte[] cmds = new byte[] { 0x0a, 0x12, 0x01, 0x00, 0x1d, 0x0b };
		return cmds;
	}

	public static byte[] getCmdsOnReadPower() {
		byte[] cmds = new byte[] { 0x0a, 0x0b, 0x01, 0x01, 0x17, 0x0b };
		return cmds;
	}

	/**
	 * 时间校准
	 * 
	 * @param time
	 */
	public static byte[] getCmdsOnAdjustTime(String time) {
		byte[] cmds = null;
		// 年月日时分秒 060912134624
		if (!TextUtils.isEmpty(time) && time.length() >= 12) {
			String strNian = time.substring(0, 2);
			String strYue = time.substring(2, 4);
			String strRi = time.substring(4, 6);
			String strShi = time.substring(6, 8);
			String strFen = time.substring(8, 10);
			String strMiao = time.substring(10, 12);

			byte nian = (byte) (StringUtils.parseHexStrToHex(strNian)[0] + 0x33);
			byte yue = (byte) (StringUtils.parseHexStrToHex(strYue)[0] + 0x33);
			byte ri = (byte) (StringUtils.parseHexStrToHex(strRi)[0] + 0x33);
			byte shi = (byte) (StringUtils.parseHexStrToHex(strShi)[0] + 0x33);
			byte fen = (byte) (StringUtils.parseHexStrToHex(strFen)[0] + 0x33);
			byte miao = (byte) (StringUtils.parseHexStrToHex(strMiao)[0] + 0x33);
			byte[] data = StringUtils.parseHexStrToHex("68999999999999680806");

			// The frame is the fixed prefix bytes, six time bytes, the checksum and 0x16, so it is
			// eight bytes longer than the prefix.
			cmds = new byte[data.length + 8];
			for (int i = 0; i < cmds.length; i++) {
				if (i < data.length) {
					cmds[i] = data[i];
				} else {
					cmds[i] = 0;
				}
			}
			// The time bytes go in the reverse of input order, seconds first and year last.
			cmds[data.length] = miao;
			cmds[data.length + 1] = fen;
			cmds[data.length + 2] = shi;
			cmds[data.length + 3] = ri;
			cmds[data.length + 4] = yue;
			cmds[data.length + 5] = nian;

			int tot = 0;
			for (byte h : cmds) {
				tot += h;
			}
			cmds[data.length + 6] = (byte) (tot % 256);

			cmds[data.length + 7] = 0x16;
		}
		return cmds;
	}

	/**
	 * 读取电表状态
	 */
	public static byte[] getCmdsOnReadState(String state, String meterNumber) {
		byte[] cmds = null;
		// Returns null when state or meterNumber is empty.
		if (!TextUtils.isEmpty(state) && !TextUtils.isEmpty(meterNumber)) {

			// meterNumber is spliced in as hex text, so its length decides the length of the
			// frame.
			String prifix = "68" + meterNumber + "681104";
			byte[] cmdByte = new byte[4];
			if (ConstParam.ELEC_STATE_PARAM_STATE_1.equals(state)) {
				cmdByte[0] = 0x34;// =>33+01(1.电压状态)
			} else if (ConstParam.ELEC_STATE_PARAM_STATE_2.equals(state)) {
				cmdByte[0] = 0x35;// =>33+02(2.电流状态)
			} else if (ConstParam.ELEC_STATE_PARAM_STATE_3.equals(state)) {
				cmdByte[0] = 0x36;// =>33+03(3.功率因素状态)
			} else if (ConstParam.ELEC_STATE_PARAM_STATE_4.equals(state)) {
				cmdByte[0] = 0x37;// =>33+04(4.功率状态)
			} else if (ConstParam.ELEC_STATE_PARAM_STATE_5.equals(state)) {
				cmdByte[0] = 0x38;// =>33+05(5.电能量状态)
			} else if (ConstParam.ELEC_STATE_PARAM_STATE_6.equals(state)) {
				cmdByte[0] = 0x39;// =>33+06(6.电表参数状态)
			} else if (ConstParam.ELEC_STATE_PARAM_STATE_7.equals(state)) {
				cmdByte[0] = 0x3a;// =>33+07(7.电表停电状态)
			} else if (ConstParam.ELEC_STATE_PARAM_STATE_DATA_PART
					.equals(state)) {
				cmdByte[0] = 0x32;// 8.电表数据部分
			}

			// These three bytes are the same for every state; only cmdByte[0] depends on the
			// state.
			cmdByte[1] = 0x38;
			cmdByte[2] = 0x33;
			cmdByte[3] = 0x37;

			byte[] data = StringUtils.parseHexStrToHex(prifix);

			// Room for the four cmdByte values, the checksum and 0x16.
			cmds = new byte[data.length + 6];
			for (int i = 0; i < cmds.length; i++) {
				if (i < data.length) {
					cmds[i] = data[i];
				} else {
					cmds[i] = 0;
				}
			}
			for (int i = 0, len = cmdByte.length; i < len; i++) {
				cmds[data.length + i] = cmdByte[i];
			}

			int tot = 0;
			for (byte h : cmds) {
				tot += h;
			}
			cmds[cmds.length - 2] = (byte) (tot % 256);

			cmds[cmds.length - 1] = 0x16;
		}
		return cmds;
	}

	/**
	 * 合闸指令
	 */
	public static byte[] getCmdsOnSwitchOn(String time, String meterNumber,
			String interPsd, String interPsdLevel) {
		byte[] cmds = null;
		// 年月日时分秒 060912134624
		if (!TextUtils.isEmpty(time) && time.length() >= 12
				&& !TextUtils.isEmpty(meterNumber)) {
			String strNian = time.substring(0, 2);
			String strYue = time.substring(2, 4);
			String strRi = time.substring(4, 6);
			String strShi = time.substring(6, 8);
			String strFen = time.substring(8, 10);
			String strMiao = time.substring(10, 12);

			// Each pair is read as hex, so the decimal digits keep their form. Seconds "24" become
			// 0x24+0x33=0x57 and year "06" becomes 0x39. Any non-hex character throws
			// NumberFormatException.
			byte nian = (byte) (Integer.parseInt(strNian, 16) + 0x33);
			byte yue = (byte) (Integer.parseInt(strYue, 16) + 0x33);
			byte ri = (byte) (Integer.parseInt(strRi, 16) + 0x33);
			byte shi = (byte) (Integer.parseInt(strShi, 16) + 0x33);
			byte fen = (byte) (Integer.parseInt(strFen, 16) + 0x33);
			byte miao = (byte) (Integer.parseInt(strMiao, 16) + 0x33);
			String pwd = getPwd(interPsd, interPsdLevel);

			// The prefix is "68", then the meter number, "681c10", the eight-character password
			// from getPwd, and a fixed hex string.
			String prifix = "68" + meterNumber + "681c10" + pwd + "333333344F33";

			byte[] data = StringUtils.parseHexStrToHex(prifix);

			cmds = new byte[data.length + 8];
			for (int i = 0; i < cmds.length; i++) {
				if (i < data.length) {
					cmds[i] = data[i];
				} else {
					cmds[i] = 0;
				}
			}
			cmds[data.length] = miao;
			cmds[data.length + 1] = fen;
			cmds[data.length + 2] = shi;
			cmds[data.length + 3] = ri;
			cmds[data.length + 4] = yue;
			cmds[data.length + 5] = nian;

			int tot = 0;
			for (byte h : cmds) {
				tot += h;
			}
			cmds[cmds.length - 2] = (byte) (tot % 256);

			cmds[cmds.length - 1] = 0x16;
		}
		return cmds;
	}

	/**
	 * Builds the same frame as getCmdsOnSwitchOn except for the fixed hex string that ends the
	 * prefix.
	 */
	public static byte[] getCmdsOnSwitchOff(String time, String meterNumber,
			String interPsd, String interPsdLevel) {
		byte[] cmds = null;
		// 年月日时分秒 060912134624
		if (!TextUtils.isEmpty(time) && time.length() >= 12
				&& !TextUtils.isEmpty(meterNumber)) {
			String strNian = time.substring(0, 2);
			String strYue = time.substring(2, 4);
			String strRi = time.substring(4, 6);
			String strShi = time.substring(6, 8);
			String strFen = time.substring(8, 10);
			String strMiao = time.substring(10, 12);

			byte nian = (byte) (Integer.parseInt(strNian, 16) + 0x33);
			byte yue = (byte) (Integer.parseInt(strYue, 16) + 0x33);
			byte ri = (byte) (Integer.parseInt(strRi, 16) + 0x33);
			byte shi = (byte) (Integer.parseInt(strShi, 16) + 0x33);
			byte fen = (byte) (Integer.parseInt(strFen, 16) + 0x33);
			byte miao = (byte) (Integer.parseInt(strMiao, 16) + 0x33);

			String pwd = getPwd(interPsd, interPsdLevel);

			String prifix = "68" + meterNumber + "681c10" + pwd + "333333344D33";

			byte[] data = StringUtils.parseHexStrToHex(prifix);

			cmds = new byte[data.length + 8];
			for (int i = 0; i < cmds.length; i++) {
				if (i < data.length) {
					cmds[i] = data[i];
				} else {
					cmds[i] = 0;
				}
			}
			cmds[data.length] = miao;
			cmds[data.length + 1] = fen;
			cmds[data.length + 2] = shi;
			cmds[data.length + 3] = ri;
			cmds[data.length + 4] = yue;
			cmds[data.length + 5] = nian;

			int tot = 0;
			for (byte h : cmds) {
				tot += h;
			}
			cmds[cmds.length - 2] = (byte) (tot % 256);

			cmds[cmds.length - 1] = 0x16;
		}
		return cmds;
	}

	public static byte[] getCmdsOnSettingRate(String password, String rate) {
		byte[] cmds = null;
		// Returns null when either argument is empty; only the first byte of the password and of
		// the rate is used in the seven-byte frame.
		if (!TextUtils.isEmpty(password) && !TextUtils.isEmpty(rate)) {
			byte[] passwords = StringUtils.parseHexStrToHex(password);
			byte[] rates = StringUtils.parseHexStrToHex(rate);
			cmds = new byte[7];
			cmds[0] = 0x0a;
			cmds[1] = 0x01;
			cmds[2] = 0x02;
			cmds[3] = passwords[0];
			cmds[4] = rates[0];
			cmds[5] = 0x00;
			cmds[6] = 0x00;
			int tot = 0;
			for (byte h : cmds) {
				tot = tot + h;
			}
			cmds[5] = (byte) (tot % 256);
			cmds[6] = 0x0b;
		}
		return cmds;
	}

	/**
	 * 获取指令密码
	 * 
	 * @param pwd
	 * @param level
	 * @return
	 */
	private static String getPwd(String pwd, String level) {
		String psw = "";
		// A level made only of digits is read as hex, raised by 0x33, and reduced to its last two
		// hex digits. For example, "4" gives "37" and "999" gives 0x9CC, which becomes "CC". The
		// value is at least 0x33, so the substring never throws; any other level becomes "36".
		if (!TextUtils.isEmpty(level) && TextUtils.isDigitsOnly(level)) {
			int value = (Integer.parseInt(level, 16) + 0x33);
			String hex = Integer.toHexString(value).toUpperCase();
			hex = hex.substring(hex.length() - 2, hex.length());
			level = hex;
		} else {
			level = "36";
		}
		// Takes the first six digits and emits their pairs in reverse order, each raised by 0x33.
		// For example, "123456" gives "896745", so the default level yields "36896745".
		if (!TextUtils.isEmpty(pwd) && TextUtils.isDigitsOnly(pwd)
				&& pwd.length() >= 6) {
			psw += level;
			pwd = pwd.substring(0, 6);
			String byte1 = pwd.substring(4, 6);
			String byte2 = pwd.substring(2, 4);
			String byte3 = pwd.substring(0, 2);

			// 十六进制
			if ("00".equals(byte1)) {
				// This gives the same "33" that the general branch would produce for 0x00.
				psw += "33";
			} else {
				int value = (Integer.parseInt(byte1, 16) + 0x33);
				String hex = Integer.toHexString(value).toUpperCase();
				hex = hex.substring(hex.length() - 2, hex.length());
				psw += hex;
			}
			if ("00".equals(byte2)) {
				psw += "33";
			} else {
				int value = (Integer.parseInt(byte2, 16) + 0x33);
				String hex = Integer.toHexString(value).toUpperCase();
				hex = hex.substring(hex.length() - 2, hex.length());
				psw += hex;
			}
			if ("00".equals(byte3)) {
				psw += "33";
			} else {
				int value = (Integer.parseInt(byte3, 16) + 0x33);
				String hex = Integer.toHexString(value).toUpperCase();
				hex = hex.substring(hex.length() - 2, hex.length());
				psw += hex;
			}
		} else {
			// When pwd is not usable, the password part is "333333". Either way the result is
			// eight hex characters.
			psw = (level + "333333");
		}
		return psw;
	}
}
