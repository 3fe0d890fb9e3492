/*
 * Applies pinch zoom to a ZoomImageView's matrix around the gesture focus, caps the scale at
 * maxScale, and keeps the view's zoomed and scaling flags in step. When a pinch ends below the fit
 * scale, it snapshots the matrix and starts the animator back to startScale, which computeScroll
 * then plays out.
 */
package com.solvelin.imagepager;

import android.graphics.Matrix;
import android.support.v4.view.ViewCompat;
import android.view.ScaleGestureDetector;

class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    final ZoomImageView view;
    Matrix previousMatrix = new Matrix();
    ZoomScaleListener(ZoomImageView view) {
        this.view = view;
    }

    @Override  
    public boolean onScale(ScaleGestureDetector detector)  
    {
    	      float scaleFactor = detector.getScaleFactor();
    	      float x = detector.getFocusX();
    	      float y = detector.getFocusY();
    	      // The pre-scale matrix is kept so that, when the cap is hit, the matrix is rebuilt
    	      // at maxScale with the translation it had before this step.
    	      previousMatrix.set(view.matrix);
    	      view.matrix.postScale(scaleFactor, scaleFactor, x, y);
    	      view.currentScale = view.getMatrixScale(view.matrix);
    	      x = view.getTranslateX(previousMatrix);
    	      y = view.getTranslateY(previousMatrix);
    	      if (view.currentScale >= view.maxScale)
    	      {
    	        view.matrix.reset();
    	        view.matrix.setScale(view.maxScale, view.maxScale);
    	        view.matrix.postTranslate(x, y);
    	      }
    	      if (view.currentScale > view.startScale)
    	        view.zoomed = true;
    	      else
    	    	view.zoomed = false;    	      
    	      ViewCompat.postInvalidateOnAnimation(view);     
    	      return true;
    }    

    @Override  
    public boolean onScaleBegin(ScaleGestureDetector detector)  
    {     
        view.currentScale = view.getMatrixScale(view.matrix);
        previousMatrix.reset();
        // Set here so that dragging does not pan the image during the pinch.
        view.scaling = true;
        return true;

    }

    @Override  
    public void onScaleEnd(ScaleGestureDetector detector)  
    {
        super.onScaleEnd(detector);
        view.scaling = false;
        if (view.currentScale < view.startScale){
            view.animator.forceFinished(true);
            view.currentScale = view.getMatrixScale(view.matrix);
            view.translateX = view.getTranslateX(view.matrix);
            view.translateY = view.getTranslateY(view.matrix);
            // With zoomed false, computeScroll eases the translation back to the centred start
            // position while the scale returns to startScale.
            view.animator.startZoom(view.currentScale, view.startScale);
            view.zoomed = false;
            ViewCompat.postInvalidateOnAnimation(view);
        }
        
    }
}
