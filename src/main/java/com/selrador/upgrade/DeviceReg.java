/*
 * Registers a device with a backend by POSTing its identity fields as JSON, then turns the
 * server's reply into a uniform status and message JSON string. regDeviceInfor checks the
 * SpDevice, builds the request body, calls httpPost and maps the reply's numeric code to success
 * or failure. httpPost uses one short-lived HTTP client per call and throws for any status other
 * than 200 or 201.
 */
package com.selrador.upgrade;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceReg {
	/**
	 * 设备注册信息类
	 */
	public class SpDevice {
		public String activeCode; // 激活码
		public String companyId; // 公司代码
		public String IMEI; // IMEI
		public String SN; // SN号
		public String manufacturer; // 生厂商
		public String brand; // 品牌型号
		public String model; // 型号
		public String packageName; // 程序名称
		public String packageVersion; // 版本号
		public int Status; // 登记状态
		public String remarks; // 备注
	}

	/**
	 * 以JSON格式的方式注册Device信息
	 * 
	 * @param url
	 *            后台服务地址
	 * @param deviceInfor
	 *            设备信息
	 * @return Json字符串({'status':true/false,'message':'结果信息'})
	 */
	public String regDeviceInfor(String url, SpDevice deviceInfor)
			throws JSONException, Exception {
		// A null or empty url falls back to a built-in registration endpoint.
		if (url == null || url.equalsIgnoreCase("")) {
			url = "http://device-registry.example:6001/pda/pdaAuth";
		}
		String STATUS = "status";
		String MESSAGE = "message";
		// At least one of SN and IMEI must be non-empty; otherwise a failure JSON is returned
		// without any network call.
		if (deviceInfor == null
				|| (isNullOrEmpty(deviceInfor.SN) && isNullOrEmpty(deviceInfor.IMEI))) {
			JSONObject jsReturn = new JSONObject();
			jsReturn.put(STATUS, false);
			jsReturn.put(MESSAGE, "设备信息为空异常！");
			return jsReturn.toString();
		}

		JSONObject jsonParam = new JSONObject();

		jsonParam.put("companyId", deviceInfor.companyId);
		jsonParam.put("activeCode", deviceInfor.activeCode);
		jsonParam.put("SN", deviceInfor.SN);
		jsonParam.put("IMEI", deviceInfor.IMEI);
		jsonParam.put("packageName", deviceInfor.packageName);
		jsonParam.put("packageVersion", deviceInfor.packageVersion);
		jsonParam.put("brand", deviceInfor.brand);
		jsonParam.put("manufacturer", deviceInfor.manufacturer);
		jsonParam.put("model", deviceInfor.model);
		// remarks travels under the key note, not remarks.
		jsonParam.put("note", deviceInfor.remarks);

		// 60000 ms serves as both the connect and the read timeout; network errors and non-2xx
		// replies propagate to the caller as exceptions.
		String result = httpPost(url, 60000, jsonParam.toString(), "");

		Log.i("regDeviceInfor", result);
		JSONObject jsonResult = new JSONObject(result);
		// Only code 1 counts as success; a reply without code, or a failure reply without message,
		// throws JSONException.
		int resultCode = jsonResult.getInt("code");
		if (resultCode != 1) {
			String message = jsonResult.getString("message");
			JSONObject jsReturn = new JSONObject();
			jsReturn.put(STATUS, false);
			jsReturn.put(MESSAGE, message);
			return jsReturn.toString();
		} else {
			JSONObject jsReturn = new JSONObject();
			jsReturn.put(STATUS, true);
			jsReturn.put(MESSAGE, "设备登记注册成功.");
			return jsReturn.toString();
		}
	}
	
	/**
	 * Only null and the exact empty string count as empty, so a whitespace-only SN or IMEI passes
	 * the check above.
	 */
	private boolean isNullOrEmpty(String str) {
		if (str == null)
			return true;
		if (str.equalsIgnoreCase("")) {
			return true;
		}
		return false;
	}

	/**
	 * 发送post请求to服务器
	 * 
	 * @param requestUrl
	 *            发送地址
	 * @param timeoutMillis
	 *            超时时间
	 * @param jsonStr
	 *            入参
	 * @return 返回Json字符串
	 * @throws Exception
	 */
	private String httpPost(String requestUrl, int timeoutMillis,
			String jsonStr, String token) throws Exception {
		String result = "";
		// A new client per request, shut down in finally, so no connection outlives the call.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			httpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, timeoutMillis); // 设置连接时间
			httpClient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, timeoutMillis); // 设置传输时间

			HttpPost httpPost = new HttpPost(requestUrl); // HttpPost URL
			httpPost.addHeader("Content-Type", "application/json;charset=utf-8");
			if (token != null && token != "") {
				httpPost.addHeader("AccessToken", token);
			}

			StringEntity params = new StringEntity(jsonStr, "utf-8");

			httpPost.setEntity(params);

			HttpResponse httpResponse = httpClient.execute(httpPost);
			int hStatus = httpResponse.getStatusLine().getStatusCode();
			// 201 Created is accepted alongside 200, and the body is decoded as UTF-8.
			if ((hStatus == HttpStatus.SC_OK)
					|| (hStatus == HttpStatus.SC_CREATED)) {
				HttpEntity httpEntity = httpResponse.getEntity();
				result = EntityUtils.toString(httpEntity, "utf-8");
				return result;
			} else {
				String reason = httpResponse.getStatusLine()
						.getReasonPhrase();
				// Any other status becomes a plain Exception whose message is the HTTP reason
				// phrase.
				throw new Exception(reason);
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
	}
}
