package unnamed;

import android.support.v7.widget.RecyclerView;

/**
 * Called with the view holder whose drag should start.
 */
public abstract interface DragStartListener {
    public abstract void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
