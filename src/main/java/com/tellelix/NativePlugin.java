/*
 * Bridges a host runtime to Android services: clipboard text, locale and memory queries, running a
 * process, reading properties by reflection, opening app settings, ending the process and showing
 * a busy spinner. The constructor stores the context in static fields, along with the Activity and
 * its content FrameLayout when there is one, and later calls read those fields. It also registers
 * itself as the instance that getInstance returns. Clipboard calls work directly on the main
 * thread; from other threads they post a task to the UI thread and block until it has run. The
 * spinner methods post work to the UI thread and remember the last size and margins, so a repeated
 * start only relays out the spinner when these change.
 */
package com.tellelix;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.framgia.android.emulator.EmulatorDetector;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Currency;
import java.util.Locale;
import java.util.concurrent.FutureTask;

/*
 *  SDK | Android Native Plugin
 */
public class NativePlugin {

	private static Activity mActivity = null;
	private static Context mContext = null;
	private static FrameLayout mFrameLayout = null;
	/**
	 * Last applied spinner width, height and margins; stopActivityIndicator resets them to -1 and
	 * Integer.MIN_VALUE.
	 */
	private int lastPw = -1, lastPh = -1, lastPx = Integer.MIN_VALUE, lastPy = Integer.MIN_VALUE;

	private static NativePlugin npInstance = null;

	public NativePlugin(ContextWrapper context){

		// Each construction replaces the shared instance and the static fields, so the most recent
		// NativePlugin is the one that static callers see.
		npInstance = this;

		mContext= context;
		if (mContext != null && mContext instanceof Activity) {
			mActivity = (Activity)mContext;

			// The spinner is attached to the activity's content view, but only when that view is a
			// FrameLayout.
			View contentView = mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
			if (contentView != null && contentView instanceof FrameLayout)
				mFrameLayout = (FrameLayout)contentView;
		} else {
			mActivity = null;
			mFrameLayout = null;
		}

		// Spinner defaults: first style, unscaled and centred at half the parent's width and
		// height.
		activityIndicatorStyle = 0;
		activityIndicatorScale = 1f;
		activityScreenX = 0.5f;
		activityScreenY = 0.5f;
	}

	public static synchronized Activity getActivity(){
		return mActivity;
	}

	private static int testFlags = 0;

