package com.welvirel.tl.ss.music.support.screen;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.welvirel.tl.ss.music.edge.model.ThemeInfo;
import com.welvirel.tl.ss.music.pro.billing.BillingHelper;
import com.welvirel.tl.sspro.music.R;

/**
 * Static screen, bitmap and service helpers shared by the screens of both trees.
 */
public class ScreenUtils {

    public static final String[] DONATE_SKUS = {"donate_small", "donate_medium", "donate_large"};

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public static int getNavigationBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * The real size of the display in pixels, bars included.
     */
    public static Point getScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Decodes an encoded image (PNG, JPEG, ...) as stored by SettingsStore; null gives null.
     */
    public static Bitmap toBitmap(byte[] data) {
        if (data == null) {
            return null;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Crops the bitmap to the circle inscribed in its centre square.
     */
    public static Bitmap toRoundedBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawOval(new RectF(0, 0, size, size), paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    /**
     * The index of a theme name in ThemeInfo.THEME_NAMES, ignoring case; unknown names give 0.
     */
    public static int parseTheme(String theme) {
        for (int i = 0; i < ThemeInfo.THEME_NAMES.length; i++) {
            if (ThemeInfo.THEME_NAMES[i].equalsIgnoreCase(theme)) {
                return i;
            }
        }
        return 0;
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the edge overlay service, named by class name so this helper does not depend on it.
     */
    public static void startEdgeService(Context context) {
        context.startService(new android.content.Intent().setClassName(context, "com.welvirel.tl.ss.music.edge.service.MainService"));
    }

    /**
     * Lets the user pick a donation; the pick is bought through the given billing helper.
     */
    public static void showDonateDialog(BillingHelper billingHelper, Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.donate_title)
                .setItems(R.array.donate_options, (dialog, which) -> billingHelper.purchase(DONATE_SKUS[which]))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
