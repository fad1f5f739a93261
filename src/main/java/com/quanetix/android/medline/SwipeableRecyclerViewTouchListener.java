/*
 * Lets the user swipe a RecyclerView row left to uncover a background view under its foreground
 * view. Intercepted and direct touch events feed one state machine in handleTouchEvent. A down
 * event finds the touched row and starts a VelocityTracker, a move decides whether the gesture is
 * a horizontal swipe and slides the foreground between 0 and -swipeW, and an up event snaps it
 * open or shut. While a row is open its tracker and row stay set, so the next gesture starts from
 * the open offset. Dragging the list pauses new swipes.
 */
package com.quanetix.android.medline;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

public class SwipeableRecyclerViewTouchListener implements RecyclerView.OnItemTouchListener {

  private long ANIMATION_FAST = 50;
  private long ANIMATION_WAIT = 2200;
  /**
   * Starting at 1 makes the first touch read the real width, and a width still below 2 is read
   * again on the next touch.
   */
  private int mViewWidth = 1;
  private float mDownX;
  private float mDownY;
  private float mFinalDelta;
  private boolean opened = false;
  private boolean mSwiping;
  private VelocityTracker mVelocityTracker;
  private int mSlop;
  private int mSwipingSlop;
  private int mMinFlingVelocity;
  private int mMaxFlingVelocity;
  private RecyclerView mRecyclerView;
  private SwipeListener mSwipeListener;
  private View mDownView;
  private View mBgView;
  private View mFgView;
  private int mBgID;
  private int mFgID;
  private boolean mPaused;
  /**
   * Width of the open position, replaced on the first touch by half the list width; a 1080-pixel
   * list gives 540.
   */
  private float swipeW = 360;

