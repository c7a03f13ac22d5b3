/*
 * Shows messages as toasts whose view is a styled TextView, and turns error codes into localized
 * text. Every display path ends in the private show(Context, TextView, int), which reuses one
 * static Toast, so each message goes through the same toast object and the cancel methods act on
 * whichever was shown last. Overloads that take a Handler post the display or cancel step to that
 * handler's thread, letting code on another thread show or hide the toast there.
 */
package com.zenlavex.kepler.util;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavex.kepler.R;
import com.zenlavex.lib.kepler.constant.KError;

public class ToastUtil {

	/**
	 * Created lazily by the first show call with that call's Context and never reset to null;
	 * every show and cancel method goes through it.
	 */
	private static Toast toast;
	private final static int FONT_SIZE = 18;
	public static void showToast(final Context context, String text) {
		// This overload has no null check, so context must be non-null.
		TextView tView = getTextView(context);
		tView.setText(text);
		show(context, tView,Toast.LENGTH_SHORT );
	}
	public static void showToast(final Context context, int textId) {
		if (context != null) {
			TextView tView = getTextView(context);
			tView.setText(textId);
			show(context, tView,Toast.LENGTH_SHORT );
		}
	}
	/**
	 * The TextView is built inside the posted Runnable, so it is created on the handler's thread;
	 * nothing happens when mHandler is null.
	 */
	public static void showToast(final Context context, Handler mHandler, final int textId) {
		if (mHandler != null) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					TextView tView = getTextView(context);
					tView.setText(textId);
					show(context, tView,Toast.LENGTH_SHORT );

				}
			});
		}
	}
	public static void showToast(final Context context, Handler mHandler, final String text) {
		if (mHandler != null) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					TextView tView = getTextView(context);
					tView.setText(text);
					show(context, tView,Toast.LENGTH_SHORT );
				}
			});
		}
	}
	
	public static void dismissToast() {
		if (toast != null) {
			toast.cancel();
		}
	}
	
	
	public static void dismiss(Handler mHandler){
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					if (toast != null) {
						toast.cancel();
					}				
				}
			});
		}
	}
	
	public static void show(Context context, int textId, int duration) {
		if (context != null) {
			String text = context.getResources().getString(textId);
			TextView tView = getTextView(context);
			tView.setText(text);
			show(context, tView,duration);
		}
	}
	
	/**
	 * Error text is shown with LENGTH_LONG.
	 */
	public static void showError(Context context, int errorCode) {
		if (context != null) {
			TextView tView = getTextView(context);
			tView.setText(getError(context, errorCode));
			show(context, tView,Toast.LENGTH_LONG );
		}
	}
	public static String getError(Context context, int errorCode) {
		// Starts at the generic failure text, so any code not listed below, as well as
		// KError.FAILED itself, shows error_fail.
		int error = R.string.error_fail;
		switch (errorCode) {
		case KError.FAILED:
			error = R.string.error_fail;
			break;
		case KError.NO_LOGIN:
			error = R.string.error_not_login;
			break;
		case KError.OFFLINE:
			error = R.string.error_offline;
			break;
		case KError.APP_KEPLER_NOT_LOCAL:
			error = R.string.error_not_local;
			break;
	
		case KError.LOGIN_USERNAME_OR_PASSWORD_ERROR:
			error = R.string.error_login_name_pwd_wrong;
			break;
		case KError.REGISTER_EMAIL_USED:
			error = R.string.error_email_registered;
			break;
			
		case KError.SESSIONID_INVALID:
			error = R.string.error_session_invalid;
			break;
		case KError.SEND_FAIL:
			error = R.string.error_send_fail;
			break;
		case KError.SSID_EMPTY:
			error = R.string.error_not_found_kepler;
			break;
		case KError.NET_NOT_CONNECT:
			error = R.string.error_net_disconnect;
			break;
		case KError.NET_NOT_WIFI:
			error = R.string.error_wifi_disconnect;
			break;
		case KError.WORD_ERROR:
			error = R.string.error_word;
			break;
		case KError.WORD_LENGTH_ERROR:
			error = R.string.error_name_lenght_wrong;
			break;
		case KError.JSON_ERROR:
			error = R.string.error_json;
			break;
		case KError.WORD_EMPTY:
			error = R.string.error_empty;
			break;
		case KError.PASSWORD_LENGTH_ERROR:
			error = R.string.error_pwd_lenght_wrong;
			break;
		case KError.SYSTEM_ERROR:
			error = R.string.error_system;
			break;
		case KError.TIMEOUT:
			error = R.string.error_timeout;
			break;
		case KError.SOCKET_ERROR:
			error = R.string.error_http;
			break;
		case KError.CRC_WRONG:
			error = R.string.error_crc;
			break;
		default:
			break;

		}

		return context.getString(error);
	}

	
	public static void show(Context context, String text, int duration) {
		if (context != null) {
			TextView tView = getTextView(context);
			tView.setText(text);
			show(context, tView,duration);

		}
	}
	
	public static void show(final Context context,Handler mHandler, int textId, final int duration) {
		if (mHandler != null && context != null) {
			// Unlike the showToast Handler overloads, the text is resolved and the TextView built
			// on the calling thread, and only setting the text and showing are posted.
			final String text = context.getResources().getString(textId);
			final TextView tView = getTextView(context);
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					tView.setText(text);
					show(context, tView,duration);

				}
			});
		}
	}
	public static void show(final Context context,Handler mHandler, final String text, final int duration) {
		if (mHandler != null && context != null) {
			final TextView tView = getTextView(context);
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					tView.setText(text);
					show(context, tView,duration);
				}
			});
		}
	}
	/**
	 * The resource string is a format pattern, and content fills its first format specifier; for
	 * example, a pattern "Saved %s" with content "A1" gives "Saved A1".
	 */
	public static String getToastStr(Context context,int id,String content) {
		String str = context.getResources().getString(id);
		str =String.format(str,content);
		return str;
	}

	private static TextView getTextView(Context context) {
		TextView tView = new TextView(context);
		// Each message gets a fresh TextView with the same color, background, 18sp text size and
		// padding given in pixels.
		tView.setTextColor(context.getResources().getColor(R.color.font_black_gray_deep));
		tView.setBackgroundResource(R.drawable.toast_bg);
		tView.setTextSize(FONT_SIZE);
		tView.setGravity(Gravity.CENTER);
		tView.setPadding(15, 8, 15, 8);
		return tView;
	}
	
	private static void show(Context context, TextView textView, int duration) {
		if (toast == null) {
			// The Context from the first call is kept by the static toast for every later message.
			toast = new Toast(context);
		}
		toast.setView(textView);
		// Any duration other than LENGTH_SHORT becomes LENGTH_LONG; for example, 1 (LENGTH_LONG)
		// and 3500 both give LENGTH_LONG.
		toast.setDuration(duration==Toast.LENGTH_SHORT?Toast.LENGTH_SHORT:Toast.LENGTH_LONG);
		toast.show();
	}
	
	public static void cancle() {
		if (toast != null) {
			toast.cancel();
		}
	}
	public static void cancle(Handler mHandler){
		// The toast null check runs before posting, so nothing is posted when no toast has been
		// shown yet; run reads the field again when it executes.
		if (mHandler != null && toast != null) {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					toast.cancel();
				}
			});
		}
	}
}
