/*
 * Downloads the update APK named by UpdateApkManager.mHashMap ("name" and "url") into
 * Global.downloadDir on external storage. Progress is shown in notification 0 and saved under the
 * "setting" preference key "downloadFlag": 1 started, 2 downloading, 3 complete, 4 failed. The
 * result is sent to a Handler on this thread's own looper, which turns the notification into an
 * install prompt or a failure notice and then quits the looper. A download counts as complete only
 * if the bytes written equal the server's Content-Length and the archive's signatures equal the
 * installed app's. destroy() only writes flag 4.
 */
package com.zenlavex.kepler.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.RemoteViews;

import com.zenlavex.kepler.MainActivity;
import com.zenlavex.kepler.R;
import com.zenlavex.kepler.util.DateUtil;
import com.zenlavex.lib.kepler.util.LibLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;

public class ThreadDownLoad extends Thread {
	
	private File updateDir = null;
	private File updateFile = null;
	private NotificationManager updateNotificationManager = null;
	private Notification updateNotification = null;
	private Intent updateIntent = null;
	private PendingIntent updatePendingIntent = null;
	/**
	 * Set from Content-Length by downloadUpdateFile and compared with the byte count in run;
	 * Content-Length is -1 when the server leaves it out, and no byte count matches that.
	 */
	private long fileSize = -1;
	private String date;
	private Context context;
	private Resources resources;
	private static final int DOWNLOAD_COMPLETE = 0;
	private static final int DOWNLOAD_FAIL = 1;
	private Handler updateHandler;
	/**
	 * One Message is obtained before the download starts. Its what is switched to DOWNLOAD_FAIL
	 * when the checks fail, and it is sent once.
	 */
	private Message message;
	private SharedPreferences shared;
	private SharedPreferences.Editor editor;

	/**
	 * Writes flag 4, which lets showDownloadDialog show again because it only stays hidden while
	 * the flag is 2.
	 */
	public void destroy() {
		LibLog.d("downloadThread", "\ufffd\ufffd\ufffd\ufffd\ufffd\u07f3\u0331\ufffd\ufffd\ufffd\ufffd\u01ff\ufffd\ufffd\ufffd\ufffd\ufffd");
		if (editor == null) {
			// run() has not made its editor yet.
			editor = context.getSharedPreferences("setting", Context.MODE_PRIVATE).edit();
		}
		editor.putInt("downloadFlag", 4);
		editor.commit();
	}

	/**
	 * Only keeps the context and its resources; all other setup happens in run().
	 */
	public ThreadDownLoad(Context context) {
		this.context = context;
		resources = context.getResources();

	}

