/*
 * Fills a folder browser list with an "up one level" row followed by folder and file rows. setData
 * takes four parallel lists (names, media types, subtitles, paths) and puts a placeholder with
 * media type 5 at the front of each. getItemViewType maps type 5 to the up row and every other
 * type to a regular row, and both onCreateViewHolder and onBindViewHolder switch on that view
 * type. Clicks go to the EditableFragment listener. The up row asks it to open the parent
 * directory, while regular rows report their adapter position or, from the overflow button, a song
 * index or a folder position.
 */
package com.welvirel.tl.sspro.music.folder;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.sspro.music.R;

import java.io.File;
import java.util.List;

public class FolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives every click and supplies the current directory shown in the up row's title.
     */
    private EditableFragment listener;
    private Common common;
    private Context context;

    private List<String> names;
    private List<String> subtitles;
    private List<String> paths;
    private List<Integer> mediaTypes;

    /**
     * The context's application context must be the Common class, or this cast throws a
     * ClassCastException.
     */
    public FolderAdapter(EditableFragment listener, Context context) {
        this.listener = listener;
        this.context = context;
        this.common = (Common) context.getApplicationContext();
    }


    @Override
    public int getItemCount() {
        // The row count comes from paths alone, so all four lists must stay the same length;
        // before setData it is 0.
        return (paths == null) ? 0 : paths.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()){
            case 0:
                FolderViewHolder itemHolder = (FolderViewHolder)holder;
                itemHolder.title.setText(names.get(position));
                itemHolder.subtitle.setText(subtitles.get(position));
                // The icon is chosen by media type: 0 gets the folder icon, 3 gets the mp3 icon,
                // and any other value gets the default icon.
                if (mediaTypes.get(position) == 0) {
                    itemHolder.icon.setImageResource(R.drawable.icon_folderblue);
                } else if (mediaTypes.get(position) == 3) {
                    itemHolder.icon.setImageResource(R.drawable.icon_mp3);
                }

                else {
                    itemHolder.icon.setImageResource(R.drawable.icon_default);
                }
                break;

        case 1:
            UpFolderViewHolder upHolder = (UpFolderViewHolder)holder;
            // The title is four dots plus the last segment of the current directory; for example,
            // a directory of /sdcard/Music gives "....Music".
            upHolder.title.setText("...."+new File(listener.getCurrentDirectory()).getName());
            upHolder.icon.setImageResource(R.drawable.drawable_up_folder);
            break;



        }
    }

    public void setData(List<String> names,List<Integer> mediaTypes,List<String> subtitles,List<String> paths) {


        this.names=names;
        this.mediaTypes=mediaTypes;
        this.subtitles=subtitles;
        this.paths=paths;
        // Inserts a placeholder at index 0 of every list, with media type 5 so getItemViewType() gives it view
        // type 1, the up row. The caller's lists are changed in place, and each call adds another
        // placeholder.
        names.add(0,"ad");
        mediaTypes.add(0,5);
        subtitles.add(0,"ad");
        paths.add(0,"aa");

        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the placeholder added by setData has type 5. This is never called before setData,
        // because getItemCount is 0 until then.
        if (mediaTypes.get(position) == 5) {
            return 1;
        } else
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        switch (viewType) {
            case 0:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.folder_view_layout_pro, parent, false);
                return new FolderViewHolder(view);


            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.folder_view_up_pro, parent, false);
                return new UpFolderViewHolder(view);
        }

        // This is reached only for a view type other than 0 or 1, which getItemViewType never
        // returns.
        return null;
    }

    // View Holder
    public class FolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView icon;
        private TextView title;
        private TextView subtitle;
        private TextView rightSubtitle;
        private ImageView overflowButton;

        public FolderViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.listViewLeftIcon);
            title = itemView.findViewById(R.id.listViewTitleText);
            subtitle = itemView.findViewById(R.id.listViewSubText);
            rightSubtitle = itemView.findViewById(R.id.listViewRightSubText);
            // INVISIBLE keeps the right subtitle's space in the layout, while GONE below removes
            // the overflow button's space entirely.
            rightSubtitle.setVisibility(View.INVISIBLE);
            overflowButton = itemView.findViewById(R.id.listViewOverflow);
            overflowButton.setOnClickListener(this);
            overflowButton.setVisibility(View.GONE);
            overflowButton.setOnClickListener(this);
            itemView.setOnClickListener(this);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            // Each regular row is given a fixed height of 72dp, converted to pixels through
            // Common.
            params.height = (int) common.dpToPx(72f, context);

            itemView.setLayoutParams(params);

            // Shrinks the icon to 55% of its laid-out size in both directions.
            icon.setScaleX(0.55f);
            icon.setScaleY(0.55f);


        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.listViewOverflow && listener != null) {
                // For a song, the index sent is its rank among type-3 entries, so folders and the
                // placeholder are skipped. For example, with types [5,0,3,0,3], clicking position
                // 4 counts one earlier 3 and sends 1.
                if (mediaTypes.get(getAdapterPosition()) == 3) {
                    int count = 0;
                    for (int i = 0; i < getAdapterPosition(); i++) {
                        if (mediaTypes.get(i) == 3) {
                            count++;
                        }
                    }

                    listener.onSongOverflowClick(view, count);
                } else {
                    // Folders get the raw adapter position, which includes the placeholder at
                    // index 0.
                    listener.onFolderOverflowClick(view, getAdapterPosition());
                }

            } else {
                // Regular rows always sit at position 1 or later, because the placeholder holds
                // position 0 and is bound by UpFolderViewHolder.
                listener.onItemClick(getAdapterPosition());
            }
        }
    }

    public class UpFolderViewHolder extends RecyclerView.ViewHolder{

        private ImageView icon;
        private TextView title;


        public UpFolderViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.listViewLeftIcon);
            title = itemView.findViewById(R.id.listViewTitleText);
            // A tap anywhere on the up row asks the listener to move to the parent directory; the
            // row reports no position.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.goToParentDirectory();
                }
            });


        }
    }

}
