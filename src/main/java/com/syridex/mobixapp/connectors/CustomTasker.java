/*
 * Runs a queue of CustomAction jobs one after another on a single-thread pool while a progress
 * dialog shows each job's title and message. Jobs run off the UI thread and never touch the dialog
 * directly. Instead they post numbered messages through the static sendMessage to a CustomHandler,
 * which applies them to the dialog, the log or a toast. Callers add actions with addAction and
 * then call start.
 */
package com.syridex.mobixapp.connectors;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import com.syridex.mobixapp.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CustomTasker {

    public CustomTasker(Context context, TextView tvOut) {
	this.context = context;
	// The flag is parsed from a string resource with Boolean.valueOf, so any value other than
	// "true" (ignoring case) leaves it off.
	showDebugInfo = Boolean.valueOf(context.getString(R.string.show_debug_info));
	// The handler is static and replaced by each new instance, so messages from every CustomAction
	// go to the most recently constructed tasker.
	handler = new CustomHandler();
    }

    public CustomAction getAction() {
	// Returns the action added last. On an empty list the index is -1 and get throws.
	return this.threadList.get(threadList.size() - 1).getAction();
    }

    ArrayList<CustomThread> threadList = new ArrayList<CustomThread>();
    ProgressDialog dialog = null;
    String dialogTitle = "emptyTitle";
    String dialogMessage = "emptyMessage";
    Context context = null;
    boolean showDebugInfo = false;

    public void addAction(String name, String message, CustomAction action) {
	CustomThread tt = new CustomThread(action, handler);
	action.dialogTitle = name;
	action.dialogMessage = message;
	threadList.add(tt);
    }

    class CustomThread extends Thread {

	CustomAction action;

	CustomThread(CustomAction action, CustomHandler handler) {
	    super(action);
	    this.action = action;
	}

	CustomAction getAction() {
	    return this.action;
	}

    }

    static CustomHandler handler = null;

    static Message msg = null;

    static synchronized void sendMessage(int what, Object obj) {
	msg = Message.obtain(null, what, obj);
	handler.sendMessage(msg);
    }

    public void start() {
	// A pool of one thread makes the actions run strictly in the order they were added.
	ExecutorService e = Executors.newFixedThreadPool(1);
	showProgressDialog(context);
	for (CustomThread t : threadList) {
	    e.execute(t);
	}
	// The queued actions still run; the pool's thread ends after the last one.
	e.shutdown();
    }

    class CustomHandler extends Handler {

	public static final int SET_DIALOG_TITLE = 1;
	public static final int SET_DIALOG_MESSAGE = 2;
	public static final int SET_LOG_MESSAGE = 3;
	public static final int SET_DIALOG_SHOW = 4;
	public static final int SET_DIALOG_DISMISS = 5;
	public static final int SET_TOAST_MESSAGE = 6;

	public CustomHandler() {
	}

	@Override
	public void handleMessage(Message msg) {
	    switch (msg.what) {
		case SET_DIALOG_TITLE:
		    dialog.setTitle((String) msg.obj);
		    break;
		case SET_DIALOG_MESSAGE:
		    dialog.setMessage((String) msg.obj);
		    break;
		case SET_LOG_MESSAGE:
		    Log((String) msg.obj);
		    break;
		case SET_TOAST_MESSAGE:
		    Logt((String) msg.obj);
		    break;
		case SET_DIALOG_SHOW:
		    dialog.show();
		    break;
		case SET_DIALOG_DISMISS:
		    dialog.dismiss();
		    break;
		default:
		    break;
	    }
	}
    }

    /**
     * Only builds and configures the dialog. It appears once the first action posts
     * SET_DIALOG_SHOW.
     */
    private void showProgressDialog(Context context) {
	dialog = new ProgressDialog(context);
	dialog.setCancelable(false);
	dialog.setTitle(dialogTitle);
	dialog.setMessage(dialogMessage);
	dialog.setIcon(R.drawable.ic_launcher);
	dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    public static abstract class CustomAction implements Runnable {

	String result;
	String fullResult;
	String name = "";
	String dialogTitle = "";
	public String dialogMessage = "";

	public CustomAction(String name) {
	    super();
	    this.name = name;
	}

	public void sendToastMessage(String message) {
	    sendMessage(CustomHandler.SET_TOAST_MESSAGE, message);
	}

	public void sendLogMessage(String message) {
	    sendMessage(CustomHandler.SET_LOG_MESSAGE, message);
	}

	@Override
	public void run() {
	    // The title and message are set before the dialog is shown, and dismiss is posted only
	    // after act returns, so the dialog stays up for the whole job.
	    sendMessage(CustomHandler.SET_DIALOG_TITLE, dialogTitle);
	    sendMessage(CustomHandler.SET_DIALOG_MESSAGE, dialogMessage);
	    sendMessage(CustomHandler.SET_DIALOG_SHOW, null);
	    result = act();
	    sendMessage(CustomHandler.SET_DIALOG_DISMISS, null);
	    // For example, name "sync" and result "ok" give "*Result from sync :\nok".
	    fullResult = "*Result from " + name + " :\n" + result;
	    sendMessage(CustomHandler.SET_LOG_MESSAGE, fullResult);
	}

	public abstract String act();
    }

    /**
     * Dummy Log method, does nothing
     *
     * @param message to log
     */
    public void Log(String message) {
    }

    /**
     * Forwards to Log only when the resource flag enabled debug output.
     */
    public void Logd(String message) {
	if (showDebugInfo) {
	    Log(message);
	}
    }

    /**
     * Shows the message as a long toast
     *
     * @param message to show
     */
    public void Logt(String message) {
	if (context != null) {
	    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
    }

}
