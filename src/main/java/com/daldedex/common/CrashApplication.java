/*
 * Handles uncaught exceptions for the whole process and stores one shared pixel size when the app
 * starts. onCreate saves 40dp converted to pixels in dimenPx. It then installs a CrashHandler
 * built from this application as the default uncaught-exception handler. reportCrash turns a
 * Throwable into text and then either opens the log screen with that text or shows a short message
 * and schedules an ExitTask.
 */
package com.daldedex.common;

import android.app.Application;
import android.content.Intent;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Timer;

public class CrashApplication extends Application {

	/**
	 * Stays 0 until onCreate runs. After that it holds the pixel value CommonUtil.dpToPx returns
	 * for 40dp, with any fraction dropped by the int cast.
	 */
	private static int dimenPx = 0;

	public static int getDimenPx() {
		return dimenPx;
	}

	protected void reportCrash(Thread t, Throwable e) {
		e.printStackTrace();
		StringWriter wr = new StringWriter();
		PrintWriter tracePw = new PrintWriter(wr);
		e.printStackTrace(tracePw);
		String stack = wr.toString();
		// A trace that mentions SendLogActivity means the log screen itself failed. Launching it
		// again with the same trace could crash again and repeat, so that case takes the
		// toast-and-timer branch instead.
		if (!stack.contains("SendLogActivity")) {
			Intent intent = new Intent();
			intent.setAction(getPackageName() + ".SEND_LOG");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("stack", stack);
			startActivity(intent);
			System.exit(1);
		} else {
			Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_LONG).show();
			Timer timer = new Timer();
			timer.schedule(new ExitTask(this), 3000);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		dimenPx = (int) CommonUtil.dpToPx(getApplicationContext(), 40f);
		CrashHandler crashHandler = CrashHandler.create(this);
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);
	}
}
