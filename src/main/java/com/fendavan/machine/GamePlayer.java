/*
 * Bridges a native engine from the "Machine" library to Android views, audio and storage. The
 * constructor starts a dedicated looper thread and spins until its handler exists; touch, control
 * and score requests are then posted as messages, so the native calls for the current game id made
 * in GamerHandler run on that one thread. Static methods read sInstance, the most recently built
 * player, to hand out the frame bitmap, drive AudioPlayBack, redraw the GameView, read or store
 * the high score and read device identifiers. Until CreateGamer runs, messages carry game id 0.
 */
package com.fendavan.machine;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.melbenor.pingutoss.MainActivity;

import java.nio.ByteBuffer;
import java.util.UUID;

public class GamePlayer {

    static {
        System.loadLibrary("Machine");
    }

    private native int OpenGame(String URL, ByteBuffer ptr, int num, int width, int height);
    private native int HandleEvent(int gameId, int type, int x, int y, int action, String str);
    private native int HandleTouchEvent(int gameId, int x, int y, int action);
    private native int GamePlayerControl(int gameId, int cmd, int value);
    public native int MsgControl(String func, String name, String msg);

	public native long GetStrURL(String id);

    private Context mContext;
    private GameView mCanvas;
    public  boolean mSoundEnabled;
    /**
     * Volatile because the player thread writes it while the constructor polls it from the calling
     * thread.
     */
    public volatile GamerHandler mLooperHandler = null;

    private static final int CODE_PLAYER_MOUSEEVENT = 1;
    private static final int CODE_PLAYER_CONTROL = 2;
    private static final int CODE_NATIVE_EVENT = 3;
    
    private static final int CMDINIT=0;
    private static final int CMDDOPLAY=1;
    private static final int CMDDESTROY=2;
    private static final int CMDPAUSESOUND=4;
    private static final int CMDRESUMESOUND=5;
    private static final int CMDPAUSE=6;
    private static final int CMDRESUME=7;
    private static final int CMDSTOP=8;
    private static final int CMDSETQUALITY=11;
    
    private GamerThread mPlayThread;
    private int mGameId;
    private AudioPlayBack mAudioPlay;
    
    /**
     * Each static helper checks this and returns 0, null or does nothing when no player exists.
     */
    static GamePlayer sInstance = null;

    public GamePlayer(Context ctx, GameView canvas) {
    	sInstance = this;
    	mAudioPlay = new AudioPlayBack(this);
        mContext = ctx;
        mCanvas = canvas;
        mGameId = 0;
        mSoundEnabled = true;
        mPlayThread = new GamerThread();
        mPlayThread.start();
        // An interrupt ends the wait early through the caught exception, which can leave
        // mLooperHandler null.
        try {
            // Wait until the player thread has created its handler
            while( null == mLooperHandler ) {
            	Thread.sleep(1);
            }
        } catch (Exception e) {
        }
    }
    
    public void ToggleSound()
    {
    	mSoundEnabled = !mSoundEnabled;
    }

    public int CreateGamer(ByteBuffer ptr, int num) {
        // The returned id is kept and passed with every later message the handler processes.
        mGameId = OpenGame(null, ptr, num, mCanvas.mWidth, mCanvas.mHeight);
        return mGameId;
    }
 
    public void PushMouseEvent(int x, int y, int action) {
		MouseEvent item = new MouseEvent(x, y, action);
		Message msg = mLooperHandler.obtainMessage(CODE_PLAYER_MOUSEEVENT,item);
	    mLooperHandler.sendMessage(msg);
    }
    
    public void SetScore(int score) {
    	if( null != mLooperHandler ) {
    		// arg1 0 marks a score update and arg2 carries the score itself.
    		Message msg = mLooperHandler.obtainMessage( CODE_NATIVE_EVENT, 0, score );
    		mLooperHandler.sendMessage(msg);
    	}
    }
    
    public void StartPlayer() {
    	if( null != mLooperHandler ) {
    		// arg2 CMDDOPLAY makes the handler re-post this same message every 10 ms, forming the
    		// play loop.
    		Message msg = mLooperHandler.obtainMessage( CODE_PLAYER_CONTROL, CMDDOPLAY, CMDDOPLAY);
    		mLooperHandler.sendMessage(msg);
    	}
    }

    public void KillPlayer() {
    }
    
    public void PausePlayer() {
		// arg2 0 makes the handler clear pending control messages, so the queued play tick is
		// dropped and the loop stops.
		Message msg = mLooperHandler.obtainMessage(CODE_PLAYER_CONTROL, CMDPAUSE,0);
	    mLooperHandler.sendMessage(msg);
    }
    
