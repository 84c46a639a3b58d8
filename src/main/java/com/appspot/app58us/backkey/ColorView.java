/*
 * View that fills its whole area with one solid color. setColor stores the value and invalidates
 * the view, and each onDraw reuses one Paint and one RectF, resized to the current width and
 * height.
 */
package com.appspot.app58us.backkey;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * View with color
 */
public class ColorView extends View {
   /**
    * 0 is fully transparent as an ARGB int, so nothing shows until setColor is called.
    */
   private int color = 0;
   private Paint paint = new Paint();
   private RectF bounds = new RectF();

   public ColorView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   @Override
   protected void onDraw(Canvas canvas) {
      // Recomputed on every draw, so the fill follows size changes without extra bookkeeping.
      bounds.set(0, 0, getWidth(), getHeight());
      paint.setColor(color);
      canvas.drawRect(bounds, paint);
   }

   public int getColor() {
      return color;
   }

   /**
    * Set background color
    *
    * @param color
    */
   public void setColor(int color) {
      // invalidate schedules onDraw, so the new color shows on the next frame.
      this.color = color;
      invalidate();
   }

}
