/*
 * Sends commands to a Bluetooth module for electric-meter and RFID work, through one shared
 * BluetoothService held by a process-wide singleton. onStart registers the status callback and
 * connects to the device at the given MAC address. Each send method checks its arguments, builds a
 * byte frame with BTCmdUtils, and writes it with a Command tag. Argument errors go to the
 * PowerListener or the RFIDListener with code -1. onStop shuts the service down and clears the
 * singleton, so the next getInstance builds a fresh service.
 */
package com.velleto.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.velleto.bt.BluetoothService;
import com.velleto.constant.Command;
import com.velleto.listener.CallbackListener;
import com.velleto.listener.DeviceListener;
import com.velleto.listener.PowerListener;
import com.velleto.listener.QRBarCodeListener;
import com.velleto.listener.RFIDListener;
import com.velleto.utils.BTCmdUtils;

import java.util.Arrays;

/**
 * <Description> 电力通信接口
 */
public class VelleToElectricAPI {

	/**
	 * Shared instance, set to null by onStop; a getInstance call after onStop constructs a new
	 * BluetoothService.
	 */
	private static VelleToElectricAPI api;
	private Context mContext;
	private BluetoothAdapter mAdapter;
	/**
	 * Null only after onStop; each method checks it and then silently does nothing, or getState
	 * returns -1.
	 */
	private BluetoothService mService;
	private RFIDListener mListener;
	private CallbackListener callbackListener;
	private QRBarCodeListener barCodeListener;
	private DeviceListener mDeviceListener;
	private PowerListener mPowerListener;
	
	
	/**
	 * <Description> 单例模式获取接口对象
	 * 
	 * @param context 上下文
	 * @return VelleToElectricAPI
	 */
	public static VelleToElectricAPI getInstance(Context context) {
		// The context is used only when the instance is first created; later calls ignore the
		// argument and return the existing object.
		if (null == api) {
			synchronized (VelleToElectricAPI.class) {
				api = new VelleToElectricAPI(context);
			}
		}
		return api;
	}
	
	/**
	 * getDefaultAdapter returns null on hardware without Bluetooth; onStart then reports the
	 * "蓝牙未打开" failure instead of connecting.
	 */
	private VelleToElectricAPI(Context context) {
		this.mContext = context;
		mService = new BluetoothService(mContext);
		mAdapter = BluetoothAdapter.getDefaultAdapter();
	}
	
	
	/**
	 * <Description> RFID监听
	 * 
	 * @param listener RFID监听 RFIDListener 接口
	 */
	public void setRFIDListener(RFIDListener listener) {
		// Kept locally so this class can report its own argument errors through the listener, and
		// also handed to the service.
		this.mListener = listener;
		if(mService != null) {
			mService.setRFIDListener(mListener);
		}
	}
	
	/**
	 * <Description> 二维码条码监听
	 * 
	 * @param listener QR监听 QRBarCodeListener 接口
	 */
	public void setQRBarCodeListener(QRBarCodeListener listener) {
		this.barCodeListener = listener;
		if(mService != null) {
			mService.setQRBarCodeListener(barCodeListener);
		}
	}
	
	/**
	 * <Description> 设备监听
	 * 
	 * @param listener 设备监听 DeviceListener 接口
	 */
	public void setDeviceListener(DeviceListener listener) {
		this.mDeviceListener = listener;
		if(mService != null) {
			mService.setDeviceListener(mDeviceListener);
		}
	}
	
	/**
	 * <Description> 电力监听
	 * 
	 * @param listener 电力监听 PowerListener 接口
	 */
	public void setPowerListener(PowerListener listener) {
		this.mPowerListener = listener;
		if(mService != null) {
			mService.setPowerListener(mPowerListener);
		}
	}
	
	/**
	 *  <Description> 状态监听
	 * 
	 * @param listener　状态监听　CallbackListener　接口
	 */
	private void setCallbackListener(CallbackListener listener) {
		// Private, so the status callback can only be replaced by calling onStart.
		this.callbackListener = listener;
		if(mService != null) {
			mService.setCallbackListener(callbackListener);
		}
	}
	
