package com.velleto.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.velleto.stubs.ShadowHandheld;
import com.velleto.utils.BTCmdUtils;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class ElectricApiTest extends HandheldTest {

	@Test
	public void readsMeter() throws Exception {
		VelleToElectricAPI api = electric();
		// the meter's reply comes relayed inside the handheld's 0b … 0a frame
		ShadowHandheld.queue(hex("0b0003689116000a"), hex("0b0003689117000a"));
		api.sendPowerCmd("111111111111", "00010000", 0);
		awaitGot("power 689116 OK");
		assertArrayEquals(hex("68111111111111681104333334331816"), ShadowHandheld.frames.get(0));
		api.sendPowerCmd("111111111111", "00010000", 2);
		awaitGot("power 689117 OK");
		assertArrayEquals(hex("6811111111111168110533333433354E16"), ShadowHandheld.frames.get(1));

		api.sendPowerCmd("", "00010000", 0);
		assertTrue(got.contains("power fail -1 表号不能为空"));
	}

	@Test
	public void scansBarcodeAndQRCode() throws Exception {
		VelleToElectricAPI api = electric();
		ShadowHandheld.queue("6901234567892\r\n".getBytes(StandardCharsets.US_ASCII));
		api.sendCmdOnStartScanner();
		awaitGot("scan 0 barcode:6901234567892 [barcode:6901234567892]");
		api.onStop();

		// another handheld, with a 2D scanner
		api = electric();
		ShadowHandheld.queue("\u0004\u00d0\u0000\u0000\u00ff,http://velleto/7\r\r".getBytes(StandardCharsets.ISO_8859_1));
		api.sendCmdOnStartScanner();
		awaitGot("scan 0 Tbarcode:http://velleto/7 [Tbarcode:http://velleto/7]");
	}

	@Test
	public void controlsMeter() throws Exception {
		VelleToElectricAPI api = electric();
		ShadowHandheld.queue(hex("0b0001111d0a"), hex("0b0001121e0a"), hex("0b0001131f0a"), hex("0b000114200a"),
				hex("0b000115210a"));
		api.sendCmdOnAdjustTime("260101120000");
		awaitGot("power 11 OK");
		api.sendCmdOnReadState("1", "111111111111");
		awaitGot("power 12 OK");
		api.sendCmdOnSwitchOn("260101120000", "111111111111", "123456", "2");
		awaitGot("power 13 OK");
		api.sendCmdOnSwitchOff("260101120000", "111111111111", "123456", "2");
		awaitGot("power 14 OK");
		api.sendCmdOnSettingRate("01", "02");
		awaitGot("power 15 OK");
		assertArrayEquals(BTCmdUtils.getCmdsOnAdjustTime("260101120000"), ShadowHandheld.frames.get(0));
		assertArrayEquals(BTCmdUtils.getCmdsOnReadState("1", "111111111111"), ShadowHandheld.frames.get(1));
		assertArrayEquals(BTCmdUtils.getCmdsOnSwitchOn("260101120000", "111111111111", "123456", "2"),
				ShadowHandheld.frames.get(2));
		assertArrayEquals(BTCmdUtils.getCmdsOnSwitchOff("260101120000", "111111111111", "123456", "2"),
				ShadowHandheld.frames.get(3));
		assertArrayEquals(BTCmdUtils.getCmdsOnSettingRate("01", "02"), ShadowHandheld.frames.get(4));
	}

	@Test
	public void checksPower() throws Exception {
		VelleToElectricAPI api = electric();
		ShadowHandheld.queue(hex("0bAA0120D60a"), hex("0b01000c0a"));
		api.sendCmdOnGetPower1();
		awaitGot("power power:32");
		api.sendCmdOnSetPower1(40);
		assertTrue(got.contains("power fail -1 取值范围是0-33"));
		api.sendCmdOnSetPower1(20);
		awaitGot("power fail 1 1");
	}

	@Test
	public void editsAndReadsTags() throws Exception {
		VelleToElectricAPI api = electric();
		// acknowledgement and result arrive together
		ShadowHandheld.queue(hex("0b00000b0a0b0001020e0a"), hex("0b01000b0a"), hex("010104e200112202"));
		api.sendCmdOnEditEPC("E2001122");
		awaitGot("rfid 0 指令执行成功");
		assertTrue(got.indexOf("rfid 0 指令接收成功") < got.indexOf("rfid 0 指令执行成功"));
		api.sendCmdOnEditEPC("E2001122");
		awaitGot("rfid 1 指令接收失败");
		api.sendCmdOnReadTag();
		awaitGot("rfid 0 rfid:e2001122");
	}

	@Test
	public void readsHardwareVersion() throws Exception {
		// the first handheld stops in the middle of its reply; the next connection starts afresh
		VelleToElectricAPI api = electric();
		ShadowHandheld.queue(hex("0b0002"));
		api.sendCmdOnHardwareVersion();
		await(() -> ShadowHandheld.frames.size() == 1);
		api.onStop();
		api = electric();
		ShadowHandheld.queue(hex("0b000201051a0a"));
		api.sendCmdOnHardwareVersion();
		awaitGot("device 0 0105 OK");
	}
}
