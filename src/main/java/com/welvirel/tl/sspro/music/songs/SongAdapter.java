/*
 * Feeds the song list's RecyclerView from a list that DatabaseHelper replaces through updateSongs,
 * with position 0 kept for the header so each song sits at its index plus one. A selection list
 * and the editMode flag drive the edit mode: startEditMode and toggleSelection fill the selection,
 * and the *Selected methods act on a copy of it. Header taps, mode changes and selection counts go
 * out through SongAdapterListener. Per-song options are handled by SongFragment itself, which the
 * options dialog reaches through the fragment's position and dialog fields.
 */
package com.welvirel.tl.sspro.music.songs;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.main.bottom.AddOptionActivity;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.database.DatabaseHelper;
import com.welvirel.tl.ss.music.model.BottomAddData;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.util.MediaUtils;
import com.welvirel.tl.ss.music.util.SectionTitleProvider;
import com.welvirel.tl.sspro.music.R;
import com.welvirel.tl.sspro.music.interfaces.MainCallback;
import com.welvirel.tl.sspro.music.tagEditor.Id3TagEditorActivity;

import java.util.ArrayList;

/**
 * The song list of SongFragment: a header row (sort, play all, shuffle all) above one row per
 * song. A tap plays the list from that song, the overflow button opens the per-song options, and
 * a long press starts the selection (edit) mode.
 */
public class SongAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements SectionTitleProvider, DatabaseHelper.SongsTarget {

    /**
     * View type of the one header row, always at position 0.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_SONG = 1;

    private final SongFragment fragment;
    private final SongAdapterListener listener;
    /**
     * Swapped whole by updateSongs, never null; a null argument becomes an empty list.
     */
    private ArrayList<Song> songs = new ArrayList<>();
    /**
     * Selected songs in the order they were tapped; playSelected plays them in this order.
     */
    private final ArrayList<Song> selected = new ArrayList<>();
    private boolean editMode;
    /**
     * -1 until updateNowPlaying finds a current song.
     */
    private long nowPlayingId = -1;

    public interface SongAdapterListener {
        void onHeaderClick(ImageView sort, TextView play, TextView shuffle);

        void onEditModeChanged(boolean isEditMode, int currentItem, int totalItem);

        void onItemSelectionChanged(boolean isEditMode, int currentItem, int totalItem, TextView subTitle, TextView textTitle, Song song);
    }

    /**
     * Only the fragment and the listener are kept.
     */
    public SongAdapter(SongFragment fragment, MainCallback host, SongAdapterListener listener) {
        this.fragment = fragment;
        this.listener = listener;
    }

    @Override
    public void updateSongs(ArrayList<Song> songs) {
        // Every row is rebound because the whole list changes; the selection is not cleared, and
        // it is matched against the new rows through Song's equals.
        this.songs = songs == null ? new ArrayList<>() : songs;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // One more than the songs, so an empty library still shows the header with its count.
        return songs.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEADER : TYPE_SONG;
    }

    @Override
    public String getSectionTitle(int position) {
        // The header and songs with a null or empty title get "-"; other songs get their
        // uppercased first letter, so "abba" gives "A".
        if (position == 0 || songs.get(position - 1).title == null || songs.get(position - 1).title.isEmpty()) {
            return "-";
        }
        return songs.get(position - 1).title.substring(0, 1).toUpperCase();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            return new HeaderHolder(inflater.inflate(R.layout.song_list_header, parent, false));
        }
        return new SongHolder(inflater.inflate(R.layout.song_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderHolder) {
            ((HeaderHolder) holder).count.setText(fragment.getResources().getQuantityString(R.plurals.song_count, songs.size(), songs.size()));
            return;
        }
        SongHolder songHolder = (SongHolder) holder;
        Song song = songs.get(position - 1);
        songHolder.title.setText(song.title);
        songHolder.subtitle.setText(song.artist);
        // The song whose id matches nowPlayingId is drawn in the accent colour, all others in the
        // normal text colour.
        songHolder.title.setTextColor(ContextCompat.getColor(fragment.getContext(), song.id == nowPlayingId ? R.color.deep_orange : R.color.pages_text));
        songHolder.check.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // Matched with Song's equals through List.contains, so a recycled row shows its own song's
        // state.
        songHolder.check.setChecked(selected.contains(song));
        songHolder.overflow.setVisibility(editMode ? View.GONE : View.VISIBLE);
    }

