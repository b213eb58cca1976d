package com.norrarix.listeners;

import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.PopupWindow;

import com.norrarix.R;

/**
 * Touch listener for a list: a row dragged sideways past half the list's width, or flung
 * sideways, slides out and is handed to OnDismiss. When the callback returns an Undoable, an undo
 * bar stays at the bottom of the screen until UNDO_TIMEOUT passes, another dismiss replaces it or
 * discardUndo() is called. Touches that are no sideways swipe return false, so the list's clicks
 * and scrolling still work.
 */
public class SwipeDismiss implements View.OnTouchListener {

	protected static final String TAG = "Listeners.SwipeDismiss";

	/**
	 * How long the undo bar is offered, in milliseconds.
	 */
	private static final long UNDO_TIMEOUT = 5000;

	public interface OnDismiss {
		/**
		 * Removes the row's data; returns how to bring it back, or null when it cannot come back.
		 */
		public Undoable onDismiss(AbsListView listView, int position);
	}

	public interface Undoable {
		public void undo();
	}

	private final AbsListView cListView;
	private final OnDismiss cCallback;
	private final int cSlop;
	private final int cMinFlingVelocity;
	private final int cMaxFlingVelocity;
	private final long cAnimationTime;

	/* State of the current gesture; cVelocityTracker is null when no row is under it */
	private float cDownX;
	private float cDownY;
	private View cDownView;
	private int cDownPosition;
	private boolean cSwiping;
	private VelocityTracker cVelocityTracker;

	/* The undo offer */
	private Undoable cUndoable;
	private PopupWindow cUndoBar;
	private final Handler cHandler = new Handler();
	private final Runnable cUndoTimeout = new Runnable() {
		@Override
		public void run() {
			discardUndo();
		}
	};

	public SwipeDismiss(AbsListView listView, OnDismiss callback) {
		cListView = listView;
		cCallback = callback;
		ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
		cSlop = vc.getScaledTouchSlop();
		// A fling has to be clearly faster than the slowest one the system knows.
		cMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
		// A fling above the system maximum does not count, so only the half-width rule can dismiss
		// it.
		cMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		cAnimationTime = listView.getResources().getInteger(android.R.integer.config_shortAnimTime);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A down outside every row leaves cVelocityTracker null, so the rest of the gesture is
			// ignored.
			cDownView = findRow(event);
			if (cDownView != null) {
				cDownX = event.getRawX();
				cDownY = event.getRawY();
				cDownPosition = cListView.getPositionForView(cDownView);
				cVelocityTracker = VelocityTracker.obtain();
				cVelocityTracker.addMovement(event);
			}
			// Down is never consumed, so the list can still start a click or scroll.
			return false;

		case MotionEvent.ACTION_MOVE:
			if (cVelocityTracker == null) {
				break;
			}
			cVelocityTracker.addMovement(event);
			float dx = event.getRawX() - cDownX;
			float dy = event.getRawY() - cDownY;
			// Example with a slop of 16: dx 40 and dy 15 start a swipe; dy 25 does not, being over
			// half of 40.
			if (!cSwiping && Math.abs(dx) > cSlop && Math.abs(dy) < Math.abs(dx) / 2) {
				cSwiping = true;
				// Keeps the list's parents from taking over the gesture while the row is dragged.
				cListView.requestDisallowInterceptTouchEvent(true);
				// The list drops the press (and so the click) of this gesture.
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				cListView.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (cSwiping) {
				cDownView.setTranslationX(dx);
				// Fades with distance: half the list width gives alpha 0.5; beyond the full width
				// it stays 0.
				cDownView.setAlpha(Math.max(0f, 1f - Math.abs(dx) / cListView.getWidth()));
				return true;
			}
			break;

		case MotionEvent.ACTION_UP:
			if (cVelocityTracker == null) {
				break;
			}
			boolean swiped = cSwiping;
			if (swiped) {
				cVelocityTracker.addMovement(event);
				cVelocityTracker.computeCurrentVelocity(1000);
				float deltaX = event.getRawX() - cDownX;
				float velocityX = cVelocityTracker.getXVelocity();
				float velocityY = cVelocityTracker.getYVelocity();
				// Only a mostly sideways fling in the drag's direction counts; a flick back toward
				// the start does not dismiss.
				boolean fling = Math.abs(velocityX) >= cMinFlingVelocity && Math.abs(velocityX) <= cMaxFlingVelocity
						&& Math.abs(velocityY) < Math.abs(velocityX) && (velocityX < 0) == (deltaX < 0);
				// Integer half: a 1080-pixel wide list needs a drag of more than 540 pixels.
				if (Math.abs(deltaX) > cListView.getWidth() / 2 || fling) {
					slideOut(cDownView, cDownPosition, deltaX < 0);
				} else {
					cDownView.animate().translationX(0).alpha(1).setDuration(cAnimationTime);
				}
			}
			reset();
			// True only for a swipe, so a plain tap still reaches the list as a click.
			return swiped;

		case MotionEvent.ACTION_CANCEL:
			if (cVelocityTracker == null) {
				break;
			}
			if (cSwiping) {
				cDownView.animate().translationX(0).alpha(1).setDuration(cAnimationTime);
			}
			reset();
			break;
		}
		return false;
	}

	/**
	 * Ends the undo offer: the last dismiss becomes final and the undo bar goes.
	 */
	public void discardUndo() {
		// Removing the pending timeout keeps an old one from ending a new offer early.
		cHandler.removeCallbacks(cUndoTimeout);
		cUndoable = null;
		if (cUndoBar != null) {
			cUndoBar.dismiss();
			cUndoBar = null;
		}
	}

	/**
	 * The list row under the touch, or null (touch between or below the rows).
	 */
	private View findRow(MotionEvent event) {
		Rect rect = new Rect();
		for (int i = 0; i < cListView.getChildCount(); i++) {
			View child = cListView.getChildAt(i);
			child.getHitRect(rect);
			// Event coordinates are relative to the view this listener is on, hit rects to the
			// list; they agree only when that view is the list.
			if (rect.contains((int) event.getX(), (int) event.getY())) {
				return child;
			}
		}
		return null;
	}

	private void slideOut(final View row, final int position, boolean toLeft) {
		row.animate().translationX(toLeft ? -cListView.getWidth() : cListView.getWidth()).alpha(0)
				.setDuration(cAnimationTime).withEndAction(new Runnable() {
					@Override
					public void run() {
						Undoable undoable = cCallback.onDismiss(cListView, position);
						// The row view is reused for whatever the list now shows in its place.
						row.setTranslationX(0);
						row.setAlpha(1);
						if (undoable != null) {
							showUndo(undoable);
						}
					}
				});
	}

	private void showUndo(Undoable undoable) {
		// A new dismiss makes the one before it final.
		discardUndo();
		cUndoable = undoable;

		View bar = LayoutInflater.from(cListView.getContext()).inflate(R.layout.undo_bar, null);
		bar.findViewById(R.id.undoButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Undoable pending = cUndoable;
				discardUndo();
				if (pending != null) {
					pending.undo();
				}
			}
		});

		cUndoBar = new PopupWindow(bar, cListView.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
		cUndoBar.showAtLocation(cListView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		cHandler.postDelayed(cUndoTimeout, UNDO_TIMEOUT);
	}

	private void reset() {
		cVelocityTracker.recycle();
		cVelocityTracker = null;
		cDownView = null;
		cSwiping = false;
	}
}
