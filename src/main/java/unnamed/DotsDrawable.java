/*
 * Draws four coloured dots at the corners of a square centred in the bounds and animates them by
 * level: over one cycle each dot eases along its diagonal to the opposite corner and back.
 * onBoundsChange sizes the square and creates the points, so it must run before any level change
 * or draw. Bit flags in phase record which quarters have passed, letting advanceState run once on
 * entering each half cycle; state then picks the dot that draw paints last, on top.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.Qualavio.controlcenter.R;

public final class DotsDrawable extends Drawable implements Drawable.Callback {
  private int offsetX, offsetY;
  private int stepSize;
  private int state;
  private Paint paintFirst, paintSecond, paintThird, paintFourth;
  private ColorFilter colorFilter;
  private double radius, peakLevel, inertia, progress;
  // bit flags recording which quarter of the animation cycle has been passed
  private int phase;
  /**
   * Dot centres, at rest top-left, bottom-right, bottom-left and top-right; null until
   * onBoundsChange runs.
   */
  private Point[] points;
  
  
  /**
   * colors needs at least four entries, used in the same order as points.
   */
  public DotsDrawable (int[] colors) {
    stepSize = 2;
    inertia = 2500.0 * 2500.0;
    state = Phase.ONE;
    
    this.paintFirst = new Paint(Paint.ANTI_ALIAS_FLAG);
    this.paintFirst.setColor(colors[0]);
    this.paintFirst.setAntiAlias(true);
    
    this.paintSecond = new Paint(Paint.ANTI_ALIAS_FLAG);
    this.paintSecond.setColor(colors[1]);
    this.paintSecond.setAntiAlias(true);
    
    this.paintThird = new Paint(Paint.ANTI_ALIAS_FLAG);
    this.paintThird.setColor(colors[2]);
    this.paintThird.setAntiAlias(true);
    
    this.paintFourth = new Paint(Paint.ANTI_ALIAS_FLAG);
    this.paintFourth.setColor(colors[3]);
    this.paintFourth.setAntiAlias(true);
    
    this.setAlpha(255);
    this.setColorFilter(this.colorFilter);
    this.stepSize = 2;
    // With stepSize 2 a quarter cycle is 1250 level units, and inertia is its square, so
    // quarterPosition squared over inertia grows from 0 towards 1 across a quarter.
    this.inertia = 1250.0 * 1250.0;
    // Twice the quarter length, so the decelerating curve's slope, 2500 minus twice
    // quarterPosition, reaches zero at the quarter's end and matches the accelerating curve's end
    // slope where the two quarters join.
    this.peakLevel = 1250.0 * 2.0;
    this.progress = 0.0;
    // Starting at 1 means the first cycle's opening quarter leaves state alone; the first step
    // comes on entering the third quarter after passing the second.
    this.phase = Phase.ONE;
  }
  
  
  private void advanceState () {
    switch (this.state) {
      case Phase.ONE:
        this.state = Phase.TWO;
        break;
        
      case Phase.TWO:
        this.state = Phase.THREE;
        break;
        
      case Phase.THREE:
        this.state = Phase.FOUR;
        break;
        
      case Phase.FOUR:
        this.state = Phase.ONE;
        break;
    }
  }
  
  
  /**
   * The three dots not tied to state are painted first and the remaining one in the switch, so it
   * lies on top: ONE lifts dot 3, TWO dot 2, THREE dot 0 and FOUR dot 1, and each dot is painted
   * once.
   */
  @Override
  public final void draw (Canvas canvas) {
    if (this.state != Phase.THREE) 
      canvas.drawCircle(this.points[0].x, this.points[0].y, (float) this.radius, this.paintFirst);
    
    if (this.state != Phase.FOUR)
      canvas.drawCircle(this.points[1].x, this.points[1].y, (float) this.radius, this.paintSecond);
    
    if (this.state != Phase.TWO) 
      canvas.drawCircle(this.points[2].x, this.points[2].y, (float) this.radius, this.paintThird);
    
    if (this.state != Phase.ONE) 
      canvas.drawCircle(this.points[3].x, this.points[3].y, (float) this.radius, this.paintFourth);
    
    switch (this.state) {
      case Phase.ONE:
        canvas.drawCircle(this.points[3].x, this.points[3].y, (float) this.radius, this.paintFourth);
        break;
        
      case Phase.TWO:
        canvas.drawCircle(this.points[2].x, this.points[2].y, (float) this.radius, this.paintThird);
        break;
        
      case Phase.THREE:
        canvas.drawCircle(this.points[0].x, this.points[0].y, (float) this.radius, this.paintFirst);
        break;
        
      case Phase.FOUR:
        canvas.drawCircle(this.points[1].x, this.points[1].y, (float) this.radius, this.paintSecond);
        break;
    }
  }
  
  
  @Override
  public final int getOpacity () {
    return PixelFormat.TRANSLUCENT;
  }
  
  
  /**
   * Relays to this drawable's own callback, naming this drawable rather than the one that asked;
   * nothing happens when no callback is set.
   */
  @Override
  public final void invalidateDrawable (Drawable drawable) {
    final Callback callback = this.getCallback();
    
    if (callback != null)
      callback.invalidateDrawable(this);
  }
  
  
  /**
   * Fits a square of side one less than the shorter bound, centred on the longer axis, with radius
   * a fifth of that side so dots centred at radius and 4 × radius span it. For example, 200 by 100
   * bounds give size 99, offsetX 51, offsetY 1 and radius 19.8, putting the top-left dot at (70,
   * 20) and the bottom-right at (130, 80).
   */
  @Override
  protected final void onBoundsChange (Rect bounds) {
    super.onBoundsChange(bounds);
    final int width = bounds.width();
    final int height = bounds.height();
    int size;
    
    if (width > height) {
      size = height - 1;
      this.offsetX = ((width - height) / 2) + 1;
      this.offsetY = 1;
    } else {
      size = width - 1;
      this.offsetX = 1;
      this.offsetY = ((height - width) / 2) + 1;
    }
    
    this.radius = size / 5.0;
    this.points = new Point[4];
    this.points[0] = new Point((int) this.radius + this.offsetX, (int) this.radius + this.offsetY);
    this.points[1] = new Point((int) (this.radius * 4.0) + this.offsetX, (int) (this.radius * 4.0) + this.offsetY);
    this.points[2] = new Point((int) this.radius + this.offsetX, (int) (this.radius * 4.0) + this.offsetY);
    this.points[3] = new Point((int) (this.radius * 4.0) + this.offsetX, (int) this.radius + this.offsetY);
  }
  
  
  // Moves the dots towards the centre and back, accelerating and decelerating in each quarter of the cycle
  @Override
  protected final boolean onLevelChange (int level) {
    // The level range 0..10000 with stepSize 2 gives a 5000-unit cycle, so the full range runs two
    // cycles. quarterPosition is the position within the current 1250-unit quarter.
    final int cyclePosition = level % (10000 / this.stepSize);
    // Below 2500 is the outward half, where offset grows to maxX; the rest is the return half.
    // Each half has an accelerating quarter followed by a decelerating one.
    final int quarterLength = 2500 / this.stepSize;
    final int quarterPosition = cyclePosition % quarterLength;
    double offset;
    final int maxX;
    
    // Three radii separate the rest centres on each axis, so an offset of maxX moves each dot onto
    // the opposite corner.
    maxX = (int) (this.radius * 3.0);
    
    if (cyclePosition < (5000 / this.stepSize)) {
      if (cyclePosition < (2500 / this.stepSize)) {
        // 15 means all four quarter bits were set during the last cycle, so entering a new cycle
        // steps state once and resets the flags.
        if (this.phase == 15) {
          this.advanceState();
          this.phase = Phase.ONE;
        }
        
        // Accelerating: for quarterPosition 625, progress is 625² / 1250² = 0.25 and offset is
        // maxX / 8.
        this.progress = (0.5 * this.stepSize) * quarterPosition * quarterPosition / this.inertia;
        offset = this.progress * maxX / 2.0;
      } else {
        this.phase |= Phase.TWO;
        // Decelerating: progress rises from 1 to 2. For example, quarterPosition of 1250 gives
        // (3125000 - 1562500) / 1562500 + 1 = 2, which puts the dots on the opposite corners.
        this.progress = ((this.peakLevel * quarterPosition) - (0.5 * this.stepSize) * quarterPosition * quarterPosition) / this.inertia + 1.0;
        offset = this.progress * maxX / 2.0;
      }
    } else {
      if (cyclePosition < (7500 / this.stepSize)) {
        // 3 means the first two quarters have passed; adding bit 4 makes this step run once per
        // cycle, and bit 8 later completes 15.
        if (this.phase == 3) {
          this.advanceState();
          this.phase |= 4;
        }
        
        this.progress = (0.5 * this.stepSize) * quarterPosition * quarterPosition / this.inertia;
      } else {
        this.phase |= 8;
        this.progress = ((this.peakLevel * quarterPosition) - (0.5 * this.stepSize) * quarterPosition * quarterPosition) / this.inertia + 1.0;
        
        if (this.progress == 1.0)
          this.progress = 2.0;
      }
      
      // Mirrors the outward half, so progress from 0 to 2 carries offset from maxX back to 0.
      offset = maxX - this.progress * maxX / 2.0;
    }
    
    // Each dot shifts by the same whole-pixel value along its diagonal: dot 0 adds it on both
    // axes, dot 1 subtracts it, and dots 2 and 3 mix the signs.
    final int value = (int) offset;
    this.points[0].set((int) this.radius + this.offsetX + value, (int) this.radius + this.offsetY + value);
    this.points[1].set((int) (this.radius * 4.0) + this.offsetX - value, (int) (this.radius * 4.0) + this.offsetY - value);
    this.points[2].set((int) this.radius + this.offsetX + value, (int) (this.radius * 4.0) + this.offsetY - value);
    this.points[3].set((int) (this.radius * 4.0) + this.offsetX - value, (int) this.radius + this.offsetY + value);
    
    // True tells the framework the appearance changed, so the drawable is redrawn.
    return true;
  }
  
  
  @Override
  public final void scheduleDrawable (Drawable drawable, Runnable runnable, long when) {
    final Drawable.Callback callback = this.getCallback();
    
    if (callback != null)
      callback.scheduleDrawable(this, runnable, when);
  }
  
  
  @Override
  public final void setAlpha (int alpha) {
    this.paintFirst.setAlpha(alpha);
    this.paintSecond.setAlpha(alpha);
    this.paintThird.setAlpha(alpha);
    this.paintFourth.setAlpha(alpha);
  }
  
  
  @Override
  public final void setColorFilter (ColorFilter colorFilter) {
    this.colorFilter = colorFilter;
    this.paintFirst.setColorFilter(colorFilter);
    this.paintSecond.setColorFilter(colorFilter);
    this.paintThird.setColorFilter(colorFilter);
    this.paintFourth.setColorFilter(colorFilter);
  }
  
  
  @Override
  public final void unscheduleDrawable (Drawable drawable, Runnable runnable) {
    final Drawable.Callback callback = this.getCallback();
    
    if (callback != null)
      callback.unscheduleDrawable(this, runnable);
  }
  
  
  /**
   * Reads an integer colour array from resources when created.
   */
  public static final class ColorPalette {
    public int[] colors;
    
    public ColorPalette (Context context) {
      this.colors = context.getResources().getIntArray(R.array.google_colors);
    }
  }
  
  
  static final class Phase {
    private Phase () {
      
    }
    
    public static final int ONE = 1;
    public static final int TWO = 2;
    public static final int THREE = 3;
    public static final int FOUR = 4;
    private static final int[] VALUES = new int[] {ONE, TWO, THREE, FOUR};
    
    
    /**
     * Returns a copy so callers cannot alter the shared array.
     */
    public static int[] values () {
      return VALUES.clone();
    }
  }
}