	public static int getInfoState() {

		// Recomputed on each call: 4 if the app is debuggable. The emulator bit (2) appears in the
		// returned value only if the listener has run before this method returns.
		testFlags = ((mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) ? (1 << 2) : (0 << 2);

		EmulatorDetector.with(mActivity).detect(new EmulatorDetector.OnEmulatorDetectorListener() {
			@Override public void onResult(boolean isEmulator) {
				testFlags |= (isEmulator ? (1 << 1) : (0 << 1));
			}
		});

		return testFlags;
	}

	public static synchronized NativePlugin getInstance(){
		return npInstance;
	}

	private void runOnUiThread(Runnable task){
		// Without an activity, the task is dropped silently.
		if (mActivity == null) return;
		mActivity.runOnUiThread(task);
	}

	/**
	 * Runs the task on the UI thread and waits until it has run; dropped like runOnUiThread when
	 * no activity is set.
	 */
	private void runOnUiThreadAndWait(Runnable task){
		// A null-result FutureTask lets get() block until the task has finished on the UI thread;
		// any exception from the task surfaces in get() and is ignored.
		FutureTask<Void> done = new FutureTask<>(task, null);
		runOnUiThread(done);
		// Waits only when an activity exists, because otherwise the task was never posted and
		// get() would block forever.
		try { if (mActivity != null) done.get(); } catch (Exception ignored) {}
	}


	public Object getAssets(){
		return mContext.getAssets();
	}


	private static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

	public byte[] getClipboard(){
		// Stays empty when there is no clipboard service, no clip or no text. Only the first clip
		// item is read.
		String val = "";

		if (Looper.getMainLooper() == Looper.myLooper())
		{
			// main thread, just do
			ClipboardManager clipper = (ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipper != null) {
				ClipData clip = clipper.getPrimaryClip();
				if (clip != null) {
					ClipData.Item item = clip.getItemAt(0);
					try
					{
						CharSequence text = item.getText();
						if (text != null)
						{
							if (text instanceof String) { val = (String)text; }
							else { val = text.toString(); }
						}
					}
					catch (Throwable ignored)
					{
						// Non-text content, don't care
					}
				}
			}
		}
		else {
			// run on the UI thread, waiting for its result
			final String[] res = new String[1]; res[0] = null;
			final Runnable getPasteData = new Runnable() {
				@Override
				public void run() {
					ClipboardManager clipper = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
					if (clipper != null) {
						ClipData clip = clipper.getPrimaryClip();
						if (clip != null) {
							ClipData.Item item = clip.getItemAt(0);
							try {
								CharSequence text = item.getText();
								if (text != null) {
									res[0] = text.toString();
								}
							} catch (Throwable ignored) {
								// Non-text content, don't care
							}
						}
					}
				}
			};

			runOnUiThreadAndWait(getPasteData);
			val = (res[0] != null ? res[0] : "");
		}

		// Returned as UTF-8, so a character such as "é" becomes two bytes.
		return val.getBytes(UTF8_CHARSET);
	}

	/**
	 * Codes: 20 currency symbol, 21 currency code, 89 and 90 two-letter language and country, 103
	 * and 104 three-letter forms. Other codes return null, as do the currency codes when the
	 * default locale has no country. The three-letter lookups throw when the default locale has
	 * no usable code.
	 */
	public String getLocaleInfo(int num){
		switch(num){
			case 20:
				try { return Currency.getInstance(Locale.getDefault()).getSymbol(); } catch (IllegalArgumentException e) { return null; }

			case 21:
				try { return Currency.getInstance(Locale.getDefault()).getCurrencyCode(); } catch (IllegalArgumentException e) { return null; }

			case 89:
				return Locale.getDefault().getLanguage();

			case 90:
				return Locale.getDefault().getCountry();

			case 103:
				return Locale.getDefault().getISO3Language();

			case 104:
				return Locale.getDefault().getISO3Country();
		}

		return null;
	}

	private final MemoryInfo memoryInfo = new MemoryInfo();
	/**
	 * Byte values laid out as in the index comment below; entries that a lower level skips keep
	 * their earlier values.
	 */
	private long memStats[] = new long[6];
	public long[] getMemStats(int level){

		// level < 0, return the last stats unchanged
		// level = 0, update native heap only
		// level = 1, also update system memory | (Process PSS unchanged)
		// level = 2, also update Process PSS
		// level = 3, also take Debug.getPss() if larger
		// mem info: [0] Process-PSS, [1] Native-Alloc, [2] Native-Size, [3] System-Free, [4] System-Threshold, [5] System-Total
		if (level < 0)
			return memStats;

		// Native heap figures are read at every level of 0 and above.
		memStats[1] = Debug.getNativeHeapAllocatedSize();
		memStats[2] = Debug.getNativeHeapSize();

		if (level < 1)
			return memStats;

		// Without an ActivityManager, the system and PSS entries keep their old values.
		ActivityManager activityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager != null) {
			activityManager.getMemoryInfo(memoryInfo);

			memStats[3] = memoryInfo.availMem;
			memStats[4] = memoryInfo.threshold;
			memStats[5] = memoryInfo.totalMem;

			if (level < 2)
				return memStats;

			Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(new int[]{ android.os.Process.myPid() });
			// getTotalPss reports kilobytes, so 51200 KB becomes 52,428,800 bytes.
			memStats[0] = ((long)memoryInfo[0].getTotalPss())*1024L;

			// Below API 29, level 3 behaves like level 2.
			if (level < 3 || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) // api-level 29
				return memStats;

			long totalPss = Debug.getPss() * 1024L;
			// Keeps whichever of the two PSS readings is larger.
			if (totalPss > memStats[0]) memStats[0] = totalPss;
		}

		return memStats;
	}


