/*
 * Fetches a remote XML of version data and, when its version code is higher than the installed
 * one, offers the update in a dialog. checkVersionUpdae runs checkVersion in an AsyncTask's
 * background thread and shows the dialog from onPostExecute only when it returns true.
 * checkVersion fills the static mHashMap, which both showDownloadDialog and ThreadDownLoad read,
 * so those rely on a successful check first. The dialog's confirm button starts a ThreadDownLoad,
 * and the dialog is not shown while the saved downloadFlag is 2.
 */
package com.zenlavex.kepler.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.zenlavex.kepler.R;
import com.zenlavex.lib.kepler.util.LibLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class UpdateApkManager extends Activity {
	private final String TAG = "UpdateApkManager";

	private Context context;

	private Resources resources;

	/**
	 * Holds the parsed XML, read by key: version, message, message_en, name and url. It is
	 * package-private so ThreadDownLoad can read it, stays null until a parse succeeds, and is
	 * replaced on each check.
	 */
	static HashMap<String, String> mHashMap;

	// 构造函数
	public UpdateApkManager(Context context) {
		this.context = context;
		this.resources = context.getResources();
	}

	/**
	 * 检测软件是否更新
	 *
	 */
	public void checkVersionUpdae() {
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... arg0) {
				boolean hasNewVersion = checkVersion();
				return hasNewVersion;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// The null check avoids unboxing a null Boolean.
				if (result != null && result) {
					showDownloadDialog();
				}
			}
		}.execute();
	}

	/**
	 * 显示软件更新对话框
	 */
	public void showDownloadDialog() {
		String message = "";
		// When R.string.en reads "cn" the Chinese message is used; otherwise message_en is used,
		// falling back to message when it is missing or empty.
		if (context.getString(R.string.en).equals("cn")) {
			message = mHashMap.get("message");
		} else {
			message = mHashMap.get("message_en");
			if (message == null || message.length() == 0) {
				message = mHashMap.get("message");
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(resources.getString(R.string.update_new_version)).setMessage(message).setPositiveButton(resources.getString(R.string.update_now), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
					ThreadDownLoad threadDownLoad = new ThreadDownLoad(context);
					threadDownLoad.start();
			}
		});
		builder.setNegativeButton(resources.getString(R.string.update_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog downLoadDialog = builder.create();
		try{
			// A missing flag shows the dialog. Flag 2, a download in progress, cancels it unshown,
			// and any other value shows it. Any exception while reading the flag also shows it.
			if(context.getSharedPreferences("setting", Context.MODE_PRIVATE).contains("downloadFlag")){
				int downloadFlag = context.getSharedPreferences("setting", Context.MODE_PRIVATE).getInt("downloadFlag", -1);
			
				if (downloadFlag == 2) {// 如果正在下载
					downLoadDialog.cancel();
				} else {
					downLoadDialog.show();

				}
			}
			else{
				downLoadDialog.show();
			}
		}
		catch (Exception e) {downLoadDialog.show();}	
	}

	public boolean checkVersion() {
		boolean checkType = false;
		try {
			// 获取当前软件版本
			Global.localVersion = context.getPackageManager().getPackageInfo(
					"com.zenlavex.kepler", 0).versionCode; 
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		HttpURLConnection conn = null;
		try {
			String versionxmlUrl = "http://updates.example/software/android/kepler.xml";

			URL myurl = new URL(versionxmlUrl);
			conn = (HttpURLConnection) myurl.openConnection();

			conn.setRequestProperty("contentType", "GBK");
			conn.setDoInput(true);
			conn.connect();
			InputStream inStream = conn.getInputStream();
			// 解析XML文件
			ParseXmlService service = new ParseXmlService();
			mHashMap = service.parseXml(inStream);
			LibLog.i(TAG, "checkVersion()-mHashMap:" + mHashMap);
			inStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Any network or parse failure reports no update, and mHashMap keeps whatever it held
			// before.
			return checkType;
		} finally {
			// Also releases the stream that a failed parse left open.
			if (conn != null) {
				conn.disconnect();
			}
		}
		// For example, local version 12 and server "13" give true; "12" or lower give false, as
		// does a missing version key.
		if (mHashMap != null) {
			if (mHashMap.containsKey("version") && mHashMap.get("version") != null) {
				Global.serverVersion = Integer.valueOf(mHashMap.get("version"));
				if (Global.localVersion < Global.serverVersion) {
					checkType = true;
				} else {
					checkType = false;
				}
			}
		}

	return checkType;
	}

}