    public void startEditMode() {
        editMode = true;
        selected.clear();
        notifyDataSetChanged();
        // Reports zero selected out of zero; the real counts follow from toggleSelection or
        // checkAll.
        listener.onEditModeChanged(true, 0, 0);
    }

    public void stopEditMode() {
        // Unlike startEditMode this does not call the listener; the caller is the one ending the
        // mode.
        editMode = false;
        selected.clear();
        notifyDataSetChanged();
    }

    public void checkAll(boolean isCheckAll) {
        // Outside edit mode nothing changes and the listener is not called.
        if (!editMode) return;
        selected.clear();
        if (isCheckAll) {
            selected.addAll(songs);
        }
        notifyDataSetChanged();
        // No row views are passed here, so the listener gets null for the texts and the song.
        listener.onItemSelectionChanged(editMode, selected.size(), songs.size(), null, null, null);
    }

    public ArrayList<Song> getSelectedSongs() {
        // A copy, so the receiver can't change the adapter's selection.
        return new ArrayList<>(selected);
    }

    public void playSelected() {
        // Plays from the first selected song, in selection order.
        if (selected.isEmpty()) return;
        ((Common) fragment.getContext().getApplicationContext()).getAppCache().playSongs(getSelectedSongs(), 0);
    }

    public void shareSelected() {
        if (selected.isEmpty()) return;
        // After sharing, the callback sends ACTION_STOP_EDITMODE so edit mode is ended on the
        // screen.
        MediaUtils.shareSongs(fragment.getActivity(), getSelectedSongs(), () -> fragment.getContext().sendBroadcast(new Intent("ACTION_STOP_EDITMODE")));
    }

    /**
     * Tags are edited one song at a time; the bottom bar offers this only for one selected song.
     */
    public void editTagSelected() {
        // Any other count, including none, does nothing.
        if (selected.size() != 1) return;
        Intent intent = new Intent(fragment.getActivity(), Id3TagEditorActivity.class);
        intent.putExtra("SONG_PATH", selected.get(0).filePath);
        intent.putExtra("ALBUM_ID", selected.get(0).albumId);
        // The editor answers RESULT_OK after saving; the result with this request code goes to the
        // fragment.
        fragment.startActivityForResult(intent, 3565);
    }

    public void addSelectedToPlaylist() {
        if (selected.isEmpty()) return;
        Intent intent = new Intent(fragment.getContext(), AddOptionActivity.class);
        intent.putExtra("BOTTOM_ADD_DATA", new BottomAddData(getSelectedSongs()));
        fragment.startActivity(intent);
    }

    /**
     * Takes the selected songs out of a playlist: -2 is the favourites list, an id from 0 up a
     * MediaStore playlist. The other built-in lists (-1, -3, -4) are computed, so nothing is taken out of them.
     */
    public void removeFromPlaylist(String playlistId) {
        // playlistId must be a number string: the Long.parseLong calls throw NumberFormatException
        // for anything else.
        Common app = (Common) fragment.getContext().getApplicationContext();
        for (Song song : selected) {
            if (playlistId.equals("-2")) {
                app.getMusicLibrary().removeFromFavorites(song.id);
            } else if (Long.parseLong(playlistId) >= 0) {
                MediaUtils.removeFromPlaylist(fragment.getContext(), Long.parseLong(playlistId), song.id);
            }
        }
        // The selection is emptied even when the id matched neither branch.
        selected.clear();
    }

