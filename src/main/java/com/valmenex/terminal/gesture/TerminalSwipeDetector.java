/*
 * Turns raw touches on a terminal view into navigation calls on a NavigationListener, in one of
 * two modes chosen by the zoom flag. With the flag set, onTouch does everything itself: a
 * one-finger drag past 75 px sends one arrow key, and a CountDownTimer repeats it while the finger
 * stays down. In that mode a two-finger drag pages up or down or goes home or end, and spreading
 * or pinching zooms. With the flag cleared and gestures enabled, handleScrollGesture feeds a
 * GestureDetector that turns drags into line scrolls and flings into a Handler-driven runnable,
 * while pinch zoom still works through the shared handlePinch.
 */
package com.valmenex.terminal.gesture;

import android.content.Context;
import android.graphics.PointF;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;
import com.valmenex.terminal.view.SelectionListener;

/**
 * Installed as a view's touch listener; returning true consumes the event, while false lets the
 * view's own touch handling see it too.
 */
public class TerminalSwipeDetector implements View.OnTouchListener {
    private Scroller scroller;

	private Handler handler;
	/**
	 * Milliseconds between frames of flingRunnable once it runs.
	 */
	private int flingDelay = 10;
	private int flingOffset;

	/**
	 * Origin given to every Scroller.fling; only the frame-to-frame change in Y is used, so the
	 * origin does not affect the steps.
	 */
	private int flingStartX = 0;
	private int flingStartY = 0;

	private float lastX, lastY;
	/**
	 * Where the current one-finger touch began; swipe offsets are measured from here, not from the
	 * previous move.
	 */
	private float downX;
	private float downY;
	/**
	 * Set when a second finger lands in swipe mode; until the last finger lifts it skips the
	 * single-finger swipe logic, so no arrows are sent.
	 */
	private boolean pinching;
	/**
	 * True while the touch could still be a tap: set on down, cleared by moving 10 px or more, by
	 * a second finger or by lifting; read through isTapEnabled.
	 */
	private boolean tapPending;
	/**
	 * Lets only the first arrow of a drag fire straight from ACTION_MOVE; re-armed on lift.
	 */
	private boolean swipeArmed;
	private boolean swipeMoved;
	private boolean enabled;

	/**
	 * Repeat periods in milliseconds chosen by setTickInterval with index 0 to 4, from slowest to
	 * fastest.
	 */
	private static final long[] TICK_INTERVALS = {2000, 1000, 500, 200, 65};

	private Context context;
	private NavigationListener callback;
	private SelectionListener keySender;

	private CountDownTimer swipeTimer;
	/**
	 * Copied into each new timer on ACTION_DOWN, so a change made with setTickInterval applies
	 * from the next touch on.
	 */
	private long tickInterval;
	private SwipeDirection swipeDirection;
	/**
	 * Set once a single-finger drag picks a direction. It freezes tapPending and makes the lift
	 * count as consumed, and it is reset on the next ACTION_DOWN.
	 */
	private boolean directionLocked;

    /**
     * Reference distance in px between the first two fingers for pinch scaling; it starts at 1 and
     * is remeasured on each two-finger down.
     */
    private float pinchDistance;
    private ZoomMode zoomMode;
    private GestureDetector gestureDetector;

	/**
	 * density scales only the two-finger thresholds, and lineHeight is the px height of one line
	 * used to turn scroll distance into lines. The Handler binds to the calling thread's looper,
	 * so this must be constructed on a looper thread.
	 */
	public TerminalSwipeDetector(NavigationListener callback, Context context,
			SelectionListener keySender, float density, float lineHeight) {
		handler = new Handler();
		pinchDistance = 1f;
		this.callback = callback;
		this.keySender = keySender;
		this.density = density;
		this.lineHeight = lineHeight;
		this.context = context;
		resetState();
	}

	/**
	 * Restores defaults: a 500 ms repeat, an armed swipe, a possible tap, taps enabled and the
	 * self-handled zoom mode, and builds a new Scroller.
	 */
	private void resetState() {
		tickInterval = 500;
		swipeArmed = true;
		swipeMoved = false;
		tapPending = true;
		enabled = true;
		setZoomEnabled(true);

        scroller = new Scroller(context);
	}

