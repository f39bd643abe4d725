/*
 * Keeps one RFCOMM serial link to the handheld. connect starts a thread that opens the socket,
 * then reads the input and hands it byte by byte to the parser chosen by the last command written.
 * Each complete parse result, and each connection success or failure, is posted to the main
 * looper, where the matching listener runs. Commands go out through write, which stamps
 * mCurrentCmd first, so replies are routed by whichever command was sent last. stop and a new
 * connect retire the reading thread by replacing mConnectThread and closing the socket.
 */
package com.velleto.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.velleto.common.Barcode;
import com.velleto.common.Device;
import com.velleto.common.EPC;
import com.velleto.common.QRCode;
import com.velleto.common.Rfid;
import com.velleto.constant.Command;
import com.velleto.constant.ConstParam;
import com.velleto.listener.CallbackListener;
import com.velleto.listener.DeviceListener;
import com.velleto.listener.PowerListener;
import com.velleto.listener.QRBarCodeListener;
import com.velleto.listener.RFIDListener;
import com.velleto.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 蓝牙串口服务：连接手持机，发送指令，读取应答并回调到主线程
 */
public class BluetoothService {

	/**
	 * The standard Serial Port Profile UUID, used for both secure and insecure sockets.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final Handler mHandler;
	private RFIDListener mRFIDListener;
	private QRBarCodeListener mQRBarCodeListener;
	private DeviceListener mDeviceListener;
	private PowerListener mPowerListener;
	private CallbackListener mCallbackListener;

	/**
	 * Volatile because the reading thread and callers read these without the lock; mCurrentCmd is
	 * set by write on the caller's thread and read for every byte in parse.
	 */
	private volatile int mState = ConstParam.STATE_NONE;
	private volatile int mCurrentCmd;
	/**
	 * Identifies the one live reading thread; isLive compares against it, so clearing or replacing
	 * it makes an older thread exit without callbacks.
	 */
	private Thread mConnectThread;
	private BluetoothSocket mSocket;
	private OutputStream mOutStream;
	/**
	 * One parser of each kind for the service's lifetime; neither stop nor connect resets them.
	 */
	private final Barcode mBarcode = new Barcode();
	private final QRCode mQRCode = new QRCode();
	private final EPC mEPC = new EPC();
	private final Rfid mRfid = new Rfid();
	private final Device mDevice = new Device();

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
		// Connect and read run off the caller's thread, since socket.connect and read block.
		mConnectThread = new Thread(() -> run(device, secure));
		mConnectThread.start();
	}

	private void run(BluetoothDevice device, boolean secure) {
		BluetoothSocket socket;
		InputStream in;
		try {
			socket = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
					: device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
			// Publishes the socket under the lock so that a later stop can close it and break the
			// blocking connect; if stop or a newer connect already ran, this socket is closed here
			// instead.
			synchronized (this) {
				if (!isLive()) {
					socket.close();
					return;
				}
				mSocket = socket;
			}
			// Blocks outside the lock so that stop can still get in.
			socket.connect();
			in = socket.getInputStream();
			// Checks again: a stop during connect has already closed the socket, so the thread
			// just leaves.
			synchronized (this) {
				if (!isLive()) {
					return;
				}
				mOutStream = socket.getOutputStream();
				mState = ConstParam.STATE_CONNECTED;
			}
		} catch (IOException e) {
			Log.w(ConstParam.WARN_TAG, "connect failed", e);
			// A failure caused by stop closing the socket stays silent; only the live connection
			// reports it.
			if (isLive()) {
				connectionFailed();
			}
			return;
		}
		callback(true, "连接成功");
		byte[] buffer = new byte[1024];
		try {
			int len;
			// read returns -1 at end of stream, which ends the loop; each byte goes to parse on
			// its own, so the parsers see the same byte stream however it was chunked.
			while ((len = in.read(buffer)) > 0) {
				for (int i = 0; i < len; i++) {
					parse(new byte[] { buffer[i] });
				}
			}
		} catch (IOException e) {
			Log.w(ConstParam.WARN_TAG, "read failed", e);
		}
		// End of stream or a read error on the live connection reports failure.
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
		// Nulling this first makes isLive false for the running thread, so the IOException that
		// the close below causes is not reported.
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
		// Set even when the command is dropped, so later bytes are routed by the last command
		// asked for.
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

	/**
	 * <Description> 读电表：68 表号 68 11 04(05) 数据标识(低字节在前，各加33) [长度+33] 校验和 16
	 * 
	 * @param meter 表号
	 * @param cmd 数据标识，8位十六进制
	 * @param len 长度，为 0 时不传
	 */
	public void meter(String meter, String cmd, int len) {
		// Example: meter 111111111111, cmd 00010000, len 0 gives head 68 11 11 11 11 11 11 68 11
		// 04, then 33 33 34 33, then checksum 18 and end 16.
		byte[] head = StringUtils.parseHexStrToHex("68" + meter + "6811" + (len > 0 ? "05" : "04"));
		byte[] cmds = new byte[head.length + (len > 0 ? 7 : 6)];
		System.arraycopy(head, 0, cmds, 0, head.length);
		// i = 0 takes the last two hex digits, so the data identifier goes out low byte first,
		// each byte plus 0x33; cmd must be eight hex digits or substring throws.
		for (int i = 0; i < 4; i++) {
			cmds[head.length + i] = (byte) (Integer.parseInt(cmd.substring(6 - 2 * i, 8 - 2 * i), 16) + 0x33);
		}
		if (len > 0) {
			cmds[head.length + 4] = (byte) (len + 0x33);
		}
		int tot = 0;
		// Sums every byte, including the still-zero checksum and end slots; in the example this is
		// 536, and 536 % 256 = 24 = 0x18.
		for (byte h : cmds) {
			tot += h;
		}
		// The cast keeps the low eight bits, which equal the sum mod 256 even if signed bytes made
		// tot negative.
		cmds[cmds.length - 2] = (byte) (tot % 256);
		cmds[cmds.length - 1] = 0x16;
		write(cmds, Command.POWER_METER);
	}

	public void meter(String meter, String cmd) {
		meter(meter, cmd, 0);
	}

	/** 按当前指令把一个字节交给对应的解析器 */
	private void parse(byte[] data) {
		// Read once, so the switch and deliver use the same command even if write changes it
		// meanwhile.
		int cmd = mCurrentCmd;
		switch (cmd) {
		case Command.START_SCANNING:
			// Every scanned byte goes to both the barcode and QR parsers; a null from the one that
			// has nothing is dropped in deliver.
			deliver(cmd, mBarcode.dataChieve(data, 1), false);
			deliver(cmd, mQRCode.dataChieve(data, 1), false);
			break;
		case Command.EDIT_EPC:
		case Command.EPC_EDIT_2:
		case Command.EDIT_USER:
			String epc = mEPC.dataChieve(data, 1);
			deliver(cmd, epc, "指令接收失败".equals(epc));
			break;
		case Command.READ_TAG:
		case Command.RFID_SEARCH_TAG:
			deliver(cmd, mRfid.dataChieve(data, 1), false);
			break;
		default:
			// Commands without their own parser, such as RFID_READ, use the device parser; a
			// result ending in " FAIL" or equal to "1" counts as a failure.
			String ret = mDevice.dataChieve(data, 1);
			deliver(cmd, ret, null != ret && (ret.endsWith(" FAIL") || "1".equals(ret)));
		}
	}

	/** 在主线程把解析结果交给该指令的监听 */
	private void deliver(final int cmd, final String result, final boolean fail) {
		// Null means the parser has no complete answer yet.
		if (null == result) {
			return;
		}
		final int state = fail ? 1 : 0;
		final List<String> datas = new ArrayList<String>();
		datas.add(result);
		// Runs on the main looper; the route uses cmd as captured when the byte was parsed.
		mHandler.post(() -> {
			switch (cmd) {
			case Command.START_SCANNING:
				if (null != mQRBarCodeListener) {
					mQRBarCodeListener.onResult(state, result, datas);
				}
				break;
			case Command.DEVICE_VERSION:
			case Command.READ_BATTERY:
				if (null != mDeviceListener) {
					mDeviceListener.onResult(state, result);
				}
				break;
			case Command.EDIT_EPC:
			case Command.EPC_EDIT_2:
			case Command.EDIT_USER:
			case Command.READ_TAG:
			case Command.READ_EPC:
			case Command.READ_USER:
			case Command.READ_TID:
			case Command.RFID_OPERATE:
			case Command.RFID_SEARCH_TAG:
			case Command.RFID_CLOSE:
			case Command.RFID_DELETE_ACCESS_PWD:
			case Command.RFID_ERASE:
			case Command.RFID_KILL_TAG:
			case Command.RFID_LOCK_TAG:
			case Command.RFID_OPEN:
			case Command.RFID_READ:
			case Command.RFID_SET_ACCESS_PWD:
			case Command.RFID_SET_KILL_PWD:
			case Command.RFID_STOP_SERACH_TAG:
			case Command.RFID_WRITE:
				if (null != mRFIDListener) {
					mRFIDListener.onResult(state, result, datas);
				}
				break;
			default:
				// Every command not listed above goes to the power listener, and failures reach
				// onFail with code 1.
				if (null == mPowerListener) {
					break;
				}
				if (fail) {
					mPowerListener.onFail(1, result);
				} else {
					mPowerListener.onSuccess(result);
				}
			}
		});
	}

	private void callback(final boolean state, final String info) {
		// The listener is read when the post runs, not when it is made.
		mHandler.post(() -> {
			if (null != mCallbackListener) {
				mCallbackListener.callback(state, info);
			}
		});
	}
}
