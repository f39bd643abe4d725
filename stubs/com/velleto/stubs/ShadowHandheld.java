package com.velleto.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Bluetooth handheld, which can't be had here: a Robolectric shadow of
 * BluetoothDevice. Each RFCOMM socket it hands out records every frame the library writes and
 * answers it with the next queued reply, or with nothing when the queue is empty. Turn it on with
 * {@code @Config(shadows = ShadowHandheld.class)}.
 */
@Implements(BluetoothDevice.class)
public class ShadowHandheld extends ShadowBluetoothDevice {

	/** When set, each new socket is closed before it is handed back, so its connect() throws. */
	public static volatile boolean refuse;
	/** The frames the library wrote, in order. */
	public static final List<byte[]> frames = new CopyOnWriteArrayList<>();
	private static final Queue<byte[]> replies = new ConcurrentLinkedQueue<>();

	/** Queues replies, one for each frame that comes next. */
	public static void queue(byte[]... reply) {
		replies.addAll(Arrays.asList(reply));
	}

	public static void clear() {
		refuse = false;
		frames.clear();
		replies.clear();
	}

	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		if (refuse) {
			socket.close();
			return socket;
		}
		ShadowBluetoothSocket shadow = Shadow.extract(socket);
		Thread thread = new Thread(() -> serve(socket, shadow));
		thread.setDaemon(true);
		thread.start();
		return socket;
	}

	private static void serve(BluetoothSocket socket, ShadowBluetoothSocket shadow) {
		InputStream sink = shadow.getOutputStreamSink();
		OutputStream feeder = shadow.getInputStreamFeeder();
		byte[] buffer = new byte[1024];
		try {
			while (!socket.isConnected()) {
				Thread.sleep(5);
			}
			while (socket.isConnected()) {
				if (sink.available() == 0) {
					Thread.sleep(5);
					continue;
				}
				frames.add(Arrays.copyOf(buffer, sink.read(buffer)));
				byte[] reply = replies.poll();
				if (null != reply) {
					feeder.write(reply);
					feeder.flush();
				}
			}
			// a closed socket ends the library's read, as on a real device
			feeder.close();
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
