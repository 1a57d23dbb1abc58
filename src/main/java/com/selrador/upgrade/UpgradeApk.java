/*
 * Downloads, resumes, unpacks and optionally installs an update package described by a server, and
 * separately looks up the server's version number. getSpeProgram drives the flow: it checks its
 * inputs, asks /api/File/GetDownFileInfor for a pipe-separated descriptor, downloads with
 * downLoadFromUrl, unzips with unzipFile when the file is a zip, and may then start the installer.
 * Progress text reaches the caller's Handler as what=200 messages through postMsg. getSpeProgram
 * must load mSharedPreference and mLastMd5 before downLoadFromUrl runs, because resuming depends
 * on the stored MD5.
 */
package com.selrador.upgrade;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android设备软件更新模块，此模块更新需要有服务器的相关支持
 * 
 * 
 */
public class UpgradeApk {

	/**
	 * Preferences holding the MD5 of the last package whose download began; opened in
	 * getSpeProgram and written in downLoadFromUrl.
	 */
	private SharedPreferences mSharedPreference;
	/**
	 * Read at the start of getSpeProgram; a server MD5 equal to it allows a partial file to be
	 * resumed.
	 */
	private String mLastMd5;
	private String MD5_TAG = "MD5_TAG";
	private String USP_NAME = "supuse28";