	/**
	 * Returns the Euclidean distance between pointers 1 and 2 of the
	 * {@link MotionEvent}.
	 * 
	 * @param event
	 * @return Returns the Euclidean distance between pointers 1 and 2 of the
	 *         {@link MotionEvent}.
	 */
	private float pointerDistance(MotionEvent event) {
		// Requires a pointer at index 1; the onTouch and handleScrollGesture callers catch a
		// failure and keep the old distance, while handlePinch checks the count first.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	@Override
	public boolean onTouch(final View v, MotionEvent event) {
		// In this mode false is returned only for ACTION_DOWN and for a lift or cancel that ended
		// no swipe or pinch.
		boolean bIgnoreLater = true;
        // With zoom off, touches go to the GestureDetector path, or are ignored entirely when
        // gestures are off as well.
        if (!isZoomEnabled()) {
            if (gestureEnabled)
                return handleScrollGesture(event);
            return false;
        }
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_POINTER_DOWN:
			// store the start points
			if (event.getPointerCount() == 2) {
				if (swipeTimer != null) {
					swipeTimer.cancel();
					swipeTimer = null;
				}
				startPoint1.x = event.getX(0);
				startPoint1.y = event.getY(0);
				startPoint2.x = event.getX(1);
				startPoint2.y = event.getY(1);
				pinching = true;
				tapPending = false;
			}

			try {
				pinchDistance = pointerDistance(event);
			} catch (Exception e) {
				e.printStackTrace();
			}

			Log.d("SShActivity", "onTouch()...oldDist=" + pinchDistance);
			// Fingers closer than 30 px are not treated as a pinch, and zoomMode is left
			// unchanged.
			if (pinchDistance > 30f) {
				zoomMode = ZoomMode.ZOOM;
				Log.d("SShActivity", "onTouch()...mode=ZOOM");
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting a non-last finger ends the pinch and allows paging again, though pinching
			// stays set until the last finger lifts.
			zoomMode = ZoomMode.NONE;
            scaling = false;
			break;
		case MotionEvent.ACTION_DOWN:
			tapPending = true;
			downX = event.getX();
			downY = event.getY();
			// Each tick repeats the arrow for the last locked direction, but only after the drag
			// has passed the threshold. For example, index 3 in setTickInterval repeats a held
			// swipe every 200 ms.
			swipeTimer = new CountDownTimer(1000000, tickInterval) {
				@Override
				public void onTick(long millisUntilFinished) {
					if (swipeMoved) {
						if (swipeDirection == SwipeDirection.BottomToTop)
							callback.arrowUp();
						if (swipeDirection == SwipeDirection.TopToBottom)
							callback.arrowDown();
						if (swipeDirection == SwipeDirection.LeftToRight)
							callback.arrowRight();
						if (swipeDirection == SwipeDirection.RightToLeft)
							callback.arrowLeft();
					}
				}

				@Override
				public void onFinish() {
				}
			}.start();
			directionLocked = false;
			// Returning false lets the view see the down event as well.
			bIgnoreLater = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() == 2) {
				currentPoint1.x = event.getX(0);
				currentPoint1.y = event.getY(0);
				currentPoint2.x = event.getX(1);
				currentPoint2.y = event.getY(1);

                // Paging and home/end are checked only until pinch scaling begins, and then stay
                // off until a finger lifts.
                if (!scaling) {
                    float deltaX1 = startPoint1.x - currentPoint1.x;
                    float deltaX2 = startPoint2.x - currentPoint2.x;
                    float deltaY1 = startPoint1.y - currentPoint1.y;
                    float deltaY2 = startPoint2.y - currentPoint2.y;
                    // Both fingers must travel more than 75 density-scaled px on the same axis,
                    // vertical tested first; with density 2 that is 150 px each. Deltas are start
                    // minus current, so positive means up or left.
                    if (Math.abs(deltaY1) > 75 * density && Math.abs(deltaY2)  > 75 * density) {
                        if (deltaY1 > 0 && deltaY2 > 0) {
                            callback.pageUp();
                            // Moving the start points means each further page needs another full
                            // threshold of travel, so one long drag can page several times.
                            startPoint1.set(currentPoint1);
                            startPoint2.set(currentPoint2);
                            if (keySender != null) keySender.onKeySent("Page Up");
                            break;
                        } else if (deltaY1 < 0 && deltaY2 < 0) {
                            callback.pageDown();
                            startPoint1.set(currentPoint1);
                            startPoint2.set(currentPoint2);
                            if (keySender != null) keySender.onKeySent("Page Down");
                            break;
                        }
                    } else if(Math.abs(deltaX1) > 75 * density && Math.abs(deltaX2)  > 75 * density) {
                        if (deltaX1 > 0 && deltaX2 > 0) {
                            callback.home();
                            startPoint1.set(currentPoint1);
                            startPoint2.set(currentPoint2);
                            if (keySender != null) keySender.onKeySent("Home");
                            break;
                        } else if (deltaX1 < 0 && deltaX2 < 0) {
                            callback.end();
                            startPoint1.set(currentPoint1);
                            startPoint2.set(currentPoint2);
                            if (keySender != null) keySender.onKeySent("End");
                            break;
                        }
                    }
                }

				// handlePinch returns true when the finger distance changed by more than 10 px,
				// and the event is then consumed here.
				if (zoomMode == ZoomMode.ZOOM) {
                    if (handlePinch(event))
                        break;
                }
			}

			if (pinching) {
				bIgnoreLater = true;
				break;
			}
			lastX = event.getX();
			lastY = event.getY();
			// After a direction locks, tapPending is no longer updated, so returning to the start
			// point does not revive a tap.
			if (!directionLocked) {
				if (Math.abs(lastX - downX) < 10
						&& Math.abs(lastY - downY) < 10)
					tapPending = true;
				else
					tapPending = false;
			}

			// Offsets use raw px without density, so dX below minus 75 means the finger moved
			// right. Horizontal is tested first, which makes a diagonal past 75 on both axes count
			// as horizontal.
			float dX = downX - lastX;
			float dY = downY - lastY;
			if (Math.abs(dX) > 75) {
				swipeMoved = true;
				if (dX < 0) {
					// Only the first crossing in a touch sends an arrow here. Later moves just
					// update the direction for the timer, so dragging back across the start
					// switches the repeated key.
					if (swipeArmed) {
						callback.arrowRight();
						if (keySender != null)
							keySender.onKeySent("Right");
					}
					swipeArmed = false;
					swipeDirection = SwipeDirection.LeftToRight;
					directionLocked = true;
					bIgnoreLater = true;
					break;
				} else if (dX > 0) {
					if (swipeArmed) {
						callback.arrowLeft();
						if (keySender != null)
							keySender.onKeySent("Left");
					}
					swipeArmed = false;
					swipeDirection = SwipeDirection.RightToLeft;
					directionLocked = true;
					bIgnoreLater = true;
					break;
				}
			}
			if (Math.abs(dY) > 75) {
				swipeMoved = true;
				if (dY < 0) {
					if (swipeArmed) {
						callback.arrowDown();
						if (keySender != null)
							keySender.onKeySent("Down");
					}
					swipeArmed = false;
					swipeDirection = SwipeDirection.TopToBottom;
					directionLocked = true;
					bIgnoreLater = true;
					break;
				} else if (dY > 0) {
					if (swipeArmed) {
						callback.arrowUp();
						if (keySender != null)
							keySender.onKeySent("Up");
					}
					swipeArmed = false;
					swipeDirection = SwipeDirection.BottomToTop;
					directionLocked = true;
					bIgnoreLater = true;
					break;
				}
			}
			// Moves still under the threshold call performClick on the view, and the event is
			// still consumed.
			v.performClick();
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Clearing this makes isTapEnabled report false once the touch has ended.
			tapPending = false;
			if (swipeTimer != null) {
				swipeTimer.cancel();
				swipeTimer = null;
			}
			swipeArmed = true;
			swipeMoved = false;
			if (pinching) {
				bIgnoreLater = true;
				pinching = false;
				break;
			}
			// A completed swipe is consumed, while a plain tap returns false so the view can act
			// on it.
			if (directionLocked)
				bIgnoreLater = true;
			else
				bIgnoreLater = false;
			break;
		}
		return bIgnoreLater;
	}

