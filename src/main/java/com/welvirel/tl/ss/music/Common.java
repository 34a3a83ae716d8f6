/*
 * Application subclass that sets up shared app state and offers static helpers for formatting and
 * screen layout. The constructor builds the image display options. onCreate then stores the
 * application context and this instance in static fields, creates the AppCache and starts the
 * image loader with those options. The static screen helpers read the stored context, so they
 * depend on onCreate having run first. The music service and the running flag are only held here
 * and are set from outside.
 */
package com.welvirel.tl.ss.music;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.DisplayMetrics;

import androidx.multidex.MultiDexApplication;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.L;

import com.welvirel.tl.ss.music.database.DatabaseHelper;
import com.welvirel.tl.ss.music.cache.AppCache;
import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.sspro.music.R;

public class Common extends MultiDexApplication {

	/**
	 * Holds the application context, not an activity's, and stays null until onCreate runs.
	 */
	@SuppressLint("StaticFieldLeak")
	private static Context appContext;
	private static Common instance;
	private AppCache appCache;
	private MusicService musicService;
	private boolean running;

	public DisplayImageOptions displayOptions;

	/**
	 * Turns milliseconds into "mm:ss", or into "hh:mm:ss" once there is a whole hour, with each
	 * part padded to two digits; for example 65000 gives "01:05" and 3723000 gives "01:02:03".
	 * Hours wrap at 24.
	 */
	public static String formatDuration(int duration) {
		int sec = duration / 1000 % 60;
		int min = duration / 60000 % 60;
		int hours = duration / 3600000 % 24;

		String addZerosSec;
		String addZerosMin;
		String addZerosHours;

		if (sec < 10) {
			addZerosSec = "0";
		} else {
			addZerosSec = "";
		}

		if (min < 10) {
			addZerosMin = "0";
		} else {
			addZerosMin = "";
		}

		if (hours < 10) {
			addZerosHours = "0";
		} else {
			addZerosHours = "";
		}

		String durationFormatted = (hours == 0) ? addZerosMin + min + ":"
				+ addZerosSec + sec : addZerosHours + hours + ":"
				+ addZerosMin + min + ":" + addZerosSec + sec;

		// A negative duration gives negative parts, so any minus sign in the text is replaced by
		// "00:00".
		if (durationFormatted.contains("-")) {
			return "00:00";
		}

		return durationFormatted;
	}

	/**
	 * Combines the screen_size resource string with the orientation into a code from 0 to 7, even
	 * for portrait and odd for landscape; a size string it does not know gives 0.
	 */
	public static int getScreenType() {
		String sizeString = appContext.getResources().getString(R.string.screen_size);
		boolean isLandscape = getOrientation() == 1;

		if (sizeString.equals("regular") && !isLandscape) {
			return 0;
		}

		if (sizeString.equals("regular") && isLandscape) {
			return 1;
		}

		if (sizeString.equals("small_tablet") && !isLandscape) {
			return 2;
		}

		if (sizeString.equals("small_tablet") && isLandscape) {
			return 3;
		}

		if (sizeString.equals("large_tablet") && !isLandscape) {
			return 4;
		}

		if (sizeString.equals("large_tablet") && isLandscape) {
			return 5;
		}

		if (sizeString.equals("xlarge_tablet") && !isLandscape) {
			return 6;
		}

		if (sizeString.equals("xlarge_tablet") && isLandscape) {
			return 7;
		}

		return 0;
	}



	public static Context getAppContext() {
		return appContext;
	}

	/**
	 * Six columns only for a regular screen in landscape, two otherwise; any exception, such as a
	 * null context before onCreate, also gives two.
	 */
	public static int getColumnCount() {
		try {
			if (Common.getScreenType() == 0) {
				return 2;
			} else if (Common.getScreenType() == 1) {
				return 6;
			}
			return 2;
		} catch (Exception ex) {
			ex.printStackTrace();
			return 2;
		}
	}

	// 1 when the display is wider than tall, otherwise 0
	public static int getOrientation() {
		if (appContext.getResources().getDisplayMetrics().widthPixels > appContext
				.getResources().getDisplayMetrics().heightPixels) {
			return 1;
		} else {
			return 0;
		}
	}

	public static int getStatusBarHeight(Context context) {
		int result = 0;
		// Looks up the platform's own status bar dimension by name; if it is not found the id is 0
		// and the height stays 0.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * Uses displayOptions, already built by the constructor, as the default for every image load,
	 * then turns off the library's logging.
	 */
	private void initImageLoader() {
		ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(
				this);
		configBuilder.defaultDisplayImageOptions(this.displayOptions);
		ImageLoader.getInstance().init(configBuilder.build());
		L.writeDebugLogs(false);
		L.disableLogging();
		L.writeLogs(false);

	}

	public static boolean isRegularScreen() {

        return getScreenType() == 0;
    }



	public float dpToPx(float dp, Context context){
		// Scales by densityDpi over the 160 dpi baseline; for example 10 dp at 480 dpi gives 30
		// px.
		return dp * ((float)context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
	}

	public Common() {
		DisplayImageOptions.Builder displayBuilder = new DisplayImageOptions.Builder();
		displayBuilder.imageScaleType(ImageScaleType.EXACTLY);
		displayBuilder.cacheOnDisk(true);
		displayBuilder.cacheInMemory(true);
		this.displayOptions = displayBuilder.build();
		this.running = false;
	}

	public DatabaseHelper getMusicLibrary() {
		return DatabaseHelper.getInstance(appContext);
	}

	public AppCache getAppCache() {
		return appCache;
	}

	public MusicService getMusicService() {
		return musicService;
	}


	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The context and the instance are stored before AppCache and the image loader are
		// created, so code they run can already use the static getters.
		appContext = getApplicationContext();
		instance = this;
		this.appCache = new AppCache(appContext);
		initImageLoader();
		L.writeDebugLogs(false);

	}

	public void setMusicService(MusicService musicService) {
		this.musicService = musicService;
	}

	public static Common getInstance() {
		return instance;
	}

}
