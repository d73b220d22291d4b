/*
 * Hosts the game: onCreate builds a display-sized bitmap, a GameView that draws into it and a
 * GamePlayer that drives it, then stacks two banner ad views over the game in one layout. onStart
 * loads the packed game data from the assets into a byte buffer once and passes it to
 * GamePlayer.CreateGamer, whose nonzero id gates all later input. Lifecycle, touch, key and menu
 * events are forwarded to the shared player, and the sound setting and the high score live in
 * SharedPreferences named after the package. The Back dialog and the ranking menu item open the
 * Ranking activity with the stored high score.
 */
package com.melbenor.pingutoss;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Toast;

import com.admob.android.ads.AdListener;
import com.admob.android.ads.AdManager;
import com.admob.android.ads.AdView;
import com.mobclick.android.MobclickAgent;
import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;
import com.fendavan.machine.GamePlayer;
import com.fendavan.machine.GameView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class MainActivity extends Activity{

	/**
	 * Filled in onCreate from GamePlayer.getUniqueId().
	 */
	public static String mUserID = null;
	public static String mLeaderBoardServer = "http://scores.example/clock";
	private GameView mCanvas = null;
	public static GamePlayer mPlayer = null;
	/**
	 * Zero means no game exists yet: onStart creates one only while it is zero, and onTouchEvent
	 * ignores touches until it is nonzero.
	 */
	private int mGameId = 0;	
	private AbsoluteLayout mLayout = null;

	public String mUserNick = null;
	private int mWidth, mHeight;
	public MobclixMMABannerXLAdView  mAdView;	

	
	private AdView mAdmobView;


	/**
	 * Set by onPause and cleared by onResume so the Back dialog's dismiss listener does not resume
	 * the player while the activity is in the background.
	 */
	boolean mIsPaused = false;
	
	public Bitmap mCanvasBmp = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MobclickAgent.onError(this);		
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		mWidth = dm.widthPixels;
		mHeight = dm.heightPixels;		
		// RGB_565 uses 2 bytes per pixel, so an 800x480 display takes 800*480*2 = 768000 bytes.
		mCanvasBmp = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
		// The view needs the bitmap and the player needs the view, so these three steps must run
		// in this order.
		mCanvas = new GameView(this, mWidth, mHeight, mCanvasBmp, PixelFormat.RGB_565);
		mPlayer = new GamePlayer(this, mCanvas);

		mGameId = 0;	
		mLayout = new AbsoluteLayout(this);
		mLayout.addView(mCanvas);
		
		mUserID = GamePlayer.getUniqueId();
        Log.d("GamePlayer", "generate uuid:" + mUserID);
		
	    try
        {
			// The ad views are added after the canvas, so they sit above it in the layout. Any
			// exception is swallowed so the game still runs without ads.
			mAdView = new MobclixMMABannerXLAdView(this);
			mLayout.addView(mAdView);
			// A fully transparent background lets the game show through around the banner.
			mAdView.setBackgroundColor(0x00FFFFFF);
	        
			mAdView.addMobclixAdViewListener(new MobclixAdViewListener()
			{ 
				@Override
				public void onCustomAdTouchThrough(MobclixAdView view, String string) {}
				@Override
				public void onAdClick(MobclixAdView view) {}
				@Override
				public void onFailedLoad(MobclixAdView view, int errorCode)
				{
					Log.d("PenguinBaseBall", "ADFail");
				}
				@Override
				public void onSuccessfulLoad(MobclixAdView view) {}
				@Override
				public String keywords() {	return "";	}
				@Override
				public String query() {	return ""; }
				@Override
				public boolean onOpenAllocationLoad(MobclixAdView view, int openAllocationCode) {	return true; }
			});
        }
        catch (Exception e) {
        }
	    

        try
        {
	        AdManager.setPublisherId("YOUR_ADMOB_PUBLISHER_ID");
	        mAdmobView = new AdView(this);
	        
	        mAdmobView.setRequestInterval(15);
	        mAdmobView.setKeywords("android");
	        mAdmobView.setAdListener(new AdListener() {

	            @Override
	            public void onFailedToReceiveAd(AdView adView) {
	                Log.d("AD", "onFailedToReceiveAd");
	            }

	            @Override
	            public void onFailedToReceiveRefreshedAd(AdView adView) {
	                Log.d("AD", "onFailedToReceiveRefreshedAd");
	            }

	            @Override
	            public void onReceiveAd(AdView adView) {
	                Log.d("AD", "onReceiveAd");
	                // AdMob ad arrived, hide the Mobclix banner
	                mAdView.setVisibility(View.GONE);
	            }

	            @Override
	            public void onReceiveRefreshedAd(AdView adView) {
	                
	            }
	        });
	        // Added last, so it is the topmost child of the layout.
	        mLayout.addView(mAdmobView);
	        mAdmobView.requestFreshAd();
        }
        catch (Exception e) {
        	
        }
        // Only the layout, not the game view alone, is set as content, so the ad views show over
        // the game.
        setContentView(mLayout);
	}

	/**
	 * mByteContents is the backing array of mContents, so both are set or cleared together.
	 */
	ByteBuffer mContents = null;	
	byte[] mByteContents = null;
	
	/**
	 * Reads raw/resources.raw fully into mContents and returns its size. On any failure it clears
	 * both buffers, calls finish() and returns 0.
	 */
	int LoadAsset(){		
		AssetManager assetManager = getAssets();
		String []fils = null;

		int filsize = 0;
		try
		{
			fils = assetManager.list("raw");
		}
		catch (IOException e){}		
		
		Log.d("Fils", fils.length + "::" + fils);		
		
		InputStream istr = null;
		String fname = "";

		try
		{
			fname = "raw/resources.raw";				
			istr = assetManager.open(fname);
		}
		catch (IOException e) {}
		
		if (istr != null)
		{
			try{				
				// The buffer is sized from available(), and read() is repeated until it is full.
				filsize = istr.available();
			    mContents = ByteBuffer.allocate(filsize);
			    mByteContents = mContents.array();
			    int rsize = 0, n;
			    while (rsize < filsize && (n = istr.read(mByteContents, rsize, filsize - rsize)) > 0)
			    	rsize += n;
			    // If the stream ends before the buffer is full, the data counts as lost, both
			    // buffers are cleared and the method returns 0.
			    if(rsize != filsize)
			    {
			    	Log.d("READ", "read:" + rsize);
			    	mContents = null;
			    	mByteContents = null;
			    }
				
			}
			catch (Exception e){
				mContents = null;
				mByteContents = null;
			}
			finally {
				try { istr.close(); } catch (IOException e) {}
			}
		}
		else
		{
			mContents = null;
			mByteContents = null;		
		}
		
		if(mByteContents == null)
		{
			finish();
			filsize = 0;
		}
		
		return filsize;		
	}
		
	
	@Override
	public void onStart()
	{
		super.onStart();
		// The game is created only on the first start, because later starts find mGameId nonzero.
		// If the buffer is already present, filsize stays 0 when passed on.
		if(mGameId == 0)
		{
			int filsize = 0;
			if(mByteContents == null)					
				filsize = LoadAsset();
			// CreateGamer is still called after a failed load, with a null buffer and size 0.
			mGameId = mPlayer.CreateGamer(mContents, filsize);
		}
		// The asset bytes are dropped once handed to the player so the memory can be reclaimed.
		if(mContents != null)
		{
			mByteContents = null;
			mContents = null;
		}
		// A zero id means the game could not be created, so the activity closes.
		if(mGameId == 0)
		{
			finish();
		}
		else
		{			
			try{
				SharedPreferences settings = getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
				// Defaults to sound on when the key has never been written. The toggleSound menu
				// item writes this same key.
				mPlayer.mSoundEnabled = settings.getBoolean("sound", true);
				
			}
			catch (Exception e) {
			}
		}
		return;
		
	}
	@Override
	public void onResume()
	{
		super.onResume();		
		// Every pause and resume is forwarded to the player and the analytics agent.
		mPlayer.ResumePlayer();
		
		MobclickAgent.onResume(this);
		mIsPaused = false;
	}
	@Override
	public void onPause()
	{
		super.onPause();
		mPlayer.PausePlayer();
		
		MobclickAgent.onPause(this);
		mIsPaused = true;
				
	}
	@Override
	public void onStop()
	{
		super.onStop();
	}
	@Override
	public void onRestart()
	{
		super.onRestart();
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}


	
	final public int MSG_SHOW_TOAST = 0x10001;
	/**
	 * The Handler is created during construction on the main thread, so its messages run on the UI
	 * thread. This lets the toast be requested from any thread.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_TOAST:
				Toast.makeText(MainActivity.this, "New highest score!You can submit score to leaderboard!", Toast.LENGTH_LONG).show();
				break;
			}
		}
	};	

	/**
	 * Can be called from a non-UI thread, because it only posts a message to mHandler.
	 */
	public void ShowToast()
	{
		mHandler.sendEmptyMessage(MSG_SHOW_TOAST);
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(mGameId != 0)
		{	
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				// Each touch action is passed to the player with its own numeric code: 32 for
				// down, 33 for up, 34 for move. Other actions, such as cancel, fall through to the
				// default handling.
				mPlayer.PushMouseEvent( (int)event.getX(), (int)event.getY(), 32);
				return true;
			}
			else if(event.getAction() == MotionEvent.ACTION_UP)
			{
				mPlayer.PushMouseEvent( (int)event.getX(), (int)event.getY(), 33);
				return true;
			}
			else if(event.getAction() == MotionEvent.ACTION_MOVE)
			{
				mPlayer.PushMouseEvent( (int)event.getX(), (int)event.getY(), 34);
				return true;
			}
		}
		return super.onTouchEvent(event);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean rval = true;
		
		// Back does not leave the game directly. It pauses the player and asks whether to submit
		// the score, exit the process or cancel.
		if(keyCode == KeyEvent.KEYCODE_BACK)
			{
				AlertDialog dlg = new AlertDialog.Builder(this)
				.setTitle("   Submit Score?  ")
				.setPositiveButton("Submit", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,	int whichButton) {
							submitScore();
						}
						})
				.setNeutralButton("Exit", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,	int whichButton) {
									android.os.Process.killProcess(android.os.Process.myPid());
								}
				})				
				.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,	int whichButton) {
					}
					})
				.create();

				// Every way of closing the dialog ends here, so play resumes after Cancel or
				// Submit, but only if the activity is still in the foreground.
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			        @Override
			        public void onDismiss(DialogInterface dialog) {
			        	if(mPlayer != null && !mIsPaused)
							mPlayer.ResumePlayer();
						}
					}
					);

					dlg.show();
							
					mPlayer.PausePlayer();
							
					// Returning false without calling super skips the default Back handling in
					// onKeyDown.
					rval = false;
				}
				else if(keyCode == KeyEvent.KEYCODE_MENU)
				{
					rval = super.onKeyDown(keyCode, event);
				}
				else
				{
					rval = super.onKeyDown(keyCode, event);
		}
		
		return rval;
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu, menu);

        return true;
    }	
    private Menu mMenu;
    
    
    /**
     * Reads the stored high score, which is null if none was ever saved, and opens Ranking with it
     * and a fixed game id string. Failures are only logged.
     */
    public void submitScore()
    {   
        try
        {
			Intent intent = new Intent();
			        
			SharedPreferences settings = getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
			String score = settings.getString("highScore", null);
			intent.setClass(this, com.melbenor.pingutoss.Ranking.class);
			 

			intent.putExtra("mGameID", "com.fxstudiogame.pingutoss");
			intent.putExtra("mThisGameHighScore", score);
			 
			startActivity(intent);        	
        }
        catch (Exception e) {
        	e.printStackTrace();
		}
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch returns false, even after handling the item.
        switch (item.getItemId()) {

 	
            case R.id.about:
            	try{
                    Intent intent = new Intent(Intent.ACTION_SENDTO); // it's not ACTION_SEND
                    intent.setData(Uri.parse("mailto:support@mail.example"));
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    startActivity(intent);
                }
            	catch(Exception e)
            	{
            		
            	}
            	return false;
            case R.id.clearScore:
            	try{
                    SharedPreferences settings = getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
                    SharedPreferences.Editor sharedata = settings.edit();
                    // The score is stored as a string, so clearing writes "0", and the player's
                    // in-memory score is reset to match.
                    sharedata.putString("highScore", "0");                        
                    sharedata.commit();
                    mPlayer.SetScore(0);
                }
            	catch(Exception e)
            	{
            		
            	}
            	
                return false;
            case R.id.toggleSound:
            	
            	// Only the toggle call is guarded. The preference write below still reads
            	// mPlayer.mSoundEnabled, so it saves the player's state after the toggle.
            	if(mPlayer != null)
            	
                	mPlayer.ToggleSound();
            	try{
                    SharedPreferences settings = getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
                    SharedPreferences.Editor sharedata = settings.edit();
                    sharedata.putBoolean("sound", mPlayer.mSoundEnabled);                        
                    sharedata.commit();
                }
            	catch(Exception e)
            	{
            		
            	}

            	return false;
            case R.id.ranking:
            	submitScore();
                return false;
            case R.id.quit:
                // Killing the process ends it at once, without onPause or onDestroy.
                android.os.Process.killProcess(android.os.Process.myPid());
                return false;
        }
        return false;
    }    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            //检测屏幕的方向：纵向或横向
            if (this.getResources().getConfiguration().orientation
                            == Configuration.ORIENTATION_LANDSCAPE) {
                    Log.d("GamePlayer", "ORIENTATION_LANDSCAPE");
            }
            else if (this.getResources().getConfiguration().orientation
                            == Configuration.ORIENTATION_PORTRAIT) {
                //当前为竖屏，强制切换为横屏
                    Log.d("GamePlayer", "ORIENTATION_PORTRAIT");
                    // The game is meant to run in landscape, so a portrait configuration requests
                    // landscape again instead of re-laying out.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
    }    
}
