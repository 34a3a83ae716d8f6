/*
 * Hosts one list screen, either an artist's songs or a song list filtered by the caller, which is
 * chosen from the "CALL_FROM_CLASS" launch extra, together with a toolbar, an edit-mode header and
 * an options menu. Broadcasts link it with the hosted fragments: received actions switch edit
 * mode, update the selected count and subtitle, or trigger a background refresh, and it sends
 * ACTION_CHECK_ALL and ACTION_STOP_EDITMODE back. updateBackground loads blurred album art off the
 * UI thread into albumArt, and toggleBackground then alternates fadeInBg and fadeOutBg so the two
 * stacked image views cross-fade. The receiver is registered in onStart and unregistered in
 * onStop, and onResume rebinds the navigator and refreshes the background.
 */
package com.welvirel.tl.ss.main;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.welvirel.tl.ss.main.artist.ArtistSongsFragment;
import com.welvirel.tl.ss.main.bottom.MainBottomFragment;
import com.welvirel.tl.ss.main.favorite.FavoriteItem;
import com.welvirel.tl.ss.main.favorite.FavoriteListFragment;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.album.AlbumFragment;
import com.welvirel.tl.ss.music.artist.ArtistListFragment;
import com.welvirel.tl.ss.music.genre.GenreFragment;
import com.welvirel.tl.ss.music.edge.model.BitmapBlur;
import com.welvirel.tl.ss.music.equalizer.EqualizerActivity;
import com.welvirel.tl.ss.music.folder.FolderFragment;
import com.welvirel.tl.ss.music.genre.GenreListFragment;
import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.support.activity.helper.ActivityHelper;
import com.welvirel.tl.ss.music.support.screen.ScreenUtils;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.songs.FavoriteFragment;
import com.welvirel.tl.ss.music.util.MediaUtils;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.ss.music.playList.AddSongToPlayList;
import com.welvirel.tl.ss.music.playList.PlaylistFragment;
import com.welvirel.tl.ss.music.search.SearchActivity;
import com.welvirel.tl.sspro.music.R;

import org.michaelevans.colorart.library.ColorArt;

import java.util.ArrayList;

