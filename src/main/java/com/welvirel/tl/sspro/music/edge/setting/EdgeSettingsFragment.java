/*
 * Builds a settings page with switches for the edge overlay service and its notification, a sleep
 * timer, and rows that open other screens or dialogs. onCreateView registers a broadcast receiver,
 * inflates the layout, loads the switch state through syncSwitches and routes row clicks to
 * onClick; onDestroyView unregisters the receiver. The switches store "SERVICE_ON" and
 * "NOTI_SERVICE" as strings in SettingsStore and start or stop MainService, and SettingsReceiver
 * reloads them on request. The sleep timer counts down locally in timerSeconds on timerHandler,
 * while MainService is given the same seconds through a "SET_TIME_PAUSE" intent.
 */
package com.welvirel.tl.sspro.music.edge.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.main.scanMusic.ScanMusicLibrary;
import com.welvirel.tl.ss.music.launcherActivity.MainActivity;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.sspro.music.R;
import com.welvirel.tl.sspro.music.edge.permission.OverlayPermissions;
import com.welvirel.tl.ss.music.support.screen.ScreenUtils;
import com.welvirel.tl.ss.music.edge.provider.SettingsStore;
import com.welvirel.tl.ss.music.edge.setting.EdgeCustomSetting;
import com.welvirel.tl.ss.music.edge.service.MainService;
import com.welvirel.tl.ss.music.equalizer.EqualizerActivity;
import com.welvirel.tl.ss.music.util.MediaUtils;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.ss.music.utils.Preferences.PrefKey;
import com.welvirel.tl.sspro.music.songCutter.activities.RecordActivity;
import com.welvirel.tl.ss.music.songCutter.activities.RingdroidSelectActivity;

public class EdgeSettingsFragment extends Fragment implements View.OnClickListener {
    /**
     * Mirrors the stored "SERVICE_ON" flag; changing it runs onServiceSwitchChanged, which starts
     * or stops MainService.
     */
    public SwitchCompat serviceSwitch;
    /**
     * Mirrors the stored "NOTI_SERVICE" flag; changing it runs onNotificationSwitchChanged.
     */
    public SwitchCompat notificationSwitch;


    /**
     * Application object cast in onCreateView; the timer uses it to check and pause the music
     * service.
     */
    Common musicApp;

    /**
     * A new SettingsReceiver is made and registered on each onCreateView, and unregistered in
     * onDestroyView.
     */
    BroadcastReceiver updateReceiver;

    View rootView;
    RelativeLayout edgeSettingLayout, equalizerLayout, sleepLayout, libraryLayout;
    RelativeLayout songCutLayout, recordLayout, fadeLayout, lockLayout, adsLayout;
    RelativeLayout policyLayout, feedbackLayout, rateLayout, shareLayout, problemLayout;

    ImageView fullScrollButton;
    ScrollView mainScrollView;