	/**
	 * 从服务下下载最新的APK文件,程序内使用时，开启线程调用调用此类
	 * 
	 * @param context
	 *            改版本回调到的界面
	 * @param uri
	 *            更新服务URL地址
	 * @param clientCode
	 *            客户代码
	 * @param packageName
	 *            应用程序名称
	 * @param fetchVersion
	 *            现有版本号
	 * @param fileExt
	 *            升级版本文件扩展名如：apk/zip等
	 * @param ziped
	 *            是否启用压缩文件
	 * @param autoInstall
	 *            如为APK，是否自动启动安装过程
	 * @param savedFullDir
	 *            保存文件目录
	 * @param handler
	 *            handler处理下载消息框
	 * @throws Exception
	 * 
	 */
	public String getSpeProgram(Context context, String uri,
			String clientCode, String packageName, String fetchVersion,
			String fileExt, boolean ziped, boolean autoInstall,
			String savedFullDir, Handler handler) throws Exception {
		boolean status = true;
		String msg = "";
		String fileFullPath = "";
		try {
			// Names of the current version's files, used only to prune older ones; packageName app
			// and fetchVersion 1.2 give app_1.2.apk and app_1.2.zip. They are built before the
			// inputs are checked or defaulted.
			String apkName = String.format("%s_%s.apk", packageName,
					fetchVersion);
			String zipName = String.format("%s_%s.zip", packageName,
					fetchVersion);
			// Defaults to a supdata folder under external storage, ending in a separator; a
			// non-empty savedFullDir replaces it exactly as given.
			String updateFileDir = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + File.separator + "supdata"
					+ File.separator;
			if (savedFullDir != null && savedFullDir.length() > 0) {
				updateFileDir = savedFullDir;
			}
			File updateDir = new File(updateFileDir);
			if (!updateDir.exists()) {
				updateDir.mkdirs();
			} else {
				// 删除比当前版本旧的升级文件
				File[] files = updateDir.listFiles();
				for (int i = 0; files != null && i < files.length; i++) {
					String fileName = files[i].getName().toLowerCase();
					if (fileName.endsWith(".apk")) {
						// Names are compared as lowercase strings, so with app_1.2.apk expected,
						// app_1.1.apk sorts lower and is deleted, while app_1.2.apk and
						// app_1.3.apk stay; every .apk or .zip in the folder is compared,
						// whichever package it belongs to.
						if (fileName.compareTo(apkName.toLowerCase()) < 0) {
							files[i].delete();
						}
					} else if (fileName.endsWith(".zip")) {
						if (fileName.compareTo(zipName.toLowerCase()) < 0) {
							files[i].delete();
						}
					}
				}
			}

			// Loaded before any input check so that downLoadFromUrl can read and write the stored
			// MD5.
			mSharedPreference = context.getSharedPreferences(USP_NAME, 0);
			mLastMd5 = mSharedPreference.getString(MD5_TAG, "");
			// Each failing check overwrites msg, so when several inputs are missing the message
			// names the last one checked; an empty packageName never fails and only defaults to
			// clientCode.
			if (uri == null || uri.equalsIgnoreCase("")) {
				status = false;
				msg = "URI不能为空！";
			}
			if (clientCode == null || clientCode.equalsIgnoreCase("")) {
				status = false;
				msg = "客户代码不能为空！";
			}
			if (packageName == null || packageName.equalsIgnoreCase("")) {
				packageName = clientCode;
			}
			if (fetchVersion == null || fetchVersion.equalsIgnoreCase("")) {
				status = false;
				msg = "版本号不能为空！";
			}
			if (fileExt == null || fileExt.equalsIgnoreCase("")) {
				fileExt = ".apk";
			}
			if (!status) {
				JSONObject jsReturn = new JSONObject();
				jsReturn.put("status", status);
				jsReturn.put("message", msg);
				jsReturn.put("filefullpath", "");
				return jsReturn.toString();
			}

			// status stays false from here until a file is confirmed; the query carries the
			// defaulted packageName and fileExt.
			status = false;
			String downUrl = uri + "/api/File/GetDownFileInfor" + "?"
					+ "packageName=" + packageName + "&clientCode="
					+ clientCode + "&version=" + fetchVersion + "&fileExt="
					+ fileExt + "&isziped=" + String.valueOf(ziped);

			Log.i("downUrl", downUrl);

			// A non-200 reply yields an empty string, whose JSON parse throws a JSONException that
			// is rethrown to the caller.
			String result = httpRequest(downUrl, 60000);

			JSONObject jsonObject = new JSONObject(result);

			String s_status = jsonObject.getString("status");

			if (s_status.equalsIgnoreCase("true")) {
				// 返回内容格式: 状态|总长度|...|相对下载路径|MD5|解压后长度
				String s_cnt = jsonObject.getString("cnt");
				// Fields by index: 0 status, 1 download length or error text, 3 relative path, 4
				// MD5, 5 unpacked length; OK|4096|x|files/app.zip|m|8192 appends files/app.zip to
				// uri plus a slash, giving fileName app.zip, totalLength 4096 and totalNakedLength
				// 8192.
				String[] arrCnt = s_cnt.split("\\|");
				if (arrCnt.length >= 6) {
					if (arrCnt[0].equalsIgnoreCase("OK")) {
						if (!uri.endsWith("/")) {
							uri += "/";
						}
						downUrl = uri + arrCnt[3];
						// Non-numeric lengths throw NumberFormatException, which the generic catch
						// below turns into a failure message.
						long totalLength = Long.parseLong(arrCnt[1]);
						long totalNakedLength = Long.parseLong(arrCnt[5]);
						String fileName = downUrl.substring(downUrl
								.lastIndexOf('/') + 1);
						String prompt = "正在下载文件...";
						postMsg(handler, 200, prompt);
						List<String> filesDown = new ArrayList<String>();
						// Download and file errors arrive as IOException and end in the generic
						// catch with the exception's message.
						int ret = downLoadFromUrl(downUrl, fileName,
								updateFileDir, arrCnt[4], totalLength, handler);
						if (ret == 1) {
							prompt = "下载完成，请稍候...";
							postMsg(handler, 200, prompt);
							String fileDowned = new File(updateFileDir, fileName).getPath();
							fileFullPath = fileDowned;
							File downFile = new File(fileDowned);
							if (!downFile.exists()) {
								status = false;
								msg = "下载异常，无法找到源文件！";
							} else {
								// The extension of the downloaded name decides unpacking, not
								// fileExt; a .zip is extracted into the same folder, and the first
								// extracted path becomes fileFullPath.
								if (fileName.toLowerCase().endsWith(".zip")) {
									prompt = "正在解压文件，请稍候...";
									postMsg(handler, 200, prompt);
									filesDown = unzipFile(downFile,
											updateFileDir + File.separator,
											totalNakedLength, fileExt, ziped,
											handler);
									if (filesDown != null
											&& filesDown.size() > 0) {
										fileFullPath = filesDown.get(0);
									}
									if (fileFullPath == null
											|| fileFullPath.equalsIgnoreCase("")) {
										status = false;
										msg = "解压文件时有错误发生！";
									} else {
										status = true;
										msg = "升级文件下载成功";
									}
								} else {
									filesDown.add(fileFullPath);
									status = true;
									msg = "升级文件下载成功";
								}
							}
							if ((fileFullPath.toLowerCase().endsWith(".apk"))
									&& autoInstall) {
								Intent installIntent = new Intent(Intent.ACTION_VIEW);
								installIntent.setDataAndType(
										Uri.parse("file://" + fileFullPath),
										"application/vnd.android.package-archive");
								installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(installIntent);
								try {
									((Activity) context).finish();
								} catch (Exception ex) {
									Log.i("finish", ex.toString());
								}
							}

						} else {
							status = false;
							fileFullPath = "";
							msg = "升级文件下载失败";
						}
					} else {
						// With a status other than OK, the second field is taken as the server's
						// error text.
						msg = arrCnt[1];
						status = false;
						fileFullPath = "";
					}
				} else if (arrCnt.length >= 2) {
					msg = arrCnt[1];
					status = false;
					fileFullPath = "";
				}
			} else {
				status = false;
				fileFullPath = "";
				msg = jsonObject.getString("message");
			}
		} catch (JSONException ex) {
			throw ex;
		} catch (Exception e1) {
			e1.printStackTrace();
			status = false;
			msg = e1.getMessage();
		}
		JSONObject jsReturn = new JSONObject();
		jsReturn.put("status", status);
		jsReturn.put("message", msg);
		jsReturn.put("filefullpath", fileFullPath);
		return jsReturn.toString();
	}

