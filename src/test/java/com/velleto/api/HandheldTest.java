package com.velleto.api;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velleto.listener.CallbackListener;
import com.velleto.stubs.ShadowHandheld;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Runs the APIs against the stand-in handheld; each test records what the listeners get. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHandheld.class)
public abstract class HandheldTest {
	static final String ADDRESS = "00:11:22:33:44:55";

	final List<String> got = new CopyOnWriteArrayList<>();
	final CallbackListener callback = (state, info) -> got.add("callback " + state + " " + info);

	@Before
	public void clearHandheld() {
		ShadowHandheld.clear();
	}

	/** Runs the main looper until the condition holds, for five seconds at most. */
	static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	void awaitGot(String event) throws InterruptedException {
		await(() -> got.contains(event));
	}
}