	/**
	 * <Description> 获取蓝牙状态
	 * 
	 * @return 蓝牙状态
	 */
	public int getState() {
		// Returns -1 once onStop has released the service; otherwise it returns whatever the
		// service reports.
		int state = -1;
		if(mService != null) {
			state = mService.getState();
		}
		return state;
	}
	
	/**
	 * <Description> 启动服务
	 * 
	 * @param address 蓝牙模块mac地址
	 * @param listener 状态回调
	 */
	public void onStart(String address, CallbackListener listener) {
		// The listener is registered before the null check, so the failure callbacks below can
		// reach the caller.
		setCallbackListener(listener);
		if (null == mService)
			return;
		// A null or empty address returns without connecting and without any callback.
		if(!TextUtils.isEmpty(address)) {
			if(null != mAdapter) {
				// Android throws IllegalArgumentException for a malformed MAC string; it is not
				// caught here and reaches the caller.
				BluetoothDevice device = mAdapter.getRemoteDevice(address);
				if(null != device) {
					mService.connect(device, true);
				}else {
					if(null != callbackListener) {
						callbackListener.callback(false, "蓝牙设备对象获取失败");
					}
				}
			}else {
				if(null != callbackListener) {
					callbackListener.callback(false, "蓝牙未打开");
				}
			}
		}
		
	}
	
	/**
	 * <Description> 停止服务
	 */
	public void onStop() {
		// stop runs before removeListener, so the "模块关闭" callback still reaches the registered
		// listener before it is cleared.
		stop();
		removeListener();
		mService = null;
		mContext = null;
		api = null;
	}
	
	private void stop() {
		if(null != mService) {
			if(null != callbackListener) {
				callbackListener.callback(false, "模块关闭");
			}
			// The service is told the connection failed before it is stopped, in this order.
			mService.connectionFailed();
			mService.stop();
		}
	}
	
	private void removeListener() {
		mListener = null;
		barCodeListener = null;
		mDeviceListener = null;
		mPowerListener = null;
		callbackListener = null;
	}
	
	/**
	 * <Description> 发送电力命令
	 * 
	 * @param meter 表号
	 * @param cmd 命令字
	 * @param len 长度，为 0 时不传
	 */
	public void sendPowerCmd(String meter,String cmd,int len) {
		// Argument failures are reported to mPowerListener with code -1; if no power listener is
		// set, the call is dropped without notice.
		if(TextUtils.isEmpty(meter)) {
			if(null != mPowerListener) {
				mPowerListener.onFail(-1, "表号不能为空");
			}
			return;
		}
		if(TextUtils.isEmpty(cmd)) {
			if(null != mPowerListener) {
				mPowerListener.onFail(-1, "命令字不能为空");
			}
			return;
		}
		// A negative len is rejected; zero is allowed and picks the overload without a length.
		if(len < 0) {
			if(null != mPowerListener) {
				mPowerListener.onFail(-1, "参数不符合要求");
			}
			return;
		}
		if(null != mService) {
			// For example, len=4 calls meter(meter, cmd, 4), while len=0 calls meter(meter, cmd).
			if(len > 0) {
				mService.meter(meter, cmd, len);
			}else {
				mService.meter(meter, cmd);
			}
		}
	}
	
	
	/**
	 * <Description> 发送电力扫描命令
	 */
	public void sendCmdOnStartScanner() {
		// Takes no arguments, so there is nothing to validate; the frame is sent only while the
		// service exists.
		if(null != mService) {
			// The second argument passed to write tags the command type for the service; each send
			// method uses its own Command value.
			byte[] cmds = BTCmdUtils.getCmdsOnStartScanner();
			if(null == cmds || mService == null){
	    		return;
	    	}
			mService.write(cmds, Command.START_SCANNING);
		}
	}


	/**
	 * <Description> 发电力解锁命令
	 * 
	 * @param meter 表号
	 */
	public void sendCmdOnUnlockESAM(String meter) {
		// Rejects a null or empty meter number before a frame is built.
		if(TextUtils.isEmpty(meter)) {
			if(null != mPowerListener) {
				mPowerListener.onFail(-1, "表号不能为空");
			}
			return;
		}
		byte[] cmds = BTCmdUtils.getCmdsOnUnlockESAM(meter);
		// When the builder returns null, nothing is written and no listener is told.
		if(null == cmds || mService == null){
    		return;
    	}
		mService.write(cmds, Command.UNLOCK_ESAM);
	}
	
