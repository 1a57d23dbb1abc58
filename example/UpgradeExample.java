/*
 * Example, not a test: what an app does with the library, with Robolectric as the Android host.
 * Run it against the upgrade server stand-in as the README says.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.selrador.upgrade.DataUpgradeApk;
import com.selrador.upgrade.DeviceReg;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpgradeExample {
	@Test
	public void run() throws Exception {
		String uri = System.getProperty("upgrade.uri", "http://localhost:8090");
		String clientCode = System.getProperty("upgrade.clientCode", "C01");
		String packageName = System.getProperty("upgrade.packageName", "com.example.app");
		String currentVersion = System.getProperty("upgrade.version", "1.0");
		Handler handler = new Handler(Looper.getMainLooper(), msg -> {
			System.out.println("progress: " + msg.obj);
			return true;
		});
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String[] answer = new String[1];

		// the library is called from a background thread
		Thread check = new Thread(() -> {
			try {
				answer[0] = DataUpgradeApk.getServerVersion(uri, clientCode, packageName, handler);
			} catch (Exception e) {
				answer[0] = e.toString();
			}
		});
		check.start();
		check.join();
		System.out.println("version check: " + answer[0]);
		String version = new JSONObject(answer[0]).getString("version");

		if (!version.isEmpty() && !version.equals(currentVersion)) {
			Thread download = new Thread(() -> {
				try {
					answer[0] = DataUpgradeApk.getSpeProgram(activity, uri, clientCode, packageName, version,
							".apk", true, true, "", handler);
				} catch (Exception e) {
					answer[0] = e.toString();
				}
			});
			download.start();
			download.join();
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("download: " + answer[0]);
			Intent install = shadowOf(activity).getNextStartedActivity();
			System.out.println("install: " + (install == null ? "none" : install.getAction() + " " + install.toUri(0)));
		}

		DeviceReg reg = new DeviceReg();
		DeviceReg.SpDevice device = reg.new SpDevice();
		device.SN = Build.SERIAL;
		device.manufacturer = Build.MANUFACTURER;
		device.brand = Build.BRAND;
		device.model = Build.MODEL;
		device.packageName = packageName;
		device.packageVersion = currentVersion;
		System.out.println("registration: " + reg.regDeviceInfor(uri + "/pda/pdaAuth", device));
	}
}