	public String getProc(String cmd, String arg, String root) {

		String res = "";

		// 16 KiB, used both as the read buffer and as the initial output capacity.
		final int BUFF_SIZE = (1 << 14);

		Process proc = null;

		try {
			// Runs cmd with exactly one argument, in the directory named by root.
			ProcessBuilder pb = new ProcessBuilder(cmd, arg);
			pb.directory(new File(root));
			pb.redirectErrorStream(true); // merge stderr to stdout

			proc = pb.start();
			InputStream inStream = proc.getInputStream();

			try (BufferedInputStream bufIs = new BufferedInputStream(inStream)
				;)
			{
				try (
						ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFF_SIZE)
						;) {
					byte[] bytes = new byte[BUFF_SIZE];

					int bytesRead;
					// Collects the merged output until read returns -1, at end of stream.
					while ((bytesRead = bufIs.read(bytes)) > 0) {
						baos.write(bytes, 0, bytesRead);
					}
					// Output is decoded as UTF-8; on any exception res stays "" and the error is
					// ignored.
					res = baos.toString(StandardCharsets.UTF_8.name());
				}
			}

			if (inStream != null)
				inStream.close();

			// Waits for exit only after the output is drained, so a full pipe cannot stall the
			// child.
			proc.waitFor();
			proc.destroy();
		}
		catch (Exception ignored) {}

