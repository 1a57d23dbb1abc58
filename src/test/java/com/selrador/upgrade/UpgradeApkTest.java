/*
 * Tests DataUpgradeApk against a local HTTP server that is started fresh for each test on a
 * temporary folder. The tests cover version lookup, download with progress messages, unzipping,
 * resuming a partial file, removal of older files, auto-install and refusals. startServer lays out
 * server/C01 as the folder served for client code C01 and saved as the download target. Each test
 * writes its files into served, calls the library on the test thread and checks the JSON answer
 * and the files on disk. Some tests also check the handler's messages, which arrive only after the
 * main looper is idled.
 */
package com.selrador.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.UpgradeServer;

@RunWith(RobolectricTestRunner.class)
public class UpgradeApkTest {
	private static final String PACKAGE = "com.example.app";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private UpgradeServer server;
	private String uri;
	private File served;
	private File saved;
	private Context context;
	private Handler handler;
	/**
	 * Filled with "what obj" strings by the handler; it stays empty until the main looper is
	 * idled.
	 */
	private final List<String> messages = new ArrayList<String>();

	@Before
	public void startServer() throws Exception {
		File root = temp.newFolder("server");
		served = new File(root, "C01");
		served.mkdir();
		saved = temp.newFolder("saved");
		server = new UpgradeServer(0, root);
		uri = "http://127.0.0.1:" + server.port();
		context = RuntimeEnvironment.getApplication();
		handler = new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what + " " + msg.obj));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * The Random is seeded with the length, so the same size always gives the same bytes; they are
	 * returned so the download can be compared with them.
	 */
	private byte[] serve(String name, int length) throws Exception {
		byte[] bytes = new byte[length];
		new Random(length).nextBytes(bytes);
		Files.write(new File(served, name).toPath(), bytes);
		return bytes;
	}

	/**
	 * The folder is passed with a trailing separator, and the extension "apk" is passed without a
	 * dot.
	 */
	private JSONObject download(Context context, String version, boolean ziped, boolean autoInstall)
			throws Exception {
		return new JSONObject(DataUpgradeApk.getSpeProgram(context, uri, "C01", PACKAGE, version, "apk", ziped,
				autoInstall, saved.getPath() + File.separator, handler));
	}

	@Test
	public void versionCheckAnswersServerVersionOrRefusal() throws Exception {
		// The file has two keys, but only "version" is expected in the answer.
		Files.writeString(new File(served, PACKAGE + ".properties").toPath(), "channel=beta\nversion=2.0\n");
		JSONObject answer = new JSONObject(DataUpgradeApk.getServerVersion(uri, "C01", PACKAGE, handler));
		assertTrue(answer.getBoolean("status"));
		assertEquals("2.0", answer.getString("version"));

		answer = new JSONObject(DataUpgradeApk.getServerVersion(uri, "C01", "other", handler));
		assertFalse(answer.getBoolean("status"));
		assertEquals("no parameters for other.properties", answer.getString("message"));

		// With the server stopped, the connection fails, and the test expects the error text to
		// mention "refused" instead of an exception escaping the call.
		server.stop();
		answer = new JSONObject(DataUpgradeApk.getServerVersion(uri, "C01", PACKAGE, handler));
		assertFalse(answer.getBoolean("status"));
		assertTrue(answer.getString("message").contains("refused"));
	}

	@Test
	public void apkDownloadLandsInFolderWithProgress() throws Exception {
		byte[] apk = serve(PACKAGE + "_2.0.apk", 300_000);
		// a folder without a trailing separator
		JSONObject answer = new JSONObject(DataUpgradeApk.getSpeProgram(context, uri, "C01", PACKAGE, "2.0", "apk",
				false, false, saved.getPath(), handler));
		assertTrue(answer.getBoolean("status"));
		// The expected path lies inside saved, so the library must add the separator itself; plain
		// string joining would give a sibling of saved instead.
		File file = new File(saved, PACKAGE + "_2.0.apk");
		assertEquals(file.getPath(), answer.getString("filefullpath"));
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));

		// Progress messages are posted to the main looper and are only handled here, so every
		// message check must come after idle().
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(messages.contains("200 正在下载文件..."));
		assertTrue(messages.stream().anyMatch(m -> m.startsWith("200 正在下载升级文件，已下载")));
		assertTrue(messages.contains("200 下载完成，请稍候..."));
	}

	@Test
	public void zipIsUnzippedInsideTheFolderOnly() throws Exception {
		// The zip holds a directory entry, the apk, a nested file and "../outside", which would
		// resolve to saved's parent; each entry's content is its own name.
		try (ZipOutputStream zip = new ZipOutputStream(
				new FileOutputStream(new File(served, PACKAGE + "_2.0.zip")))) {
			zip.putNextEntry(new ZipEntry("docs/"));
			for (String name : new String[] { PACKAGE + "_2.0.apk", "docs/readme.txt", "../outside" }) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(name.getBytes());
			}
		}
		JSONObject answer = download(context, "2.0", true, false);
		assertTrue(answer.getBoolean("status"));
		// filefullpath is expected to name the unpacked apk, not the zip.
		assertEquals(new File(saved, PACKAGE + "_2.0.apk").getPath(), answer.getString("filefullpath"));
		assertEquals("docs/readme.txt", Files.readString(new File(saved, "docs/readme.txt").toPath()));
		assertFalse(new File(saved.getParentFile(), "outside").exists());
	}

	@Test
	public void resumeAppendsTheRestOnlyWhenMd5IsKept() throws Exception {
		// The MD5 of the served file is stored in preferences "supuse28" under MD5_TAG, and the
		// test expects the library to resume only when it matches. The local file holds 20000 zero
		// bytes, so a resume asks from byte 20000. The result is 50000 bytes: zeros, then
		// apk[20000..49999], which is exactly resumed.
		byte[] apk = serve(PACKAGE + "_2.0.apk", 50_000);
		String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(apk));
		// commit() writes synchronously, so the library sees the value on its next read.
		context.getSharedPreferences("supuse28", 0).edit().putString("MD5_TAG", md5).commit();
		File local = new File(saved, PACKAGE + "_2.0.apk");
		// zeros in place of the first 20000 bytes: a fetch from byte 0 would overwrite them
		Files.write(local.toPath(), new byte[20_000]);
		byte[] resumed = apk.clone();
		Arrays.fill(resumed, 0, 20_000, (byte) 0);

		assertTrue(download(context, "2.0", false, false).getBoolean("status"));
		assertArrayEquals(resumed, Files.readAllBytes(local.toPath()));
		// complete: not fetched again
		assertTrue(download(context, "2.0", false, false).getBoolean("status"));
		assertArrayEquals(resumed, Files.readAllBytes(local.toPath()));
		// another MD5 kept: fetched whole
		context.getSharedPreferences("supuse28", 0).edit().putString("MD5_TAG", "other").commit();
		// When the MD5 differs, the partial file is replaced, and the full apk bytes are expected.
		assertTrue(download(context, "2.0", false, false).getBoolean("status"));
		assertArrayEquals(apk, Files.readAllBytes(local.toPath()));
		// the MD5 is kept, but the server ignores the range and sends it all with 200: fetched whole
		Files.write(local.toPath(), new byte[20_000]);
		server.acceptRanges = false;
		// The server now sends all 50000 bytes with status 200; appending them to the 20000 local
		// bytes would give 70000 bytes, so the library must write the file from the start.
		assertTrue(download(context, "2.0", false, false).getBoolean("status"));
		assertArrayEquals(apk, Files.readAllBytes(local.toPath()));
	}

	@Test
	public void olderUpgradeFilesAreDeleted() throws Exception {
		serve(PACKAGE + "_2.0.apk", 1000);
		// Both files are empty and the server only holds version 2.0; after the download, only the
		// lower version is expected to be gone.
		File older = new File(saved, PACKAGE + "_1.0.apk");
		File newer = new File(saved, PACKAGE + "_3.0.apk");
		older.createNewFile();
		newer.createNewFile();
		download(context, "2.0", false, false);
		assertFalse(older.exists());
		assertTrue(newer.exists());
	}

	@Test
	public void autoInstallStartsInstallerAndFinishesActivity() throws Exception {
		serve(PACKAGE + "_2.0.apk", 1000);
		// Auto-install needs an Activity, since the test checks the installer intent it starts and
		// that it is finishing.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		JSONObject answer = download(activity, "2.0", false, true);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		// The intent's data is a file URI built from the same filefullpath the answer reports.
		assertEquals("file://" + answer.getString("filefullpath"), intent.getData().toString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void emptyClientCodeOrMissingFileIsRefused() throws Exception {
		// An empty client code is refused with the library's fixed message before any request is
		// sent.
		JSONObject answer = new JSONObject(DataUpgradeApk.getSpeProgram(context, uri, "", PACKAGE, "2.0", "apk",
				false, false, saved.getPath() + File.separator, handler));
		assertFalse(answer.getBoolean("status"));
		assertEquals("客户代码不能为空！", answer.getString("message"));

		// No 9.9 file is served, so the server's refusal message is expected to pass through
		// unchanged.
		answer = download(context, "9.9", false, false);
		assertFalse(answer.getBoolean("status"));
		assertEquals("no upgrade file C01/" + PACKAGE + "_9.9.apk", answer.getString("message"));
	}
}
