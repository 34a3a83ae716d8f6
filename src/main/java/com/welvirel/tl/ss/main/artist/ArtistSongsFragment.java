/*
 * Shows one artist's songs in a list backed by AlbumAdapter. The list is queried again in every
 * onResume, so coming back to the screen picks up library changes. The artist id is read from the
 * arguments at that moment; it comes from either of two keys, and with no arguments the query gets
 * an empty id.
 */
package com.welvirel.tl.ss.main.artist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.main.adapter.AlbumAdapter;
import com.welvirel.tl.ss.music.utils.LibraryQuery;
import com.welvirel.tl.sspro.music.R;

/**
 * The songs of one artist, for the artist detail list. The artist id comes as ADAPTER_VALUE, or
 * as the long SELECTION_VALUE from the older player screen.
 */
public class ArtistSongsFragment extends Fragment {

    private AlbumAdapter adapter;

    /**
     * The framework re-creates fragments through this constructor; the arguments set by the other
     * constructor are restored along with the fragment.
     */
    public ArtistSongsFragment() {
    }

    public ArtistSongsFragment(String artistId) {
        Bundle arguments = new Bundle();
        arguments.putString("ADAPTER_VALUE", artistId);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_artist_songs, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.artist_songs_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is created here, before onResume, which depends on it already existing.
        adapter = new AlbumAdapter(requireContext());
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.updateSongs(LibraryQuery.query("ARTIST", getArtistId()));
    }

    private String getArtistId() {
        Bundle arguments = getArguments();
        // With no arguments the empty string is passed to the artist query.
        if (arguments == null) {
            return "";
        }
        // SELECTION_VALUE wins when both keys are present. Its long is turned into decimal text,
        // so 42L becomes "42", the same form that ADAPTER_VALUE holds.
        if (arguments.containsKey("SELECTION_VALUE")) {
            return String.valueOf(arguments.getLong("SELECTION_VALUE"));
        }
        return arguments.getString("ADAPTER_VALUE", "");
    }
}