	/**
	 * 发送消息
	 * 
	 * @param handler
	 * @param what
	 * @param msg
	 */
	private void postMsg(Handler handler, int what, String msg) {
		// A message goes out only when both the handler and the text are present, always with the
		// what code passed in (200 throughout this class).
		if (handler != null) {
			Message message = handler.obtainMessage(what);
			if (msg != null && !msg.equalsIgnoreCase("")) {
				message.obj = msg;
				handler.sendMessage(message);
			}
		}
	}

	/*
	 * 支持断点续传 从URL地址下载文件
	 */
	private int downLoadFromUrl(String urlStr, String fileName,
			String savePath, String MD5, long allLength, Handler handler)
			throws IOException {
		URL url = new URL(urlStr);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(80 * 1000);
		conn.setDoInput(true);
		conn.setRequestMethod("GET");
		conn.setRequestProperty("User-Agent",
				"Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
		long alreadyLen = 0;
		File file = null;
		File saveDir = new File(savePath);
		if (!saveDir.exists()) {
			saveDir.mkdir();
		}

		file = new File(saveDir + File.separator + fileName);
		if (file.exists()) {
			alreadyLen = file.length();
		}
		boolean incre = false;
		// Resumes only when the server MD5 equals the stored one and part of the file exists; with
		// 3000 bytes on disk this sends Range: bytes=3000-. A different MD5 restarts from zero and
		// overwrites the file.
		if (MD5.equalsIgnoreCase(mLastMd5)) {
			if (alreadyLen > 0) {
				incre = true;
				conn.setRequestProperty("Range", "bytes=" + alreadyLen + "-");
			}
		} else {
			alreadyLen = 0;
		}

		// A resumable file already at the full length returns success before any response is read.
		if (incre && allLength == alreadyLen) {
			return 1;
		}
		// Reading the response code sends the request; a 200 rather than 206 means the whole body
		// is coming, so writing starts again from byte zero.
		if (incre && conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			incre = false;// 服务器不支持断点续传，重新下载
			alreadyLen = 0;
		}
		FileOutputStream fos = null;
		if (incre) {
			fos = new FileOutputStream(file, true);
		} else {
			fos = new FileOutputStream(file, false);// 重新下载
		}
		byte[] buffer = new byte[1024 * 8];
		int len = 0;
		int iCountTimes = 0;
		// Counting starts at the resumed offset, so progress covers the whole file and is reported
		// in K every 20 reads of up to 8 KB.
		long totalDown = alreadyLen;
		boolean hasSaveMD5 = false;
		InputStream inputStream = null;
		try {
			inputStream = conn.getInputStream();
			while ((len = inputStream.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				iCountTimes++;
				totalDown += len;
				if (iCountTimes % 20 == 0) {
					String prompt = String.format(
							"正在下载升级文件，已下载%dK/%dK",
							totalDown / 1024, allLength / 1024);
					postMsg(handler, 200, prompt);
				}
				// The MD5 is saved as soon as the first bytes are written, so an interrupted
				// download can be resumed on the next call.
				if (!hasSaveMD5 && len > 0) {
					hasSaveMD5 = true;
					mSharedPreference.edit().putString(MD5_TAG, MD5).commit();
				}
			}
			String prompt = "正在下载升级文件，正在完成下载...";
			postMsg(handler, 200, prompt);
		} finally {
			if (fos != null) {
				fos.close();
			}
			if (inputStream != null) {
				inputStream.close();
			}
			conn.disconnect();
		}
		return 1;
	}

	/**
	 * 解压缩文件
	 * 
	 * @param zipFile
	 *            zip文件
	 * @param folderPath
	 *            解压到文件
	 * @param totalLength
	 *            总共文件大小
	 * @param fileExt
	 *            升级文件扩展名(如:zip)
	 * @param isZiped
	 *            是否启动解压
	 * @param handler
	 *            handler处理下载消息框
	 * @return 返回解压的文件路径
	 * @throws Exception
	 *             返回异常状态
	 */
	private List<String> unzipFile(File zipFile, String folderPath,
			long totalLength, String fileExt, boolean isZiped, Handler handler)
			throws Exception {
		List<String> listFiles = new ArrayList<String>();
		ZipFile zfile = null;
		try {
			File desDir = new File(folderPath);
			if (!desDir.exists()) {
				desDir.mkdirs();
			}
			// Canonical target folder plus a separator; an entry whose canonical path does not
			// start with it is skipped, so an entry named ../x is ignored.
			String desDirCanonical = desDir.getCanonicalPath() + File.separator;
			zfile = new ZipFile(zipFile);
			Enumeration<? extends ZipEntry> zList = zfile.entries();
			ZipEntry ze = null;
			int BUF_LEN = 1024 * 8;
			byte[] buf = new byte[BUF_LEN];
			while (zList.hasMoreElements()) {
				ze = zList.nextElement();
				// folderPath already ends with a separator from the caller; the joined name is
				// rebuilt from its ISO-8859-1 bytes as GB2312 text, so names stored in that
				// encoding come out readable.
				String str = folderPath + ze.getName();
				str = new String(str.getBytes("8859_1"), "GB2312");
				File desFile = new File(str);
				// 跳过解压后位于目标目录之外的条目
				if (!desFile.getCanonicalPath().startsWith(desDirCanonical)) {
					continue;
				}
				if (ze.isDirectory()) {
					desFile.mkdirs();
					continue;
				}
				// Missing parent folders and the file itself are created; an existing file is
				// overwritten by the stream below.
				if (!desFile.exists()) {
					File fileParentDir = desFile.getParentFile();
					if (!fileParentDir.exists()) {
						fileParentDir.mkdirs();
					}
					desFile.createNewFile();
				}
				OutputStream os = new FileOutputStream(desFile);
				InputStream is = new BufferedInputStream(zfile.getInputStream(ze));
				int readLen = 0;
				int iCounter = 0;
				long totalRead = 0;
				String prompt = "正在解压压缩文件，请稍候...";
				postMsg(handler, 200, prompt);
				// totalRead restarts for each entry while totalLength is the whole unpacked size,
				// so 4096 of 8192 bytes shows 50.00% for that entry alone.
				while ((readLen = is.read(buf, 0, BUF_LEN)) > 0) {
					iCounter++;
					os.write(buf, 0, readLen);
					totalRead += readLen;
					// Percentages appear only when compression is on and fileExt does not end in
					// zip; otherwise each entry ends with a plain completion message.
					if (isZiped && !fileExt.toLowerCase().endsWith("zip")) {
						if (iCounter % 20 == 0) {
							prompt = String.format("正在解压,已完成%3.2f%%,请稍候...",
									1.0 * totalRead / totalLength * 100);
							postMsg(handler, 200, prompt);
						}
					}
				}

				if (isZiped && !fileExt.toLowerCase().endsWith("zip")) {
					prompt = String.format("正在解压,已完成%3.2f%%,请稍候...",
							1.0 * totalRead / totalLength * 100);
					postMsg(handler, 200, prompt);
				} else {
					prompt = "解压完成.";
					postMsg(handler, 200, prompt);
				}
				is.close();
				os.close();
				listFiles.add(desFile.getAbsolutePath());
			}
			return listFiles;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			if (zfile != null) {
				zfile.close();
			}
		}
	}

	@SuppressWarnings("unused")
	private ProgressDialog progressDlg(Context cxt, String title,
			String msg, String OKMsg, String cancelMsg, boolean cancelable,
			boolean canceledTouchOutside, DialogInterface.OnClickListener onOK,
			DialogInterface.OnClickListener onCancel) {
		// Builds an indeterminate dialog without showing it; each button is added only when its
		// listener is non-null.
		ProgressDialog dialog = new ProgressDialog(cxt);
		dialog.setTitle(title);
		dialog.setMessage(msg);
		if (onOK != null) {
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, OKMsg, onOK);
		}
		if (onCancel != null) {
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelMsg,
					onCancel);
		}
		dialog.setIndeterminate(true);
		dialog.setCanceledOnTouchOutside(canceledTouchOutside);
		dialog.setCancelable(cancelable);
		return dialog;
	}

