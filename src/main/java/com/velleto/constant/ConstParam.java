/*
 * Shared constants: log tags, the state keys that BTCmdUtils.getCmdsOnReadState matches, a library
 * name, and connection state codes 0 to 4.
 */
package com.velleto.constant;

public class ConstParam {
	public static final String WARN_TAG = "w:velleto";
	public static final String INFO_TAG = "i:velleto.lib";
	public static final String DEBUG_TAG = "d:velleto.lib";

	/**
	 * getCmdsOnReadState compares its state argument to these with equals; a string matching none
	 * of them leaves its opcode byte at zero.
	 */
	public static final String ELEC_STATE_PARAM_STATE_1 = "1";
	public static final String ELEC_STATE_PARAM_STATE_2 = "2";
	public static final String ELEC_STATE_PARAM_STATE_3 = "3";
	public static final String ELEC_STATE_PARAM_STATE_4 = "4";
	public static final String ELEC_STATE_PARAM_STATE_5 = "5";
	public static final String ELEC_STATE_PARAM_STATE_6 = "6";
	public static final String ELEC_STATE_PARAM_STATE_7 = "7";
	public static final String ELEC_STATE_PARAM_STATE_DATA_PART = "8";
	/**
	 * This one is not final, so any code can reassign it at runtime.
	 */
	public static String LIB_NAME = "velleto";

	/* 定义几个常量，表示蓝牙模块的状态 */
	public static final int STATE_NONE = 0; // 没连接
	public static final int STATE_LISTEN = 1; // 在监听连接
	public static final int STATE_CONNECTING = 2; // 正在建立连接
	public static final int STATE_CONNECTED = 3; // 已经建立并且保持连接
	public static final int STATE_DISCONN = 4; // 连接已经断开
}