    public void ResumePlayer() {
		// arg2 CMDDESTROY makes the handler clear pending control messages and restart the play
		// loop at once.
		Message msg = mLooperHandler.obtainMessage(CODE_PLAYER_CONTROL, CMDRESUME,CMDDESTROY);
	    mLooperHandler.sendMessage(msg);
    }
    
    public void StopPlayer() {
		Message msg = mLooperHandler.obtainMessage(CODE_PLAYER_CONTROL, CMDSTOP,0);
	    mLooperHandler.sendMessage(msg);
    }
    
    public void DestroyPlayer1() {
		Message msg = mLooperHandler.obtainMessage(CODE_PLAYER_CONTROL, CMDDESTROY,0);
	    mLooperHandler.sendMessage(msg);

    }
    
    public static Bitmap GetSurfaceBitmap() {
    	return (sInstance == null ? null : sInstance.mCanvas.mCanvasBmp);
    }
    
    public static int OpenAudio(int sampleRateInHz, int channelCount,int bitsPerSample, int bufferSizeInBytes)
    {
    	// With sound disabled nothing is opened; toggling later does not close an open track, but
    	// PlayPCM then returns 0 without writing.
    	return (sInstance == null || !sInstance.mSoundEnabled ? 
    			0 :	sInstance.mAudioPlay.OpenAudio(sampleRateInHz, channelCount,bitsPerSample,bufferSizeInBytes));
    }
    
    public static int PlayPCM(short[] pcmStorage, int pcmSize)
    {
    	return (sInstance == null || !sInstance.mSoundEnabled || sInstance.mAudioPlay == null ? 
    			0 :	sInstance.mAudioPlay.PlayPCM(pcmStorage,pcmSize));
    }
    
    public static void DestroyAudio()
    {
    	if( sInstance != null && sInstance.mAudioPlay != null ) {
    		sInstance.mAudioPlay.DestroyAudio();
    	}
    }
    
    public static void Update()
    {
    	if( sInstance != null && sInstance.mCanvas != null ) {
    		sInstance.mCanvas.Update();
    	}
    }
    
    /**
     * AudioPlayBack calls DestroyPlayer from DestroyAudio and onComplete from its
     * playback-position callbacks.
     */
    public native int DestroyPlayer();
    public native void onComplete();
    
    private static final class MouseEvent {
        int action;
        int x;
        int y;

        MouseEvent( int _x, int _y, int _action) {
            x = _x;
            y = _y;
            action = _action;
        }
    }
    
    private class GamerThread extends Thread {
    	@Override
    	public void run() {
    		Looper.prepare();
    		// Created after Looper.prepare, so the handler binds to this thread's looper;
    		// Looper.loop then blocks for the thread's lifetime.
    		mLooperHandler = new GamerHandler();
    		Looper.loop();
    	}
    }

    private class GamerHandler extends Handler {

        public GamerHandler() {
            super(Looper.myLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case CODE_PLAYER_MOUSEEVENT: {
	            MouseEvent item = (MouseEvent)msg.obj;
	            if( null != item ) {
	            	HandleTouchEvent(mGameId, item.x, item.y, item.action);
	            }
            } break;
            case CODE_PLAYER_CONTROL: {
	            // arg1 carries the command for the open game.
	            GamePlayerControl(mGameId, msg.arg1, 0);
	            // Example: StartPlayer posts (CMDDOPLAY, CMDDOPLAY), so each pass calls
	            // GamePlayerControl(id, 1, 0) and queues the next tick 10 ms later. PausePlayer
	            // posts (CMDPAUSE, 0): the pause runs, then the pending tick is removed.
	            if( msg.arg2==CMDDOPLAY ) {
	        		Message msg1 = mLooperHandler.obtainMessage(CODE_PLAYER_CONTROL, CMDDOPLAY,CMDDOPLAY);
	        	    mLooperHandler.sendMessageDelayed(msg1,10);
	            } else if( msg.arg2==CMDDESTROY ) {
	                // Clearing first keeps a single play loop; without it the old tick and the new
	                // one would both keep re-posting.
	                this.removeMessages(CODE_PLAYER_CONTROL);
	        		Message msg1 = mLooperHandler.obtainMessage(CODE_PLAYER_CONTROL, CMDDOPLAY,CMDDOPLAY);
	        	    mLooperHandler.sendMessage(msg1);
	            } else {
	            	this.removeMessages(CODE_PLAYER_CONTROL);
	            }
            }break;
            case CODE_NATIVE_EVENT: {
            	if( msg.arg1 == 0 ) {
            		// The score goes to the engine as a decimal string; the result is only logged.
            		int res = MsgControl("ScoreObject","SetScore",String.valueOf(msg.arg2));
            		Log.d("GamePlayer", "msg res:" + res);
            	}
            }break;
            }
        }
    }