    public void updateNowPlaying() {
        Common app = (Common) fragment.getContext().getApplicationContext();
        // With no player or no current song the previous id stays, so the last played song stays
        // marked.
        if (app.isRunning() && app.getMusicService().getCurrentSong() != null) {
            nowPlayingId = app.getMusicService().getCurrentSong().id;
        }
        notifyDataSetChanged();
    }

    private void toggleSelection(int index, SongHolder holder) {
        Song song = songs.get(index);
        // remove returns false for a song not yet selected, which is then added, so a second tap
        // on a row deselects it.
        if (!selected.remove(song)) {
            selected.add(song);
        }
        holder.check.setChecked(selected.contains(song));
        // The row's text views and its song go along so the listener can update that row.
        listener.onItemSelectionChanged(editMode, selected.size(), songs.size(), holder.subtitle, holder.title, song);
    }

    /**
     * The per-song options; each row's click goes to SongFragment.onClick, which acts on the song
     * at fragment.position and dismisses the dialog.
     */
    private void showOptions(int index) {
        // Every option row gets the fragment as its click listener.
        View view = LayoutInflater.from(fragment.getContext()).inflate(R.layout.dialog_song_options, null);
        int[] ids = {R.id.play_next, R.id.add_to_queue, R.id.add_to_playlist, R.id.use_as_ringtone,
                R.id.share, R.id.delete, R.id.edit_tag, R.id.add_to_favorite};
        for (int id : ids) {
            view.findViewById(id).setOnClickListener(fragment);
        }
        ((TextView) view.findViewById(R.id.option_title)).setText(songs.get(index).title);
        // An index into songs, without the header offset, that SongFragment.onClick uses to find
        // the song.
        fragment.position = index;
        fragment.dialog = new AlertDialog.Builder(fragment.getContext()).setView(view).create();
        fragment.dialog.show();
    }

    /**
     * The header row; a tap on any of its three controls goes to the listener.
     */
    class HeaderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView sort;
        private final TextView play;
        private final TextView shuffle;
        private final TextView count;

        HeaderHolder(View itemView) {
            super(itemView);
            sort = itemView.findViewById(R.id.song_sort);
            play = itemView.findViewById(R.id.song_playall);
            shuffle = itemView.findViewById(R.id.song_shuffall);
            count = itemView.findViewById(R.id.song_count);
            sort.setOnClickListener(this);
            play.setOnClickListener(this);
            shuffle.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Exactly one argument is the tapped view and the other two are null, e.g. a tap on
            // play gives (null, play, null).
            listener.onHeaderClick(v == sort ? sort : null, v == play ? play : null, v == shuffle ? shuffle : null);
        }
    }

    /**
     * One song row; the row, its overflow button and its checkbox all share this holder's click
     * handler.
     */
    class SongHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private final TextView title;
        private final TextView subtitle;
        private final ImageView overflow;
        private final CheckBox check;

        SongHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.song_title);
            subtitle = itemView.findViewById(R.id.song_artist_text);
            overflow = itemView.findViewById(R.id.song_overflow);
            check = itemView.findViewById(R.id.song_check);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            overflow.setOnClickListener(this);
            check.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The header's position 0 gives -1 and RecyclerView.NO_POSITION gives -2, so both are
            // ignored.
            int index = getAdapterPosition() - 1;
            if (index < 0) return;
            // In edit mode every tap, on the overflow button or the checkbox as well, toggles the
            // row.
            if (editMode) {
                toggleSelection(index, this);
            } else if (v == overflow) {
                showOptions(index);
            } else {
                ((Common) fragment.getContext().getApplicationContext()).getAppCache().playSongs(songs, index);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int index = getAdapterPosition() - 1;
            // Returns false in edit mode so the long press is not used there.
            if (index < 0 || editMode) return false;
            // startEditMode clears the selection, so the row is toggled only afterwards and ends
            // up as the only selected song.
            startEditMode();
            toggleSelection(index, this);
            return true;
        }
    }
}