		return res;
	}


	public String getProps(String key, String props){
		String val = null;

		try {
			// props names a class whose public get(String) is looked up and invoked with key; any
			// failure returns null.
			Class<?> sysPropsClass = mContext.getClassLoader().loadClass(props);
			if (sysPropsClass != null) {
				Method method = sysPropsClass.getMethod("get", new Class[] {String.class});
				if (method != null) {
					val = (String)method.invoke(sysPropsClass, new Object[] {key});
				}
			}
		}
		catch (Exception ignored) { val = null; }

		return val;
	}


	public long getUptime() {
		// Nanoseconds since boot, including time spent in deep sleep.
		return SystemClock.elapsedRealtimeNanos();
	}

	public void killApplication(){
		android.os.Process.killProcess(android.os.Process.myPid());
		// Ends this process; System.exit covers the case where killProcess returns.
		System.exit(0);
	}

	public void openAppSettings(){
		Intent settings = new Intent();
		settings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		settings.setData(Uri.parse("package:" + mContext.getPackageName()));
		// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
		if (!(mContext instanceof Activity)) settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(settings);
	}


	/**
	 * Decodes the bytes as UTF-8 and sets them as a plain-text clip. Returns true when set, on the
	 * main thread directly and from other threads through a task that it waits for on the UI thread.
	 */
	public boolean setClipboard(byte[] in_txt){

		// Decoded before any thread check, so the UI-thread task can capture it as a final value.
		final String copyText = new String(in_txt, UTF8_CHARSET);

		if (Looper.getMainLooper() == Looper.myLooper())
		{
			// main thread, just do
			ClipboardManager clipper = (ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipper != null) {
				ClipData clip = ClipData.newPlainText("Your OTP", copyText);
				if (clip != null) {
					clipper.setPrimaryClip(clip);
					return true;
				}
			}
		}
		else {
			// run on the UI thread, waiting for its result
			final boolean[] res = new boolean[1]; res[0] = false;
			final Runnable setPasteData = new Runnable() {
				@Override
				public void run() {
					ClipboardManager clipper = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
					if (clipper != null) {
						ClipData clip = ClipData.newPlainText("Your OTP", copyText);
						if (clip != null) {
							clipper.setPrimaryClip(clip);
							res[0] = true;
						}
					}
				}
			};

			runOnUiThreadAndWait(setPasteData);
			return res[0];
		}

		// Reached only on the main thread when the clipboard service is unavailable.
		return false;
	}




	// activity indicator (busy spinner)
	private static final int[] PROGRESS_STYLES = {
			android.R.attr.progressBarStyleLarge,
			android.R.attr.progressBarStyleSmall,
			android.R.attr.progressBarStyleLargeInverse,
			android.R.attr.progressBarStyleSmallInverse
	};

	/**
	 * Last requested style index, size multiplier and centre as fractions of the parent; the UI
	 * task reads these when it runs.
	 */
	private int activityIndicatorStyle;
	private float activityIndicatorScale;
	private float activityScreenX;
	private float activityScreenY;
	/**
	 * Created on the first start, removed and nulled on stop; touched only on the UI thread.
	 */
	private ProgressBar mProgress;
	private FrameLayout.LayoutParams progressLayoutParams;

	public void startActivityIndicator(float normalRx, float normalRy, int style, float scale){
		activityIndicatorStyle = style;
		activityIndicatorScale = scale;
		activityScreenX = normalRx;
		activityScreenY = normalRy;

		// The request is still recorded even when there is no FrameLayout to draw into.
		if (mFrameLayout == null) return;

		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				try
				{
					FrameLayout parent = mFrameLayout;

					// Example: with a 1080×1920 parent at left and top 0, scale 1 and centre 0.5,
					// w = 75, h = 134, margX = 540 − 37 = 503 and margY = 960 − 67 = 893.
					final int pw = parent.getWidth(), ph = parent.getHeight();
					final int
							w = (int)((float)pw * 0.07f * activityIndicatorScale),
							h = (int)(0.07f * (float)ph * activityIndicatorScale),
							margX = parent.getLeft() + (int)(activityScreenX * pw) - (w / 2),
							margY = parent.getTop() + (int)(activityScreenY * ph) - (h / 2)
							;

					if (mProgress == null)
					{
						// The style index is clamped to the array, so 7 selects the last style and
						// -1 the first.
						mProgress = new ProgressBar(mContext, null, PROGRESS_STYLES[Math.max(0, Math.min(activityIndicatorStyle, PROGRESS_STYLES.length - 1))]);
						mProgress.setIndeterminate(true);

						progressLayoutParams = new FrameLayout.LayoutParams(w, h);
						progressLayoutParams.setMargins(margX, margY, 0, 0);
						mFrameLayout.addView(mProgress, progressLayoutParams);
						mProgress.setVisibility(View.VISIBLE);
						mFrameLayout.bringChildToFront(mProgress);

						lastPw = w;
						lastPh = h;
						lastPx = margX;
						lastPy = margY;
					}
					else
					{
						// Compared with the last applied values so that setLayoutParams, and the
						// relayout it triggers, runs only on change.
						boolean changedSize = !(w == lastPw && h == lastPh)
								,changedPosition = !(margX == lastPx && margY == lastPy)
								;


						if (changedSize) {
							progressLayoutParams.width = w;
							progressLayoutParams.height = h;
						}

						if (changedPosition || changedSize) {
							progressLayoutParams.setMargins(margX, margY, 0, 0);
							mProgress.setLayoutParams(progressLayoutParams);

							lastPw = w;
							lastPh = h;
							lastPx = margX;
							lastPy = margY;
						}

						if (mProgress.getVisibility() != View.VISIBLE)
							mProgress.setVisibility(View.VISIBLE);

						final int childCount = mFrameLayout.getChildCount();
						// Brought to front only when it is not already the last child, which draws
						// on top.
						if (childCount > 0 && mFrameLayout.getChildAt(childCount-1) != mProgress)
							mFrameLayout.bringChildToFront(mProgress);
					}
				}
				catch(Exception ignored){}
			}
		});
	}

	public void stopActivityIndicator(){

		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				// Stopping without a running spinner does nothing.
				if (mProgress != null) {

					try
					{
						if (mFrameLayout != null) {
							mFrameLayout.removeView(mProgress);
						}

						// Clearing these makes the next start build a new ProgressBar with the
						// current style.
						mProgress = null;
						progressLayoutParams = null;

						lastPw = lastPh = -1;
						lastPx = lastPy = Integer.MIN_VALUE;
					}
					catch(Exception ignored){}
				}
			}
		});
	}

}
