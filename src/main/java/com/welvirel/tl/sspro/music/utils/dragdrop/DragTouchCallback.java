/*
 * Lets an ItemTouchHelper reorder rows of QueueAdapter by vertical drags only, passing each step
 * of a drag to the adapter's moveItem. Drags don't start on a long press, so the owner of the
 * ItemTouchHelper has to start them itself.
 */
package com.welvirel.tl.sspro.music.utils.dragdrop;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.sspro.main.adapters.QueueAdapter;

/** Moves queue rows up and down while they are dragged; rows are not swiped away. */
public class DragTouchCallback extends ItemTouchHelper.Callback {
    private final QueueAdapter adapter;

    public DragTouchCallback(QueueAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Up and down for dragging, 0 for swiping, so rows can't be swiped away.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // A long press starts no drag; dragging starts only when the helper's startDrag is called.
        return false;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
        // Called for each row the dragged row passes, e.g. dragging row 2 down past two rows gives
        // moveItem(2, 3), then moveItem(3, 4).
        adapter.moveItem(from.getAdapterPosition(), to.getAdapterPosition());
        // Returning true tells the helper the adapter moved the row, so the drag goes on from the
        // new position.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
