/*
 * Displays its drawable through its own Matrix, drawn in onDraw, while the gesture and scale
 * listeners write that matrix and the shared fields directly. computeScroll does the per-frame
 * work. It builds the fit-to-view start matrix once a sized drawable is present, applies the
 * Scroller's position for bounce-back panning, and applies the ZoomAnimator's scale for double-tap
 * and pinch-release zooms. It also starts scrollIntoBounds when a zoomed image is left past an
 * edge. Setting a new image clears the initialized flag, so the next frame recomputes the start
 * matrix.
 */
package com.solvelin.imagepager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;
import android.widget.Scroller;

public class ZoomImageView extends ImageView  
{  
	private static final int TYPE_DEFAULT = 2;
	/**
	 * Upper scale limit; getInitData raises it to startScale when fitting alone already needs
	 * more.
	 */
	float maxScale = 3.5f;
    private float offsetY, offsetX;
    private GestureDetector gestureDetector;
	/**
	 * True while enlarged past the fit scale; double tap toggles it and the scale listener sets
	 * it.
	 */
	boolean zoomed;
	ZoomAnimator animator;
    /**
     * Scale at which the whole image fits the view, computed by getInitData.
     */
    float startScale;
	private TouchEventListener touchEventListener;
	Matrix matrix;
	/**
	 * True between onScaleBegin and onScaleEnd; panning and scrollIntoBounds wait while it is set.
	 */
	boolean scaling;
	/**
	 * translateX, translateY and currentScale hold the matrix state captured when a zoom animation
	 * starts; computeScroll interpolates from them each frame.
	 */
	float translateY;
	float translateX;
    float currentScale;
    float imageHeight;
	float imageWidth;
	private ScaleGestureDetector scaleDetector;
	ZoomStateListener zoomStateListener;
	PointF focusPoint;
    int touchMode = 1;
    /**
     * Cleared whenever the image changes or the view is hidden; computeScroll then rebuilds the
     * start matrix.
     */
    private boolean initialized;
	private Scroller scroller;
	private int type;
	private final GestureDetector.SimpleOnGestureListener gestureListener;
	private final android.view.ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener;
    
	public ZoomImageView(Context context)  
    {  
        super(context);
        maxScale = 3.5f;   
        focusPoint = new PointF();
        gestureListener = new ZoomGestureListener(this);
        scaleListener = new ZoomScaleListener(this);
        initView();  
    }  


	public ZoomImageView(Context context, AttributeSet attrs)  
    {  
        super(context, attrs);
        maxScale = 3.5f;  
        focusPoint = new PointF();
        gestureListener = new ZoomGestureListener(this);
        scaleListener = new ZoomScaleListener(this);
        initView();  
    }  
      
	public ZoomImageView(Context context, AttributeSet attrs, int defStyle)  
    {  
        super(context, attrs, defStyle);
        maxScale = 3.5f;  
        focusPoint = new PointF();
        gestureListener = new ZoomGestureListener(this);
        scaleListener = new ZoomScaleListener(this);
        initView();  
    }
	
	float getMatrixScale(Matrix m)
	{
		// The matrix is only ever scaled uniformly, so the x scale is the scale.
		float[] values = new float[9];
		m.getValues(values);
		return values[Matrix.MSCALE_X];
	}	
	
  // Keeps the zoom focus inside the vertical extent of the image at the current scale
  void constrainFocus(PointF point)
  {
    // Example: with translateY 200, an intrinsic height of 400 and currentScale 2, a tap at y 50
    // becomes 200 and one at y 1100 becomes 1000.
    float top = this.translateY;
    float bottom = getDrawable().getIntrinsicHeight() * currentScale + top;
    float y = point.y;
    if (point.y < top)
      y = top;
    if (y > bottom)
      y = bottom;
    this.focusPoint.set(point.x, y);
  }
  
  final float getTranslateX(Matrix m)
  {
    float[] values = new float[9];
    m.getValues(values);
    return values[Matrix.MTRANS_X];
  }
  
  final float getTranslateY(Matrix m)
  {
    float[] values = new float[9];
    m.getValues(values);
    return values[Matrix.MTRANS_Y];
  }  
    
    private void initView()  
    {    	
        this.type =TYPE_DEFAULT;
        
        this.initialized=false;
        this.zoomed=false;
        this.scroller = new Scroller(getContext());
        this.animator = new ZoomAnimator(this, getContext());
        if (!isInEditMode()){
          this.gestureDetector = new GestureDetector(getContext(), this.gestureListener);
          this.scaleDetector = new ScaleGestureDetector(getContext(), this.scaleListener);
        }
        
        this.matrix = new Matrix();
        this.matrix.reset();
        this.imageWidth = 0.0f;
        this.imageHeight = 0.0f;
        this.startScale = 0.0f;
        this.offsetX = 0.0f;
        this.offsetY = 0.0f;
    }  
      
