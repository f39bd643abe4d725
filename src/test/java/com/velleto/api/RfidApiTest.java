package com.velleto.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.velleto.constant.Command;
import com.velleto.stubs.ShadowHandheld;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RfidApiTest extends HandheldTest {

	/** The RFID API with its listener recording, connected to the stand-in. */
	private VelleToRFIDAPI rfid() throws InterruptedException {
		VelleToRFIDAPI api = VelleToRFIDAPI.getInstance(RuntimeEnvironment.getApplication());
		api.setRFIDListener((state, message, datas) -> got.add("rfid " + state + " " + message));
		api.onStart(ADDRESS, callback);
		awaitGot("callback true 连接成功");
		return api;
	}

	@Test
	public void searchesAndReadsTags() throws Exception {
		VelleToRFIDAPI api = rfid();
		ShadowHandheld.queue(hex("010104e200112202"), hex("0b0002abcd000a"), hex("0b010105000a"));

		api.searchTag();
		awaitGot("rfid 0 rfid:e2001122");
		api.read("E2001122", 5, 2, "00000000");
		awaitGot("rfid 0 abcd OK");
		// Index 1, because the search before it wrote frame 0.
		assertArrayEquals(hex("0a200d04e200112201050204000000005c0b"), ShadowHandheld.frames.get(1));
		api.read("E2001122", 5, 2, "00000000");
		// RFID_READ has no parser of its own, so the device parser reads this reply and its "
		// FAIL" ending sets state 1.
		awaitGot("rfid 1 05 FAIL");
		// The command type stays set after its reply is delivered.
		assertEquals(Command.RFID_READ, api.getCurrentCmdType());
	}

	@Test
	public void writesAndLocksTagAndHearsTheKey() throws Exception {
		VelleToRFIDAPI api = rfid();
		api.write("E2801105", 2, "1234", "00000000");
		// No reply is queued for write, so the test waits on the recorded frame instead of a
		// listener event.
		await(() -> ShadowHandheld.frames.size() == 1);
		assertArrayEquals(hex("0a210f04e280110501020212340400000000050b"), ShadowHandheld.frames.get(0));
		api.lockTag("E2801105", "00000000", 3);
		await(() -> ShadowHandheld.frames.size() == 2);
		assertArrayEquals(hex("0a230b04e2801105040000000003bb0b"), ShadowHandheld.frames.get(1));
		// Queued only now, so that this reply is not used up by the write and lock frames.
		ShadowHandheld.queue(hex("010102ff0002"));
		api.searchTag();
		awaitGot("rfid 0 key");
	}
}