  public SwipeableRecyclerViewTouchListener(Context ctx, RecyclerView rv, int fgID, int bgID, SwipeListener listener) {
    mFgID = fgID;
    mBgID = bgID;
    ViewConfiguration vc = ViewConfiguration.get(rv.getContext());
    mSlop = vc.getScaledTouchSlop();
    mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
    mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
    mRecyclerView = rv;
    mSwipeListener = listener;
    // setOnScrollListener replaces any scroll listener already on the RecyclerView. Swipes pause
    // while the list is being dragged and resume on the next scroll-state change.
    mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        setEnabled(newState != RecyclerView.SCROLL_STATE_DRAGGING);
      }
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

      }
    });
  }

  public void setEnabled(boolean enabled) {
    mPaused = !enabled;
  }

  @Override
  public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent motionEvent) {
    // Returning true, which only happens during a swipe move, makes the RecyclerView stop its own
    // handling and send the rest of the gesture to onTouchEvent.
    return handleTouchEvent(motionEvent);
  }

  public void onTouchEvent(RecyclerView rv, MotionEvent motionEvent) {
    handleTouchEvent(motionEvent);
  }

  @Override
  public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    // do nothing
  }

  private boolean handleTouchEvent(MotionEvent motionEvent) {
    //following determines width of recycler view. Only needs to be obtained on first touch
    if (mViewWidth < 2) {
      mViewWidth = mRecyclerView.getWidth();
      swipeW = mViewWidth/2;
    }

    switch (motionEvent.getActionMasked()) {
      // During a swipe, cancel snaps the row shut and clears all state. Without a swipe, the
      // tracker and row are dropped only if no row is open, so an open row stays open.
      case MotionEvent.ACTION_CANCEL:
        if (mVelocityTracker != null) {
          if (mDownView != null && mSwiping) {
            // cancel
            if (mFgView != null)
              mFgView.animate().translationX(0).setDuration(ANIMATION_FAST).setListener(null);
            opened = false;
            mVelocityTracker.recycle();
            mVelocityTracker = null;
            mDownX = 0;
            mDownY = 0;
            mDownView = null;
            mBgView = null;
          } else if (!opened) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
            mDownView = null;
          }
          mSwiping = false;
       }
       break;

      case MotionEvent.ACTION_DOWN: {
        // The down point is recorded even when paused or when a row is open, so moves on an open
        // row are measured from this new touch.
        mDownX = motionEvent.getRawX();
        mDownY = motionEvent.getRawY();
        if (!mPaused && !opened) {
          Rect rect = new Rect();
          int childCount = mRecyclerView.getChildCount();
          int[] listViewCoords = new int[2];
          mRecyclerView.getLocationOnScreen(listViewCoords);
          // Raw screen coordinates are made relative to the RecyclerView, because getHitRect gives
          // each child's bounds in its parent's coordinates.
          int x = (int) motionEvent.getRawX() - listViewCoords[0];
          int y = (int) motionEvent.getRawY() - listViewCoords[1];
          View child;
          for (int i = 0; i < childCount; i++) {
            child = mRecyclerView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
              mDownView = child;
              break;
            }
          }
          // With no row under the touch the tracker stays null, so later move and up events ignore
          // the gesture.
          if (mDownView != null) {
            mVelocityTracker = VelocityTracker.obtain();
            mVelocityTracker.addMovement(motionEvent);
            mFgView = mDownView.findViewById(mFgID);
          }
        }
        break;
      }

      case MotionEvent.ACTION_UP: {
        if (mVelocityTracker != null) {
          mFinalDelta = motionEvent.getRawX() - mDownX;
          mVelocityTracker.addMovement(motionEvent);
          mVelocityTracker.computeCurrentVelocity(1000);
          // The row opens if the finger ended more than a quarter of swipeW left of the down
          // point. With swipeW 540, a delta of -150 opens it and -100 shuts it, so a plain tap on
          // an open row also shuts it.
          if(mFinalDelta < -swipeW/4) { // open position
            if (mFgView != null)
              mFgView.animate().translationX(-swipeW).setDuration(ANIMATION_FAST).setListener(null);
            // The tracker and row are kept while open, so the next gesture's moves act on this row
            // even though the down handler skips hit-testing.
            opened = true;
          }
          else { // close position
            if (mFgView != null)
              mFgView.animate().translationX(0).setDuration(ANIMATION_FAST).setListener(null);
            opened = false;
            mVelocityTracker.recycle();
            mVelocityTracker = null;
            mDownX = 0;
            mDownY = 0;
            mDownView = null;
            mBgView = null;
          }
          mSwiping = false;
        }
        break;
      }

      case MotionEvent.ACTION_MOVE: {
        if (mVelocityTracker != null && !mPaused) {
          mVelocityTracker.addMovement(motionEvent);
          float deltaX = motionEvent.getRawX() - mDownX;
          float deltaY = motionEvent.getRawY() - mDownY;
          // A swipe starts once horizontal travel passes the touch slop and vertical travel is
          // under half of it. With slop 24 and dx -40, a dy of 15 starts a swipe but a dy of 25
          // does not.
          if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
            // swipe detected
            mSwiping = true;
            // Subtracting the slop later makes the row start sliding from where the swipe was
            // detected, without first jumping by the slop distance.
            mSwipingSlop = (deltaX > 0 ? mSlop : -mSlop);
          }
          if (mSwiping) {
              if (mBgView == null) {
                // The background is looked up and shown once per swipe; mBgView is cleared when
                // the row shuts, so the next swipe looks it up again.
                mBgView = mDownView.findViewById(mBgID);
                if (mBgView != null)
                  mBgView.setVisibility(View.VISIBLE);
              }
              if (mFgView != null) {
                // The offset starts from the open or shut position and is clamped to [-swipeW, 0].
                // Open, with swipeW 540, deltaX 100 and slop 24, gives -540 + 100 - 24 = -464.
                float trans = (opened? -swipeW: 0) + deltaX - mSwipingSlop;
                if (trans <  -swipeW)  trans = -swipeW;
                if (trans > 0 ) trans = 0;
                mFgView.setTranslationX(trans);
              }
            return true;
          }
        }
        break;
      }
    }

    return false;
  }

  /**
   * Reports the current row's foreground offset, or 0 when no row has been touched.
   */
  public float getTranslationX() {
    return mFgView == null ? 0 : mFgView.getTranslationX();
  }


  public interface SwipeListener {
    boolean canSwipe(int position);
    void onDismissedBySwipe(RecyclerView recyclerView, int[] reverseSortedPositions);
  }
}
