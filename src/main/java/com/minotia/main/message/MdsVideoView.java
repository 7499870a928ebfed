/*
 * Plays one video file on a TextureView through a MediaPlayer. setPath stores the path. When the
 * surface texture becomes available, the player is bound to a Surface wrapping it, given the path
 * and prepared asynchronously, and the prepared listener decides when to call start. When the
 * surface is destroyed, the player and the Surface are released and set to null, and the next
 * available surface rebuilds the player from the stored path and listeners.
 */
package com.minotia.main.message;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

public class MdsVideoView extends TextureView implements TextureView.SurfaceTextureListener{
    private boolean mCanStart = false;
    
    /**
     * Created in the constructor without listeners, released and nulled when the surface is
     * destroyed, then recreated by initMediaPlayer.
     */
    private MediaPlayer mMediaPlayer;
    private String mVideoPath;
    /**
     * Both listeners are kept in fields so that a player rebuilt after the surface is destroyed
     * gets the same callbacks again.
     */
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private Surface mSurface;
    
    public static final String TAG = "MdsVideoView";
    public static final boolean DEBUG = true;
    public MdsVideoView(Context context) {
        this(context, null);
    }
    
    public MdsVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public MdsVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSurfaceTextureListener(this);
        
        mMediaPlayer = new MediaPlayer();
        
        if(DEBUG) Log.d(TAG, " surface init");
        
    }
    
    /**
     * Does nothing until a path is set. A missing player is recreated with the stored listeners,
     * while an existing one only gets the error listener. The data source is set later, in
     * onSurfaceTextureAvailable.
     */
    private void initMediaPlayer(){
        if(mVideoPath != null){
            if(mMediaPlayer == null){
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
                mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
            }            
            
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            	@Override
            	public boolean onError(MediaPlayer mp, int what, int extra) {
            		if(DEBUG) Log.d(TAG, "some error  xxx " + what + " arg2 " + extra);
            		// Returning false lets MediaPlayer go on to call the completion listener after
            		// the error.
            		return false;
            	}
            });
        }
        
    }
    
    public boolean isPlaying(){
        return mMediaPlayer != null ? mMediaPlayer.isPlaying() : false;
    }
    
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
            int height) {
        if(DEBUG) Log.d(TAG, "onSurfaceTextureAvailable " + width + " h " + height + " video path" + mVideoPath 
                + " meidiaplayer ---" +  mMediaPlayer);
        
        // setPath has to run before the surface appears; a path set after that is not loaded until
        // the next available surface.
        if(mVideoPath != null){
            if(mMediaPlayer == null){
                initMediaPlayer();
            }
            
            Surface surface2 = new Surface(surface);
            mMediaPlayer.setSurface(surface2);
            mSurface = surface2;
            
            try {
                mMediaPlayer.setDataSource(mVideoPath);
                mMediaPlayer.prepareAsync();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if(DEBUG) Log.d(TAG, "onSurface Texture Destoryed");
        
        mMediaPlayer.release();
        mMediaPlayer = null;
        if(mSurface != null){
            mSurface.release();
            mSurface = null;
        }
        
        // Returning false leaves releasing the SurfaceTexture to the caller rather than to
        // TextureView.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
            int height) {
        if(DEBUG) Log.d(TAG, "onSurfaceTextureSizeChanged");
        
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if(DEBUG) Log.d(TAG, "onSurfaceTextureUpdated");
        
    }
    
    public void reset(){
        // Seeks to 100 ms, not to position 0.
        mMediaPlayer.seekTo(100);
    }
    
    public void seekTo(int num){
        mMediaPlayer.seekTo(num);
    }
    
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener){
        mOnCompletionListener = listener;
        mMediaPlayer.setOnCompletionListener(listener);
    }
    
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener){
        mOnPreparedListener = listener;
        mMediaPlayer.setOnPreparedListener(listener);
    }
    
    public void setPath(String path){
        mVideoPath = path;
        initMediaPlayer();
    }
    
    /**
     * Meant for use after the prepared listener has fired. The player must exist, which does not
     * hold between surface destruction and the next available surface.
     */
    public void start(){
        mMediaPlayer.start();
    }
    
    public void stopPlaying(){
        mMediaPlayer.stop();
    }
}