	/**
	 * id 0 returns the stored "highScore" string, or null if none; any other id stores a non-null
	 * score in the package-named preferences, commits and shows a toast, returning null. The toast
	 * cast needs mContext to be MainActivity; a failure there is swallowed after the commit.
	 */
	public static String NativeGetStr(int id,String score)
	{
		String result = null;
		if( sInstance!=null){
			try{
				SharedPreferences settings=sInstance.mContext.getSharedPreferences(sInstance.mContext.getPackageName(),Context.MODE_PRIVATE);
				if( id==0 ){
					result = settings.getString("highScore",null);
				}
				else{
					Log.d("GamePlayer","saveScore:" + score);
					if( score!=null ){
						SharedPreferences.Editor sharedata = settings.edit();
						sharedata.putString("highScore", score);
						sharedata.commit();
						((MainActivity)sInstance.mContext).ShowToast();
					}
				}
			}
			catch(Exception err)
			{
			}
		}
		return result;
	}
	
	public String getServerUrl(String msg){
		// Concatenation renders the native long as decimal text, e.g. 42 becomes "42".
		return GetStrURL(msg)+"";
	}
	
	/**
	 * Any exception, such as a SecurityException when the app lacks phone-state permission, yields
	 * null, as in the identifier helpers below.
	 */
	public static String GetIMSI() 
	{
		String imsi = null;
		try
		{
			if( sInstance!=null){
				TelephonyManager mTelephonyMgr = (TelephonyManager) sInstance.mContext.getSystemService(Context.TELEPHONY_SERVICE);
				imsi = mTelephonyMgr.getSubscriberId();
			}
		}
		catch(Exception err)
		{
		}
		return imsi;
	}
	
	public static String GetIMEI() 
	{
		String imei = null;
		try
		{
			if( sInstance!=null){
				TelephonyManager mTelephonyMgr = (TelephonyManager) sInstance.mContext.getSystemService(Context.TELEPHONY_SERVICE);
			    imei = mTelephonyMgr.getDeviceId();
			}
		}
		catch(Exception err)
		{
		}
		return imei;
	}
	
	public static String getAndroidId(){
		String result = null;
		try{
			if( sInstance!=null){
				result = Settings.Secure.getString(sInstance.mContext.getContentResolver(), Settings.Secure.ANDROID_ID); 
			}
		}
		catch(Exception err)
		{
		}
		return result;
	}
	
	/**
	 * Unlike the other helpers this reads sInstance without a check; with no player the
	 * dereference throws inside the try and null is returned.
	 */
	public static String getUniqueId() {
		String result = null;
		try{
			String m_szDevIDShort = ""+GetIMEI(); 
			String m_szAndroidID = ""+Settings.Secure.getString(sInstance.mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		    // Each UUID half ORs one 32-bit String.hashCode, shifted into the high word, with the same
		    // hash widened with its sign, so a negative hash leaves the high word all ones. A missing
		    // IMEI or Android ID becomes the string "null", so the result stays stable.
		    UUID deviceUuid = new UUID((long)m_szAndroidID.hashCode()<<32|m_szAndroidID.hashCode(), ((long)m_szDevIDShort.hashCode()<<32)|m_szDevIDShort.hashCode());
		    result = deviceUuid.toString();
		}
		catch(Exception err)
		{
		}
		return result;
	}
	
	public static String getSimSerialNumber(){
		String result = null;
		try{
			if( sInstance!=null){
				TelephonyManager tm = (TelephonyManager) sInstance.mContext.getSystemService(Context.TELEPHONY_SERVICE);
				result = tm.getSimSerialNumber(); 
			}
		}
		catch(Exception err)
		{
		}
		return result;
	}
	
	public static String getMACAddr() {
		String result = null;
		try{
			if( sInstance!=null){
				WifiManager wm = (WifiManager)sInstance.mContext.getSystemService(Context.WIFI_SERVICE);
		        result = wm.getConnectionInfo().getMacAddress();
			}
		}
		catch(Exception err)
		{
		}
		return result;
	}
	
	/**
	 * Logs each identifier under the "GamePlayer" tag; null values appear as "null".
	 */
	public static void testGetUserID(){
		Log.d("GamePlayer", "IMSI:"+GetIMSI());
		Log.d("GamePlayer", "IMEI:"+GetIMEI());
		Log.d("GamePlayer", "getAndroidId:"+getAndroidId());
		Log.d("GamePlayer", "getSimSerialNumber:"+getSimSerialNumber());
		Log.d("GamePlayer", "getMACAddr:"+getMACAddr());
	}
}
