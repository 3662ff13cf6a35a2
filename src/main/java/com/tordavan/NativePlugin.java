/*
 * Bridges host calls to Android services: clipboard, locale codes, memory figures, uptime, system
 * properties via reflection, child processes, app settings, process exit and a spinning progress
 * indicator. The constructor sets static state that every other method reads: the latest instance,
 * its context, the Activity if there is one, and the content FrameLayout. Work that must happen on
 * the UI thread is posted through the Activity; the clipboard methods then block the caller until
 * it finishes. startActivityIndicator creates or moves a ProgressBar inside the frame layout, and
 * stopActivityIndicator removes it and resets the cached geometry.
 */
package com.tordavan;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Debug;
import android.os.Looper;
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

public class NativePlugin {
	/**
	 * Static, so it is shared by all instances; set only when the content view is a FrameLayout,
	 * and the indicator is placed inside it.
	 */
	private static FrameLayout mFrameLayout;
	/**
	 * Null while no indicator is shown; read and written only inside UI-thread runnables.
	 */
	private ProgressBar mProgress;
	private static Activity mActivity;
	private static Context mContext;
	private static NativePlugin npInstance;

	/**
	 * Style index into PROGRESS_STYLES, size factor and fractional screen position (0.5 is the
	 * centre), stored by startActivityIndicator and read later on the UI thread.
	 */
	private int activityIndicatorStyle;
	private float activityIndicatorScale;
	private float activityScreenX;
	private float activityScreenY;

	private FrameLayout.LayoutParams progressLayoutParams;

	/**
	 * Geometry last applied to the indicator; the sentinel values make the first comparison after
	 * a reset count as a change.
	 */
	private int lastPw = -1;
	private int lastPh = -1;
	private int lastPx = Integer.MIN_VALUE;
	private int lastPy = Integer.MIN_VALUE;

	/**
	 * The style argument indexes this array: 0 large, 1 small, 2 large inverse, 3 small inverse;
	 * other values are clamped into that range.
	 */
	private static final int[] PROGRESS_STYLES = {
			android.R.attr.progressBarStyleLarge,
			android.R.attr.progressBarStyleSmall,
			android.R.attr.progressBarStyleLargeInverse,
			android.R.attr.progressBarStyleSmallInverse
	};

	private static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

	/**
	 * Reused by every getMemStats call to avoid allocating a new MemoryInfo.
	 */
	private final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
	/**
	 * Index 0 PSS, 1 native heap allocated, 2 native heap size, 3 available RAM, 4 low-memory
	 * threshold, 5 total RAM, all in bytes; the same array is returned each time, so slots not
	 * refreshed at a lower level keep their earlier values.
	 */
	private long[] memStats = new long[6];

	/**
	 * Each construction replaces the static instance, context and activity seen by the static
	 * getters.
	 */
	public NativePlugin(ContextWrapper cw) {
		FrameLayout frameLayout = null;
		npInstance = this;
		mContext = cw;
		if ((cw != null) && (cw instanceof Activity)) {
			mActivity = (Activity) cw;
			final View rootView = mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
			// The previous layout is kept when the content view is not a FrameLayout
			if (rootView != null)
				if (rootView instanceof FrameLayout) {
					frameLayout = (FrameLayout) rootView;
					mFrameLayout = frameLayout;
				}
		} else {
			// With no Activity, the indicator methods do nothing and UI-thread work is dropped.
			mActivity = null;
			mFrameLayout = frameLayout;
		}
		activityIndicatorStyle = 0;
		activityIndicatorScale = 1.0f;
		activityScreenX = 0.5f;
		activityScreenY = 0.5f;
	}

	public static synchronized Activity getActivity() {
		return mActivity;
	}

	private static int testFlags = 0;

