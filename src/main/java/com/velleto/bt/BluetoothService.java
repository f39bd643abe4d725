package com.velleto.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.velleto.constant.ConstParam;
import com.velleto.listener.CallbackListener;
import com.velleto.listener.DeviceListener;
import com.velleto.listener.PowerListener;
import com.velleto.listener.QRBarCodeListener;
import com.velleto.listener.RFIDListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 蓝牙串口服务：连接手持机，发送指令，读取应答并回调到主线程
 */
public class BluetoothService {

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final Handler mHandler;
	private RFIDListener mRFIDListener;
	private QRBarCodeListener mQRBarCodeListener;
	private DeviceListener mDeviceListener;
	private PowerListener mPowerListener;
	private CallbackListener mCallbackListener;

	private volatile int mState = ConstParam.STATE_NONE;
	private volatile int mCurrentCmd;
	private Thread mConnectThread;
	private BluetoothSocket mSocket;
	private OutputStream mOutStream;

	public BluetoothService(Context context) {
		mHandler = new Handler(context.getMainLooper());
	}

	public void setRFIDListener(RFIDListener listener) {
		this.mRFIDListener = listener;
	}

	public void setQRBarCodeListener(QRBarCodeListener listener) {
		this.mQRBarCodeListener = listener;
	}

	public void setDeviceListener(DeviceListener listener) {
		this.mDeviceListener = listener;
	}

	public void setPowerListener(PowerListener listener) {
		this.mPowerListener = listener;
	}

	public void setCallbackListener(CallbackListener listener) {
		this.mCallbackListener = listener;
	}

	public int getState() {
		return mState;
	}

	public int getCurrentCmd() {
		return mCurrentCmd;
	}

	/**
	 * <Description> 连接蓝牙设备，已有的连接先关闭
	 * 
	 * @param device 蓝牙设备
	 * @param secure 是否安全连接
	 */
	public synchronized void connect(final BluetoothDevice device, final boolean secure) {
		stop();
		mState = ConstParam.STATE_CONNECTING;
		mConnectThread = new Thread(() -> run(device, secure));
		mConnectThread.start();
	}

	private void run(BluetoothDevice device, boolean secure) {
		BluetoothSocket socket;
		InputStream in;
		try {
			socket = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
					: device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
			synchronized (this) {
				if (!isLive()) {
					socket.close();
					return;
				}
				mSocket = socket;
			}
			socket.connect();
			in = socket.getInputStream();
			synchronized (this) {
				if (!isLive()) {
					return;
				}
				mOutStream = socket.getOutputStream();
				mState = ConstParam.STATE_CONNECTED;
			}
		} catch (IOException e) {
			Log.w(ConstParam.WARN_TAG, "connect failed", e);
			if (isLive()) {
				connectionFailed();
			}
			return;
		}
		callback(true, "连接成功");
		byte[] buffer = new byte[1024];
		try {
			int len;
			while ((len = in.read(buffer)) > 0) {
				Log.i(ConstParam.INFO_TAG, "read " + len + " bytes");
			}
		} catch (IOException e) {
			Log.w(ConstParam.WARN_TAG, "read failed", e);
		}
		if (isLive()) {
			connectionFailed();
		}
	}

	/** 当前连接线程是否仍是本服务的连接（未被 stop 或新的 connect 替换） */
	private synchronized boolean isLive() {
		return mConnectThread == Thread.currentThread();
	}

	/**
	 * <Description> 连接失败
	 */
	public void connectionFailed() {
		mState = ConstParam.STATE_DISCONN;
		callback(false, "连接失败");
	}

	/**
	 * <Description> 关闭连接
	 */
	public synchronized void stop() {
		mConnectThread = null;
		if (null != mSocket) {
			try {
				mSocket.close();
			} catch (IOException e) {
				Log.w(ConstParam.WARN_TAG, "close failed", e);
			}
			mSocket = null;
		}
		mOutStream = null;
		mState = ConstParam.STATE_NONE;
	}

	/**
	 * <Description> 发送指令，未连接时丢弃
	 * 
	 * @param cmds 指令
	 * @param type 指令类型
	 */
	public synchronized void write(byte[] cmds, int type) {
		mCurrentCmd = type;
		if (mState != ConstParam.STATE_CONNECTED) {
			return;
		}
		try {
			mOutStream.write(cmds);
			mOutStream.flush();
		} catch (IOException e) {
			Log.w(ConstParam.WARN_TAG, "write failed", e);
		}
	}

	public void meter(String meter, String cmd, int len) {
	}

	public void meter(String meter, String cmd) {
	}

	private void callback(final boolean state, final String info) {
		mHandler.post(() -> {
			if (null != mCallbackListener) {
				mCallbackListener.callback(state, info);
			}
		});
	}
}
