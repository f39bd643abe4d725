package com.velleto.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import com.velleto.bt.BluetoothService;
import com.velleto.constant.Command;
import com.velleto.listener.CallbackListener;
import com.velleto.listener.RFIDListener;
import com.velleto.utils.RFIDCmdUtils;

/**
 * Bluetooth RFID reader API with the same singleton and service lifecycle as the electric API, but
 * with only RFID and status listeners.
 */
public class VelleToRFIDAPI {
	
	private static VelleToRFIDAPI api;
	private Context mContext;
	private BluetoothAdapter mAdapter;
	private BluetoothService mService;
	private RFIDListener mListener;
	private CallbackListener callbackListener;
	
	
	private VelleToRFIDAPI(Context context) {
		this.mContext = context;
		mService = new BluetoothService(mContext);
		mAdapter = BluetoothAdapter.getDefaultAdapter();
	}
	
	public static VelleToRFIDAPI getInstance(Context context) {
		// Same unchecked lazy creation as the electric API: the field is not re-tested inside the
		// lock.
		if (null == api) {
			synchronized (VelleToRFIDAPI.class) {
				api = new VelleToRFIDAPI(context);
			}
		}
		return api;
	}
	
	/**
	 * <Description> 设置RFID监听
	 * 
	 * @param listener RFID接口回调 @RFIDListener
	 */
	public void setRFIDListener(RFIDListener listener) {
		this.mListener = listener;
		if(mService != null) {
			mService.setRFIDListener(mListener);
		}
	}
	
