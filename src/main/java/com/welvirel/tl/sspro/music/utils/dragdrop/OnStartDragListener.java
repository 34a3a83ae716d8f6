package com.welvirel.tl.sspro.music.utils.dragdrop;

import androidx.recyclerview.widget.RecyclerView;

/** Told when a row's drag handle is pressed, so the row can be dragged. */
public interface OnStartDragListener {
    void startDrag(RecyclerView.ViewHolder viewHolder);
}
