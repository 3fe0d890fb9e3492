/*
 * Hosts a menu child and a content child and slides the content child horizontally to reveal or
 * hide the menu beneath it. A slide starts from toggle, close, a fling or a released drag, each
 * through slideTo, which starts the Scroller. computeScroll then shifts the content by per-frame
 * deltas until the scroll ends and snaps it to its resting place. onInterceptTouchEvent claims
 * horizontal drags that begin near the content's left edge, and onTouchEvent moves the content and
 * settles it on release. The listener hears when an animation starts and when it ends.
 */
package com.solvelin.slidecomponent;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

public class SlideViewGroup extends ViewGroup implements SlideControl {
	/**
	 * Target state, set before the animation starts, so it already reads true while an opening
	 * slide is still running.
	 */
	public boolean opened;
	private View contentView;
	private View menuView;
	private boolean touchSlideEnabled;
	private int slideRange;
	private Drawable shadowDrawable;
	private VelocityTracker velocityTracker;
	private int minFlingVelocity;
	private int maxFlingVelocity;
	private boolean layoutReady = false;
	/**
	 * Left offset that onLayout gives the content; after an opening slide it keeps the scroller's
	 * last X, and after a closing slide computeScroll sets it to 0.
	 */
	private int scrollPosition;
	private int menuWidth;
	/**
	 * Scroller X at the previous frame; computeScroll offsets the content by the difference, so
	 * the content moves relative to where it already is.
	 */
	private int lastScrollX;
	/**
	 * While true, slideTo and toggle ignore new requests.
	 */
	private boolean animating = false;
	private Scroller scroller;
	private int edgeSlop;
	private int downX;
	private int downY;
	int activePointerId;
	private int lastX;
	private int touchSlop;
	int touchDelta;
	private OnSlideStateListener slideListener;
	public SlideViewGroup(Context context) {
		super(context);
		init();
	}

	public SlideViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SlideViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	/**
	 * Starts a 500 ms scroll from currentPos by distance, and does nothing if there is no child or
	 * an animation is already running. Setting lastScrollX to the start position makes the first
	 * computeScroll delta measure only the scroller's progress.
	 */
	private void slideTo(int currentPos, int distance) {
		if (getChildAt(0) != null) {
			if (!animating) {
				scroller.abortAnimation();
				scroller.startScroll(currentPos, 0, distance, 0,
						500);
				lastScrollX = currentPos;
				animating = true;
				if(slideListener!=null) {
					slideListener.onStateChanged(animating, true);
				}
				ViewCompat.postInvalidateOnAnimation(this);
			}
		}
	}
	
	/**
	 * Sizes are in dp scaled by density: with density 3, menuWidth is 144 px, edgeSlop 288 px and
	 * minFlingVelocity 900 px per second.
	 */
	private void init(){
		Context context=getContext();
		SlideInterpolator slideInterpolator=new SlideInterpolator(this);
		scroller = new Scroller(context,slideInterpolator);
		DisplayMetrics dm=getResources().getDisplayMetrics();
		float density = dm.density;
		touchSlop = ViewConfiguration.get(getContext()).
				getScaledPagingTouchSlop();
		edgeSlop = (int) (48 * density * 2);
		menuWidth=(int) (48 * density);
		
		
		maxFlingVelocity = ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity();
		minFlingVelocity = (int) ( 300 * density +.5f);
		
		GradientDrawable shadowDrawable = new GradientDrawable(
				Orientation.LEFT_RIGHT, new int[] { 0,Integer.MIN_VALUE});
		shadowDrawable.setGradientCenter(.95f, 0);
		shadowDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		this.shadowDrawable =shadowDrawable;
		
		touchSlideEnabled=true;
	}
	
