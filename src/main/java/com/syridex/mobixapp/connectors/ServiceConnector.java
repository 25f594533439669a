/*
 * Keeps one shared helper that holds a service binding callback and routes debug output. Log text
 * goes through a Handler to be appended to an optional TextView, and short notices are shown as
 * toasts, both only when the show_debug_info resource is true. The binding callback only keeps the
 * bound flag current.
 */
package com.syridex.mobixapp.connectors;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import com.syridex.mobixapp.R;

public class ServiceConnector {
	
	static final int SEND_TOAST_MESSAGE = 1;
	static final int SEND_LOG_MESSAGE = 2;	
	
	Context context;
	TextView tvOut = null;
	boolean showDebugInfo = false;

	boolean bound = false;

	CustomHandler handler;

	ServiceConnection sConnection;

	/**
	 * Singleton instance built on the first call to getInstance.
	 */
	static ServiceConnector serviceConnector = null;
	
	private ServiceConnector(Context context, TextView tvOut) {
		// The no-argument Handler binds to the Looper of the constructing thread, so the first
		// getInstance call needs a thread with a Looper.
		handler = new CustomHandler();
		this.context = context;
		this.tvOut = tvOut;
		// Boolean.valueOf gives true only for "true", in any letter case. Any other text disables
		// debug output.
		showDebugInfo = Boolean
				.valueOf(context.getString(R.string.show_debug_info));
		initServiceConnection();
	}

	public static ServiceConnector getInstance(Context context) {
		if (serviceConnector == null) {
			// Only the first caller's Context is kept, and later calls ignore theirs. The TextView
			// starts as null until setOutTextView is called.
			serviceConnector = new ServiceConnector(context, null);
		}
		return serviceConnector;
	}
	
	public void setOutTextView(TextView tvOut) {
		this.tvOut = tvOut;
	}

	public void initServiceConnection() {
		sConnection = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
				bound = false;
			}

			@Override
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				try {
					bound = true;
				} catch (Exception e) {
					Logd("Exception in onServiceConnected() : " + e.toString());
					Logger.log("Exception in onServiceConnected() : "
							+ e.toString());
				}
			}
		};
	}

	/**
	 * Only shows the two periods as debug toasts.
	 */
	public void changeIntervalTask(int oldPeriod, int newPeriod) {
		try {

			Logtd("changeIntervalTask");

			Logtd("newPeriod ==" + newPeriod + " oldPeriod == " + oldPeriod);
		} catch (Exception e) {
			Logd(e.toString());
		}
	}

	/**
	 * obj must be a String or null, since handleMessage casts it.
	 */
	void Log(Object obj) {
		sendLogMessage(obj);
	}

	void Logd(String s) {
		if (showDebugInfo) {
			Log(s);
		}
	}

	void Logtd(String s) {
		if (showDebugInfo) {
			Logt(s);
		}
	}

	void Logt(String s) {
		Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
	}

	class CustomHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case SEND_LOG_MESSAGE:
				String str = (String) (msg.obj);
				if (tvOut != null) {
					// Appends each message on a new line. With no TextView set, the message is
					// dropped.
					tvOut.setText(tvOut.getText() + "\n" + str);
				}
				break;

			default:
				break;
			}
		}
	}

	void sendLogMessage(Object obj) {
		Message msg = Message.obtain(null, SEND_LOG_MESSAGE, obj);
		handler.sendMessage(msg);
	}

}