    // ----------------------------------------------------------
    // zoom stuff
    // ----------------------------------------------------------
    private PointF startPoint1 = new PointF();
    private PointF startPoint2 = new PointF();
    private PointF currentPoint1 = new PointF();
    private PointF currentPoint2 = new PointF();

    /**
     * True only while the current touch is still a tap candidate and taps have not been turned off
     * with setEnabled.
     */
    public boolean isTapEnabled() {
        return tapPending && enabled;
    }

    /** Sets the repeat interval of a held swipe. */
    public void setTickInterval(int i) {
        // Out-of-range indexes, negatives included, fall back to 500 ms, the same as index 2.
        if (i >= 0 && i <= 4)
            tickInterval = TICK_INTERVALS[i];
        else
            tickInterval = 500;
    }

    /**
     * Picks the mode in onTouch: true keeps swipe, paging and pinch in onTouch, while false routes
     * touches to handleScrollGesture.
     */
    public void setZoomEnabled(boolean enabled) {
        this.zoomEnabled = enabled;
    }

    private boolean zoomEnabled;

    public void setGestureEnabled(boolean enabled) {
        this.gestureEnabled = enabled;
    }

    private boolean gestureEnabled;

    public boolean isZoomEnabled() {
        return zoomEnabled;
    }

    private void stopFling() {
        // Only the pending frame is removed; the Scroller is left as is, and the next onFling
        // restarts it.
        handler.removeCallbacks(flingRunnable);
    }

