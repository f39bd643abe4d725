package com.velleto.api;

import static org.junit.Assert.assertEquals;

import com.velleto.constant.ConstParam;
import com.velleto.stubs.ShadowHandheld;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ConnectionTest extends HandheldTest {

	@Test
	public void connectsAndStops() throws Exception {
		VelleToElectricAPI api = VelleToElectricAPI.getInstance(RuntimeEnvironment.getApplication());
		api.onStart(ADDRESS, callback);
		// Connecting runs on its own thread, so the test waits for the callback before checking
		// the state.
		awaitGot("callback true 连接成功");
		assertEquals(ConstParam.STATE_CONNECTED, api.getState());
		api.onStop();
		assertEquals(-1, api.getState());
	}

	@Test
	public void refusedConnectFails() throws Exception {
		ShadowHandheld.refuse = true;
		VelleToElectricAPI api = VelleToElectricAPI.getInstance(RuntimeEnvironment.getApplication());
		api.onStart(ADDRESS, callback);
		awaitGot("callback false 连接失败");
		assertEquals(ConstParam.STATE_DISCONN, api.getState());
		api.onStop();
	}
}