	// Scrolls the image back so that it fills or is centred within the view bounds
	private void scrollIntoBounds()
	{
		int dy = 0;
		float scale = getMatrixScale(matrix);
		int scaledWidth = (int)(imageWidth * scale);
		int scaledHeight = (int)(scale * imageHeight);
		float left = (int)getTranslateX(matrix);
		float top = (int)getTranslateY(matrix);
		float right = scaledWidth + left;
		float bottom = scaledHeight + top;
		int dx;
		 
		// On each axis, an image larger than the view is pulled so no gap shows at either edge,
		// and a smaller one is pulled fully inside. Example: width 1000, scaled width 1500 and
		// left 100 give dx -100.
		if (scaledWidth > getWidth()) {
	      if (left > 0.0f)
			  dx = (int)(0.0f - left);
	      else if(right < getWidth())
	  		  dx = (int)(getWidth() - right);
	      else 
	  		  dx = 0;	      
		} else
	      if (left < 0.0f){
	    	  dx = (int)(0.0f - left);
	      }else if(right > getWidth()){
	  		  dx = (int)(getWidth() - right);
	      }else 
	  		  dx = 0;
		
	    if (scaledHeight > getHeight()) {
	        if (top > 0.0f)
			    dy = (int)(0.0f - top);
	        else if(bottom < getHeight())
	    		dy = (int)(getHeight() - bottom);
	    } else
	        if (top < 0.0f){
	        	dy = (int)(0.0f - top);
	        }else if(bottom > getHeight()){
	    	    dy = (int)(getHeight() - bottom);
	        }
	    
		if ((Math.abs(dx) > 0) || (Math.abs(dy) > 0))
		{
			scroller.abortAnimation();
			// The scroller animates the translation from (left, top); computeScroll replaces the
			// matrix translation with the scroller's position each frame.
			scroller.startScroll((int)left, (int)top, dx, dy);
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}
	
    private void getInitData()
    {
      imageWidth = getDrawable().getIntrinsicWidth();
      imageHeight = getDrawable().getIntrinsicHeight();
      // Fits by the limiting side. Example: a 2000x1000 image in a 1000x1500 view compares ratio 2
      // against about 0.67, so startScale is 0.5, offsetX is 0 and offsetY is (1500 - 500) / 2 =
      // 500.
      if (imageWidth / imageHeight >= (float) getWidth() / getHeight()) {
        this.startScale = (getWidth() / imageWidth);
      } else {
    	this.startScale = (getHeight() / imageHeight);
      }
      if (startScale > maxScale) {
          maxScale  = startScale ;
      }
      this.offsetX = ((getWidth() - this.imageWidth * this.startScale) / 2.0F);
      // TYPE_DEFAULT centres the image vertically; any other type pins it to the top.
      if (this.type == TYPE_DEFAULT)
        this.offsetY = ((getHeight() - this.imageHeight * this.startScale) / 2.0F);
      else    
      this.offsetY = 0.0F;
      this.matrix.reset();
      this.matrix.setScale(this.startScale, this.startScale);
      this.matrix.postTranslate(this.offsetX, this.offsetY);
    }
    
    public boolean isZoomedIn()  
    {  
        // Compared against the fit scale, so any enlargement, by pinch or by double tap, counts.
        return getMatrixScale(matrix) > startScale;  
    }  

    public boolean canZoomIn()  
    {  
         // Also false when fitting already reaches maxScale, since getInitData may have raised
         // maxScale to startScale.
         if (!this.initialized) return false;  
         if (startScale >= maxScale) return false;  
         return true;  
    }  
    
    @Override
    public void computeScroll()
    {
      // Starts at 1 so frames keep being requested while the view waits for a sized drawable.
      int invalidate = 1;
      super.computeScroll();
      if (!isShown()) {
        // A hidden view drops its setup, so the start matrix is recomputed when the view is shown
        // again.
        this.initialized = false;
      } else {
        int moved;
        if (this.scroller.computeScrollOffset()) {
          float scale = getMatrixScale(this.matrix);
          this.matrix.reset();
          this.matrix.setScale(scale, scale);
          this.matrix.postTranslate(this.scroller.getCurrX(), this.scroller.getCurrY());
          moved = 1;
        } else {
          moved = 0;
        }
        if (this.animator.computeZoomOffset()) {
          float scale = this.currentScale + this.animator.getScaleOffset();
          this.matrix.reset();
          this.matrix.setScale(scale, scale);
          float x;
          float y;
          if (this.zoomed)
          {
            // Keeps the focus point fixed on screen: with focus x 100, translateX 0, currentScale
            // 1 and scale 2, x is -100, and image point 100 still lands at 100.
            x = this.focusPoint.x - scale * (this.focusPoint.x - this.translateX) / this.currentScale;
            y = this.focusPoint.y - scale * (this.focusPoint.y - this.translateY) / this.currentScale;
          }
          else
          {
            // Zooming out slides the translation linearly toward the start offsets as progress
            // advances.
            x = this.translateX + this.animator.getProgress() * (this.offsetX - this.translateX);
            y = this.translateY + this.animator.getProgress() * (this.offsetY - this.translateY);
          }
          this.matrix.postTranslate(x, y);
          moved = 1;
        }
        else if ((this.zoomed) && (this.scroller.isFinished()) && (!this.scaling))
        {
          scrollIntoBounds();
        }
	    if (!this.initialized) {
	        // the start matrix can only be computed once a sized drawable is set
	        if (getDrawable() != null && getDrawable().getIntrinsicWidth() > 0) {
	          if (this.scroller != null) {
	            this.scroller.abortAnimation();
	          }
	          if (this.animator != null) {
	            this.animator.abortAnimation();
	          }
	          this.zoomed = false;
	          this.scaling = false;
	          getInitData();
	          this.initialized = true;
	        }
	    }
	    else {
	        // Once set up, frames are requested only while the scroller or the animator moved.
	        invalidate = moved;
	    }
	    if (invalidate != 0)
	        ViewCompat.postInvalidateOnAnimation(this);
      }
	} 
    @Override  
    protected void drawableStateChanged()  
    {  
        super.drawableStateChanged();  
        // Requests a frame so computeScroll can set up the new image once the view has a size.
        if (getWidth() > 0 && !this.initialized) {  
          ViewCompat.postInvalidateOnAnimation(this);  
        }
    }     

    public ZoomStateListener getOnZoomImageStateChangeListener()
    {
      return this.zoomStateListener;
    }
    public float getStartScale() {  
        return startScale;  
    }
    
    public int getType()  
    {  
    	return this.type;  
    } 
    
    @Override  
	protected void onDraw(Canvas canvas)  
	{  
	   Drawable drawable = getDrawable();  
	   if (drawable != null) {
		   canvas.save();
		   canvas.concat(this.matrix);  
		   drawable.draw(canvas);
		   canvas.restore();
	    }
	}  
      
    @Override  
    public boolean onTouchEvent(MotionEvent event)  
    {  
        boolean handled = this.gestureDetector.onTouchEvent(event);
        // The scale detector is the left operand, so it sees every event even when the gesture
        // detector already handled it.
        handled = this.scaleDetector.onTouchEvent(event) || handled;
   	    if (handled)
	       return true;
	    return super.onTouchEvent(event);
    }
    
    public void setGetInitData(boolean status)  
    {  
    	// Passing false forces computeScroll to rebuild the start matrix on the next frame.
    	this.initialized = status;
    } 
      
    @Override  
	public void setImageBitmap(Bitmap bitmap)  
	{  
	   super.setImageBitmap(bitmap);  
	   // Only an image with positive width notifies the listener, but any non-null image resets
	   // setup so the next computeScroll fits it.
	   if (bitmap != null)  
	   {  
	      if (bitmap.getWidth() > 0 && zoomStateListener != null) {
	        zoomStateListener.onImageLoaded(true);
	      }
	      initialized = false;
	    }
	}
	    
	@Override 
	public void setImageDrawable(Drawable drawable)  
	{  
	   super.setImageDrawable(drawable);
	   if (drawable != null)  
	   {  
	      if (drawable.getIntrinsicWidth() > 0 && zoomStateListener != null) {
	        zoomStateListener.onImageLoaded(true);
	      }
	      initialized = false;
	    }
	}

    
    public void setOnGetTouchEventListener(TouchEventListener touchEventListener)  
    {  
    	this.touchEventListener = touchEventListener;
    } 
    
    public void setOnZoomImageStateChangeListener(ZoomStateListener listener)  
    {
      this.zoomStateListener = listener;
    } 
    
    @Override
    public void setTag(Object object)
    {
      super.setTag(object);
      // Only String tags are forwarded to the listener.
      if ((this.zoomStateListener != null) && ((object instanceof String))) {
        this.zoomStateListener.onTagChanged((String)object);
      }
    }
    public void setType(int type){
    	this.type = type;
    }
 

}
