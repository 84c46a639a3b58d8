/*
 * ListView that lets the user drag a row. A touch on a row snapshots it into a bitmap, which is
 * shown in a separate translucent window that follows the finger. During moves the drag listener
 * gets the source row and the row under the finger; on release the drop listener gets that pair,
 * and the floating window is removed. The ScrollView from setScrollView must be set before touches
 * arrive, because touch handling tells it when to stop and resume intercepting. fitHeightToContent
 * sets the list's height to the sum of all rows.
 */
package com.appspot.app58us.backkey;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;

/**
 * ListView for Drag & Drop
 */
public class DragDropListView extends ListView {
   /**
    * Must be set before touches: it is used on a down over a row and on every up, cancel or
    * outside event.
    */
   private ScrollView scrollView;

   private OnDragListener dragListener = null;
   private OnDropListener dropListener = null;

   private Bitmap dragBitmap = null;
   private ImageView dragView = null;
   /**
    * Adapter position of the dragged row. It keeps its last value after a drop and is
    * INVALID_POSITION before any drag.
    */
   private int dragPosition = INVALID_POSITION;
   /**
    * Set to the dragged row's height; subtracting it from the raw Y puts the image's bottom edge
    * at the finger.
    */
   private int dragOffset;

   /**
    * The drag image is added to this window manager, not to the view hierarchy.
    */
   private WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
   /**
    * Created on the first drag and reused; later drags only change x and y.
    */
   private WindowManager.LayoutParams layoutParams = null;

   /**
    * On drag listener
    */
   public interface OnDragListener {
      /**
       * On drag action
       *
       * @param src
       * @param dst
       */
      void onDrag(int src, int dst);
   }

   /**
    * On drop listener
    */
   public interface OnDropListener {
      /**
       * On drop action
       *
       * @param src
       * @param dst
       */
      void onDrop(int src, int dst);
   }

   public DragDropListView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public DragDropListView(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
   }

   /**
    * Get child
    *
    * @param pos
    * @return
    */
   private View getVisibleChild(int pos) {
      // Children are indexed from the first visible row, so an adapter position is shifted:
      // position 7 with first visible 5 is child 2. A position off screen gives null.
      return getChildAt(pos - getFirstVisiblePosition());
   }

   /**
    * Gets position at X and Y
    *
    * @param x
    * @param y
    * @return
    */
   private int getPositionAt(int x, int y) {
      // Gives INVALID_POSITION (-1) when the point is over no row.
      return pointToPosition(x, y);
   }

   /**
    * Get position at Event
    *
    * @param ev
    * @return
    */
   private int getPositionAt(MotionEvent ev) {
      return getPositionAt((int) ev.getX(), (int) ev.getY());
   }

   /**
    * Strat drag
    */
   private void startDrag(MotionEvent ev) {
      // dragPosition must already hold a visible row; the row draws itself into an ARGB_8888
      // bitmap of its own size.
      View v = getVisibleChild(dragPosition);
      dragBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas();
      canvas.setBitmap(dragBitmap);
      v.draw(canvas);

      ImageView iv = new ImageView(getContext());
      // Black at alpha 128 of 255, half-opaque, behind the snapshot.
      iv.setBackgroundColor(Color.argb(128, 0, 0, 0));
      iv.setImageBitmap(dragBitmap);

      if (layoutParams == null) {
         layoutParams = new WindowManager.LayoutParams();
         layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
         layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
         layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
         // The window takes no focus and no touches, so events keep reaching this list; NO_LIMITS
         // lets it extend past the screen edges.
         layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
               | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
               | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
               | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
         layoutParams.format = PixelFormat.TRANSLUCENT;
         layoutParams.windowAnimations = 0;
      }

      dragOffset = v.getHeight();
      // The list's left edge within its parent becomes the window x.
      layoutParams.x = getLeft();
      layoutParams.y = (int) ev.getRawY() - dragOffset;

      // Any leftover image from an earlier drag is removed first, so at most one floating window
      // exists.
      if (dragView != null) {
         windowManager.removeView(dragView);
      }
      windowManager.addView(iv, layoutParams);
      dragView = iv;
   }

