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

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The Robolectric runner supplies Handler, Looper, Activity and Build on the JVM; the method runs
 * as a test but asserts nothing and only prints.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeExample {
	@Test
	public void run() throws Exception {
		// Each value can be changed with a -D system property; the defaults point at a server on
		// local port 8090.
		String uri = System.getProperty("upgrade.uri", "http://localhost:8090");
		String clientCode = System.getProperty("upgrade.clientCode", "C01");
		String packageName = System.getProperty("upgrade.packageName", "com.example.app");
		String currentVersion = System.getProperty("upgrade.version", "1.0");
		// Messages posted to the main looper reach this callback only when that looper runs, which
		// here happens at idle() after the download.
		Handler handler = new Handler(Looper.getMainLooper(), msg -> {
			System.out.println("progress: " + msg.obj);
			return true;
		});
		// setup() takes the activity through create, start and resume, so it can start the install
		// intent.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// the library is called from a background thread
		ExecutorService background = Executors.newSingleThreadExecutor();
		// get() blocks until the call returns, so the single worker thread runs the calls one
		// after another, and a failure in one surfaces here as an ExecutionException.
		String answer = background.submit(
				() -> DataUpgradeApk.getServerVersion(uri, clientCode, packageName, handler)).get();
		System.out.println("version check: " + answer);
		// getString throws if the answer has no "version" key, which ends the example there.
		String version = new JSONObject(answer).getString("version");

		// Any difference triggers a download, not only a higher version: with 1.0 installed, a
		// server version of 0.9 downloads too.
		if (!version.isEmpty() && !version.equals(currentVersion)) {
			answer = background.submit(() -> DataUpgradeApk.getSpeProgram(activity, uri, clientCode, packageName,
					version, ".apk", true, true, "", handler)).get();
			// Runs the pending main-looper messages, so the queued progress messages are printed
			// before the result.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("download: " + answer);
			// This is null when no intent was started, for example when the download failed.
			Intent install = shadowOf(activity).getNextStartedActivity();
			System.out.println("install: " + (install == null ? "none" : install.getAction() + " " + install.toUri(0)));
		}

		DeviceReg reg = new DeviceReg();
		// SpDevice is an inner class, so it must be created through the DeviceReg instance.
		DeviceReg.SpDevice device = reg.new SpDevice();
		device.SN = Build.SERIAL;
		device.manufacturer = Build.MANUFACTURER;
		device.brand = Build.BRAND;
		device.model = Build.MODEL;
		device.packageName = packageName;
		device.packageVersion = currentVersion;
		System.out.println("registration: "
				+ background.submit(() -> reg.regDeviceInfor(uri + "/pda/pdaAuth", device)).get());
		// Without shutdown, the worker thread stays alive after the method ends.
		background.shutdown();
	}
}
