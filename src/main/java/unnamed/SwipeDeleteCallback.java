/*
 * An ItemTouchHelper callback for a list whose items can be dragged vertically and swiped toward
 * the end to delete. Moves and dismissals go to the ItemTouchListener by adapter position. During
 * a swipe it paints a red background with a delete icon behind the item. It tells each holder,
 * cast to SwipeStateListener, when a drag or swipe starts and ends. Long-press drag is off, so
 * drags happen only when startDrag is called on the helper.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.Qualavio.controlcenter.R;

public final class SwipeDeleteCallback extends ItemTouchHelper.Callback {
    private final ItemTouchListener listener;
    Paint paint = new Paint();
    private Context context;

    public SwipeDeleteCallback(ItemTouchListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    public final int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drag up/down, swipe towards the end
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.END);
    }

    @Override
    public final long getAnimationDuration(RecyclerView recyclerView, int animationType, float animateDx, float animateDy) {
        // A dropped drag settles in 200 ms; every other animation, such as a swipe or its return,
        // takes 350 ms.
        if (animationType == ItemTouchHelper.ANIMATION_TYPE_DRAG) {
            return 200;
        }
        return 350;
    }

    @Override
    public final void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float x, float y, int animationState, boolean isCurrentlyActive) {
        super.onChildDraw(canvas, recyclerView, viewHolder, x, y, animationState, isCurrentlyActive);

        // Only swipes get the background; during a drag just the moved item is drawn.
        if(animationState == ItemTouchHelper.ACTION_STATE_SWIPE){
            View itemView = viewHolder.itemView;
//            color that we'll be displaying on swipe
            if(x > 0){
                Bitmap icon;

                // The icon is decoded again each frame and drawn 20 dp from the item's left edge,
                // centered vertically. For example, an item spanning 100 to 250 with a 48 px icon
                // puts the icon's top at 100 + (150 − 48) / 2 = 151.
                icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_delete);

//                paints the swipe area to red background
                paint.setColor(ContextCompat.getColor(context,R.color.red));
                // The rect runs from the item's left edge to the current offset; for example, left
                // 0 and x 300 fills 0–300 over the item's full height.
                canvas.drawRect((float) itemView.getLeft() + UiUtils.dpToPx(0), itemView.getTop(),
                        x + UiUtils.dpToPx(0),itemView.getBottom(),paint);

//                draw the icon
                canvas.drawBitmap(icon,(float) itemView.getLeft() + UiUtils.dpToPx(20),
                        (float) itemView.getTop() + ((float)itemView.getBottom() - (float)itemView.getTop() - (float) icon.getHeight())/2,paint );
                // Frees the decoded pixels once the draw call has used them, so the next frame
                // must decode again.
                icon.recycle();
            }

        }
    }


    @Override
    public final void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The position is passed as reported, which is -1 (NO_POSITION) when the holder is no
        // longer bound to an adapter item.
        listener.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public final void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The helper passes a null holder when returning to idle; this check keeps the cast away
        // from that case, and clearView reports the end instead.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            ((SwipeStateListener) viewHolder).onSwipeStart(context);
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public final void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Every holder passed here must implement SwipeStateListener, or the cast throws
        // ClassCastException.
        super.clearView(recyclerView, viewHolder);
        ((SwipeStateListener) viewHolder).onSwipeEnd(context);
    }

    /**
     * Holders whose view types differ are refused. Otherwise the listener moves the item and the move is
     * accepted.
     */
    @Override
    public final boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        if (viewHolder.getItemViewType() != target.getItemViewType()) {
            return false;
        } else {
            // Returning true tells the helper the item now sits at the target's position, so the
            // listener is expected to have moved it.
            listener.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }
    }

    @Override
    public final void onChildDrawOver(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder holder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDrawOver(canvas, recyclerView, holder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public final boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public final boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public final int getBoundingBoxMargin() {
        return super.getBoundingBoxMargin();
    }

    @Override
    public final float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        // An item must be swiped past 90% of its width to count as dismissed; a shorter swipe
        // springs back.
        return 0.9f;
    }

    @Override
    public final float getMoveThreshold(RecyclerView.ViewHolder viewHolder) {
        // A dragged item needs to cover only 10% of its size toward a neighbour before onMove is
        // tried.
        return 0.1f;
    }
}