	/**
	 * <Description> 设置蓝牙状态监听
	 * 
	 * @param listener 蓝牙状态接口 @CallbackListener
	 */
	private void setCallbackListener(CallbackListener listener) {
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
		int state = -1;
		if(mService != null) {
			state = mService.getState();
		}
		return state;
	}
	
	
	/**
	 * <Description> 启动蓝牙服务
	 * 
	 * @param address 蓝牙模块mac地址
	 * @param listener 蓝牙状态监听
	 */
	public void onStart(String address, CallbackListener listener) {
		setCallbackListener(listener);
		if (null == mService)
			return;
		// An empty or null address does nothing and reports nothing.
		if(!TextUtils.isEmpty(address)) {
			if(null != mAdapter) {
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
		stop();
		removeListener();
		mService = null;
		mContext = null;
		// The next getInstance builds a new service.
		api = null;
	}
	
	private void stop() {
		if(null != mService) {
			if(null != callbackListener) {
				callbackListener.callback(false, "模块关闭");
			}
			mService.connectionFailed();
			mService.stop();
		}
	}
	
	private void removeListener() {
		mListener = null;
		callbackListener = null;
	}
	
	/**
	 * <Description> 查找标签
	 */
	public void searchTag() {
		// Unlike the other commands, a null result from the builder is passed straight to write
		// here.
		if(mService != null) {
			byte[] cmds = RFIDCmdUtils.getCmdsOnSearchTag();
			mService.write(cmds, Command.RFID_SEARCH_TAG);
		}
	}
	
	/**
	 * <Description> 关闭读写器
	 */
	public void close() {
		if(mService != null) {
			byte[] cmds = RFIDCmdUtils.getCmdsOnClose();
			if(null == cmds || mService == null){
	    		return;
	    	}
			mService.write(cmds, Command.RFID_CLOSE);
		}
	}
	
	/**
	 * <Description> 删除访问密码
	 * 
	 * @param id 目标Tag号
	 * @param accessPwd 访问密码
	 */
	public void deleteAccessPwd(String id, String accessPwd) {
		if(mService != null) {
			// Arguments are not validated in this class; whatever the command builder returns
			// decides whether anything is sent.
			byte[] cmds = RFIDCmdUtils.getCmdsOnDeleteAccessPwd(id, accessPwd);
			if(null == cmds || mService == null){
	    		return;
	    	}
			mService.write(cmds, Command.RFID_DELETE_ACCESS_PWD);
		}
	}

	/**
	 * <Description> 删除灭活密码
	 * 
	 * @param id 目标Tag号
	 */
	public void deleteKillPwd(String id) {
		if(mService != null) {
			byte[] cmds = RFIDCmdUtils.getCmdsOnDeleteKillPwd(id);
			if(null == cmds || mService == null){
	    		return;
	    	}
			// Shares RFID_DELETE_ACCESS_PWD with deleteAccessPwd, so replies to the two cannot be
			// told apart by command type.
			mService.write(cmds, Command.RFID_DELETE_ACCESS_PWD);
		}
	}
	
	/**
	 * <Description> 标签擦除数据
	 * 
	 * @param id 目标Tag号
	 * @param offset 起始地址
	 * @param len 数据长度
	 * @param accessPwd 访问密码
	 */
	public void erase(String id, int offset , int len ,String accessPwd) {
		if(mService != null) {
			byte[] cmds = RFIDCmdUtils.getCmdsOnErase(id, offset, len, accessPwd);
			if(null == cmds || mService == null){
	    		return;
	    	}
			mService.write(cmds, Command.RFID_ERASE);
		}
	}
	
	/**
	 * <Description> 灭活标签
	 * 
	 * @param id 目标Tag号
	 * @param killPwd 灭活密码
	 */
	public void killTag(String id, String killPwd) {
		if(mService != null) {
			byte[] cmds = RFIDCmdUtils.getCmdsOnKillTag(id, killPwd);
			if(null == cmds || mService == null){
	    		return;
	    	}
			mService.write(cmds, Command.RFID_KILL_TAG);
		}
	}
	
	/**
	 * <Description> 锁定标签
	 * 
	 * @param id 目标Tag号
	 * @param accessPwd 访问密码
	 * @param lock 锁定选项
	 */
	public void lockTag(String id, String accessPwd, int lock) {
		if(mService != null) {
			byte[] cmds = RFIDCmdUtils.getCmdsOnLockTag(id, accessPwd, lock);
			if(null == cmds || mService == null){
	    		return;
	    	}
			mService.write(cmds, Command.RFID_LOCK_TAG);
		}
	}
	
	/**
	 * <Description> 打开读写器
	 */
	public void open() {
		if(mService != null) {
			byte[] cmds = RFIDCmdUtils.getCmdsOnOpen();
			if(null == cmds || mService == null){
	    		return;
	    	}
			mService.write(cmds, Command.RFID_OPEN);
		}
	}
	
	/**
	 * <Description> 读取标签的数据
	 * 
	 * @param id 目标Tag号
	 * @param offset 起始地址
	 * @param len 读取数据的长度
	 * @param accessPwd 访问密码
	 */
	public void read(String id, int offset , int len ,String accessPwd) {
		// This is the only command built before checking the service, so the builder still runs
		// after onStop.
		byte[] cmds = RFIDCmdUtils.getCmdsOnRead(id, offset , len , accessPwd);
		if(null == cmds || mService == null){
    		return;
    	}
		mService.write(cmds, Command.RFID_READ);
	}
	
	/**
	 * <Description> 设置访问密码
	 * 
	 * @param id 目标Tag号
	 * @param accessPwd 访问密码
	 * @param newPwd 新的访问密码
	 */
	public void setAccessPwd(String id, String accessPwd, String newPwd) {
		if(mService != null) {
			byte[] cmds = RFIDCmdUtils.getCmdsOnSetAccessPwd(id, accessPwd, newPwd);
			if(null == cmds || mService == null){
	    		return;
	    	}
			mService.write(cmds, Command.RFID_SET_ACCESS_PWD);
		}
	}
	
	/**
	 * <Description> 设置灭活密码
	 * 
	 * @param id 目标Tag号
	 * @param pwd 密码
	 */
	public void setKillPwd(String id, String pwd) {
		if(mService != null) {
			byte[] cmds = RFIDCmdUtils.getCmdsOnSetKillPwd(id, pwd);
			if(null == cmds || mService == null){
	    		return;
	    	}
			mService.write(cmds, Command.RFID_SET_KILL_PWD);
		}
	}
	
	/**
	 * <Description> 停止搜索标签
	 */
	public void stopSearchTag() {
		if(mService != null) {
			byte[] cmds = RFIDCmdUtils.getCmdOnStopSearchTag();
			if(null == cmds || mService == null){
	    		return;
	    	}
			mService.write(cmds, Command.RFID_STOP_SERACH_TAG);
		}
	}
	
	/**
	 * <Description> 当前命令
	 * 
	 * @return 当前指令
	 */
	public int getCurrentCmdType() {
		// -1 when the service has been released by onStop.
		int cmdType = -1;
		if(mService != null) {
			cmdType = mService.getCurrentCmd();
		}
		return cmdType;
	}
	
	/**
	 * <Description> 写入数据
	 * 
	 * @param id 目标Tag号
	 * @param offset 起始地址
	 * @param writeData 写入的数据
	 * @param accessPwd 访问密码
	 */
	public void write(String id, int offset , String writeData , String accessPwd) {
		if(mService != null) {
			byte[] cmds = RFIDCmdUtils.getCmdsOnWrite(id, offset, writeData, accessPwd);
			if(null == cmds || mService == null){
	    		return;
	    	}
			mService.write(cmds, Command.RFID_WRITE);
		}
	}

}
