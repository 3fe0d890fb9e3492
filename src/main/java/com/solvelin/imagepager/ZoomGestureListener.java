/*
 * Handles taps and drags for a ZoomImageView by editing its package-private state directly. A
 * double tap snapshots the current scale and translation, starts the view's animator either up to
 * maxScale around the tap point or back down to startScale, and flips zoomed; computeScroll then
 * rebuilds the matrix each frame from that snapshot. A one-finger drag outside a pinch pans the
 * matrix, with each step clipped so the image edges stay against the view's edges.
 */
package com.solvelin.imagepager;

import android.support.v4.view.ViewCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;

class ZoomGestureListener extends GestureDetector.SimpleOnGestureListener {
    final ZoomImageView view;
    ZoomGestureListener(ZoomImageView view) {
        this.view = view;
    }

    @Override  
    public boolean onDoubleTap(MotionEvent e)  
    {  
              // Stopping any running zoom first makes the snapshot below the true starting point
              // of the new animation.
              view.animator.forceFinished(true);
              view.currentScale = view.getMatrixScale(view.matrix);
              view.translateX = view.getTranslateX(view.matrix);
              view.translateY = view.getTranslateY(view.matrix);
          if ((!view.zoomed) && (view.canZoomIn()))
          {
            if (view.zoomStateListener != null)
              view.zoomStateListener.onZoomStateChanged(true);
            view.focusPoint.set(e.getX(), e.getY());
            view.constrainFocus(view.focusPoint);
            view.animator.startZoom(view.startScale, view.maxScale);
        } else {
            if (view.zoomStateListener != null)
            	view.zoomStateListener.onZoomStateChanged(false);
            view.animator.startZoom(view.currentScale, view.startScale);
        }
        // Because the flip comes after the start, computeScroll zooms around focusPoint while
        // zooming in and slides the translation back to the start offsets while zooming out.
        view.zoomed = (!view.zoomed);
        ViewCompat.postInvalidateOnAnimation(view);

        return super.onDoubleTap(e);  
    }    
    

	@Override
	public boolean onDown(MotionEvent e) {
        view.touchMode = 2;
		return super.onDown(e);
	}        
    
	@Override
	public boolean onFling(MotionEvent downEvent, MotionEvent moveEvent, float velocityX,
			float velocityY) {				
        return super.onFling(downEvent, moveEvent, velocityX, velocityY);
	}

	@Override
	public boolean onScroll(MotionEvent downEvent, MotionEvent moveEvent, float distanceX,
			float distanceY) {

        if((!view.scaling)&&(moveEvent.getPointerCount() <= 1)){
	       float left = view.getTranslateX(view.matrix);
	       float top = view.getTranslateY(view.matrix);
	       float scale = view.getMatrixScale(view.matrix);
	       float scaledWidth = view.imageWidth * scale;
	       float scaledHeight = scale *  view.imageHeight;
	       float right = left + scaledWidth;
	       float bottom = top + scaledHeight;
	       // distanceX is the previous finger x minus the current one, so a negative value is a
	       // drag to the right, and the image moves by -distanceX.
	       if (-distanceX > 0.0F)
	       {
	         if (scaledWidth > view.getWidth())
	         {
	           if (-distanceX + left >= 0.0F) {
	             // Clipped so the left edge stops at 0: with left -50 and an 80 px drag to the
	             // right, distanceX becomes -50 and the new left is 0.
	             distanceX = left ;
	           }
	         }
	         else if (!view.isZoomedIn()) {
	               // An image no wider than the view does not move sideways unless zoomed in.
	               distanceX = 0.0F;
	         }      
	       }
	       else if (scaledWidth > view.getWidth())
	       {
	         if (-distanceX + right <= view.getWidth())
	           distanceX =  right - view.getWidth();
	       } else if (!view.isZoomedIn()){
	           distanceX = 0.0F;
	       }
	       
	       if (scaledHeight > view.getHeight())
	       {
	         if (-distanceY + top > 0.0F)
	           distanceY = top;
	         else if (-distanceY + bottom < view.getHeight())
	           distanceY = bottom - view.getHeight();
	       } else 
	           if (-distanceY + top < 0.0F)
	           distanceY = top - 0.0F;
	         else    if (-distanceY + bottom > view.getHeight()){
	           distanceY = bottom - view.getHeight();
	      }
	       
	       // Vertical panning is only allowed once zoomed in.
	       if (!view.isZoomedIn())
	         distanceY = 0.0F;
	       view.matrix.postTranslate(-distanceX, -distanceY); 
	       ViewCompat.postInvalidateOnAnimation(view);      
            return true;                
        }else return false;
	}

}
