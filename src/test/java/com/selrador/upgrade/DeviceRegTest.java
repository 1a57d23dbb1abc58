/*
 * Tests DeviceReg.regDeviceInfor against a device registration endpoint: one test posts a device
 * with SN and IMEI to a local server that always refuses and expects that refusal back as status
 * false with the server's own message. The other expects an empty SpDevice to be rejected before
 * any request is made.
 */
package com.selrador.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.UpgradeServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceRegTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void activationStandInRefusesDevice() throws Exception {
		// Port 0 lets the OS choose a free port, which is read back through port() to build the
		// URL.
		UpgradeServer server = new UpgradeServer(0, temp.getRoot());
		try {
			DeviceReg reg = new DeviceReg();
			// SpDevice is an inner class, so it is created through an existing DeviceReg instance.
			DeviceReg.SpDevice device = reg.new SpDevice();
			device.SN = "SN0001";
			device.IMEI = "860000000000001";
			device.packageName = "com.example.app";
			JSONObject answer = new JSONObject(
					reg.regDeviceInfor("http://127.0.0.1:" + server.port() + "/pda/pdaAuth", device));
			// The server answers with code 0 and a message; the test expects regDeviceInfor to
			// turn that into status false and keep the message word for word.
			assertFalse(answer.getBoolean("status"));
			assertEquals("activation refused: this stand-in accepts no device", answer.getString("message"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void deviceWithoutSnOrImeiIsNotSent() throws Exception {
		int port;
		// The socket is closed by try-with-resources before the call, leaving a port that was free
		// a moment ago, so only the library's own check can produce the expected answer.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		// nothing listens there: a request would throw
		DeviceReg reg = new DeviceReg();
		JSONObject answer = new JSONObject(
				reg.regDeviceInfor("http://127.0.0.1:" + port + "/pda/pdaAuth", reg.new SpDevice()));
		assertFalse(answer.getBoolean("status"));
		assertEquals("设备信息为空异常！", answer.getString("message"));
	}
}
