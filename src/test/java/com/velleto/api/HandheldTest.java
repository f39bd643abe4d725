package com.velleto.api;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velleto.listener.CallbackListener;
import com.velleto.listener.PowerListener;
import com.velleto.stubs.ShadowHandheld;
import com.velleto.utils.StringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Runs the APIs against the stand-in handheld; each test records what the listeners get. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHandheld.class)
public abstract class HandheldTest {
	static final String ADDRESS = "00:11:22:33:44:55";

	/**
	 * The list is thread-safe because listeners add to it while await() reads it.
	 */
	final List<String> got = new CopyOnWriteArrayList<>();
	final CallbackListener callback = (state, info) -> got.add("callback " + state + " " + info);

	@Before
	public void clearHandheld() {
		ShadowHandheld.clear();
	}

	@After
	public void stopApis() {
		// the APIs are singletons: stop them so that the next test gets new ones
		VelleToElectricAPI.getInstance(RuntimeEnvironment.getApplication()).onStop();
		VelleToRFIDAPI.getInstance(RuntimeEnvironment.getApplication()).onStop();
	}

	/** The electric API with every listener recording, connected to the stand-in. */
	VelleToElectricAPI electric() throws InterruptedException {
		// This is cleared on each connect, so tests that reconnect only match events from the new
		// connection.
		got.clear();
		VelleToElectricAPI api = VelleToElectricAPI.getInstance(RuntimeEnvironment.getApplication());
		api.setPowerListener(new PowerListener() {
			public void onSuccess(String data) {
				got.add("power " + data);
			}

			public void onFail(int code, String message) {
				got.add("power fail " + code + " " + message);
			}
		});
		api.setQRBarCodeListener((state, message, datas) -> got.add("scan " + state + " " + message + " " + datas));
		api.setRFIDListener((state, message, datas) -> got.add("rfid " + state + " " + message));
		api.setDeviceListener((state, info) -> got.add("device " + state + " " + info));
		api.onStart(ADDRESS, callback);
		// Writes sent before the connection is up are dropped, so the method waits for it.
		awaitGot("callback true 连接成功");
		return api;
	}

	static byte[] hex(String hex) {
		return StringUtils.parseHexStrToHex(hex);
	}

	/** Runs the main looper until the condition holds, for five seconds at most. */
	static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		// The reader thread posts results to the main looper, and idle() runs them.
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The test fails if the condition still doesn't hold after five seconds.
		assertTrue(done.getAsBoolean());
	}

	void awaitGot(String event) throws InterruptedException {
		await(() -> got.contains(event));
	}
}