	/**
	 * 发送get请求to服务器
	 * 
	 * @param requestUrl
	 *            发送地址
	 * @param timeoutMillis
	 *            超时时间
	 * @return 返回Json字符串
	 */
	public String httpRequest(String requestUrl, int timeoutMillis)
			throws Exception {
		// Returns the UTF-8 body only on 200; any other status falls through to the empty result,
		// while network errors are rethrown after the client shuts down.
		String result = "";
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpGet httpGet = new HttpGet(requestUrl);
			httpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, timeoutMillis); // 设置连接时间
			httpClient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, timeoutMillis); // 设置传输时间
			HttpResponse httpResponse = httpClient.execute(httpGet);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = httpResponse.getEntity();
				result = EntityUtils.toString(entity, "utf-8");
				return result;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw e;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}

	/**
	 * 从服务器获取程序的版本号
	 * 
	 * @param uri
	 *            升级url地址
	 * @param clientCode
	 *            客户代码
	 * @param packageName
	 * @param handler
	 *            handler处理下载消息框
	 * @return json格式返回字符串 如：{'status':true,'message':'','version':''}
	 * @throws JSONException
	 */
	public String getServerVersion(String uri, String clientCode,
			String packageName, Handler handler) throws JSONException {
		boolean success = false;
		String msg = "";
		String version = "";
		try {
			String versionUrl = uri + "/api/Params/GetParams"
					+ "?packageName=" + packageName + "&clientCode="
					+ clientCode;

			Log.e("getServerVersion", versionUrl);

			String response = httpRequest(versionUrl, 60000);

			Log.e("getServerVersion", response);

			JSONObject json = new JSONObject(response);

			String VERSION = "version";
			String PARAMITEM = "paramItem";
			String PARAMVAL = "paramVal";
			String resultCode = json.getString("status");
			// Only the exact string true counts as success; any other value reads message from the
			// reply.
			boolean bResult = resultCode.equals("true");
			String paramItem = "";
			String paramVal = "";
			if (bResult) {
				JSONArray arr = json.getJSONArray("list");
				for (int i = 0; i < arr.length(); i++) {
					JSONObject item = arr.getJSONObject(i);

					paramItem = item.has(PARAMITEM) ? item.getString(PARAMITEM)
							: "";
					paramVal = item.has(PARAMVAL) ? item.getString(PARAMVAL)
							: "";
					// The first item whose paramItem equals version, ignoring case, wins; if none
					// matches, status is false and message stays empty.
					if (paramItem.equalsIgnoreCase(VERSION)) {
						version = paramVal;
						success = true;
						msg = "获取版本号成功。";
						break;
					}
				}
			} else {
				success = false;
				msg = json.getString("message");
			}
		} catch (Exception e) {
			success = false;
			msg = e.getMessage();
		}
		JSONObject jsReturn = new JSONObject();
		jsReturn.put("status", success);
		jsReturn.put("message", msg);
		jsReturn.put("version", version);
		return jsReturn.toString();
	}
}