	/**
	 * <Description> 发电力发RFID读TID命令
	 */
	public void sendCmdOnReadTID() {
		// Like the other no-argument sends, an unsent command gives no feedback to any listener.
		byte[] cmds = BTCmdUtils.getCmdsOnReadTID();
		if(null == cmds || mService == null){
    		return;
    	}
		mService.write(cmds, Command.READ_TID);
	}
	
	/**
	 * <Description> 发送电力编写标签
	 * 
	 * @param data 需要写入的数据
	 */
	public void sendCmdOnWareMethod(String data) {
		// An empty data string is reported to the power listener, not the RFID listener.
		if(TextUtils.isEmpty(data)) {
			if(null != mPowerListener) {
				mPowerListener.onFail(-1, "参数不能为空");
			}
			return;
		}
		byte[] cmds = BTCmdUtils.getCmdsOnWareMethod(data);
		if (null == cmds || null == mService) {
			return;
		}
		mService.write(cmds, Command.SWITCH_WARE_METHOD);
	}
	
	
	/**
	 * <Description> 发送电力读EPC命令
	 * 
	 * @param password 密码
	 */
	public void sendCmdOnReadEPC(String password) {
		// The RFID-side sends report empty arguments through RFIDListener.onResult, with code -1
		// and a null third argument, instead of through PowerListener.
		if(TextUtils.isEmpty(password)) {
			if(null != mListener) {
				mListener.onResult(-1, "参数不能为空", null);
			}
			return;
		}
		byte[] cmds = BTCmdUtils.getCmdsOnReadEPC(password);
		if (null == cmds || mService == null) {
			return;
		}
		mService.write(cmds, Command.READ_EPC);
	}

	/**
	 * <Description> 发送电力读User命令(校表)
	 * 
	 * @param address 地址
	 * @param lens 长度
	 * @param pwd 密码
	 */
	public void sendCmdOnReadUSER(String address,String lens, String pwd) {
		// Only checks that all three strings are non-empty; their format is left to BTCmdUtils.
		if(TextUtils.isEmpty(address) || TextUtils.isEmpty(lens) || TextUtils.isEmpty(pwd)) {
			if(null != mListener) {
				mListener.onResult(-1, "参数不能为空", null);
			}
			return;
		}
		byte[] cmds = BTCmdUtils.getCmdsOnReadUSER(address, lens, pwd);
		if (null == cmds || mService == null) {
			return;
		}
		mService.write(cmds, Command.READ_USER);
	}
	
	/**
	 * <Description> 发送电力修改EPC命令
	 * 
	 * @param epc 需要写入的EPC数据
	 */
	public void sendCmdOnEditEPC(String epc) {
		if(TextUtils.isEmpty(epc)) {
			if(null != mListener) {
				mListener.onResult(-1, "参数不能为空", null);
			}
			return;
		}
		byte[] cmds = BTCmdUtils.getCmdsOnEditEPC(epc);
		if (null == cmds || null == mService) {
			return;
		}
		// The single-argument EPC edit is tagged EDIT_EPC; the two-argument overload below is tagged
		// EPC_EDIT_2.
		mService.write(cmds, Command.EDIT_EPC);
	}
	
	
	/**
	 * Sends the read-tag command tagged READ_TAG, with no arguments to validate.
	 */
	public void sendCmdOnReadTag() {
		byte[] cmds = BTCmdUtils.getCmdsOnReadTag();
		if(null == cmds || mService == null){
    		return;
    	}
		mService.write(cmds, Command.READ_TAG);
	}

	/**
	 * <Description> 发送电力修改EPC命令
	 * 
	 * @param origin 原EPC号
	 * @param newCode 需要写入的EPC数据
	 */
	public void sendCmdOnEditEPC(String origin,String newCode) {
		if(TextUtils.isEmpty(origin) || TextUtils.isEmpty(newCode)) {
			if(null != mListener) {
				mListener.onResult(-1, "参数不能为空", null);
			}
			return;
		}
		byte[] cmds = BTCmdUtils.getCmdsOnEditEPC(origin, newCode);
		if (null == cmds || null == mService) {
			return;
		}
		mService.write(cmds, Command.EPC_EDIT_2);
	}
	
