/*
 * Turns hex text into bytes, two digits per byte; odd-length input gets a leading zero, so "abc"
 * gives 0a bc.
 */
package com.velleto.utils;

public class StringUtils {

	/**
	 * 十六进制字符串转字节数组，两位一个字节，大小写均可；奇数长度按前补0处理
	 */
	public static byte[] parseHexStrToHex(String hexStr) {
		if (hexStr.length() % 2 != 0) {
			hexStr = "0" + hexStr;
		}
		byte[] bytes = new byte[hexStr.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hexStr.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
