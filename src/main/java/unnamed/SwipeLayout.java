/*
 * Reports swipe directions over the whole layout by feeding every touch event to a GestureDetector
 * before normal dispatch, so flings are seen even when children handle the touches. A fling counts
 * only along its dominant axis, and only when it covers more than 200 pixels at more than 200
 * pixels per second; the direction code goes to the listener if one is set.
 */
package unnamed;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeLayout extends ConstraintLayout {
  private GestureDetector gestureDetector;
  private String tag = "RelativeLayoutSwipeListener";
  private OnSwipeListener swipeListener;
  
  public SwipeLayout (Context context) {
    super(context);
    
    this.gestureDetector = new GestureDetector(context, new SwipeGestureListener());
  }
  
  
  private void notifySwipe (int swipeTo) {
    if (this.swipeListener != null)
      this.swipeListener.notifySwipe(swipeTo);
  }
  
  
  @Override
  public boolean dispatchTouchEvent (MotionEvent motionEvent) {
    gestureDetector.onTouchEvent(motionEvent);
    
    return super.dispatchTouchEvent(motionEvent);
  }
  
  
  public void setOnSwipeListener (OnSwipeListener listener) {
    this.swipeListener = listener;
  }


  /**
   * Every path returns false, and any exception, such as one from a null e1, is swallowed so the
   * fling is ignored.
   */
  final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
    @Override 
    public final boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      try {
        // Equal horizontal and vertical travel falls to the vertical branch. For example, dx -300,
        // dy 50 and velocityX -900 report 1, a left swipe.
        if (Math.abs(e2.getY() - e1.getY()) < Math.abs(e2.getX() - e1.getX())) {
          if (Math.abs(e2.getX() - e1.getX()) > 200.0F && Math.abs(velocityX) > 200.0F) {
            if (e2.getX() - e1.getX() > 0.0F) {
              SwipeLayout.this.notifySwipe(2);
              return false;
            } 
            
            SwipeLayout.this.notifySwipe(1);
            return false;
          } 
        } else if (Math.abs(e2.getY() - e1.getY()) > 200.0F && Math.abs(velocityY) > 200.0F) {
          if (e2.getY() - e1.getY() > 0.0F) {
            SwipeLayout.this.notifySwipe(3);
            return false;
          } 

          SwipeLayout.this.notifySwipe(0);
          return false;
        }
      } catch (Throwable e) {
        // ignored
      }
      
      return false;
    }
  }

  
  // swiped: 0 up, 1 left, 2 right, 3 down
  public interface OnSwipeListener {
    void notifySwipe (int swiped);
  }
}
