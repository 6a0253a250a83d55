/*
 * Receives item moves and dismissals, by adapter position, from a touch helper callback such as
 * SwipeDeleteCallback.
 */
package unnamed;

public interface ItemTouchListener {
    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