	public void run() {
		try {
			// The Handler below belongs to this thread's looper. Messages sent during the download
			// wait in the queue and are handled only once Looper.loop() runs at the end; the
			// looper quits after the result.
			Looper.prepare();
			updateHandler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					// Tapping the notification opens the saved file with the package-archive MIME
					// type, which hands it to the installer.
					case DOWNLOAD_COMPLETE:
						Uri uri = Uri.fromFile(updateFile);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(uri,"application/vnd.android.package-archive");
						updatePendingIntent = PendingIntent
								.getActivity(context, 0, intent, 0);
						updateNotification.defaults = Notification.DEFAULT_SOUND;
						updateNotification
								.setLatestEventInfo(
										context,
										resources.getString(R.string.update_download_success),
										resources.getString(R.string.update_install),
										updatePendingIntent);
						updateNotificationManager.notify(0, updateNotification);
						// Flag 3 marks the file as downloaded and checked.
						editor.putInt("downloadFlag", 3);
						editor.commit();
						break;

					// On failure, tapping the notification opens MainActivity instead, and the
					// flag becomes 4.
					case DOWNLOAD_FAIL:
						updateIntent = new Intent(context, MainActivity.class);
						updatePendingIntent = PendingIntent.getActivity(
								context, 0, updateIntent, 0);
						updateNotification.contentIntent = updatePendingIntent;
						updateNotification
								.setLatestEventInfo(
										context,
										resources.getString(R.string.update_download_fail),
										resources.getString(R.string.update_download_fail),
										updatePendingIntent);
						updateNotificationManager.notify(0, updateNotification);
						editor.putInt("downloadFlag", 4);
						editor.commit();
						break;

					default:
						break;
					}
					// The result is the last message, so the thread ends after it.
					getLooper().quit();
				}
			};
				// Today's date, shown in the notification's time field.
				date = DateUtil.YYYY_MM_DD(new Date());			
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				// The fields start null, so each run builds the folder from the external storage
				// root plus Global.downloadDir.
				if (updateDir == null)
				{
					updateDir = new File(Environment
							.getExternalStorageDirectory(), Global.downloadDir);
					LibLog.e("sd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u03bb\ufffd\ufffd", Environment.getExternalStorageDirectory()
							.toString());
				}
				if (updateFile == null)
				{
					// The name comes from the parsed update XML, so checkVersion must have filled
					// mHashMap first; a missing name becomes "null.apk" through string
					// concatenation.
					updateFile = new File(updateDir.getPath(),
							UpdateApkManager.mHashMap.get("name") + ".apk");
				}
				updateNotificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				updateNotification = new Notification();
				updateNotification.contentView = new RemoteViews(context
						.getPackageName(), R.layout.notification_update); 
				updateIntent = new Intent(context, MainActivity.class);
				updatePendingIntent = PendingIntent.getActivity(context, 0,
						updateIntent, 0);
				updateNotification.icon = R.drawable.logo;
				updateNotification.tickerText =resources.getString(R.string.update_start_down);
				updateNotification.contentView.setTextViewText(R.id.title, resources.getString(R.string.update_start_down));
				updateNotification.contentView.setTextViewText(R.id.time, date);
				updateNotification.contentView.setTextViewText(R.id.progress, "0%");
				// The bar starts at 0 of 100; downloadUpdateFile later switches its maximum to the
				// byte length.
				updateNotification.contentView.setProgressBar(R.id.progressBar, 100, 0, false);						
								
				updateNotification.contentIntent = updatePendingIntent;
					try {
						message = updateHandler.obtainMessage();
						message.what = DOWNLOAD_COMPLETE;
						if (!updateDir.exists()) {
							updateDir.mkdirs();
						}
						shared = context.getSharedPreferences(
								"setting",
								Context.MODE_PRIVATE);
						editor = shared.edit();
						// Canonical paths resolve ".." parts, so a name such as "../x" that points
						// outside the folder is rejected; the IOException reaches the catch below
						// and sends the failure message.
						if (!isInsideDir(updateDir, updateFile)) {
							throw new IOException("invalid file name");
						}
						if (!updateFile.exists()) {
							updateFile.createNewFile();
						}
						// Flag 1 is saved before the first byte is read.
						editor.putInt("downloadFlag", 1);
						editor.commit();
						
						long downloadSize = downloadUpdateFile(
								UpdateApkManager.mHashMap.get("url"), updateFile);
						// For example, a Content-Length of 5,000,000 with 5,000,000 bytes written
						// and matching signatures sends complete; 4,999,000 bytes, or a signature
						// mismatch, sends fail.
						if (downloadSize == fileSize && hasInstalledSignature(updateFile)) {
							updateHandler.sendMessage(message);
						} else {
							message.what = DOWNLOAD_FAIL;
							updateHandler.sendMessage(message);
						}
					} catch (Exception e) {

						e.printStackTrace();
						message.what = DOWNLOAD_FAIL;
						updateHandler.sendMessage(message);
					}
			} else {
				// No media mounted: only a notice is shown, and the flag is not changed.
				updateNotificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				updateNotification = new Notification();
				updateNotification.icon = R.drawable.logo;
				updateNotification.tickerText = resources.getString(R.string.sd_unmount_ticket);
				updatePendingIntent = PendingIntent.getActivity(context, 0,
						new Intent(), 0);
				updateNotification.setLatestEventInfo(context, resources.getString(R.string.sd_unmount_title), resources.getString(R.string.sd_unmount_tip),
						updatePendingIntent);
				updateNotificationManager.notify(0, updateNotification);
				// Nothing is queued for the looper below, which then returns at once.
				updateHandler.getLooper().quit();
			}
			Looper.loop();
		} catch (Exception e) {
			// Removes any queued failure message first, so only one DOWNLOAD_FAIL stays in the
			// queue.
			message = updateHandler.obtainMessage();
			message.what = DOWNLOAD_FAIL;
			updateHandler.removeMessages(message.what);
			updateHandler.sendMessage(message);
		}
	}

	/**
	 * The separator is appended so that a sibling such as "/sd/kepler/downloadX/a.apk" does not
	 * pass as inside "/sd/kepler/download".
	 */
	private boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Returns false if the archive has no readable signatures or the app's own package is not
	 * found; Arrays.equals compares the two arrays element by element and in order.
	 */
	private boolean hasInstalledSignature(File apk) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(),
					PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Returns the number of bytes written, including a partial count if an exception stops the
	 * loop, and also sets fileSize as a side effect.
	 */
	public long downloadUpdateFile(String downloadUrl, File saveFile) {
		
		int downloadCount = 0;
		long totalSize = 0;
		int updateTotalSize = 0;
		HttpURLConnection httpConnection = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			URL url = new URL(downloadUrl);
			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setRequestProperty("User-Agent", "PacificHttpClient");
			httpConnection.setConnectTimeout(10000);
			httpConnection.setReadTimeout(20000);
			// getContentLength and getResponseCode already open the connection, so the later
			// connect() has no further effect.
			updateTotalSize = httpConnection.getContentLength();
			fileSize = updateTotalSize;
			// Only 404 is rejected here; other 4xx and 5xx codes make getInputStream throw
			// instead.
			if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new Exception("fail!");
			}
			httpConnection.connect(); 

			is = httpConnection.getInputStream(); 
			// false overwrites any earlier partial file instead of appending to it.
			fos = new FileOutputStream(saveFile, false);
			byte buffer[] = new byte[4096];
			int readsize = 0;
			while ((readsize = is.read(buffer)) > 0) {
			
				fos.write(buffer, 0, readsize);
				totalSize += readsize;
				// 进度每增加约1%才刷新一次通知
				if ((downloadCount == 0)
						|| (int) (totalSize * 100 / updateTotalSize) - 1 > downloadCount) {
					downloadCount++;  
					
					updateNotification.contentView.setTextViewText(R.id.title,resources.getString(R.string.update_downloading));
					updateNotification.contentView.setTextViewText(R.id.time,date);
					updateNotification.contentView.setTextViewText(R.id.progress, (int) (totalSize * 100 /updateTotalSize) + "%");
					updateNotification.contentView.setProgressBar(R.id.progressBar, updateTotalSize, (int) totalSize, false);
					updatePendingIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
					updateNotification.contentIntent = updatePendingIntent;
					// Flag 2 is written on every refresh; showDownloadDialog stays hidden while it
					// holds.
					editor.putInt("downloadFlag", 2);
					editor.commit();
					updateNotificationManager.notify(0, updateNotification);
				}
			}
		} catch (Exception e) {
			
			// Any failure in connecting, reading or writing records flag 4, and the bytes counted
			// so far are still returned.
			editor.putInt("downloadFlag", 4);
			editor.commit();
		} finally {
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					
					e.printStackTrace();
				}

			}
		}
		return totalSize;
	}

}