@SuppressLint("Registered")
public class ActivityCommon extends AppCompatActivity implements View.OnClickListener {
	public static final String TAG = ActivityCommon.class.getSimpleName();
	/**
	 * Read from the "CALL_FROM_CLASS" extra in onCreate and compared case-insensitively with
	 * fragment tags. It decides which toolbar buttons show, which fragment is hosted, whether the
	 * menu shows Edit, the edit label, and how the favourite and playlist buttons act.
	 */
	String callFromClass;
	/**
	 * Built fresh by each showMenuDialog call; the menu cases in onClick dismiss it.
	 */
	Dialog menuDialog;
	LinearLayout menuEdit, menuEqualizer, menuSetting, menuFeedback;
	private ImageView backButton, bgMain, bgSub, favoriteButton, settingOptionButton, searchButton;
	private TextView titleView, subTitleView, addToPlaylistView, editTitleView;
	private RadioButton checkAllRadio;
	private RelativeLayout titleContainerEdit, toolBar;
	private MainBottomFragment bottomFragment;
	/**
	 * Written only by setEditMode; onBackPressed reads it to leave edit mode instead of navigating
	 * back.
	 */
	private boolean editMode;
	/**
	 * Total selectable item count from the SUM_ITEM extra; the check-all tap shows it as the
	 * selected count.
	 */
	private int editItemCount;
	/**
	 * Flipped on every toggleBackground call so that fadeInBg and fadeOutBg alternate, starting
	 * with fadeInBg.
	 */
	private boolean bgToggle = true;
	private boolean firstFrame = true;
	private Common app;
	private ActivityHelper navigator = new ActivityHelper();
	private Handler handler;
	private Song currentSong;
	private ArrayList<Song> songQueue;
	/**
	 * Album id of the last background requested, starting at 0; a matching id skips reloading.
	 */
	private long lastAlbumId;
	/**
	 * Dispatches on the action name. ACTION_STOP_EDITMODE leaves edit mode.
	 * ACTION_CLICK_ON_EDIT_MODE may carry up to three extras, each applied on its own. Any other
	 * action does nothing if it carries MusicService.EXTRA_PLAY_PAUSE.
	 */
	BroadcastReceiver editModeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
				setEditMode(false);
			} else if (intent.getAction().equalsIgnoreCase("ACTION_CLICK_ON_EDIT_MODE")) {
				// Extras are applied in this order. If a count and NEED_UPDATE_TITLE=true arrive
				// together, setEditMode unchecks the radio and swaps the headers but keeps the
				// count text set here.
				if (intent.hasExtra("UPDATE_COUNT_ITEM_ON_TITLE")) {
					int count = intent.getIntExtra("UPDATE_COUNT_ITEM_ON_TITLE", 0);
					setEditCount(count);
				}
				if (intent.hasExtra("NEED_UPDATE_TITLE")) {
					boolean mode = intent.getBooleanExtra("NEED_UPDATE_TITLE", false);
					setEditMode(mode);
				}
				// Only stored; it is used when the edit header is tapped to check all.
				if (intent.hasExtra("SUM_ITEM")) {
					editItemCount = intent.getIntExtra("SUM_ITEM", 0);
				}
			} else if (!intent.hasExtra(MusicService.EXTRA_PLAY_PAUSE)) {
				if (intent.getAction().equalsIgnoreCase("ACTION_UPDATE_TITLE_COUNT_ITEM")) {
					setSubTitle(intent.getStringExtra("ACTION_UPDATE_TITLE_COUNT_ITEM"));
				} else {
					// The remaining registered action, ACTION_UPDATE_NOW_PLAYING_UI, lands here;
					// updateBackground itself skips the load when the album is unchanged.
					updateBackground();
				}
			}
		}
	};
	/**
	 * The fragment placed in frame_layout by onCreate; menu_edit calls startEditMode on it when
	 * its type matches.
	 */
	private Fragment currentFragment;
	/**
	 * Blurred artwork from the last finished load, or null when loading failed; both fade
	 * runnables read it.
	 */
	private Bitmap albumArt;
	/**
	 * Puts the new background on bgSub, the upper view, and fades it in while bgMain underneath
	 * still shows the old one. It also recolours the bottom fragment to match.
	 */
	Runnable fadeInBg = new Runnable() {
		@Override
		public void run() {
			// Without artwork, falls back to the solid main_color_ss; setImageResource(0) clears
			// any previous image.
			if (albumArt == null) {
				firstFrame = false;
				bgSub.setBackgroundColor(getApplicationContext().getResources()
						.getColor(R.color.main_color_ss));
				bgSub.setImageResource(0);
				bgSub.setVisibility(View.VISIBLE);
				Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_bg_main);
				bgSub.startAnimation(fadeIn);

				bottomFragment.animateBackground(getApplicationContext().getResources()
						.getColor(R.color.main_color_ss));
			} else {
				// firstFrame starts true and this runnable only ever clears it. So only the first
				// artwork shown skips the fade-in and sets the bottom colour without animating it.
				if (firstFrame) {
					firstFrame = false;
					bgSub.setImageBitmap(albumArt);
					bgSub.setVisibility(View.VISIBLE);

					// Crops the bottom strip: x from w/5, width 4w/5, last h/10 rows. For 500x500
					// art that is x=100, y=450, 400x50. If the strip would be zero wide or high,
					// for example art under 10 pixels tall, createBitmap throws and the catch uses
					// the whole image.
					Bitmap bitmap;
					try {
						bitmap = Bitmap.createBitmap(albumArt, albumArt.getWidth() / 5,
								(albumArt.getHeight() - albumArt.getHeight() / 10),
								albumArt.getWidth() * 4 / 5,
								albumArt.getHeight() / 10);
					} catch (Exception e) {
						bitmap = Bitmap.createBitmap(albumArt, 0, 0, albumArt.getWidth(), albumArt.getHeight());
						e.printStackTrace();
					}
					// Dominant colour of the bottom strip of the artwork
					int color = new ColorArt(bitmap).getBackgroundColor();
					bottomFragment.setBackground(color);

				} else {
					// Clears any colour filter left on the view before showing the new art.
					bgSub.clearColorFilter();
					bgSub.setImageBitmap(albumArt);
					bgSub.setVisibility(View.VISIBLE);
					Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_bg_main);
					bgSub.startAnimation(fadeIn);
					Bitmap bitmap;
					try {
						bitmap = Bitmap.createBitmap(albumArt, albumArt.getWidth() / 5,
								(albumArt.getHeight() - albumArt.getHeight() / 10),
								albumArt.getWidth() * 4 / 5,
								albumArt.getHeight() / 10);
					} catch (Exception e) {
						bitmap = Bitmap.createBitmap(albumArt, 0, 0, albumArt.getWidth(), albumArt.getHeight());
						e.printStackTrace();
					}
					int color = new ColorArt(bitmap).getBackgroundColor();
					bottomFragment.animateBackground(color);
				}
			}

		}
	};
	/**
	 * Counterpart of fadeInBg. It puts the new background on bgMain, the lower view, then fades
	 * bgSub out to reveal it. Hiding bgSub at the end leaves it ready for the next fadeInBg, so
	 * the two views take turns carrying the newest image.
	 */
	Runnable fadeOutBg = new Runnable() {
		@Override
		public void run() {
			// No artwork: the lower view takes main_color_ss and loses its image before the upper
			// view fades away.
			if (albumArt == null) {
				firstFrame = false;
				bgMain.setBackgroundColor(getApplicationContext().getResources()
						.getColor(R.color.main_color_ss));
				bgMain.setImageResource(0);

				Animation fadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_bg_main);
				fadeOut.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						bgSub.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});
				bgSub.startAnimation(fadeOut);
				bottomFragment.animateBackground(getApplicationContext().getResources()
						.getColor(R.color.main_color_ss));
			} else {
				// Clears any colour filter on the lower view before it takes the new art.
				bgMain.clearColorFilter();
				bgMain.setImageBitmap(albumArt);

				Animation fadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_bg_main);
				fadeOut.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						bgSub.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});
				Bitmap bitmap;
				try {
					// The fade starts inside the try, so when the crop throws the animation is
					// already running and the fallback changes only the colour source.
					bgSub.startAnimation(fadeOut);
					bitmap = Bitmap.createBitmap(albumArt, albumArt.getWidth() / 5,
							(albumArt.getHeight() - albumArt.getHeight() / 10),
							albumArt.getWidth() * 4 / 5,
							albumArt.getHeight() / 10);
				} catch (Exception e) {
					e.printStackTrace();
					bitmap = Bitmap.createBitmap(albumArt, 0, 0, albumArt.getWidth(), albumArt.getHeight());
				}
				int color = new ColorArt(bitmap).getBackgroundColor();
				bottomFragment.animateBackground(color);
			}
		}
	};

	/**
	 * A tap on the edit header flips the check-all radio and shows 0 or editItemCount as the
	 * selection. It then broadcasts ACTION_CHECK_ALL with the new state so the list fragment can
	 * select or clear every item.
	 */
	private void setupCheckAll(){
		titleContainerEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean option = true;
				if (checkAllRadio.isChecked()){
					checkAllRadio.setChecked(false);
					option = false;
					setEditCount(0);
				} else {
					checkAllRadio.setChecked(true);
					option =true;
					setEditCount(editItemCount);
				}
				Intent intent = new Intent();
				intent.setAction("ACTION_CHECK_ALL");
				intent.putExtra("ACTION_CHECK_ALL",option);
				sendBroadcast(intent);
			}
		});
	}

	/**
	 * Builds a new menu dialog on every call, with this activity as the click listener for Edit,
	 * Equalizer and Settings; Feedback is hidden. It anchors to the top corner on the end side, or
	 * the start side when the is_right_to_left resource is true. Any exception is printed and no
	 * menu appears.
	 */
	private void showMenuDialog() {
		try {
			menuDialog = new Dialog(this);
			menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			menuDialog.setContentView(R.layout.dialog_menu_ss_ms);

			menuEdit = menuDialog.findViewById(R.id.menu_edit);
			menuEdit.setOnClickListener(this);
			if (callFromClass.equalsIgnoreCase(ArtistListFragment.TAG)){
				menuEdit.setVisibility(View.GONE);
			}
			menuEqualizer = menuDialog.findViewById(R.id.menu_eq);
			menuEqualizer.setOnClickListener(this);
			menuSetting = menuDialog.findViewById(R.id.menu_setting);
			menuSetting.setOnClickListener(this);
			menuFeedback = menuDialog.findViewById(R.id.menu_feedback);
			menuFeedback.setVisibility(View.GONE);
			WindowManager.LayoutParams wmlp = menuDialog.getWindow().getAttributes();
			if (getResources().getBoolean(R.bool.is_right_to_left)) {
				wmlp.gravity = Gravity.START | Gravity.TOP;
			} else {
				wmlp.gravity = Gravity.END | Gravity.TOP;
			}

			menuDialog.getWindow().setAttributes(wmlp);
			menuDialog.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	private void setTitleFromIntent(Intent intent) {
		String title = intent.getStringExtra("TITLE_FRAGMENT");
		titleView.setText(title);
	}

	/**
	 * Zero shows the select-tracks prompt and passes true to the bottom fragment's
	 * setEditModeAlpha; any other count is shown as a number and passes false.
	 */
	private void setEditCount(int count) {
		if(count == 0){
			editTitleView.setText(R.string.select_tracks);
			bottomFragment.setEditModeAlpha(true);
		} else {
			bottomFragment.setEditModeAlpha(false);
			editTitleView.setText(String.valueOf(count));
		}
	}

	/**
	 * Picks the icon from the library's favourite state for this title; it runs in onCreate and
	 * after each favourite toggle.
	 */
	private void updateFavoriteIcon(String title) {
		if (app.getMusicLibrary().isFavorite(title)) {
			favoriteButton.setImageResource(R.drawable.favorite_no);
		} else {
			favoriteButton.setImageResource(R.drawable.favorite_yes);
		}
	}

	/**
	 * Appends a space and the track_count label, so "12" becomes "12 " followed by that label.
	 */
	private void setSubTitle(String count) {
		subTitleView.setText(count + " " + getResources().getString(R.string.track_count));
	}

	/**
	 * Two paths pick the album. With the service running it uses the current song; otherwise it
	 * uses the saved queue position. Both blur the art off the UI thread, then set albumArt and
	 * call toggleBackground on the UI thread.
	 */
	@SuppressLint("StaticFieldLeak")
	private void updateBackground() {
		if (app.isRunning()) {
			currentSong = app.getMusicService().getCurrentSong();
			// Reloads only when the album changes, so songs from the same album keep the current
			// background. lastAlbumId is updated before the load, so a failed load is not retried
			// until a different album plays.
			if (currentSong != null && lastAlbumId != currentSong.albumId) {
				lastAlbumId = currentSong.albumId;
				new AsyncTask<Void, Void, Bitmap>() {
					// Scale and radius passed to BitmapBlur.blur for the background artwork.
					float scale = 0.04f;
					int radius = 3;
					// Taken on the UI thread: currentSong may change before the load runs.
					long albumId = currentSong.albumId;
					@Override
					protected Bitmap doInBackground(Void... voids) {
						Uri uri = MediaUtils.getAlbumArtUri(albumId);
						try {
							return BitmapBlur.blur(MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), uri), scale, radius);
						} catch (Exception e) {
							// A failed load returns null, so onPostExecute shows the solid theme
							// colour instead of art.
							e.printStackTrace();
						}
						return null;
					}

					@Override
					protected void onPostExecute(Bitmap bm) {
						super.onPostExecute(bm);
						try {
							albumArt = bm;
							toggleBackground();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} else {
			// Service not running: the queue and the saved position, default 0, are read on the
			// background thread.
			try {
				new AsyncTask<Void, Void, Bitmap>() {
					float scale = 0.04f;
					private int index;
					boolean changed = true;
					int radius = 3;

					@Override
					protected Bitmap doInBackground(Void... voids) {
						try {
							songQueue = app.getMusicLibrary().getQueue();
							index = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
							// Here lastAlbumId is read and written on the worker thread. An
							// unchanged album sets changed=false, so onPostExecute leaves the
							// background alone. An exception, such as an empty queue failing
							// get(0), keeps changed=true and returns null, which switches to the
							// theme colour.
							if (lastAlbumId != songQueue.get(index).albumId) {
								lastAlbumId = songQueue.get(index).albumId;
								Uri uri = MediaUtils.getAlbumArtUri(songQueue.get(index).albumId);
								return BitmapBlur.blur(MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), uri), scale, radius);
							} else {
								changed = false;
								return null;
							}
						} catch (Exception e){
							e.printStackTrace();
						}
						return null;
					}

					@Override
					protected void onPostExecute(Bitmap bm) {
						super.onPostExecute(bm);
						if (changed) {
							albumArt = bm;
							toggleBackground();
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (Exception ex) {
			  ex.printStackTrace();
			}
		}
	}

	/**
	 * Swaps the toolbar and edit header, hiding each with INVISIBLE so the layout keeps their
	 * space, and unchecks check-all on entry. The label given to the bottom fragment is
	 * playlist_child for the favourites list or PlaylistFragment, and track otherwise.
	 */
	public void setEditMode(boolean edit) {
		editMode = edit;
		if (edit) {
			checkAllRadio.setChecked(false);
			titleContainerEdit.setVisibility(View.VISIBLE);
			toolBar.setVisibility(View.INVISIBLE);
		} else {
			titleContainerEdit.setVisibility(View.INVISIBLE);
			toolBar.setVisibility(View.VISIBLE);
		}
		String label = getResources().getString(R.string.track);
		if (callFromClass.equalsIgnoreCase(FavoriteListFragment.TAG) || callFromClass.equalsIgnoreCase(PlaylistFragment.class.getSimpleName())){
			label = getString(R.string.playlist_child);
		}
		bottomFragment.setEditMode(edit, label);
	}

	/**
	 * removeCallbacks before post keeps repeated requests from queuing the same runnable twice
	 * before the handler runs it.
	 */
	public void toggleBackground() {
		if (bgToggle) {
			bgToggle = false;
			handler.removeCallbacks(fadeInBg);
			handler.post(fadeInBg);
		} else {
			bgToggle = true;
			handler.removeCallbacks(fadeOutBg);
			handler.post(fadeOutBg);
		}
	}

	public void navigate(Intent intent) {
		navigator.openIntent(intent);
	}

	/**
	 * In edit mode, back only leaves edit mode and broadcasts ACTION_STOP_EDITMODE to the
	 * fragments. This activity's receiver also listens for that action and runs setEditMode(false)
	 * once more.
	 */
	@Override
	public void onBackPressed() {
		if (editMode) {
			setEditMode(false);
			Intent intent = new Intent();
			intent.setAction("ACTION_STOP_EDITMODE");
			sendBroadcast(intent);
		} else {
			// The navigator handles back first, then the default back behaviour runs.
			navigator.handleBack();
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.setting_option:
				showMenuDialog();
				break;
			case R.id.search:
				navigator.openActivity(SearchActivity.class);
				break;
			case R.id.back:
				finish();
				break;
			// Only these four fragment types start edit mode; for any other hosted fragment the
			// dialog just closes.
			case R.id.menu_edit:
				menuDialog.dismiss();
				if (currentFragment instanceof FavoriteFragment) {
					FavoriteFragment fragment = (FavoriteFragment) currentFragment;
					fragment.startEditMode();
				} else if (currentFragment instanceof AlbumFragment) {
					AlbumFragment fragment = (AlbumFragment) currentFragment;
					fragment.startEditMode();
				}else if (currentFragment instanceof GenreFragment) {
					GenreFragment fragment = (GenreFragment) currentFragment;
					fragment.startEditMode();
				}else if (currentFragment instanceof FolderFragment) {
					FolderFragment fragment = (FolderFragment) currentFragment;
					fragment.startEditMode();
				}
				break;
			case R.id.menu_eq:
				menuDialog.dismiss();
				navigator.openActivity(EqualizerActivity.class);
				break;
			case R.id.menu_setting:
				// Saves 7 under LAST_PAGE_USED before opening SSmusicActivity with new-task,
				// clear-top and no-history flags.
				Preferences.getInstance().putInt(Preferences.PrefKey.LAST_PAGE_USED, 7);
				Intent settingIntent = new Intent(getApplicationContext(), SSmusicActivity.class);
				settingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				settingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(settingIntent);
				menuDialog.dismiss();
				break;
			case R.id.add_song_to_playlist:
				long idPlaylist;
				// The favourites list uses -2. Otherwise ADAPTER_VALUE must hold a decimal long,
				// or Long.parseLong throws NumberFormatException.
				if (callFromClass.equalsIgnoreCase(FavoriteListFragment.TAG)){
					idPlaylist = -2;
				} else {
					idPlaylist = Long.parseLong(getIntent().getStringExtra("ADAPTER_VALUE"));
				}
				Intent playlistIntent = new Intent(getApplicationContext(), AddSongToPlayList.class);
				playlistIntent.putExtra("ID_PLAYLIST", idPlaylist);
				navigator.openIntent(playlistIntent);
				break;
			case R.id.favorite:
				// Favouriting acts only for genre and artist lists; for any other caller the tap
				// does nothing.
				if (!callFromClass.equalsIgnoreCase(GenreListFragment.TAG) && !callFromClass.equalsIgnoreCase(ArtistListFragment.TAG)) {
					return;
				}
				Intent launchIntent = getIntent();
				String title = launchIntent.getStringExtra("TITLE_FRAGMENT");
				String callFrom = launchIntent.getStringExtra("CALL_FROM_CLASS");
				String adapterValue = launchIntent.getStringExtra("ADAPTER_VALUE");
				String imageUri = launchIntent.getStringExtra("FAV_IMG_URI");
				String numTracks = launchIntent.getStringExtra("FAV_NUM_TRACK");
				String filter = null;
				if (callFromClass.equalsIgnoreCase(GenreListFragment.TAG)) {
					filter = getResources().getString(R.string.genres);
				} else if (callFromClass.equalsIgnoreCase(ArtistListFragment.TAG)) {
					filter = getResources().getString(R.string.artist);
				}

				// filter labels the kind of item, genre or artist, stored with the
				// favourite.
				FavoriteItem favorite = new FavoriteItem(title, callFrom, adapterValue, imageUri, numTracks, null, filter);
				// Toggles the stored favourite, then redraws the icon from the library's new
				// state.
				app.getMusicLibrary().toggleFavorite(favorite);
				updateFavoriteIcon(title);
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Setup layout
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE
				| View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
		//Inflate view
		setContentView(R.layout.common_activity);
		app = (Common) getApplicationContext();
		handler = new Handler();

		//Find views
		toolBar = findViewById(R.id.tool_bar);
		titleView = findViewById(R.id.title);
		subTitleView = findViewById(R.id.sub_title);
		backButton = findViewById(R.id.back);
		backButton.setOnClickListener(this);

		setTitleFromIntent(getIntent());

		titleContainerEdit = findViewById(R.id.title_container_edit);
		editTitleView = findViewById(R.id.title_edit);
		checkAllRadio = findViewById(R.id.radio_title);

		setupCheckAll();

		favoriteButton = findViewById(R.id.favorite);
		addToPlaylistView = findViewById(R.id.add_song_to_playlist);
		settingOptionButton = findViewById(R.id.setting_option);
		searchButton = findViewById(R.id.search);

		favoriteButton.setOnClickListener(this);
		addToPlaylistView.setOnClickListener(this);
		settingOptionButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);

		updateFavoriteIcon(getIntent().getStringExtra("TITLE_FRAGMENT"));

		callFromClass = getIntent().getStringExtra("CALL_FROM_CLASS");

		if (callFromClass.equalsIgnoreCase(FavoriteListFragment.TAG)){
			searchButton.setVisibility(View.GONE);
			favoriteButton.setVisibility(View.GONE);
		} else if (callFromClass.equalsIgnoreCase(GenreListFragment.TAG)
				|| callFromClass.equalsIgnoreCase(ArtistListFragment.TAG)) {
			addToPlaylistView.setVisibility(View.GONE);
			subTitleView.setVisibility(View.GONE);
		} else if (callFromClass.equalsIgnoreCase(PlaylistFragment.class.getSimpleName())){
			favoriteButton.setVisibility(View.GONE);
			// For these three ADAPTER_VALUE values add-to-playlist is hidden; any other value
			// shows it.
			if (getIntent().getStringExtra("ADAPTER_VALUE").equalsIgnoreCase("-1")
					|| getIntent().getStringExtra("ADAPTER_VALUE").equalsIgnoreCase("-3")
					|| getIntent().getStringExtra("ADAPTER_VALUE").equalsIgnoreCase("-4") ) {
				addToPlaylistView.setVisibility(View.GONE);
			} else {
				addToPlaylistView.setVisibility(View.VISIBLE);
			}
		}

		//Set background
		bgMain = findViewById(R.id.bg_main);
		bgSub = findViewById(R.id.bg_sub);

		View bottomBar = findViewById(R.id.bottom_bar);

		// Grows the bottom bar by the navigation bar height so its content stays clear of that
		// bar. For example, a 150-pixel bar over a 126-pixel navigation bar becomes 276.
		int navigationBarHeight = ScreenUtils.getNavigationBarHeight(this);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();
		params.height += navigationBarHeight;
		bottomBar.setLayoutParams(params);

		//Setup fragment
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// The artist list gets ArtistSongsFragment; every other caller gets FavoriteFragment with
		// its tag and ADAPTER_VALUE.
		if (callFromClass.equalsIgnoreCase(ArtistListFragment.TAG)) {
			currentFragment = new ArtistSongsFragment(getIntent().getStringExtra("ADAPTER_VALUE"));
		} else {
			currentFragment = new FavoriteFragment(callFromClass, getIntent().getStringExtra("ADAPTER_VALUE"));
		}
		ft.replace(R.id.frame_layout, currentFragment);
		ft.commit();
		bottomFragment = (MainBottomFragment) getSupportFragmentManager().findFragmentByTag("bottom_fragment");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Because lastAlbumId persists, resuming on the same album keeps the current background
		// without reloading.
		navigator.bindActivity(this);
		updateBackground();
	}

	@Override
	public void onStart() {
		super.onStart();
		// register broadcastreceiver
		IntentFilter filter = new IntentFilter();
		filter.addAction(MusicService.ACTION_UPDATE_NOW_PLAYING_UI);
		filter.addAction("ACTION_CLICK_ON_EDIT_MODE");
		filter.addAction("ACTION_STOP_EDITMODE");
		filter.addAction("ACTION_UPDATE_TITLE_COUNT_ITEM");


		registerReceiver(editModeReceiver, filter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(editModeReceiver);
	}
}