	/**
	 * <Description> 发送电力UERS写RFID命令(校表)
	 * 
	 * @param address 地址
	 * @param value 数据
	 * @param lens 长度
	 * @param pwd 命令字
	 */
	public void sendCmdOnEditUser(String address,String value,String lens, String pwd) {
		// All four strings must be non-empty, or nothing is built.
		if(TextUtils.isEmpty(address) || TextUtils.isEmpty(value) || TextUtils.isEmpty(lens) || TextUtils.isEmpty(pwd)) {
			if(null != mListener) {
				mListener.onResult(-1, "参数不能为空", null);
			}
			return;
		}
		byte[] cmds = BTCmdUtils.getCmdsOnEditUser(address, value, lens, pwd);
		// The frame is logged before the null check; Arrays.toString prints bytes as signed
		// values, for example [1, -2], and prints "null" for a null array.
		Log.i("BluetoothService", "COMMAND_USER_EDIT->"+Arrays.toString(cmds));
		if (null == cmds || null == mService) {
			return;
		}
		mService.write(cmds, Command.EDIT_USER);
	}
	
	/**
	 * <Description> 发送电力硬件版本命令
	 */
	public void sendCmdOnHardwareVersion() {
		// Hardware version query, tagged DEVICE_VERSION so the service can tell which request a
		// reply belongs to.
		byte[] cmds = BTCmdUtils.getCmdsOnHardwareVersion();
		if (null == cmds || null == mService) {
			return;
		}
		mService.write(cmds, Command.DEVICE_VERSION);
	}
	
	/**
	 * <Description> 发送电力读取功率命令
	 */
	public void sendCmdOnReadPower() {
		// Power reading query, tagged READ_BATTERY.
		byte[] cmds = BTCmdUtils.getCmdsOnReadPower();
		if (null == cmds || null == mService) {
			return;
		}
		mService.write(cmds, Command.READ_BATTERY);
	}
	
	/**
	 * <Description> 发送电力校时命令
	 */
	public void sendCmdOnAdjustTime(String time) {
		// Only emptiness is checked; the time format is handled by BTCmdUtils.
		if(TextUtils.isEmpty(time)) {
			if(null != mPowerListener) {
				mPowerListener.onFail(-1, "参数不能为空");
			}
			return;
		}
		byte[] cmds = BTCmdUtils.getCmdsOnAdjustTime(time);
		if (null == cmds || null == mService) {
			return;
		}
		mService.write(cmds, Command.TIME_ADJUST);
	}
	
	/**
	 * <Description> 发送电力读状态命令
	 * 
	 * @param state 命令类型
	 * @param meterNumber 表号
	 */
	public void sendCmdOnReadState(String state,String meterNumber) {
		// Both the state type and the meter number must be non-empty.
		if(TextUtils.isEmpty(state) || TextUtils.isEmpty(meterNumber)) {
			if(null != mPowerListener) {
				mPowerListener.onFail(-1, "参数不能为空");
			}
			return;
		}
		byte[] cmds = BTCmdUtils.getCmdsOnReadState(state,meterNumber);
		if (null == cmds || null == mService) {
			return;
		}
		mService.write(cmds, Command.READ_METER_STATE);
	}
	
	/**
	 * <Description> 设置电力设置倍率命令
	 * 
	 * @param password 密码
	 * @param rate 倍率
	 */
	public void sendCmdOnSettingRate(String password,String rate) {
		// Password and rate must both be non-empty; their values are passed to the builder
		// unchanged.
		if(TextUtils.isEmpty(password) || TextUtils.isEmpty(rate)) {
			if(null != mPowerListener) {
				mPowerListener.onFail(-1, "参数不能为空");
			}
			return;
		}
		byte[] cmds = BTCmdUtils.getCmdsOnSettingRate(password,rate);
		if (null == cmds || null == mService) {
			return;
		}
		mService.write(cmds, Command.SETTING_RATE);
	}
	
	//Power_Checker
	
