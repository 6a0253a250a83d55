package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.Qualavio.controlcenter.R;

/**
 * A thin line below each queue row.
 */
public class QueueItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    private final int height = UiUtils.dpToPx(1);

    public QueueItemDecoration(Context context) {
        paint.setColor(ContextCompat.getColor(context, R.color.white_transparent));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, height);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            canvas.drawRect(parent.getPaddingLeft(), child.getBottom(),
                    parent.getWidth() - parent.getPaddingRight(), child.getBottom() + height, paint);
        }
    }
}