    private float lineHeight;
    private float density;

    /**
     * Sets key sender
     * @param keySender
     */
    public void setKeySender(SelectionListener keySender) {
        this.keySender = keySender;
    }

    // ----------------------------------------------------------
    // scroll stuff
    // ----------------------------------------------------------
    private int scrollLines(float steps) {
        // A change of direction drops the carried remainder first, so leftover distance never
        // works against a reversal.
        updateScrollDirection(steps);

        // Distance builds up until it reaches more than 0.9 of a line, and emitting a step clears
        // the remainder. With lineHeight 20, steps 10 gives 0.5 and returns 0 with 10 kept, then
        // steps 9 gives 0.95 and returns 1. Starting from zero, steps 50 gives 2.5 and Math.round
        // returns 3.
        final float lines = (scrollRemainder + steps) / lineHeight;
        scrollRemainder += steps;
        final int result;
        if (Math.abs(lines) <= 0.9f)
            result = 0;
        else if (0.9f < Math.abs(lines) && Math.abs(lines) < 1.1f) {
            scrollRemainder -= lineHeight * lines;
            result = (int) (1f * Math.signum(lines));
        } else {
            scrollRemainder -= lineHeight * lines;
            result = Math.round(lines);
        }
        return result;
    }

    private float scrollRemainder = 0f;
    private float lastScroll = 0f;

    /**
     * Compares the sign with the previous call's value. A zero call sets lastScroll to zero, so
     * the next reversal after it keeps the remainder.
     */
    private void updateScrollDirection(final float dy) {
        if (dy > 0f && lastScroll < 0f) {
            scrollRemainder = 0f;
        } else if (dy < 0f && lastScroll > 0f) {
            scrollRemainder = 0f;
        }
        lastScroll = dy;
    }

    /**
     * Set once handlePinch applies a zoom step, after which every change over 10 px zooms and
     * two-finger paging is blocked.
     */
    private boolean scaling = false;

    /**
     * Gates only isTapEnabled; touch handling itself carries on.
     */
    public void setEnabled(boolean enable) {
        enabled = enable;
    }

