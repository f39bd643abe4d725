/*
 * Integer codes, one per operation the library offers: meter reading and settings, tag reads with
 * EPC and user edits, device queries such as hardware version and battery level, time calibration,
 * switching off and on, power limits, and a block of RFID operations. Every value in the class is
 * distinct, so each code picks out exactly one entry. The RFID group runs without gaps from 0x50
 * to 0x5b.
 */
package com.velleto.constant;

public class Command {
	public static final int POWER_METER = 0x02;// 读表
	public static final int SETTING_RATE = 0x16;// 设置费率
	public static final int SETTING_WARE = 0x17;// 设置表号
	public static final int READ_EPC = 0x05; // 读EPC
	public static final int READ_USER = 0x06; // 读user
	public static final int READ_TAG = 0x07;
	public static final int EDIT_USER = 0x23;// 修改user
	public static final int EDIT_EPC = 0x10;
	public static final int EPC_EDIT_2 = 0x11;
	public static final int DEVICE_VERSION = 0x12;// 硬件版本
	public static final int RFID_OPERATE = 0x15; // rfid标签操作
	public static final int READ_BATTERY = 0x18; // 读取电池电量
	public static final int TIME_ADJUST = 0x30; // 时间校准
	public static final int READ_METER_STATE = 0x31;// 读取电表状态
	public static final int SWITCH_OFF = 0x32;// 拉闸
	public static final int SWITCH_ON = 0x33;// 合闸
	public static final int GET_POWER_1 = 0x34;// 读取功率上限
	public static final int SET_POWER_1 = 0x35;// 设置功率上限
	public static final int GET_POWER_2 = 0x36;// 读取功率限额
	public static final int SET_POWER_2 = 0x37;// 设置功率限额
	public static final int SET_RUN_TIME = 0x38;// 设置运行时间
	public static final int START_SCANNING = 0x40;// 开始扫描

	/**
	 * 0x40 through 0x43 form one consecutive block: scanning, ESAM unlock, TID read, and the
	 * undescribed switch-method code.
	 */
	public static final int UNLOCK_ESAM = 0x41;// 解锁ESAM
	public static final int READ_TID = 0x42;// 读取tid码
	public static final int SWITCH_WARE_METHOD = 0x43;

	// rfid
	public static final int RFID_SEARCH_TAG = 0x50;// rfid
	public static final int RFID_CLOSE = 0x51;// rfid
	public static final int RFID_DELETE_ACCESS_PWD = 0x52;// rfid
	public static final int RFID_ERASE = 0x53;// rfid
	public static final int RFID_KILL_TAG = 0x54;// rfid
	public static final int RFID_LOCK_TAG = 0x55;// rfid
	public static final int RFID_OPEN = 0x56;// rfid
	public static final int RFID_READ = 0x57;// rfid
	public static final int RFID_SET_ACCESS_PWD = 0x58;// rfid 设置访问密码
	public static final int RFID_SET_KILL_PWD = 0x59;// rfid
	public static final int RFID_STOP_SERACH_TAG = 0x5a;// rfid
	public static final int RFID_WRITE = 0x5b;// rfid
}
