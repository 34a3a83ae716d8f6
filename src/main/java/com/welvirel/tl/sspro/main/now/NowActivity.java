/*
 * Drives the full-screen now-playing screen. It reads the current song from the music service when
 * one is running; otherwise it uses the library queue and the saved preferences. From that it
 * shows the title, artist, cover, blurred background, position, and the repeat, shuffle and
 * favorite state. Shuffle, repeat and favorite changes are written to Preferences and then
 * announced to MainService with intents. A broadcast receiver, registered between onStart and
 * onStop, brings track, play-state and mode changes back in. One Handler created in onCreate
 * carries the one-second progress ticker, the sleep-timer countdown, the seek indicator fade and
 * the two background cross-fade runnables.
 */
package com.welvirel.tl.sspro.main.now;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.appcompat.widget.SwitchCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welvirel.tl.sspro.main.ActivityCommon;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.sspro.music.DialogWelvirel;
import com.welvirel.tl.sspro.music.R;
import com.welvirel.tl.ss.music.album.AlbumActivity;
import com.welvirel.tl.ss.music.animations.ViewScaleAnimation;
import com.welvirel.tl.sspro.music.artists.ArtistAdapter;
import com.welvirel.tl.sspro.music.dialogs.QueueBottomSheet;
import com.welvirel.tl.sspro.music.edge.monetization.ads.AdBanner;
import com.welvirel.tl.ss.music.edge.model.BitmapBlur;
import com.welvirel.tl.ss.music.edge.model.ButtonActions;
import com.welvirel.tl.ss.music.edge.model.EaseInterpolator;
import com.welvirel.tl.ss.music.edge.service.MainService;
import com.welvirel.tl.ss.music.support.screen.ScreenUtils;
import com.welvirel.tl.ss.music.equalizer.EqualizerActivity;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.util.MediaUtils;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.ss.music.utils.Preferences.PrefKey;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Serves as the click listener only for the queue button and the back button; every other control
 * gets its own listener in onCreate.
 */
public class NowActivity extends AppCompatActivity implements View.OnClickListener {

	private ImageView shuffleView, repeatView;
	/**
	 * Seconds left on the sleep timer as this screen counts them. It is set from the dialog slider
	 * (minutes times 60) or from MainService.timerRemaining, goes down by one per tick, and is
	 * reset to 0 on cancel.
	 */
	private int timerSeconds;
	/**
	 * Applied to the decor view in onCreate to keep the layout stable under immersive system bars
	 * and to request a light navigation bar.
	 */
	final int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
	private Handler handler;
	private Song currentSong;
	private Common app;
	private ImageView bgMainView, bgSubView;
	/**
	 * Chooses which runnable toggleBackground posts next: true posts showBgRunnable, false posts
	 * hideBgRunnable. It flips on every call, so covers alternate between the two image layers.
	 */
	private boolean bgToggle = true;
	/**
	 * True until the first background has been drawn. The first cover goes onto bgSubView with no
	 * fade-in. A missing cover also clears the flag, so the next cover fades in normally.
	 */
	private boolean bgInitial = true;
	/**
	 * Blurred cover last produced by loadSongInfo, or null when none could be decoded. Both
	 * background runnables read it, and it is handed to the queue sheet.
	 */
	private Bitmap coverBitmap;
	private TextView currentTimeText;
	private TextView sleepTimerText;
	private TextView totalTimeText;
	private CardView seekIndicatorCard;
	private TextView seekIndicatorText;
	private ImageView playPauseView;
	private ImageView nextView;
	private ImageView previousView;
	private ImageView favoriteView;
	private TextView titleText, artistText;
	/**
	 * Album id whose header and background are currently shown. Each new song's albumId is
	 * compared with it so that the same album is not reloaded.
	 */
	private long lastAlbumId;
	/**
	 * Filled only on the not-running path of loadSongInfo, from the library queue.
	 */
	private ArrayList<Song> songQueue;
	/**
	 * Set once in onCreate: the service queue when the service is running, otherwise the library
	 * queue.
	 */
	public ArrayList<Song> queue;
	ImageView albumArtView, queueView;
	/**
	 * Null until the queue button is first tapped, which is why the receiver checks it before
	 * refreshing the sheet's list.
	 */
	private QueueBottomSheet queueSheet;
	private SeekBar progressBar;
	private ImageView overflowView;
	private PopupMenu overflowMenu;
	private ImageView eqView;
	private ImageView sleepView;
	/**
	 * Initialized in onStart and asked to load an ad on every back press.
	 */
	private AdBanner adBanner = new AdBanner();