    /**
     * Scroll-mode listener sharing tapPending, the Scroller and scrollLines with the outer class.
     */
    private class SwipeGestureListener extends
            GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
            // distanceY is the previous minus the current Y, so it is positive when the finger
            // moves up; it is turned into whole lines with the carried remainder.
            flingOffset = scrollLines(distanceY);
            Log.v("TerminalSwipeDetector", String.format(
                    "OnScroll .FlingOffset = %d", flingOffset));
            callback.scroll(flingOffset, true);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            handler.removeCallbacks(flingRunnable);
            handler.postDelayed(flingRunnable, 10);
            // Restarts the frame-to-frame baseline because every fling begins at flingStartY.
            lastScrollY = 0;
            // Bounds span the whole int range, so only friction ends the fling.
            scroller.fling(flingStartX, flingStartY, (int) velocityX,
                    (int) velocityY, Integer.MIN_VALUE, Integer.MAX_VALUE,
                    Integer.MIN_VALUE, Integer.MAX_VALUE);
            Log.v("TerminalSwipeDetector", String.format("OnFling. FlingOffset = %f", velocityY));
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // A new touch stops inertial scrolling and clears tapPending; a later long press sets
            // it again.
            tapPending = false;
            stopFling();
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            tapPending = true;
            super.onLongPress(e);
        }
    }

    /**
     * Returns false except for a move during a pinch. A two-finger down and pinch moves are kept
     * from the GestureDetector, which is created on first use.
     */
    private boolean handleScrollGesture(MotionEvent event) {
        boolean bIgnoreLater = false;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                Log.v("TerminalSwipeDetector", "Action Pointer Down");
                if (event.getPointerCount() == 2) {
                    Log.v("TerminalSwipeDetector",
                            "Action Pointer Down 2 finger");

                    try {
                        // The distance is left unscaled here, matching the distances handlePinch
                        // compares against.
                        pinchDistance = pointerDistance(event);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Log.d("SShActivity", "onTouch()...oldDist=" + pinchDistance);
                    // Clearing scaling here makes each new pinch in scroll mode pass the 0.7 to
                    // 1.3 band again before it zooms.
                    if (pinchDistance > 30f) {
                        zoomMode = ZoomMode.ZOOM;
                        scaling = false;
                        Log.d("SShActivity", "onTouch()...mode=ZOOM");
                    }
                    return bIgnoreLater;
                } else {
                    Log.v("TerminalSwipeDetector",
                            "Action Pointer Down 1 finger");
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                Log.v("TerminalSwipeDetector", "Action Pointer Up");
                zoomMode = ZoomMode.NONE;
                scaling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (zoomMode == ZoomMode.ZOOM) {
                    handlePinch(event);
                    return true;
                }
                break;
        }
        if (gestureDetector == null)
            gestureDetector = new GestureDetector(context,
                    new SwipeGestureListener());
        gestureDetector.onTouchEvent(event);
        return bIgnoreLater;
    }

    private static final float POINTER_DISTANCE_DELTA = 10f;

    /**
     * pinch to zoom detection.
     *
     * @param event
     * @return true - if event should be ignored.
     */
    private boolean handlePinch(MotionEvent event) {
        // Returns true when the distance changed by more than 10 px, even if no zoom was applied;
        // otherwise false, including for any pointer count but two.
        boolean ignore = true;
        if (event.getPointerCount() == 2) {
            // The reference distance is only updated once a scale step has
            // been applied.
            final float newDist = pointerDistance(event);
            if (Math.abs(newDist - pinchDistance) > POINTER_DISTANCE_DELTA) {
                final float scale = newDist / pinchDistance;
                // The first step needs a 30 percent spread or pinch, and after that smaller steps
                // zoom too. For example, going from 100 px to 140 gives zoom(1.4); then 152 px
                // differs by 12 and gives zoom of about 1.086.
                if (scale > 1.3 || scale < 0.7 || scaling) {
                    scaling = true;
                    Log.d("pinchToZoom", "scale = " + scale);
                    callback.zoom(scale);
                    pinchDistance = newDist;
                }
            } else
                ignore = false;
        } else
            ignore = false;
        return ignore;
    }

    // ----------------------------------------------------------
    // inertial scroll stuff
    // ----------------------------------------------------------
    private int lastScrollY = 0;
    /**
     * Each run turns the change in the Scroller's Y since the last frame into lines and posts the
     * next frame.
     */
    private Runnable flingRunnable = new Runnable() {

        @Override
        public void run() {
            // The runnable stops rescheduling itself once the scroller has finished. lastScrollY
            // advances every frame; small moves add up across frames in scrollRemainder.
            if (scroller.computeScrollOffset()) {
                int dy = (int) (scroller.getCurrY() - lastScrollY);
                lastScrollY = scroller.getCurrY();
                int lines = scrollLines(dy);
                if(lines == 0)
                    handler.postDelayed(this, flingDelay);
                else {
                    // Negated so that a downward fling scrolls the same way as a downward drag in
                    // onScroll, whose distanceY has the opposite sign to the Scroller's Y change.
                    callback.scroll(-lines, true);
                    lastScrollY = scroller.getCurrY();
                    handler.postDelayed(this, flingDelay);
                }
            }
        }
    };
}
