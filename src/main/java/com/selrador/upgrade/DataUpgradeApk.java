/*
 * Static entry points for the update client: each call builds a new UpgradeApk and passes its
 * arguments through unchanged. Callers therefore need no instance, and nothing is kept between
 * calls except what UpgradeApk writes to SharedPreferences.
 */
package com.selrador.upgrade;

import android.content.Context;
import android.os.Handler;

import org.json.JSONException;

/**
 * 
 * 类说明 根据服务的数据来升级程序
 *	
 *
 */
public class DataUpgradeApk {
	
	/**
	 * 获取服务器端最新的版本信息
	 * 
	 * @param uri
	 *            升级url地址
	 * @param clientCode
	 *            客户代码
	 * @param packageName
	 * @param handler
	 *            消息传递者
	 * @return json格式返回字符串
	 * @throws JSONException
	 *             解析错误
	 */
	public static String getServerVersion(String uri, String clientCode,
			String packageName, Handler handler) throws JSONException {
		// Blocking network call; the returned JSON carries status, message and the version taken
		// from the server's parameter list.
		return new UpgradeApk().getServerVersion(uri, clientCode, packageName,
				handler);
	}

	/**
	 * 数据升级自动下载与解压apk文件
	 * 
	 * @param context
	 *            当前上下文对象
	 * @param uri
	 *            升级的uri地址
	 * @param clientCode
	 *            客户代码
	 * @param packageName
	 *            程序名称(如不为空)
	 * @param fileExt
	 *            文件升级后缀(支持APK程序升级与批量文件升级)
	 * @param ziped
	 *            是否启动压缩
	 * @param autoInstall
	 *            是否解压完成后自动安装程序(针对APK)
	 * @param savedFullDir
	 *            如果不为空，安装文件保存的全路径
	 * @param handler
	 *            消息传递者
	 * @return json格式返回字符串(true:表示成功;false:表示失败)
	 * @throws Exception
	 */
	public static String getSpeProgram(Context context, String uri,
			String clientCode, String packageName, String fetchVersion,
			String fileExt, boolean ziped, boolean autoInstall,
			String savedFullDir, Handler handler) throws Exception {
		// Blocks for the whole download and unpack, so call it off the UI thread and read status
		// and filefullpath from the returned JSON.
		return new UpgradeApk().getSpeProgram(context, uri, clientCode,
				packageName, fetchVersion, fileExt, ziped, autoInstall,
				savedFullDir, handler);
	}
}
