/*
 * SurfaceView that shows the engine's frame bitmap. The constructor records size, pixel format and
 * bitmap and registers itself for surface callbacks; surfaceCreated applies size and format and
 * marks the surface drawable, and surfaceDestroyed clears that flag. Update, reached through
 * GamePlayer.Update, copies mCanvasBmp to the surface at the top-left corner only while the
 * surface exists and the device is in landscape.
 */
package com.fendavan.machine;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {
    public  Bitmap mCanvasBmp;
    public  int mWidth;
    public  int mHeight;
    public  int mFormat;

    private Context mContext;
    private SurfaceHolder mHolder;
    /**
     * Written only by the surface callbacks; Update locks the canvas only while it is true.
     */
    private boolean mDrawable;
    
    static GameView sInstance = null;

    public GameView(Context context, int width, int height, Bitmap bmp, int fmt) {
        super(context);
        sInstance = this;
        mContext = context;
        mWidth = width;
        mHeight = height;
        mFormat = fmt;
        mDrawable = false;
        mHolder = getHolder();
        mHolder.addCallback(this);        
        mCanvasBmp = bmp;
    }        

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    	
        Log.d("GamePlayer", "surfaceCreated");
        // The buffer keeps the bitmap's size whatever the view's size, and the system scales it to
        // the view.
        holder.setFixedSize(mWidth, mHeight);
        holder.setFormat(mFormat);
        mDrawable = true;
    }            
	
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    	Log.d("GamePlayer", "surfaceChanged:" + w + " w:h " + h);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    	Log.d("GamePlayer", "surfaceDestroyed");
    	mDrawable = false;
    }
    
    /**
     * Returns true only when a frame was posted; false in portrait, before creation, after
     * destruction, or when no canvas is available.
     */
    public boolean Update() {
        // Only draw while in landscape orientation
        if (mContext.getResources().getConfiguration().orientation!=Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        }
        if (mDrawable) {
            Canvas cvs = mHolder.lockCanvas();
            // lockCanvas can return null when the surface is not ready, so the frame is skipped.
            if (cvs != null) {
                cvs.drawBitmap(mCanvasBmp, 0, 0, null);
                mHolder.unlockCanvasAndPost(cvs);
                return true;
            }
        }
        return false;
    }
    
    static Bitmap GetSurfaceBitmap() {
    	return (sInstance == null ? null : sInstance.mCanvasBmp);
    }
    
    
    
}