	// Flag 4: debuggable build, flag 2: running on an emulator
	public static int getInfoState() {
		// The assignment clears earlier bits first; the returned value includes bit 2 only if the
		// listener has already run by then, e.g. a debuggable emulator gives 4 | 2 = 6.
		testFlags = ((mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) ? 4 : 0;
		EmulatorDetector.with(mActivity).detect(new EmulatorDetector.OnEmulatorDetectorListener() {
			@Override
			public void onResult(boolean isEmulator) {
				testFlags |= isEmulator ? 2 : 0;
			}
		});
		return testFlags;
	}

	public static synchronized NativePlugin getInstance() {
		return npInstance;
	}

	private void runOnUiThread(Runnable r) {
		if (mActivity != null)
			mActivity.runOnUiThread(r);
	}

	/**
	 * Runs r on the UI thread like runOnUiThread and waits until it has run. Without an Activity,
	 * r is dropped.
	 */
	private void runOnUiThreadAndWait(Runnable r) {
		// FutureTask lets get() block until r has finished; exceptions thrown by r come out of
		// get() and are swallowed. This must not be called on the UI thread, because get() would
		// wait on itself, so callers check the looper first.
		FutureTask<Void> done = new FutureTask<>(r, null);
		runOnUiThread(done);
		try {
			// get() is skipped without an Activity, since the task was never posted and would
			// block forever.
			if (mActivity != null)
				done.get();
		} catch (Exception e) {
		}
	}

	public Object getAssets() {
		return mContext.getAssets();
	}

	public byte[] getClipboard() {
		String result = "";
		// Already on the main thread: read the clipboard directly instead of posting and waiting.
		if (Looper.getMainLooper() == Looper.myLooper()) {
			ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard != null) {
				ClipData clip = clipboard.getPrimaryClip();
				if (clip != null) {
					// Only the first clip item is read; no clip or non-text content leaves an
					// empty string, giving a zero-length array.
					ClipData.Item item = clip.getItemAt(0);
					try {
						CharSequence txt = item.getText();
						if (txt != null)
							result = txt instanceof String ? (String) txt : txt.toString();
					} catch (Throwable e) {
					}
				}
			}
		} else {
			// One-element arrays let the anonymous runnable hand its result back to this thread.
			final String[] res = new String[1];
			runOnUiThreadAndWait(new Runnable() {
				public void run() {
					String r = "";
					ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
					if (clipboard != null) {
						ClipData clip = clipboard.getPrimaryClip();
						if (clip != null) {
							ClipData.Item item = clip.getItemAt(0);
							try {
								CharSequence txt = item.getText();
								if (txt != null)
									r = txt.toString();
							} catch (Throwable e) {
							}
						}
					}
					res[0] = r;
				}
			});
			// res[0] stays null if the runnable never ran (no Activity), so "" is kept.
			if (res[0] != null)
				result = res[0];
		}
		return result.getBytes(UTF8_CHARSET);
	}

	/**
	 * Codes: 20 currency symbol, 21 ISO 4217 code, 89/90 two-letter language/country, 103/104
	 * three-letter forms; for en_US that is "$", "USD", "en", "US", "eng", "USA". Unknown codes
	 * give null.
	 */
	public String getLocaleInfo(int what) {
		switch (what) {
			case 20:
				// Currency.getInstance throws IllegalArgumentException when the default locale has
				// no supported country; null is returned then.
				try {
					return Currency.getInstance(Locale.getDefault()).getSymbol();
				} catch (IllegalArgumentException e) {
					return null;
				}
			case 21:
				try {
					return Currency.getInstance(Locale.getDefault()).getCurrencyCode();
				} catch (IllegalArgumentException e) {
					return null;
				}
			case 89:
				return Locale.getDefault().getLanguage();
			case 90:
				return Locale.getDefault().getCountry();
			case 103:
				return Locale.getDefault().getISO3Language();
			case 104:
				return Locale.getDefault().getISO3Country();
			default:
				return null;
		}
	}

	/**
	 * Levels add up: 0 reads the native heap, 1 adds system RAM, 2 adds total PSS, and 3 on
	 * Android Q or later raises PSS to Debug.getPss() when that is larger. A negative level
	 * returns the array unchanged.
	 */
	public long[] getMemStats(int level) {
		if (level >= 0) {
			memStats[1] = Debug.getNativeHeapAllocatedSize();
			memStats[2] = Debug.getNativeHeapSize();
			if (level >= 1) {
				ActivityManager ams = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
				if (ams != null) {
					ams.getMemoryInfo(memoryInfo);
					memStats[3] = memoryInfo.availMem;
					memStats[4] = memoryInfo.threshold;
					memStats[5] = memoryInfo.totalMem;
					if (level >= 2) {
						android.os.Debug.MemoryInfo mInfo = ams.getProcessMemoryInfo(new int[]{android.os.Process.myPid()})[0];
						// PSS is reported in kilobytes; the long multiplier converts to bytes
						// without int overflow.
						memStats[0] = mInfo.getTotalPss() * 1024L;
						if (level >= 3 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
							long val = android.os.Debug.getPss() * 1024L;
							if (val > memStats[0])
								memStats[0] = val;
						}
					}
				}
			}
		}
		return memStats;
	}

