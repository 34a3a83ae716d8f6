/*
 * Launch screen: checks storage permission, builds the media library if needed, then opens
 * SSmusicActivity after a delay and closes itself. onCreate calls checkAndProceed, which goes to
 * proceedToMain when permission is granted or not needed; otherwise it asks for permission with
 * request code 33. The answer arrives in onRequestPermissionsResult, which either proceeds or
 * shows a dialog that finishes the activity or opens the app settings page. Returning from that
 * page re-runs checkAndProceed through onActivityResult. onDestroy disposes the scan subscription
 * and drops any pending launch.
 */
package com.welvirel.tl.ss.music.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.music.listener.ProgressListener;
import com.welvirel.tl.ss.music.utils.FontLoader;
import com.welvirel.tl.ss.music.utils.LibraryQuery;
import com.welvirel.tl.ss.music.utils.Logger;
import com.welvirel.tl.ss.music.util.MediaUtils;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.sspro.music.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends AppCompatActivity implements ProgressListener {

    private ProgressBar progressBar;
    private RelativeLayout progressContainer;
    private TextView title0View;
    private TextView title1View;
    private LinearLayout titleContainer;
    /**
     * Holds the library-scan subscription, so onDestroy can stop its result from arriving after
     * the activity is gone.
     */
    private CompositeDisposable disposables;
    // Runs the delayed launch; onDestroy drops a launch still pending.
    private final Handler handler = new Handler();
    ImageView loadingImage;

    /**
     * Both branches hide the progress container and fade in the two titles, the second starting
     * one second after the first.
     */
    private void proceedToMain() {
        if (LibraryQuery.needsLibraryBuild()) {

            progressContainer.setVisibility(View.GONE);
            titleContainer.setVisibility(View.VISIBLE);

            title0View.animate().alpha(1).setDuration(1000);
            title1View.animate().alpha(1).setDuration(1000).setStartDelay(1000);

            // onComplete() schedules the launch; if onError() runs, the error is logged and the
            // launch is scheduled the same way.
            DisposableObserver<Boolean> observer = new DisposableObserver<Boolean>() {
                @Override
                public void onNext(Boolean result) {

                }

                @Override
                public void onError(Throwable e) {
                    // Concatenating with "" turns a null message into the text "null" before it is
                    // logged.
                    Logger.log(e.getMessage() + "");
                    // A failed scan is treated like a finished one, so the app still opens.
                    onComplete();
                }

                @Override
                public void onComplete() {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(getApplicationContext(), SSmusicActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setAction("FROM_SPLASH");

                            startActivity(intent);
                            // Finishing removes the splash screen from the back stack.
                            finish();
                        }
                    }, 2000);
                }

            };
            // scanLibrary runs on an io thread; onComplete is delivered on the main thread, and
            // onNext ignores the returned Boolean.
            Observable
                    .fromCallable(() -> scanLibrary())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer);
            disposables.add(observer);
        } else {
            progressContainer.setVisibility(View.GONE);
            titleContainer.setVisibility(View.VISIBLE);

            title0View.animate().alpha(1).setDuration(1000);
            title1View.animate().alpha(1).setDuration(1000).setStartDelay(1000);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getApplicationContext(), SSmusicActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction("FROM_SPLASH");
                    startActivity(intent);
                    finish();
                }
            }, 2200);
        }
    }

    // Requests the storage permissions if they are not granted yet.
    private boolean checkStoragePermissions() {
        // Both permissions must be granted; if either is missing, both are requested together.
        final int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        final int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final List<String> listPermissionsNeeded = new ArrayList<>();
        if (readPermission == PackageManager.PERMISSION_GRANTED &&
                writePermission == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            // Request code 33 is shared with the settings-page launches; the callbacks are told
            // apart by which method receives them, not by the code.
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 33);
            return false;
        }
        return true;
    }

    /**
     * The activity is passed both as context and as the ProgressListener that receives the
     * progress and maximum values.
     */
    private Boolean scanLibrary() {
        return LibraryQuery.buildLibrary(this, this);
    }

    /**
     * Pressing "no" on the denial dialog closes the splash screen without opening the app.
     */
    private void exitOnDeny(final DialogInterface dialog, final int which) {
        dialog.dismiss();
        finish();
    }

    /**
     * Opens this package's system details page, where the permissions can be granted. The
     * permissions are checked again in onActivityResult when the user comes back.
     */
    private void openSettings(final DialogInterface dialog, final int which) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        final Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 33);
    }

    private void exitOnError(final DialogInterface dialog, final int which) {
        dialog.dismiss();
        finish();
    }

    /**
     * Does the same as openSettings; this one is bound to the dialog shown when handling the
     * permission result throws.
     */
    private void openSettingsOnError(final DialogInterface dialog, final int which) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        final Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 33);
    }

    @Override
    public void updateProgress(int progress) {
        // Progress values come from LibraryQuery.buildLibrary through the ProgressListener
        // interface.
        progressBar.setProgress(progress);
    }

    @Override
    public void setMaxProgress(int max) {
        progressBar.setMax(max);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs on every launch, before anything else reads preferences here.
        Preferences.getInstance().putString(Preferences.Key.PRO_VER, "true");
        setContentView(R.layout.activity_splash_screen);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Immersive sticky mode hides the status and navigation bars; a swipe brings them back for
        // a moment.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        TextView loadingTask = findViewById(R.id.building_library_task);
        loadingTask.setTypeface(FontLoader.getTypeface(getApplicationContext(),
                "Futura-Condensed-Font"));

        progressBar = findViewById(R.id.building_library_progress);
        progressContainer = findViewById(R.id.progress_elements_container);
        title0View = findViewById(R.id.title_0);
        title1View = findViewById(R.id.title_1);
        titleContainer = findViewById(R.id.title_container);
        disposables = new CompositeDisposable();


        loadingImage = findViewById(R.id.img_loading);
        Animation rotation = AnimationUtils.loadAnimation(this, R.anim.rotate_indefinitely);
        loadingImage.startAnimation(rotation);
        // increase the launch count
        int launchCount = Preferences.getInstance().getInt(Preferences.PrefKey.LAUNCH_COUNT, 0);
        // The pre-increment stores the old count plus one, so the first launch stores 1.
        Preferences.getInstance().putInt(Preferences.PrefKey.LAUNCH_COUNT, ++launchCount);

        // Runs only after all views are bound, because proceedToMain uses them right away.
        checkAndProceed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops a running scan's observer, so it cannot schedule a launch later.
        disposables.dispose();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 33 is the settings page opened from the permission dialog.
        if (requestCode == 33) checkAndProceed();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        if (33 == requestCode) {
            try {
                // Indexes 0 and 1 match the two permissions requested; an empty grantResults array
                // throws here, and the catch block shows the same dialog.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    proceedToMain();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.grant_permission);
                    builder.setMessage(R.string.grant_permission_message);
                    builder.setNegativeButton(R.string.no,
                            (final DialogInterface dialog, final int which) ->
                                    exitOnDeny(dialog, which));
                    builder.setPositiveButton(R.string.open_settings,
                            (final DialogInterface dialog, final int which) ->
                                    openSettings(dialog, which));
                    builder.create()
                            .show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.grant_permission);
                builder.setMessage(R.string.grant_permission_message);
                builder.setNegativeButton(R.string.no,
                        (final DialogInterface dialog, final int which) ->
                                exitOnError(dialog, which));
                builder.setPositiveButton(R.string.open_settings,
                        (final DialogInterface dialog, final int which) ->
                                openSettingsOnError(dialog, which));
                builder.create()
                        .show();
            }
        }
    }

    // Proceeds once the storage permissions are available or not needed
    public void checkAndProceed() {
        // When the permission request can be skipped, checkStoragePermissions is not called and
        // nothing is requested; a false result leaves the rest to onRequestPermissionsResult.
        if (MediaUtils.canSkipPermissionRequest() ||
                checkStoragePermissions()) {
            // Permissions were already granted, proceed
            proceedToMain();
        }
    }
}