   /**
    * Set the height to the same height as the content.
    */
   public void fitHeightToContent() {
      // An adapter must be set before this is called.
      Adapter adapter = getAdapter();

      // UNSPECIFIED: each row reports its natural height without a bound.
      int widthMeasureSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.UNSPECIFIED);
      int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
      int totalHeight = 0;
      View view = null;
      for (int i = 0; i < adapter.getCount(); i++) {
         // One view is reused through getView for every row, so each row is built and measured in
         // turn.
         view = adapter.getView(i, view, this);
         if (i == 0) {
            view.setLayoutParams(new ViewGroup.LayoutParams(widthMeasureSpec, LayoutParams.WRAP_CONTENT));
         }
         view.measure(widthMeasureSpec, heightMeasureSpec);
         totalHeight += view.getMeasuredHeight();
      }

      ViewGroup.LayoutParams layoutParams = getLayoutParams();
      // Dividers sit only between rows: 4 rows of 50 px with 2 px dividers give 200 + 2 × 3 = 206
      // px, and an empty adapter gives 0.
      layoutParams.height = totalHeight
            + (getDividerHeight() * Math.max(0, adapter.getCount() - 1));
      setLayoutParams(layoutParams);
      requestLayout();
   }

   @Override
   public boolean onTouchEvent(MotionEvent ev) {
      switch (ev.getAction()) {
         case MotionEvent.ACTION_DOWN:
            int pos = getPositionAt(ev);
            // A down over no row returns false, so this list receives no further events of that
            // gesture.
            if (pos < 0) {
               return false;
            }
            // Keeps the enclosing ScrollView from taking over the gesture while the row is
            // dragged.
            scrollView.requestDisallowInterceptTouchEvent(true);

            dragPosition = pos;
            // Falling into the move case places the image at the finger and reports the first
            // onDrag at once.
            startDrag(ev);
            // fall through
         case MotionEvent.ACTION_MOVE:
            if (dragView != null) {
               if (dragView.getHeight() < 0) {
                  dragView.setVisibility(View.INVISIBLE);
               } else {
                  dragView.setVisibility(View.VISIBLE);
               }
               layoutParams.x = getLeft();
               layoutParams.y = (int) ev.getRawY() - dragOffset;
               windowManager.updateViewLayout(dragView, layoutParams);

               if (dragListener != null) {
                  // dstPos is INVALID_POSITION (-1) when the finger is over no row, for example
                  // below the last item, so listeners must accept -1.
                  int dstPos = getPositionAt(ev);
                  dragListener.onDrag(dragPosition, dstPos);
               }
               return true;
            }
            // With no drag image, moves go to ListView's normal handling.
            break;

         case MotionEvent.ACTION_UP:
            if (dropListener != null) {
               // onDrop gets the row from the latest down; dstPos can be -1 as in onDrag.
               int dstPos = getPositionAt(ev);
               dropListener.onDrop(dragPosition, dstPos);
            }
            // fall through
         case MotionEvent.ACTION_CANCEL:
         case MotionEvent.ACTION_OUTSIDE:
            // Interception is restored on every ending action, including a cancel when a parent
            // takes the gesture.
            scrollView.requestDisallowInterceptTouchEvent(false);
            if (dragView != null) {
               windowManager.removeView(dragView);
               dragView = null;
               // The bitmap is released along with the window, so the snapshot can be collected.
               dragBitmap = null;
               return true;
            }
            break;
      }
      return super.onTouchEvent(ev);
   }

   /**
    * Set OnDragListener
    *
    * @param l
    */
   public void setOnDragListener(OnDragListener l) {
      this.dragListener = l;
   }

   /**
    * Set OnDropListener
    *
    * @param l
    */
   public void setOnDropListener(OnDropListener l) {
      this.dropListener = l;
   }

   /**
    * Set ScrollView objecrt contains this by hierarchy.
    *
    * @param scrollView ScrollView object
    */
   public void setScrollView(ScrollView scrollView) {
      this.scrollView = scrollView;
   }

}
