package com.velleto.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.velleto.api.VelleToElectricAPI;
import com.velleto.api.VelleToRFIDAPI;
import com.velleto.listener.PowerListener;
import com.velleto.stubs.ShadowHandheld;
import com.velleto.utils.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

/**
 * What an app does with the library: connect, read a meter, scan a barcode, search for a tag. It
 * runs under Robolectric, the Android host, against the stand-in handheld from stubs/. Run it with
 * {@code mvn -B test -Dtest=Example}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHandheld.class)
public class Example {

	private static final String ADDRESS = "00:11:22:33:44:55";
	private int printed;

	@Test
	public void run() throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		// The stand-in handheld answers each frame with the next reply queued here: a meter's reply
		// relayed in the handheld's 0b … 0a frame, then a scanned barcode.
		ShadowHandheld.queue(StringUtils.parseHexStrToHex("0b0003689116000a"),
				"6901234567892\r\n".getBytes(StandardCharsets.US_ASCII));

		VelleToElectricAPI electric = VelleToElectricAPI.getInstance(context);
		electric.setPowerListener(new PowerListener() {
			public void onSuccess(String data) {
				print("meter: " + data);
			}

			public void onFail(int code, String message) {
				print("meter failed: " + code + " " + message);
			}
		});
		electric.setQRBarCodeListener((state, message, datas) -> print("scan: " + state + " " + message));
		electric.onStart(ADDRESS, (state, info) -> print("electric connection: " + state + " " + info));
		// Wait for the connection callback before sending, because the service drops commands
		// written before it is connected.
		waitForLines(1);
		// Length 0 sends no length byte, so the frame written is 68 111111111111 68 11 04 33 33 34
		// 33 18 16.
		electric.sendPowerCmd("111111111111", "00010000", 0);
		waitForLines(2);
		electric.sendCmdOnStartScanner();
		waitForLines(3);
		electric.onStop();
		// Stopping is counted as two more lines, which takes the total from three to five.
		waitForLines(5);

		// The RFID reader answers its search with a tag that it found.
		ShadowHandheld.queue(StringUtils.parseHexStrToHex("010104e200112202"));
		VelleToRFIDAPI rfid = VelleToRFIDAPI.getInstance(context);
		rfid.setRFIDListener((state, message, datas) -> print("tag: " + state + " " + message));
		rfid.onStart(ADDRESS, (state, info) -> print("rfid connection: " + state + " " + info));
		waitForLines(6);
		rfid.searchTag();
		waitForLines(7);
		rfid.onStop();
		waitForLines(9);
	}

	private void print(String line) {
		System.out.println(line);
		printed++;
	}

	/** Runs the app's main looper, where the listeners are called, until they have printed that many lines. */
	private void waitForLines(int lines) throws InterruptedException {
		// This allows at most 500 rounds of 10 ms, about five seconds. Unlike the tests' await, it
		// returns without failing when the lines never come.
		for (int i = 0; i < 500 && printed < lines; i++) {
			Thread.sleep(10);
			// Listeners are posted to the main looper, so nothing prints until idle() runs them.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