	/**
	 * <Description> 读取MCU1的功率值
	 */
	public void sendCmdOnGetPower1() {
		// MCU1 power read, tagged GET_POWER_1; the MCU2 read below uses GET_POWER_2.
		byte[] cmds = BTCmdUtils.getCmdsOnGetPower1();
		if (null == cmds || null == mService) {
			return;
		}
		mService.write(cmds, Command.GET_POWER_1);
	}
	
	
	/**
	 * <Description> 设置mcu1的衰减值
	 * 
	 * @param data 衰减值
	 */
	public void sendCmdOnSetPower1(int data) {
		// Accepts 1 through 33 inclusive; for example, 0 and 34 are rejected with the range
		// message, while 33 is sent.
		if (data > 33 || data <= 0) {
			if (null != mPowerListener) {
				mPowerListener.onFail(-1, "取值范围是0-33");
			}
			return;
		}
		byte[] cmds = BTCmdUtils.getCmdsOnSetPower1(data);
		if (null == cmds || null == mService) {
			return;
		}
		mService.write(cmds, Command.SET_POWER_1);
	}
	
	/**
	 * <Description> 
	 * 读取MCU2的功率值
	 */
	public void sendCmdOnGetPower2() {
		byte[] cmds = BTCmdUtils.getCmdsOnGetPower2();
		if (null == cmds || null == mService) {
			return;
		}
		mService.write(cmds, Command.GET_POWER_2);
	}
	
	/**
	 * <Description> 设置mcu2的衰减值
	 * 
	 * @param data 衰减值
	 */
	public void sendCmdOnSetPower2(int data) {
		// Same 1-to-33 check as the MCU1 setter, but tagged SET_POWER_2.
		if (data > 33 || data <= 0) {
			if (null != mPowerListener) {
				mPowerListener.onFail(-1, "取值范围是0-33");
			}
			return;
		}
		byte[] cmds = BTCmdUtils.getCmdsOnSetPower2(data);
		if (null == cmds || null == mService) {
			return;
		}
		mService.write(cmds, Command.SET_POWER_2);
	}
	
	
	/**
	 * <Description> 射频通电时间
	 * 
	 * @param data 时间
	 */
	public void sendCmdOnSetRFIDTime(int data) {
		// Accepts 1 through 255 inclusive; for example, 256 or 0 is rejected and nothing is sent.
		if (data > 255 || data <= 0) {
			if (null != mPowerListener) {
				mPowerListener.onFail(-1, "取值范围是0-255");
			}
			return;
		}
		byte[] cmds = BTCmdUtils.getCmdsOnSetRunTime(data);
		if (null == cmds || null == mService) {
			return;
		}
		mService.write(cmds, Command.SET_RUN_TIME);
	}
	
	
	
	/**
	 * 反正开表盖表秒脉冲（功率板）
	 */
	public void sendCmdOnSwitchOn(String time,String meterNumber,String password,String passwordLevel) {
		// All four strings must be non-empty; this variant is tagged SWITCH_ON and the SwitchOff
		// variant SWITCH_OFF.
		if(TextUtils.isEmpty(time) || TextUtils.isEmpty(meterNumber) || TextUtils.isEmpty(password) || TextUtils.isEmpty(passwordLevel)) {
			if(null != mPowerListener) {
				mPowerListener.onFail(-1, "参数不能为空");
			}
			return;
		}
		byte[] cmds = BTCmdUtils.getCmdsOnSwitchOn(time, meterNumber, password, passwordLevel);
		if (null == cmds || null == mService) {
			return;
		}
		mService.write(cmds, Command.SWITCH_ON);
	}
	
	/**
	 * 正反开表盖表秒脉冲（驱动板）
	 */
	public void sendCmdOnSwitchOff(String time,String meterNumber,String password,String passwordLevel) {
		// Checks the same four strings as sendCmdOnSwitchOn; only the builder and the tag differ.
		if(TextUtils.isEmpty(time) || TextUtils.isEmpty(meterNumber) || TextUtils.isEmpty(password) || TextUtils.isEmpty(passwordLevel)) {
			if(null != mPowerListener) {
				mPowerListener.onFail(-1, "参数不能为空");
			}
			return;
		}
		byte[] cmds = BTCmdUtils.getCmdsOnSwitchOff(time, meterNumber, password, passwordLevel);
		if (null == cmds || null == mService) {
			return;
		}
		mService.write(cmds, Command.SWITCH_OFF);
	}
		
	
}