    /**
     * Created in onCreateView with no looper argument, so it posts to the thread that creates the
     * view, the main thread.
     */
    private Handler timerHandler;
    private TextView timerText;
    /**
     * Seconds left on the local countdown; set by setSleepTimer, by showSleepTimerDialog from
     * MainService, and zeroed by cancelSleepTimer.
     */
    private int timerSeconds;
    // Counts the sleep timer down once a second and pauses playback when it reaches zero.
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // The count drops before it is shown, so a countdown resumed at 300 seconds displays
            // 299 on its first tick.
            timerSeconds--;
            if (timerText != null) {
                timerText.setText(MediaUtils.formatTime(getContext(), timerSeconds));
            }
            // The next tick is queued before the zero check, so the stop branch below has to
            // remove it again.
            timerHandler.postDelayed(this, 1000);
            // For example, a 10-minute timer starts at 600, so this runs after 600 ticks, about
            // ten minutes. A timer set to zero minutes goes below zero on its first tick.
            if (timerSeconds <= 0) {
                // Playback is paused only when musicApp reports the service as running; the toast
                // shows either way.
                if (musicApp.isRunning()) musicApp.getMusicService().pause();
                Toast.makeText(getContext(), R.string.paused_by_timer, Toast.LENGTH_SHORT).show();
                timerHandler.removeCallbacks(this);
            }
        }
    };


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the local countdown with this fragment. MainService was handed the time in
        // setSleepTimer, and showSleepTimerDialog resumes from MainService.timerRemaining.
        timerHandler.removeCallbacks(timerRunnable);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView registers a new receiver each time the view is made.
        getActivity().unregisterReceiver(updateReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            updateReceiver = new SettingsReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("ACTION_UPDATE_SETTING_UI");
            filter.addAction("ACTION_RESTART_APP");
            // Both actions are plain strings, matched case-insensitively in SettingsReceiver. Only
            // this app sends them, so the receiver is not exported: below API 33 a sender must
            // hold this app's own signature permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getActivity().registerReceiver(updateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else getActivity().registerReceiver(updateReceiver, filter, getActivity().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);

            // Any exception in this block is printed and the method still returns rootView, which
            // stays null if inflation itself failed.
            rootView = inflater.inflate(R.layout.setting_edge_service_transparent, container, false);
            notificationSwitch = rootView.findViewById(R.id.noti_btn_switch);
            notificationSwitch.setChecked(SettingsStore.getString(getContext(), "NOTI_SERVICE").equals("true"));
            serviceSwitch = rootView.findViewById(R.id.enable_tools);
            syncSwitches();

            // Listeners are attached only after syncSwitches, so loading the stored state does not
            // write settings back or start or stop MainService.
            serviceSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> this.onServiceSwitchChanged(buttonView, isChecked));
            notificationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> this.onNotificationSwitchChanged(buttonView, isChecked));

            musicApp = (Common) getContext().getApplicationContext();
            timerHandler = new Handler();

            mainScrollView = rootView.findViewById(R.id.main_scroll_view);
            fullScrollButton = rootView.findViewById(R.id.full_scroll);
            fullScrollButton.setOnClickListener(this);

            edgeSettingLayout = rootView.findViewById(R.id.edge_setting_layout);
            equalizerLayout = rootView.findViewById(R.id.eq_layout);
            sleepLayout = rootView.findViewById(R.id.sleep_layout);
            libraryLayout = rootView.findViewById(R.id.lib_layout);
            songCutLayout = rootView.findViewById(R.id.songcut_layout);
            recordLayout = rootView.findViewById(R.id.record_layout);
            fadeLayout = rootView.findViewById(R.id.fade_layout);
            lockLayout = rootView.findViewById(R.id.lock_layout);
            adsLayout = rootView.findViewById(R.id.ads_layout);
            // The ads row is hidden, so its onClick case runs only if something makes the row
            // visible again.
            adsLayout.setVisibility(View.GONE);
            policyLayout = rootView.findViewById(R.id.policy_layout);
            feedbackLayout = rootView.findViewById(R.id.feedback_layout);
            rateLayout = rootView.findViewById(R.id.rate_layout);
            shareLayout = rootView.findViewById(R.id.share_layout);
            problemLayout = rootView.findViewById(R.id.problem_layout);

            edgeSettingLayout.setOnClickListener(this);
            equalizerLayout.setOnClickListener(this);
            sleepLayout.setOnClickListener(this);
            libraryLayout.setOnClickListener(this);
            songCutLayout.setOnClickListener(this);
            recordLayout.setOnClickListener(this);
            fadeLayout.setOnClickListener(this);
            lockLayout.setOnClickListener(this);
            adsLayout.setOnClickListener(this);
            policyLayout.setOnClickListener(this);
            feedbackLayout.setOnClickListener(this);
            rateLayout.setOnClickListener(this);
            shareLayout.setOnClickListener(this);
            problemLayout.setOnClickListener(this);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    /**
     * Turning the switch on without overlay permission opens the permission request and flips the
     * switch back. That setChecked(false) fires this listener again with isChecked false, which
     * stores "false", stops MainService and clears the notification switch.
     */
    private void onServiceSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked && !OverlayPermissions.canDrawOverlays(getContext())) {
            requestOverlayPermission();
            serviceSwitch.setChecked(false);
            return;
        }
        if (!isChecked) {
            // Setting a switch to the value it already has does not fire its listener again, so
            // this call does not recurse.
            serviceSwitch.setChecked(false);
            SettingsStore.putString(getActivity(), "SERVICE_ON", "false");
            getActivity().stopService(new Intent(getContext(), MainService.class));
            // Unchecking the notification switch runs onNotificationSwitchChanged, which stores
            // "false" and sends the close broadcast.
            notificationSwitch.setChecked(false);
        } else {
            SettingsStore.putString(getActivity(), "SERVICE_ON", "true");
            serviceSwitch.setChecked(true);
            // If the notification switch was off, this fires its listener, which starts
            // MainService with the "NOTI_SERVICE" action before the plain start on the next line.
            notificationSwitch.setChecked(true);
            getActivity().startService(new Intent(getContext(), MainService.class));
        }
    }

    /**
     * Both branches open the overlay permission settings screen for this package with request code
     * 1993; they differ only in whether a dialog comes first.
     */
    public void requestOverlayPermission() {
        // On Android 6.0 the user is told why the permission is needed before the settings screen opens.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyle);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setTitle(getResources().getString(R.string.request_permission));
                builder.setMessage(getResources().getString(R.string.request_permission_android6));
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivityForResult(OverlayPermissions.createSettingsIntent(getContext(), getActivity().getPackageName()), 1993);
                        dialog.dismiss();
                    }
                });
                builder.create();
                builder.show();
            } catch (Exception e) {
            }
        } else {
            startActivityForResult(OverlayPermissions.createSettingsIntent(getContext(), getActivity().getPackageName()), 1993);
        }
    }


    /**
     * Turning off sends an implicit "NOTI_SERVICE" broadcast with no target component; turning on
     * sends the same action straight to MainService through startService.
     */
    private void onNotificationSwitchChanged(CompoundButton switchView, boolean isChecked) {
        if (!isChecked) {
            notificationSwitch.setChecked(false);
            SettingsStore.putString(getContext(), "NOTI_SERVICE", "false");
            Intent closeNotiIntent = new Intent();
            closeNotiIntent.setAction("NOTI_SERVICE");
            getActivity().sendBroadcast(closeNotiIntent);
        } else {
            notificationSwitch.setChecked(true);
            SettingsStore.putString(getContext(), "NOTI_SERVICE", "true");
            Intent openNotiIntent = new Intent(getContext(), MainService.class);
            openNotiIntent.setAction("NOTI_SERVICE");
            getActivity().startService(openNotiIntent);
        }
    }


    private void syncSwitches() {
        // On first use, store the default edge size, position and side.
        if (SettingsStore.getString(getContext(), "fist_time_use").equalsIgnoreCase("")) {
            SettingsStore.putString(getContext(), "fist_time_use", "false");
            SettingsStore.putInt(getContext(), "SET_EDGE_HEIGHT", 100);
            SettingsStore.putInt(getContext(), "SET_EDGE_WIDTH", 14);
            // The default position is a quarter of the screen size's y value, so a y of 2400
            // stores 600.
            SettingsStore.putInt(getContext(), "SET_EDGE_POS", ScreenUtils.getScreenSize(getContext()).y / 4);
            SettingsStore.putString(getContext(), "SET_EDGE_DIRECTION", "right");
        }
        // Any stored value other than "true", ignoring case, leaves the switch off.
        if (SettingsStore.getString(getContext(), "SERVICE_ON").equalsIgnoreCase("true"))
            serviceSwitch.setChecked(true);
        else
            serviceSwitch.setChecked(false);


        if (SettingsStore.getString(getContext(), "NOTI_SERVICE").equalsIgnoreCase("true"))
            notificationSwitch.setChecked(true);
        else
            notificationSwitch.setChecked(false);
    }

    /**
     * Shows one of two dialogs: a running countdown with a Stop button when MainService still has
     * time left, or a slider to set a new timer in minutes.
     */
    public void showSleepTimerDialog() {
        AlertDialog.Builder pauseDialog;
        if (MainService.timerRemaining > 0) {
            // Removing any queued tick before posting keeps a single runnable, so reopening the
            // dialog does not make the count fall twice a second.
            timerHandler.removeCallbacks(timerRunnable);
            timerSeconds = MainService.timerRemaining;
            timerHandler.post(timerRunnable);
            View view = getLayoutInflater().inflate(R.layout.dialog_timer, null);
            (view.findViewById(R.id.settime_layout)).setVisibility(View.GONE);
            (view.findViewById(R.id.time_count_layout)).setVisibility(View.VISIBLE);
            (view.findViewById(R.id.button_on_service)).setVisibility(View.GONE);
            // The runnable writes into this view, so the countdown shown is the one in the most
            // recently opened dialog.
            timerText = view.findViewById(R.id.text_view_timer_dialog);
            pauseDialog = new AlertDialog.Builder(getContext())
                    .setView(view)
                    .setPositiveButton(R.string.stop, (d, i) -> this.cancelSleepTimer(d, i))
                    .setNegativeButton(android.R.string.no, (d, i) -> ignoreClick(d, i));
        } else {
            View view = getLayoutInflater().inflate(R.layout.dialog_set_timer, null);

            SeekBar seekBar = view.findViewById(R.id.seekbar_set_time_sleep);
            TextView title = view.findViewById(R.id.title);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The title follows the slider only after its first change; until then it
                    // shows whatever the layout sets.
                    title.setText("Set time pause: " + progress + " min");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            pauseDialog = new AlertDialog.Builder(getContext())
                    .setView(view)
                    .setPositiveButton(R.string.ok, (d, i) -> this.setSleepTimer(seekBar, d, i))
                    .setNegativeButton(android.R.string.cancel, (d, i) -> EdgeSettingsFragment.closeDialog(d, i));
        }
        pauseDialog.show();
    }

    /**
     * Converts the chosen minutes to seconds, so a slider at 15 gives 900. The local countdown
     * starts and MainService gets the same number, so both count the same interval.
     */
    private void setSleepTimer(SeekBar seekBar, DialogInterface dialog, int id) {

        timerSeconds = seekBar.getProgress() * 60;
        timerHandler.post(timerRunnable);
        Intent pauseIntent = new Intent(getContext(), MainService.class);
        pauseIntent.setAction("SET_TIME_PAUSE");
        pauseIntent.putExtra("INTENT_SET_TIME", timerSeconds);
        getContext().startService(pauseIntent);
        dialog.dismiss();

    }


    /**
     * Stops the local countdown and sends MainService -1 in the "INTENT_SET_TIME" extra rather
     * than a seconds count.
     */
    private void cancelSleepTimer(DialogInterface dialog, int id) {
        timerHandler.removeCallbacks(timerRunnable);
        timerSeconds = 0;
        Intent pauseIntent = new Intent(getContext(), MainService.class);
        pauseIntent.setAction("SET_TIME_PAUSE");
        pauseIntent.putExtra("INTENT_SET_TIME", -1);
        getContext().startService(pauseIntent);
    }

    /**
     * Does nothing itself; an AlertDialog button click already closes the dialog.
     */
    private static void ignoreClick(DialogInterface alertDlg, int which) {
    }

    private static void closeDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * Stores the switch position in FADE_VOLUME_EFFECT, so the dialog shows the saved value when
     * it opens next.
     */
    private static void applyFadeVolume(Switch onEffect, DialogInterface dialog, int id) {
        if (onEffect.isChecked())
            Preferences.getInstance().putBoolean(PrefKey.FADE_VOLUME_EFFECT, true);
        else
            Preferences.getInstance().putBoolean(PrefKey.FADE_VOLUME_EFFECT, false);
        dialog.dismiss();
    }

    private void applyLockScreen(Switch onLock, DialogInterface dialog, int id) {
        // Showing on the lock screen needs the edge service to be running.
        if (onLock.isChecked()) {
            if (SettingsStore.getString(getContext(), "SERVICE_ON").equalsIgnoreCase("true")) {
                Preferences.getInstance().putBoolean(PrefKey.SHOW_ON_LOCK, true);
            } else {
                Preferences.getInstance().putBoolean(PrefKey.SHOW_ON_LOCK, false);
                Toast.makeText(getContext(), getResources().getString(R.string.lock_need_guide), Toast.LENGTH_LONG).show();
            }
        } else
            Preferences.getInstance().putBoolean(PrefKey.SHOW_ON_LOCK, false);
        dialog.dismiss();
    }


    /**
     * Any exception from starting the view intent, such as no app able to open it, is printed and
     * the page stays as it is.
     */
    public void openPolicy() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/privacy")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Routes each row and the scroll button by view ID; IDs with no case below are ignored.
     */
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.full_scroll:
                // Scrolls the settings page to its bottom.
                mainScrollView.fullScroll(View.FOCUS_DOWN);
                break;
            case R.id.edge_setting_layout:
                // Edge customisation opens only while the service switch is on; otherwise a toast
                // explains why it did not open.
                if (serviceSwitch.isChecked()) {
                    intent = new Intent(getContext(), EdgeCustomSetting.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else
                    Toast.makeText(getContext(), R.string.noti_open_edge_setting, Toast.LENGTH_SHORT).show();
                break;
            case R.id.eq_layout:
                intent = new Intent(getContext(), EqualizerActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case R.id.lib_layout:
                intent = new Intent(getContext(), ScanMusicLibrary.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case R.id.policy_layout:
                openPolicy();
                break;
            case R.id.sleep_layout:
                showSleepTimerDialog();
                break;
            case R.id.lock_layout:
                showLockScreenDialog();
                break;
            case R.id.fade_layout:
                showFadeVolumeDialog();
                break;
            case R.id.ads_layout:

                ((SSmusicActivity) getActivity()).showRemoveAdsDialog();

                break;
            case R.id.feedback_layout:
                // The page is also a tab of the older main screen and of the sspro main screen.
                if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).showFeedbackDialog();
                else if (getActivity() instanceof com.welvirel.tl.sspro.main.SSmusicActivity) ((com.welvirel.tl.sspro.main.SSmusicActivity) getActivity()).showFeedbackDialog();
                else ((SSmusicActivity) getActivity()).showFeedbackDialog();

                break;
            case R.id.rate_layout:
                // Each kind of host activity has its own rating dialog method, chosen here by the
                // activity's class.
                if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).showRateDialogCancelable();
                else if (getActivity() instanceof com.welvirel.tl.sspro.main.SSmusicActivity) ((com.welvirel.tl.sspro.main.SSmusicActivity) getActivity()).showRatingDialog();
                else ((SSmusicActivity) getActivity()).showRateDialog();

                break;
            case R.id.problem_layout:
                showProblemDialog();
                break;
            case R.id.share_layout:

                // Shares the store page address for this package as plain text through the system
                // chooser.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getContext().getPackageName());
                startActivity(intent);
                break;
            case R.id.songcut_layout:
                intent = new Intent(getContext(), RingdroidSelectActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case R.id.record_layout:
                intent = new Intent(getContext(), RecordActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
        }
    }

    /**
     * The switch starts from SHOW_ON_LOCK, false by default; only the OK button saves, so closing
     * the dialog another way keeps the stored value.
     */
    private void showLockScreenDialog() {
        View view = View.inflate(getContext(), R.layout.lock_screen_dialog, null);
        Switch onLock = view.findViewById(R.id.button_lock_screen);
        onLock.setChecked(Preferences.getInstance().getBoolean(PrefKey.SHOW_ON_LOCK, false));
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext())
                .setPositiveButton(R.string.ok_caps, (d, i) -> this.applyLockScreen(onLock, d, i));
        dialog.setView(view);
        dialog.create();
        dialog.show();
    }

    /**
     * Same pattern as the lock screen dialog for FADE_VOLUME_EFFECT; only OK applies the switch.
     */
    private void showFadeVolumeDialog() {
        View view = View.inflate(getContext(), R.layout.fade_volume_dialog, null);
        Switch onEffect = view.findViewById(R.id.button_fade_effect);
        onEffect.setChecked(Preferences.getInstance().getBoolean(PrefKey.FADE_VOLUME_EFFECT, false));
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext())
                .setPositiveButton(R.string.ok_caps, (d, i) -> EdgeSettingsFragment.applyFadeVolume(onEffect, d, i));
        dialog.setView(view);
        dialog.create();
        dialog.show();
    }

    /**
     * Shows a fixed help layout with one button that closes it.
     */
    private void showProblemDialog() {
        View view = View.inflate(getContext(), R.layout.common_problem_dialog, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext())
                .setPositiveButton("Ok", (d, i) -> EdgeSettingsFragment.closeDialog(d, i));
        dialog.setView(view);
        dialog.create();
        dialog.show();
    }

    /**
     * Inner class so it can reach the switches and the host activity; registered in onCreateView
     * for the two actions filtered there.
     */
    class SettingsReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (action != null && action.equalsIgnoreCase("ACTION_UPDATE_SETTING_UI")) {
                    // If the stored value differs from the switch, setChecked fires the switch
                    // listener, which writes the setting again and starts or stops MainService.
                    if (SettingsStore.getString(getContext(), "SERVICE_ON").equalsIgnoreCase("true"))
                        serviceSwitch.setChecked(true);
                    else
                        serviceSwitch.setChecked(false);

                    if (SettingsStore.getString(getContext(), "NOTI_SERVICE").equalsIgnoreCase("true"))
                        notificationSwitch.setChecked(true);
                    else
                        notificationSwitch.setChecked(false);
                } else if (action != null && action.equalsIgnoreCase("ACTION_RESTART_APP")) {
                    // Relaunch the app from its launcher entry and close the current activity.
                    Preferences.getInstance().putBoolean(PrefKey.FIRST_LAUNCH, true);
                    // The launcher intent comes from the package manager for this package name;
                    // any exception from here on is printed by the catch below.
                    Intent restartIntent = getActivity().getBaseContext().getPackageManager().getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
                    restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    // NO_HISTORY keeps the relaunched activity out of the back stack once the user
                    // leaves it.
                    restartIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    // The current activity finishes first, then the receiver's own context starts
                    // the new task.
                    getActivity().finish();
                    context.startActivity(restartIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