	/**
	 * Runs once, on the first toggle or touch-down, because it then sets layoutReady. In landscape
	 * with widthPixels above 320, menuWidth becomes the screen height; otherwise it is 48 dp. It
	 * also re-enables touch sliding, overriding an earlier setSlideEnabled(false).
	 */
	private void initLayoutMetrics() {
		if(!layoutReady){
			Configuration config = getResources().getConfiguration();
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				int width = getResources().getDisplayMetrics().widthPixels;
				int height = getResources().getDisplayMetrics().heightPixels;
				if(width > 320){
					menuWidth = height;
				}
			} else {
				menuWidth = (int) (48 * getResources().getDisplayMetrics().density);
			}
			// The shadow spans the 8 px left of x 0, and dispatchDraw translates it to the
			// content's left edge; its height is whatever getHeight returns at this first call.
			shadowDrawable.setBounds(-8, 0, 0, getHeight());
			requestLayout();
			layoutReady = true;
			touchSlideEnabled=true;
		}
	}
	
	private void invalidateContent(){
		invalidate();
		if(contentView != null){
			contentView.invalidate();
		}
	}
	
	@Override
	public void toggle() {
		initLayoutMetrics();
		if (!animating) {
			slideRange = (getWidth() - menuWidth);
			if (!opened) {
				opened = true;
				slideTo(0, slideRange);
			} else {
				opened = false;
				slideTo(slideRange, -slideRange);
			}
		}
	}
	
	
	@Override
	public void setSlideEnabled(boolean enabled) {
		touchSlideEnabled = enabled;
	}
	
	/**
	 * Clears animating and aborts the scroller so that slideTo accepts the new slide even
	 * mid-animation, then slides from the content's current left back to 0. Does nothing until
	 * onLayout has found both children.
	 */
	public void close() {
		if (menuView != null && contentView != null) {
			animating = false;
			scroller.abortAnimation();
			int position=contentView.getLeft();
			opened = false;
			slideTo(position,-position);
		}
	}
	
	public boolean isOpened() {
		return opened;
	}

	/**
	 * Runs on the invalidations that slideTo posts; each frame applies the scroller's step to the
	 * content as an offset.
	 */
	public void computeScroll() {
		super.computeScroll();
		if (animating && contentView != null) {
			if (scroller.computeScrollOffset()) {
				scrollPosition = scroller.getCurrX();
				int delta = scrollPosition - lastScrollX;
				contentView.offsetLeftAndRight(delta);
				lastScrollX = scrollPosition;
				if (contentView.getLeft() < 0) {
					scroller.abortAnimation();
					contentView.offsetLeftAndRight(0);
				}
			} else {
				// When the scroll is finished, the content is laid out exactly at its resting
				// place (width minus menuWidth when open, 0 when closed), whatever the offsets
				// left it at, and then the end state is reported.
				animating = false;
				if (opened) {
					int left = getWidth()- menuWidth;
					contentView.layout(left, 0, left + getWidth(),
							getHeight());
				} else {
					scrollPosition = 0;
					contentView.layout(0, 0, getWidth(),
							getHeight());
				}
				if(slideListener != null){
					slideListener.onStateChanged(animating, opened);
				}
				invalidateContent();
			}
			// Posting another frame keeps computeScroll running; once animating is false, the next
			// call does nothing and the loop stops.
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The shadow is drawn after the children, so it sits over them, and only while the content
		// is moved right of 0.
		super.dispatchDraw(canvas);
		if (contentView != null) {
			final int left = contentView.getLeft();
			if(left > 0){
				canvas.save();
				canvas.translate(left, 0);
				shadowDrawable.draw(canvas);
				canvas.restore();
			}
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			initLayoutMetrics();
			downX = (int) ev.getX();
			downY = (int) ev.getY();
			lastX = downX;
		}else if (action == MotionEvent.ACTION_MOVE) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			lastX = x;
			
			int contentPos = 0;
			if (contentView != null) {
				contentPos = contentView.getLeft();
			}
			if ((downX - contentPos) < edgeSlop) {
				if(downX >= contentPos){
					if(touchSlideEnabled){
						double delta = Math.hypot(((double) x - downX),
								((double) y - downY));
						if (delta > touchSlop) {
							double diffX = Math.abs((double) x - downX);
							double diffY = Math.abs((double) y - downY);
							if (diffX > diffY) {
								// Stores the first pointer's id so that onTouchEvent reads
								// positions from that pointer.
								activePointerId = ev.getPointerId(0);
								return true;
							}
						}
					}
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int width = r - l;
		final int height = b - t;
		if (getChildCount() == 2) {
			menuView=getChildAt(0);
			menuView.layout(0, 0, width - menuWidth, height);
			contentView = getChildAt(1);
			contentView.layout(scrollPosition, 0, width + scrollPosition,
					height);
		}
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
        	View v=getChildAt(i);
        	if(i==0){
        		// Subtracting menuWidth from the packed spec lowers its size part and keeps its
        		// mode bits, provided the size is at least menuWidth.
        		v.measure(widthMeasureSpec- menuWidth, heightMeasureSpec);
        	}else{
        		v.measure(widthMeasureSpec,heightMeasureSpec);
        	}
        }
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float newPos = 0.0f;
		touchDelta = 0;
		final int action = MotionEventCompat.getActionMasked(event);
		// The tracker is created lazily and recycled only on ACTION_UP.
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);

		// Without both children, touches are not handled.
		if (menuView == null || contentView == null)
			return false;

		final int halfwayPos = menuView.getWidth() / 2;
		final int contentLeft = contentView.getLeft() ;
		final int minXBound = 0;
		final int maxXBound = menuView.getRight();

		final int index = event.findPointerIndex(activePointerId);

		if (index >= 0) {
			newPos = event.getX(index);
		} else if (index == -1) {
			activePointerId = event.getPointerId(0);
			newPos = event.getX(event.findPointerIndex(activePointerId));
			lastX = (int)  newPos;
		}

		switch (action) {

		case MotionEvent.ACTION_DOWN: {

			// Returning true on down makes this view receive the rest of the gesture.
			return true;
		}
		case MotionEvent.ACTION_MOVE: {
			int deltaX = (int) (newPos - lastX);
			// A move that would push the content past either bound is dropped whole, not clamped.
			if (contentLeft + deltaX >= minXBound && contentLeft + deltaX <= maxXBound) {
				contentView.offsetLeftAndRight(deltaX);
				ViewCompat.postInvalidateOnAnimation(this);
			}
			lastX = (int) newPos;
			break;
		}
		case MotionEvent.ACTION_UP: {
			velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
			int vel = (int) velocityTracker.getXVelocity();
			if (Math.abs(vel) > minFlingVelocity) {
				boolean openMenu = vel > 0;
				
				if(openMenu){
					opened = true;
					slideTo(contentLeft,maxXBound - contentLeft);
				}else{
					opened = false;
					slideTo(contentLeft,-contentLeft);
				}
			} else {
				// Example: a menu width of 936 gives a halfway point of 468, so a release at 500
				// opens by 436 and one at 400 closes by -400. A release exactly at the menu's
				// right edge starts no slide.
				if (contentLeft <= halfwayPos) {
					opened = false;
					slideTo(contentLeft,-contentLeft);
				} else if (contentLeft > halfwayPos && contentLeft < maxXBound) {
					opened = true;
					slideTo(contentLeft,maxXBound - contentLeft);
				}
			}
			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
			break;
		}

		}
		return false;
	}

    /**
     * Same effect as setSlideEnabled.
     */
    public void setEnableTouchSlide(boolean enable){
    	touchSlideEnabled = enable;
    }

	public void setOnSlideStateListener(OnSlideStateListener slideListener) {
		this.slideListener = slideListener;
	}
}