	/**
	 * Has the DialogInterface.OnClickListener shape so both sleep-timer dialogs can use it as
	 * their negative-button action.
	 */
	private static void dismissDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	/**
	 * Gives a view a press animation: it scales to 1.2 in 70 ms on touch down and back to 1 in 400
	 * ms on release. On release it also runs the action chosen by the view's id: the favorite
	 * toggle, the sleep timer dialog or the equalizer. The listener returns true for every event,
	 * so the view's own click handling never receives them and these actions are reached only from
	 * here.
	 */
	private void bindTouchFeedback(View target) {
		final Interpolator interpolator = new EaseInterpolator();

		target.setOnTouchListener(new View.OnTouchListener() {
			long downTime;
			private float downX, downY;
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				switch (motionEvent.getAction()) {
					case MotionEvent.ACTION_DOWN:
						downTime = System.currentTimeMillis();
						downX = motionEvent.getX();
						downY = motionEvent.getY();
						view.animate().scaleX(1.2f).scaleY(1.2f).setDuration(70).setInterpolator(interpolator);
						break;
					case MotionEvent.ACTION_UP:
						view.animate().scaleX(1f).scaleY(1f).setDuration(400).setInterpolator(interpolator);
						switch (view.getId()) {
							case R.id.favorite_song:
								boolean favoriteAdded = false;

								try {
									// The library toggles the song first, and isFavorite is then
									// asked again. That way the icon and the flag sent to
									// MainService both follow the stored result.
									app.getMusicLibrary().toggleFavorite(app.getMusicService().getCurrentSong());

									if (app.getMusicLibrary().isFavorite(app.getMusicService().getCurrentSong().id)) {

										favoriteView.setImageResource(R.drawable.favorite_no);
										favoriteAdded = true;
									} else {
										favoriteView.setImageResource(R.drawable.favorite_yes);
										favoriteAdded = false;
									}

									// MainService receives the new state in the is_love extra so
									// its own UI can follow.
									Intent favoriteIntent = new Intent(getApplicationContext(), MainService.class);
									favoriteIntent.setAction("UPDATE_FAVORITE_UI");
									favoriteIntent.putExtra("is_love", favoriteAdded);
									startService(favoriteIntent);
								} catch (Exception e) {
									e.printStackTrace();
								}
								break;
							case R.id.now_sleep:
								showSleepTimerDialog();
								break;
							case R.id.now_eq:
								Intent equIntent = new Intent(getApplicationContext(), EqualizerActivity.class);
								startActivity(equIntent);
								break;
						}
						break;
				}
				return true;
			}

		});
	}

	/**
	 * Handles the repeat-count switch. Turning it off clears NEED_COUNT, stores repeat mode 0,
	 * redraws the repeat icon and tells MainService to refresh. It then fades the label out over
	 * 500 ms. Turning the switch on changes nothing.
	 */
	private void onRepeatSwitchChanged(final LinearLayout repeatLayout, CompoundButton buttonView, boolean isChecked) {
		if (!isChecked) {
			Preferences.getInstance().putBoolean(PrefKey.NEED_COUNT, false);
			Preferences.getInstance().putInt(PrefKey.REPEAT_MODE, 0);
			updateRepeatIcon();
			Intent uiUpdateIntent = new Intent(getApplicationContext(), MainService.class);
			uiUpdateIntent.setAction("UP_DATE_SV_UI");
			startService(uiUpdateIntent);
			// GONE is set only when the fade ends, so the fade stays visible. updateRepeatLabel
			// resets alpha to 1 before it shows the row again.
			repeatLayout.animate().alpha(0f).setDuration(500).setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					repeatLayout.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}
			});
		}
	}

	/**
	 * Converts the slider's minutes to seconds, for example 15 minutes gives 900. It starts the
	 * local countdown and sends the same number of seconds to MainService with SET_TIME_PAUSE.
	 */
	private void setSleepTimer(SeekBar seekbar, DialogInterface dialog, int which) {
		timerSeconds = seekbar.getProgress() * 60;
		handler.post(sleepTimerRunnable);
		Intent timerIntent = new Intent(this, MainService.class);
		timerIntent.setAction("SET_TIME_PAUSE");
		timerIntent.putExtra("INTENT_SET_TIME", timerSeconds);
		startService(timerIntent);
		dialog.dismiss();
	}

	/**
	 * Cycles the repeat mode 0 → 1 → 2 → 0. Mode 3, labelled Repeat AB, returns to 0 after the
	 * running service clears its A-B repeat. Leaving mode 2 also sends ACTION_TURNOFF_LOOP
	 * straight to MusicService. A stored mode outside 0 to 3 is left as it is.
	 */
	private void onRepeatButtonClick(View v) {

		Preferences.getInstance().putBoolean(PrefKey.NEED_COUNT, false);
		// NEED_COUNT has just been cleared, so this call always hides the count row.
		updateRepeatLabel();

		switch (Preferences.getInstance().getInt(PrefKey.REPEAT_MODE, 0)) {
			case 0:
				Preferences.getInstance().putInt(PrefKey.REPEAT_MODE, 1);
				break;
			case 1:
				Preferences.getInstance().putInt(PrefKey.REPEAT_MODE, 2);
				break;
			case 2:
				Preferences.getInstance().putInt(PrefKey.REPEAT_MODE, 0);
				final Intent loopOffIntent = new Intent(getApplicationContext(), MusicService.class);
				loopOffIntent.setAction(MusicService.ACTION_TURNOFF_LOOP);
				startService(loopOffIntent);
				break;
			case 3:
				if (app.isRunning())
					app.getMusicService().clearAbRepeat();
				Preferences.getInstance().putInt(PrefKey.REPEAT_MODE, 0);
				break;
		}

		// The icon and MainService are updated only after the new mode is stored, so both read the
		// new value.
		updateRepeatIcon();
		final Intent uiUpdateIntent = new Intent(getApplicationContext(), MainService.class);
		uiUpdateIntent.setAction("UP_DATE_SV_UI");
		startService(uiUpdateIntent);
	}

	/**
	 * Stops the local countdown, sets it to 0 and sends -1 to MainService under the same action
	 * used to set the timer. The set path only ever sends 0 or more seconds, so -1 is a distinct
	 * value. No dismiss call is needed because an AlertDialog button closes the dialog on its own.
	 */
	private void cancelSleepTimer(DialogInterface dialog, int which) {
		handler.removeCallbacks(sleepTimerRunnable);
		timerSeconds = 0;
		Intent timerIntent = new Intent(this, MainService.class);
		timerIntent.setAction("SET_TIME_PAUSE");
		timerIntent.putExtra("INTENT_SET_TIME", -1);
		startService(timerIntent);
	}

	/**
	 * Registered in onStart and unregistered in onStop, so broadcasts sent while the screen is
	 * stopped are lost and onResume rebuilds the view instead. The extras choose one branch.
	 * JUST_UPDATE_UI resets progress for a new track and restarts the ticker. EXTRA_PLAY_PAUSE
	 * only syncs the play icon and the ticker. UP_DATE_NOWACTIVITY_UI only redraws the modes. Only
	 * the first branch, and intents carrying none of these extras, go on to loadSongInfo.
	 */
	BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				if (intent.hasExtra("JUST_UPDATE_UI")) {
					try {
						// The duration is in milliseconds and the bar counts seconds, so 245300 ms
						// gives a max of 245.
						progressBar.setMax(app.getMusicService().getMediaPlayer().getDuration() / 1000);
						progressBar.setProgress(0);
						totalTimeText.setText(Common.formatDuration(app.getMusicService().getMediaPlayer().getDuration()));
						if (queueSheet != null)
							queueSheet.getAdapter().notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
					handler.post(progressTicker);
					playPauseView.setImageResource(R.drawable.music_pause);
					if (app.isRunning())
						app.getMusicService().getMediaPlayer().seekTo(0);
					loadAlbumArt();
					updateFavoriteIcon();
				} else if (intent.hasExtra(MusicService.EXTRA_PLAY_PAUSE)) {
					if (app.isRunning()) {
						if (app.getMusicService().isPlaying()) {
							playPauseView.setImageResource(R.drawable.music_pause);
							handler.post(progressTicker);
						} else {
							playPauseView.setImageResource(R.drawable.music_play);
							handler.removeCallbacks(progressTicker);
						}
					}
					return;
				} else if (intent.hasExtra("UP_DATE_NOWACTIVITY_UI")) {
					updateRepeatIcon();
					updateShuffleIcon();
					updateRepeatLabel();
					return;
				}
				loadSongInfo();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Brings bgSubView in on top of bgMainView. With no cover it shows the main color and fades
	 * in. The very first cover is shown at once with no animation. Later covers replace the image
	 * and fade in.
	 */
	Runnable showBgRunnable = new Runnable() {
		@Override
		public void run() {
			if (coverBitmap == null) {
				bgInitial = false;
				bgSubView.setImageDrawable(null);
				bgSubView.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.main_color_ss));
			} else {

				if (bgInitial) {
					bgInitial = false;
					bgSubView.setImageBitmap(coverBitmap);
					bgSubView.setVisibility(View.VISIBLE);
					return;
				} else {
					bgSubView.clearColorFilter();
					bgSubView.setImageBitmap(coverBitmap);
				}
			}
			// Reached with no cover, or with a cover after the first one; both cases show the
			// layer and fade it in.
			bgSubView.setVisibility(View.VISIBLE);
			Animation fadeInBgAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_bg_main);
			bgSubView.startAnimation(fadeInBgAnimation);
		}
	};

	/**
	 * Puts the new cover, or the main color, on bgMainView underneath. It then fades bgSubView out
	 * and makes it INVISIBLE when the animation ends, revealing bgMainView. Together with
	 * showBgRunnable, each new cover is either faded in on top or revealed underneath.
	 */
	Runnable hideBgRunnable = new Runnable() {

		@Override
		public void run() {
			if (coverBitmap == null) {
				bgInitial = false;
				bgMainView.setImageDrawable(null);
				bgMainView.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.main_color_ss));
				Animation fadeOutBgAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_bg_main);
				fadeOutBgAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						bgSubView.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				bgSubView.startAnimation(fadeOutBgAnimation);
			} else {
				bgMainView.clearColorFilter();
				bgMainView.setImageBitmap(coverBitmap);
				Animation fadeOutBgAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_bg_main);
				fadeOutBgAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						bgSubView.setVisibility(View.INVISIBLE);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				try {
					bgSubView.startAnimation(fadeOutBgAnimation);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Reads the current song straight from the service, so it expects a running service with a
	 * current song. The Picasso load that has a callback puts def1 in the view when the album art
	 * cannot be loaded.
	 */
	private void loadAlbumArt() {

		currentSong = app.getMusicService().getCurrentSong();

		final Uri albumArtUri = MediaUtils.getAlbumArtUri(currentSong.albumId);
		Picasso.get().load(albumArtUri).into(albumArtView);
		try {
			Picasso.get().load(albumArtUri).into(albumArtView, new com.squareup.picasso.Callback() {
				@Override
				public void onSuccess() {
				}

				@Override
				public void onError(Exception e) {
					albumArtView.setImageResource(R.drawable.def1);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any shuffle mode other than 0 shows the "on" icon.
	 */
	private void updateShuffleIcon() {

		int shuffleMode = Preferences.getInstance().getInt(PrefKey.SHUFFLE_MODE, 0);

		if (shuffleMode == 0)
			shuffleView.setImageResource(R.drawable.shuffle_all_icon);
		 else
			shuffleView.setImageResource(R.drawable.now_shuff_on);
	}
	
	/**
	 * Redraws the mode icons, repeat label and favorite icon. It then sets both time texts from
	 * the saved values in milliseconds, with the bar in whole seconds: 183999 ms gives 183. This
	 * lets the screen show a position even when no service is running.
	 */
	private void refreshUiFromPrefs() {
		updateRepeatIcon();
		updateShuffleIcon();
		updateRepeatLabel();
		updateFavoriteIcon();
		totalTimeText.setText(Common.formatDuration(Preferences.getInstance().getInt(PrefKey.SONG_TOTAL_SEEK_DURATION, 0)));
		currentTimeText.setText(Common.formatDuration(Preferences.getInstance().getInt(PrefKey.SONG_CURRENT_SEEK_DURATION, 0)));
		progressBar.setMax(Preferences.getInstance().getInt(PrefKey.SONG_TOTAL_SEEK_DURATION, 0) / 1000);
		progressBar.setProgress(Preferences.getInstance().getInt(PrefKey.SONG_CURRENT_SEEK_DURATION, 0) / 1000);
	}

	/**
	 * Only a NullPointerException is caught, as happens when no service or current song is
	 * available. Any other exception goes to the caller.
	 */
	private void updateFavoriteIcon() {
		try {
			if (app.getMusicLibrary().isFavorite(app.getMusicService().getCurrentSong().id)) {
				favoriteView.setImageResource(R.drawable.favorite_no);
			} else {
				favoriteView.setImageResource(R.drawable.favorite_yes);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs a ViewScaleAnimation on the seek indicator card with the arguments 300L, 0.9f and 0f.
	 * It is posted one second after a drag ends; the next drag's start cancels a pending run and
	 * shows the card again.
	 */
	private void fadeOutIndicator() {
		new ViewScaleAnimation(seekIndicatorCard, 300L, 0.9f, 0f, null).start();
	}

	/**
	 * Has two paths. With the service running, it takes the current song from the service; if the
	 * album changed, it sets title and artist at once and blurs the cover on a background task.
	 * Without the service, the task itself reads the library queue and the saved position, and
	 * title and artist are set after it finishes. On both paths the result becomes coverBitmap,
	 * null on failure, and toggleBackground runs. On the second path this happens even for the
	 * same album, so the layers still swap, showing the same cover.
	 */
	@SuppressLint ("StaticFieldLeak")
    public void loadSongInfo() {
		 
		if (app.isRunning()) {
			
			currentSong = app.getMusicService().getCurrentSong();
			
			// The header text and blurred background reload only when the current song's albumId
			// differs from lastAlbumId.
			if (currentSong != null && lastAlbumId != currentSong.albumId) {

				lastAlbumId = currentSong.albumId;

				titleText.setText(currentSong.title);
				artistText.setText(currentSong.artist);
				
				 // The task reads the currentSong field when it runs, not when it is created, so a
				 // song change in between blurs the newer song's cover. The scale and radius are
				 // passed to BitmapBlur.blur.
				 new AsyncTask<Void, Void, Bitmap>() {
				     int radius = 3;
					 float scale = 0.04f;
				     
				    protected Bitmap loadBitmap(Void... params) {
							Uri albumArtUri = MediaUtils.getAlbumArtUri(currentSong.albumId);
	
							Bitmap bitmap = null;
							try {
								// Any decode or blur failure leaves the result null, and the
								// background then falls back to the main color.
								bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), albumArtUri);
								bitmap = BitmapBlur.blur(bitmap, scale, radius);
							} catch (Exception e) {
								e.printStackTrace();
							   bitmap = null;
							}
							return bitmap;
						}

					protected void applyBitmap(Bitmap param) {
				            super.onPostExecute(param);
				            coverBitmap = param;
							 toggleBackground();
				        }

				        @Override
				        protected Bitmap doInBackground(Void... voids) {
				            return loadBitmap(voids);
				        }

				        @Override
				        protected void onPostExecute(Bitmap param) {
				            applyBitmap(param);
				        }
				}.execute();
			 
			}

		} else {

			try {
				new AsyncTask<Void, Void, Bitmap>() {
					int radius = 3;
					float scale = 0.04f;
					int songPosition;
				    
					protected Bitmap loadBitmap(Void... params) {

						try {
							songQueue = app.getMusicLibrary().getQueue();
							songPosition = Preferences.getInstance().getInt(PrefKey.CURRENT_SONG_POSITION, 0);
							// A saved position outside the queue throws. The exception is caught
							// below and the task yields null.
							currentSong = songQueue.get(songPosition);
							
							if (lastAlbumId != currentSong.albumId) {

							// lastAlbumId is updated here on the worker thread, before the blur is
							// done.
							lastAlbumId = currentSong.albumId;
							Uri albumArtUri = MediaUtils.getAlbumArtUri(currentSong.albumId);
							Bitmap bitmap = null;
							
							bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), albumArtUri);
							bitmap = BitmapBlur.blur(bitmap, scale, radius);
							
							return bitmap;
							}
							// The same album keeps the cover already shown.
							return coverBitmap;
						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}

					protected void applyBitmap(Bitmap param) {
						super.onPostExecute(param);
						// Views may only be touched on the main thread
						if (currentSong != null) {
							titleText.setText(currentSong.title);
							artistText.setText(currentSong.artist);
						}
						coverBitmap = param;
						toggleBackground();
						
					}

					@Override
					protected Bitmap doInBackground(Void... voids) {
						return loadBitmap(voids);
					}

					@Override
					protected void onPostExecute(Bitmap param) {
						applyBitmap(param);
					}
				}.execute();

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Once a second it reads the player position in milliseconds, moves the bar in whole seconds
	 * and updates the clock text, then posts itself again: 61500 ms gives progress 61. An
	 * exception ends the chain because the repost comes after the reads. The ticker is removed on
	 * pause signals, in onResume when nothing is playing, and in onDestroy.
	 */
	public Runnable progressTicker = new Runnable() {
		public void run() {

			long currentPosition;
			int seconds, currentMillis;

			try {

				currentPosition = app.getMusicService().getMediaPlayer().getCurrentPosition();
				Log.d("currentPosition", " = " + currentPosition);

				currentMillis = (int) currentPosition;
				seconds = currentMillis / 1000;

				progressBar.setProgress(seconds);
				currentTimeText.setText(Common.formatDuration((int) currentPosition));
				handler.postDelayed(this, 1000);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private Runnable hideIndicatorRunnable = () -> fadeOutIndicator();

	/**
	 * Every progress change, from a drag or from the ticker, resets the max from the player's
	 * duration while the service reports prepared. The indicator text follows only user drags and
	 * converts seconds back to milliseconds: 90 gives 90000.
	 */
	SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			try {
				if (app.getMusicService().isPrepared()) {
					seekBar.setMax(app.getMusicService().getMediaPlayer().getDuration() / 1000);
					if (fromUser) {
						seekIndicatorText.setText(Common.formatDuration(seekBar.getProgress() * 1000));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Cancels a pending fade left by the previous drag so the card stays visible while
			// dragging.
			handler.removeCallbacks(hideIndicatorRunnable);
			seekIndicatorCard.setVisibility(View.VISIBLE);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// With a running service the player seeks at once. Without one, the position is only
			// saved in milliseconds, where refreshUiFromPrefs reads it.
			int seekPos = seekBar.getProgress();
			if (app.isRunning()) {
				app.getMusicService().getMediaPlayer().seekTo(seekPos * 1000);
			} else {
				Preferences.getInstance().putInt(PrefKey.SONG_CURRENT_SEEK_DURATION, seekPos * 1000);
				currentTimeText.setText(Common.formatDuration(progressBar.getProgress() * 1000));
			}
			handler.postDelayed(hideIndicatorRunnable, 1000);
		}
	};

	/**
	 * Modes 2 and 3 share the repeat-one icon. A mode outside 0 to 3 leaves the icon unchanged.
	 */
	public void updateRepeatIcon() {
		
		if (Preferences.getInstance().getInt(PrefKey.REPEAT_MODE, 0) == 0)
			repeatView.setImageResource(R.drawable.now_repeat);
		else if (Preferences.getInstance().getInt(PrefKey.REPEAT_MODE, 0) == 2)
			repeatView.setImageResource(R.drawable.now_repeat_one);
		else if (Preferences.getInstance().getInt(PrefKey.REPEAT_MODE, 0) == 1)
			repeatView.setImageResource(R.drawable.now_repeat_on);
		else if (Preferences.getInstance().getInt(PrefKey.REPEAT_MODE, 0) == 3)
			repeatView.setImageResource(R.drawable.now_repeat_one);
	}

	/**
	 * Switches SHUFFLE_MODE from 0 to 1, or from any other value back to 0. The service queue is
	 * shuffled or restored only while the service runs, but the preference is written either way.
	 */
	View.OnClickListener shuffleClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (Preferences.getInstance().getInt(PrefKey.SHUFFLE_MODE, 0) == 0) {
				if (app.isRunning()) {
					app.getMusicService().shuffleSongs();
				}
				Preferences.getInstance().putInt(PrefKey.SHUFFLE_MODE, 1);
			} else {
				if (app.isRunning()) {
					app.getMusicService().unshuffleSongs();
				}
				Preferences.getInstance().putInt(PrefKey.SHUFFLE_MODE, 0);
			}

			updateShuffleIcon();
			Intent uiUpdateIntent = new Intent(getApplicationContext(), MainService.class);
			uiUpdateIntent.setAction("UP_DATE_SV_UI");
			startService(uiUpdateIntent);
		}
	};

	View.OnClickListener repeatClickListener = v -> onRepeatButtonClick(v);

	/**
	 * Also reached from the vertical swipe set up in onCreate, so that path loads an ad too.
	 */
	@Override
	public void onBackPressed() {
        adBanner.loadAd();
	    super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.now_list:
				// Each tap creates a new sheet, built with the current blurred cover, which may be
				// null.
				queueSheet = new QueueBottomSheet(coverBitmap);
				queueSheet.show(getSupportFragmentManager(), "BOTTOM_SHEET");
				break;
			case R.id.back_button:
				finish();
				break;
		}
	}

	/**
	 * Order matters here. The window flags come before setContentView, and app and handler are set
	 * before anything posts or reads them. The shared-element transition is postponed until
	 * Picasso finishes loading the passed image, whether it succeeds or fails.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets the window lay out past the screen's decor areas, which is why the header margin
		// below adds the navigation bar height.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(uiFlags);
		setContentView(R.layout.activity_now_ssms);
	
		app = (Common) getApplicationContext();
		handler = new Handler();

		queue = app.isRunning() ? app.getMusicService().getQueue() : app.getMusicLibrary().getQueue();

		bgMainView = findViewById(R.id.bg_main);
		bgSubView = findViewById(R.id.bg_sub);
		// songinfo 
		titleText = findViewById(R.id.song_name);
		artistText = findViewById(R.id.sub_name);
	
	    // Adaptation size of main info
		ConstraintLayout headerParent = findViewById(R.id.now_playing_controls_header_parent);
    	int offset = 0;
    	int navigationBarHeight = ScreenUtils.getNavigationBarHeight(this);
    	ConstraintLayout.LayoutParams headerParams = (ConstraintLayout.LayoutParams) headerParent.getLayoutParams();
    	headerParams.setMargins(offset, offset, offset, navigationBarHeight);
    	headerParent.setLayoutParams(headerParams);
    	
		// Adaptation size of Image Card
    	int cardSize, width;
    	// The card is half the screen height minus 100 dp, capped at the screen width minus 100 dp
    	// and raised to at least 200 dp. Example: a 1080 by 2340 px screen at 2.75 px per dp gives
    	// 1170 − 275 = 895, the cap is 1080 − 275 = 805, so the square card is 805 px.
    	cardSize = ScreenUtils.getScreenSize(getApplicationContext()).y / 2 - ScreenUtils.dpToPx(getApplicationContext(), 100.0f);
    	width = ScreenUtils.getScreenSize(getApplicationContext()).x - ScreenUtils.dpToPx(getApplicationContext(), 100.0f);

    	if (cardSize > width)
			cardSize = width;
    	if (cardSize < ScreenUtils.dpToPx(getApplicationContext(), 200.0f))
    	    cardSize = ScreenUtils.dpToPx(getApplicationContext(), 200.0f);
			
		View cardView = findViewById(R.id.card_img);
		ConstraintLayout.LayoutParams cardParams = (ConstraintLayout.LayoutParams) cardView.getLayoutParams();
		
		cardParams.width = cardSize;
		cardParams.height = cardSize;
			
		cardView.setLayoutParams(cardParams);
    				
		albumArtView = findViewById(R.id.img_song);
		
		try {

			// Holds the shared-element transition until the image is in place; both Picasso
			// callbacks below resume it.
			supportPostponeEnterTransition();

			// The extras come from the launching screen: the image uri, song name, artist and,
			// from Lollipop on, the transition name shared with that screen's image view.
			Bundle extras = getIntent().getExtras();
			
			String imageUri = extras.getString("EXTRA_IMAGE_URI");
			titleText.setText(extras.getString("EXTRA_SONG_NAME"));
			artistText.setText(extras.getString("EXTRA_ARTIST"));
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				String imgTransitionName = extras.getString("EXTRA_IMAGE_TRANSITION_NAME");
				albumArtView.setTransitionName(imgTransitionName);
			}


			Picasso.get().load(imageUri).noFade().into(albumArtView, new com.squareup.picasso.Callback() {

				@Override
				public void onSuccess() {
					supportStartPostponedEnterTransition();
				}

				@Override
				public void onError(Exception e) {
					// On error the def2 drawable is loaded instead, before the transition resumes.
					Picasso.get().load(R.drawable.def2).noFade().into(albumArtView);
					supportStartPostponedEnterTransition();
				}
				
			});

		} catch (Exception e) {
			e.printStackTrace();
		}	
		
		queueView = findViewById(R.id.now_list);
		queueView.setOnClickListener(this);

		playPauseView = findViewById(R.id.playPauseButton);
		nextView = findViewById(R.id.nextButton);
		previousView = findViewById(R.id.previousButton);
		shuffleView = findViewById(R.id.shuffleButton);
		repeatView = findViewById(R.id.repeatButton);

        shuffleView.setOnClickListener(shuffleClickListener);
		repeatView.setOnClickListener(repeatClickListener);

		ButtonActions.bindAction(nextView, this, "next");
		ButtonActions.bindAction(previousView, this, "previous");
		ButtonActions.bindAction(playPauseView, this, "playpause");

		seekIndicatorCard = findViewById(R.id.seekbarIndicatorParent);
		seekIndicatorText = findViewById(R.id.seekbarIndicatorText);
		progressBar = findViewById(R.id.nowPlayingSeekBar);
		progressBar.setOnSeekBarChangeListener(seekListener);

		currentTimeText = findViewById(R.id.duration_text_now);
		totalTimeText = findViewById(R.id.duration_text_now_sum);
        favoriteView = findViewById(R.id.favorite_song);
		sleepView = findViewById(R.id.now_sleep);
		eqView = findViewById(R.id.now_eq);
		bindTouchFeedback(favoriteView);
		bindTouchFeedback(sleepView);
		bindTouchFeedback(eqView);

		overflowView = findViewById(R.id.now_playing_overflow_icon);
		overflowView.setOnClickListener(overflowClickListener);
		// Anchors the overflow menu to the icon, aligned to the right.
		overflowMenu = new PopupMenu(this, overflowView, Gravity.RIGHT);
		overflowMenu.getMenuInflater().inflate(R.menu.now_playing_overflow_menu, overflowMenu.getMenu());
		overflowMenu.setOnMenuItemClickListener(overflowItemListener);

		// A vertical swipe on the touch area closes the screen
		findViewById(R.id.set_touch).setOnTouchListener(new View.OnTouchListener() {
			float downY, upY;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						 downY = event.getY();
						break;
					case MotionEvent.ACTION_UP:
						 upY = event.getY();
						// Either direction counts because the absolute difference is used. The
						// threshold is 60 dp, which is 165 px at 2.75 px per dp.
						if (Math.abs(upY - downY) > ScreenUtils.dpToPx(getApplicationContext(), 60.0f))
							onBackPressed();
						break;
				}
				return true;
			}
		});
	}

	/**
	 * The album and artist items read currentSong. If it has not been set yet, the resulting
	 * exception is caught by the outer try and only logged.
	 */
	private PopupMenu.OnMenuItemClickListener overflowItemListener = new PopupMenu.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {

		try {

			switch (item.getItemId()) {
				case R.id.go_to_this_album:
					Intent albumIntent = new Intent(getApplicationContext(), AlbumActivity.class);
					albumIntent.putExtra("EXTRA_ALBUM_ID", currentSong.albumId);
					albumIntent.putExtra("EXTRA_ALBUM_NAME", currentSong.albumName);
					albumIntent.putExtra("EXTRA_ALBUM_ARTIST", currentSong.artist);
					// AlbumActivity receives the album art uri as a string along with the album
					// id, name and artist.
					albumIntent.putExtra("EXTRA_IMAGE_URI", MediaUtils.getAlbumArtUri(currentSong.albumId).toString());
					albumIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(albumIntent);

					return false;
				case R.id.go_to_this_artist:
					Intent intent;

					intent = new Intent(getApplicationContext(), ActivityCommon.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					intent.putExtra("TITLE_FRAGMENT", currentSong.artist);

					// ActivityCommon receives ArtistAdapter.TAG as the caller and the artist id as
					// a string.
					intent.putExtra("CALL_FROM_CLASS", ArtistAdapter.TAG);
					intent.putExtra("ADAPTER_VALUE", String.valueOf(currentSong.artistId));

					startActivity(intent);
					return false;
				case R.id.custom_repeat:
					try {
						// The A-B repeat dialog opens only with a running service; otherwise a
						// toast asks the user to start playback.
						if (app.isRunning()) {
						FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
						DialogWelvirel.CustomRepeatDialog dialog = new DialogWelvirel.CustomRepeatDialog();
						dialog.show(fragmentTransaction, "repeatCustomDialog");
					} else {
						Toast.makeText(getApplicationContext(), R.string.start_playback_to_activate_ab_repeat, Toast.LENGTH_SHORT).show();
					}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
		}
	};

	private View.OnClickListener overflowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			overflowMenu.show();
		}
	};

	/**
	 * Posted by setSleepTimer and by showSleepTimerDialog. cancelSleepTimer, showSleepTimerDialog
	 * (before it reposts) and onDestroy remove it.
	 */
	private Runnable sleepTimerRunnable = new Runnable() {
		@Override
		public void run() {
			// Each tick counts down, shows the remaining time if the countdown dialog is open, and
			// re-posts. At zero, or below it for a timer of zero minutes, it pauses playback and
			// removes the tick it just posted, ending the loop.
			timerSeconds--;
			if (sleepTimerText != null)
				sleepTimerText.setText(MediaUtils.formatTime(getApplicationContext(), timerSeconds));

			handler.postDelayed(this, 1000);
			if (timerSeconds <= 0) {
				// pause is called only with a running service, but the toast shows in either case.
				if (app.isRunning())
					app.getAppCache().pause();
				Toast.makeText(getApplicationContext(), R.string.paused_by_timer, Toast.LENGTH_SHORT).show();
				handler.removeCallbacks(this);
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The sleep countdown and the progress ticker stop with the screen.
		handler.removeCallbacks(sleepTimerRunnable);
		handler.removeCallbacks(progressTicker);
	}

	/**
	 * Runs after onStart has registered the receiver and rebuilds from current state whatever the
	 * receiver missed while stopped. A playing service starts the ticker; otherwise the ticker is
	 * removed and the play icon shown. refreshUiFromPrefs then sets the times from saved values in
	 * both cases. When playing, the ticker's first run replaces the current time with the
	 * player's.
	 */
	@Override
	protected void onResume() {
		super.onResume(); 
		loadSongInfo();
		
		if (app.isRunning()) {
			if (app.getMusicService().isPlaying()) {
				playPauseView.setImageResource(R.drawable.music_pause);
				handler.post(progressTicker);
				refreshUiFromPrefs();
				return;
			} else {
				playPauseView.setImageResource(R.drawable.music_play);
				handler.removeCallbacks(progressTicker);
			}
		} else {
			handler.removeCallbacks(progressTicker);
			playPauseView.setImageResource(R.drawable.music_play);
			}
		refreshUiFromPrefs();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Listens only for ACTION_UPDATE_NOW_PLAYING_UI; the extras then decide what the receiver
		// does.
		IntentFilter filter = new IntentFilter();
		filter.addAction(MusicService.ACTION_UPDATE_NOW_PLAYING_UI);
		registerReceiver(updateReceiver, filter);
        adBanner.initialize(getApplicationContext());
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with the registration in onStart.
		unregisterReceiver(updateReceiver);
	}

	/**
	 * Shows the repeat-count row only when NEED_COUNT is set and the mode is not 0. The title
	 * names the mode and the saved REPEAT_COUNT: mode 2 with count 3 gives "Repeat one: 3(times)".
	 * A mode outside 1 to 3 keeps the old title. Alpha is reset to 1 because onRepeatSwitchChanged
	 * fades the row to 0.
	 */
	public void updateRepeatLabel() {
		final LinearLayout repeatLayout = findViewById(R.id.repeat_layout);

		if (Preferences.getInstance().getBoolean(PrefKey.NEED_COUNT, false) && Preferences.getInstance().getInt(PrefKey.REPEAT_MODE, 0) != 0) {
			repeatLayout.setAlpha(1f);
			repeatLayout.setVisibility(View.VISIBLE);
			TextView repeatTitle = findViewById(R.id.title_repeat);

			int mode = Preferences.getInstance().getInt(PrefKey.REPEAT_MODE, 0);
			int count = Preferences.getInstance().getInt(PrefKey.REPEAT_COUNT, 0);

			if (mode == 1)
				repeatTitle.setText("Repeat playlist: " + count + "(times)");
			else if (mode == 2)
				repeatTitle.setText("Repeat one: " + count + "(times)");
			else if (mode == 3)
				repeatTitle.setText("Repeat AB: " + count + "(times)");

			SwitchCompat repeatSwitch = findViewById(R.id.on_off_repeat);

			// setChecked runs while the previous listener may still be attached. That is harmless,
			// because onRepeatSwitchChanged ignores a checked value of true.
			repeatSwitch.setChecked(true);
			repeatSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onRepeatSwitchChanged(repeatLayout, buttonView, isChecked));
		} else {
			repeatLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * When MainService reports time left, the dialog shows the countdown. The local countdown
	 * restarts from that number after any earlier tick is removed, so only one runs. Stop cancels
	 * the timer and the other button only closes the dialog. With no time left, a slider dialog
	 * lets the user pick minutes, and OK starts the timer.
	 */
	public void showSleepTimerDialog() {
		AlertDialog.Builder builder;
		if (MainService.timerRemaining > 0) {
			handler.removeCallbacks(sleepTimerRunnable);
			timerSeconds = MainService.timerRemaining;
			handler.post(sleepTimerRunnable);
			View timerDialog = getLayoutInflater().inflate(R.layout.dialog_timer, null);
			timerDialog.findViewById(R.id.settime_layout).setVisibility(View.GONE);
			timerDialog.findViewById(R.id.time_count_layout).setVisibility(View.VISIBLE);
			timerDialog.findViewById(R.id.button_on_service).setVisibility(View.GONE);

			// The runnable writes the remaining time into this view on each tick.
			sleepTimerText = timerDialog.findViewById(R.id.text_view_timer_dialog);

			builder = new AlertDialog.Builder(this)
					.setView(timerDialog)
					.setPositiveButton(R.string.stop, (dialog, which) -> cancelSleepTimer(dialog, which))
					.setNegativeButton(android.R.string.no, (dialog, which) -> dismissDialog(dialog, which));
		} else {
			View view = getLayoutInflater().inflate(R.layout.dialog_set_timer, null);
			SeekBar seekBar = view.findViewById(R.id.seekbar_set_time_sleep);
			TextView title = view.findViewById(R.id.title);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
											  boolean fromUser) {
					// The title follows the slider in minutes; until the slider moves, it keeps
					// the text from the layout.
					title.setText("Set time pause: " + progress + " min");
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			builder = new AlertDialog.Builder(this)
					.setView(view)
					.setPositiveButton(R.string.ok, (dialog, which) -> setSleepTimer(seekBar, dialog, which))
					.setNegativeButton(android.R.string.cancel, (dialog, which) -> dismissDialog(dialog, which));
		}

		builder.show();
	}

	// Alternates between the two background layers to cross-fade the blurred cover
	public void toggleBackground() {
		
        	 if (bgToggle) {
				bgToggle = false;
				// Removing a pending post of the same runnable first keeps at most one pending
				// copy of each runnable when songs change quickly.
				handler.removeCallbacks(showBgRunnable);
				handler.post(showBgRunnable);
			} else {
				bgToggle = true;
				handler.removeCallbacks(hideBgRunnable);
				handler.post(hideBgRunnable);
			}
		}
       
}