	/**
	 * Runs shell with params as its single argument in directory cwd, merging stderr into stdout,
	 * and returns everything printed as UTF-8, or "" if starting or reading fails.
	 */
	public String getProc(String shell, String params, String cwd) {
		String result = "";
		try {
			ProcessBuilder pb = new ProcessBuilder(shell, params);
			pb.directory(new File(cwd));
			pb.redirectErrorStream(true);
			Process process = pb.start();
			try (InputStream in = process.getInputStream();
				 BufferedInputStream bis = new BufferedInputStream(in)) {
				try (ByteArrayOutputStream baos = new ByteArrayOutputStream(16384)) {
					byte[] buf = new byte[16384];
					int redBytes;
					while ((redBytes = bis.read(buf)) > 0) baos.write(buf, 0, redBytes);
					result = baos.toString(StandardCharsets.UTF_8.name());
				}
			}
			process.waitFor();
			process.destroy();
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Loads className through the app class loader and calls its static get(String) by reflection.
	 * Any failure, including a non-String result failing the cast, returns null.
	 */
	public String getProps(String propName, String className) {
		try {
			final ClassLoader cl = mContext.getClassLoader();
			final Class<?> targetClass = cl.loadClass(className);
			final Method getMethod = targetClass.getMethod("get", new Class[]{String.class});
			final Object result = getMethod.invoke(targetClass, new Object[]{propName});
			return (String) result;
		} catch (Exception e) {
			return null;
		}
	}

	public long getUptime() {
		// Nanoseconds since boot, counting time spent in deep sleep.
		return android.os.SystemClock.elapsedRealtimeNanos();
	}

	public void killApplication() {
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	public void openAppSettings() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.parse("package:" + mContext.getPackageName());
		intent.setData(uri);
		// Starting an activity from a non-Activity context requires a new task.
		if (!(mContext instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	public boolean setClipboard(byte[] data) {
		// Bytes are decoded as UTF-8; malformed sequences become replacement characters.
		final String utf8 = new String(data, UTF8_CHARSET);
		if (Looper.getMainLooper() == Looper.myLooper()) {
			ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard != null) {
				ClipData clip = ClipData.newPlainText("Your OTP", utf8);
				if (clip != null) {
					clipboard.setPrimaryClip(clip);
					return true;
				}
			}
			return false;
		}
		// Stays false when there is no Activity or no clipboard service.
		final boolean[] res = new boolean[1];
		runOnUiThreadAndWait(new Runnable() {
			public void run() {
				ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
				if (clipboard != null) {
					ClipData clip = ClipData.newPlainText("Your OTP", utf8);
					if (clip != null) {
						clipboard.setPrimaryClip(clip);
						res[0] = true;
					}
				}
			}
		});
		return res[0];
	}

	public void startActivityIndicator(float screenX, float screenY, int style, float scale) {
		activityIndicatorStyle = style;
		activityIndicatorScale = scale;
		activityScreenX = screenX;
		activityScreenY = screenY;
		if (mFrameLayout != null)
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						final View pv = mFrameLayout;
						final int viewW = pv.getWidth();
						final int viewH = pv.getHeight();

						// Size is 7% of the frame per axis times scale, centred on the fractional
						// point: a 1080x1920 frame at scale 1 and 0.5/0.5 gives pw 75, ph 134, px
						// left+503, py top+893.
						final int pw = (int) (viewW * 0.07f * activityIndicatorScale);
						final int ph = (int) (0.07f * viewH * activityIndicatorScale);
						final int px = pv.getLeft() + (int) (activityScreenX * viewW) - pw / 2;
						final int py = pv.getTop() + (int) (activityScreenY * viewH) - ph / 2;

						// The style is only applied when the bar is created; later style changes
						// take effect after a stop.
						if (mProgress == null) {
							mProgress = new ProgressBar(mContext, null,
									PROGRESS_STYLES[Math.max(0,
											Math.min(activityIndicatorStyle, PROGRESS_STYLES.length - 1))]);
							mProgress.setIndeterminate(true);
							progressLayoutParams = new FrameLayout.LayoutParams(pw, ph);
							progressLayoutParams.setMargins(px, py, 0, 0);
							mFrameLayout.addView(mProgress, progressLayoutParams);
							mProgress.setVisibility(View.VISIBLE);
							mFrameLayout.bringChildToFront(mProgress);
							lastPw = pw;
							lastPh = ph;
							lastPx = px;
							lastPy = py;
						} else {
							// Layout params are reapplied only when the geometry differs, so
							// repeated calls with the same values do not trigger a relayout.
							final boolean sizeChanged = (pw != lastPw) || (ph != lastPh);
							final boolean posChanged = (px != lastPx) || (py != lastPy);
							if (sizeChanged) {
								progressLayoutParams.width = pw;
								progressLayoutParams.height = ph;
							}
							if (sizeChanged || posChanged) {
								progressLayoutParams.setMargins(px, py, 0, 0);
								mProgress.setLayoutParams(progressLayoutParams);
								lastPw = pw;
								lastPh = ph;
								lastPx = px;
								lastPy = py;
							}
							if (mProgress.getVisibility() != View.VISIBLE)
								mProgress.setVisibility(View.VISIBLE);
							// The last child draws on top, so the bar is raised only when
							// something was added above it.
							final int pcc = mFrameLayout.getChildCount();
							if ((pcc > 0) && (mFrameLayout.getChildAt(pcc - 1) != mProgress))
								mFrameLayout.bringChildToFront(mProgress);
						}
					} catch (Exception e) {
					}
				}
			});
	}

	/**
	 * Clearing the cached geometry and params makes the next start build a fresh ProgressBar.
	 */
	public void stopActivityIndicator() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (mProgress != null) {
					try {
						if (mFrameLayout != null)
							mFrameLayout.removeView(mProgress);
						mProgress = null;
						progressLayoutParams = null;
						lastPw = -1;
						lastPh = -1;
						lastPx = Integer.MIN_VALUE;
						lastPy = Integer.MIN_VALUE;
					} catch (Exception e) {

					}
				}
			}
		});
	}
}
