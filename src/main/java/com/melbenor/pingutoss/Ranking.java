/*
 * Shows a leaderboard screen. onCreate reads the current game's score and ID from the launching
 * intent, and takes the server address, player and user ID from MainActivity; it then starts
 * MyRankTask behind a progress dialog. On a background thread, the task calls getUserRankingList,
 * which reads one plain-text response into the nickname, best score, leaderboard flag and minimum,
 * plus a RankPage of rows. onPostExecute then rebuilds the table on the UI thread with
 * refreshRankingList and shows the best-record line. Those fields are the state the two threads
 * share, and the refresh menu item repeats the same fetch-then-render sequence.
 */
package com.melbenor.pingutoss;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;
import com.fendavan.machine.GamePlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.TimeZone;

public class Ranking extends Activity {
    private int page = 1;
    private boolean recovery = false;
    private String mLeaderBoardServer,mUserID;
    /**
     * The dialog shown while a fetch runs; each fetch replaces it, and onStop, onKeyUp and
     * onPostExecute all close whichever one is current.
     */
    private ProgressDialog m_ProgressDialog = null;
    private GamePlayer mPlayer;
    private LinearLayout mAdLayout;

    private TextView txTitle;
    private Context mContext;
    private TextView mBestRecord; 
    private String mThisGameHighScore;
    private int RankState = 0;
    /**
     * Filled from the second response line; stays 0.0 until a fetch gets that far.
     */
    private Double mBestScore = 0.0;
    private Double mLeaderBoardMin = 0.0;
    /**
     * Rows of the last fetch; reset to null at the start of every fetch, so null after the task
     * means the response was incomplete or failed.
     */
    private RankPage mCurrentPage = null;
    /**
     * Score sent to the server in the getScore request; 0.0 when the intent carries no score.
     */
    double mDoubleScore = 0.0;
    private String mNickName;
    private String mGameID;
    private String mServerHighScore;
    Button mMyButton;

    public MobclixMMABannerXLAdView mAdView;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onError(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,  
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);    
        setContentView(R.layout.ranking);

        mContext =this;
        Intent i = getIntent();
        mThisGameHighScore = i.getStringExtra("mThisGameHighScore");
        mGameID = i.getStringExtra("mGameID");
        // The extra must be a numeric string when present, since parseDouble is applied to it
        // directly; a missing extra leaves 0.0 to be sent.
        if( mThisGameHighScore != null)
            mDoubleScore = Double.parseDouble(mThisGameHighScore);
  
        // These three values must already be set in MainActivity, because the task started below
        // builds its URL from them; with a null player the fetch returns without doing anything.
        mLeaderBoardServer = MainActivity.mLeaderBoardServer;
        mPlayer = MainActivity.mPlayer;
        mUserID = MainActivity.mUserID;
        MyRankTask mRankTask = new MyRankTask();
        // The dialog is shown before execute so that onPostExecute always finds one to dismiss.
        m_ProgressDialog = ProgressDialog.show(mContext, "Please Wait", "Be patient! Retrieving data ...");
        mRankTask.execute(new String[][]{});

        Button edit_profile = (Button)findViewById(R.id.Button01);
        txTitle = (TextView)findViewById(R.id.TextViewTitle);
        mBestRecord = (TextView)findViewById(R.id.bestRecord);
        mBestRecord.setText("");
        // Opens EditProfile with the nickname from the last fetch, which is still null if no fetch
        // has read the first response line.
        edit_profile.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
        	  try{
              Intent i = new Intent();
              i.setClass(Ranking.this, EditProfile.class);
              i.putExtra("nick", mNickName);
              i.putExtra("mGameID", mGameID);
              startActivity(i);
        	  } catch (Exception o) {
        		  o.printStackTrace();
        	  }
           }});
  	   
        // Any failure while building the banner is swallowed, so the leaderboard still works
        // without an ad.
        try {
        	mAdView = new MobclixMMABannerXLAdView(this);
        	mAdLayout = (LinearLayout)findViewById(R.id.LinearLayoutAd);
        	// The listener supplies empty keywords and query and returns true from
        	// onOpenAllocationLoad; the other callbacks do nothing.
        	mAdView.addMobclixAdViewListener(new MobclixAdViewListener() {
        		@Override
        		public String keywords()
        		{
        			return "";
        		}

        		@Override
        		public String query() {
        			return "";
        		}

        		@Override
        		public boolean onOpenAllocationLoad(MobclixAdView adView,
        				int allocationId) {
        			return true;
        		}

        		@Override
        		public void onCustomAdTouchThrough(MobclixAdView adView,
        				String string) {
        		}

        		@Override
        		public void onAdClick(MobclixAdView adView) {
        		}

        		@Override
        		public void onFailedLoad(MobclixAdView adView, int errorCode) {
        		} 

        		@Override
        		public void onSuccessfulLoad(MobclixAdView adView) {
        		} 
        	});
        	mAdLayout.addView(mAdView);

        } catch (Exception e) {
        }
    }

    void admobFailed() {
    }   

    @Override
    protected void onStop() {
		// Cancelling here keeps the dialog from staying up after the screen leaves; the task keeps
		// running and dismisses it again in onPostExecute.
		if (m_ProgressDialog != null) {
			m_ProgressDialog.cancel();
		}
        super.onStop();
    }

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
    
    @Override  
    public boolean onKeyUp(int keyCode, KeyEvent event) {  
         // Releasing any key closes the wait dialog, so the user can dismiss it early without
         // stopping the fetch.
         if(m_ProgressDialog!=null)
        	 m_ProgressDialog.dismiss();
    
        return super.onKeyUp(keyCode, event);
    } 
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept in mMenu; the items come from the rankmenu resource.
        mMenu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.rankmenu, menu);
        return true;

    }
    
    private Menu mMenu;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        	case R.id.refresh:
        		Log.d("GameRank","refresh"); 
                // A new AsyncTask is needed because each instance can execute only once; the new
                // dialog replaces the field so onPostExecute dismisses this one.
                MyRankTask mRankTask = new MyRankTask();
                m_ProgressDialog = ProgressDialog.show(mContext, "Please Wait", "Be patient! Retrieving data ...");
                mRankTask.execute(new String[][]{});
        		break;
        	case R.id.editProfile:
        		Log.d("GameRank","editProfile");
        	    try{
                  Intent i = new Intent();
                  i.setClass(this, EditProfile.class);
                  i.putExtra("nick", mNickName);
                  i.putExtra("mGameID", mGameID);
                  startActivity(i);
            	  } catch (Exception o) {
            		  o.printStackTrace();
            	  }
        		break;
        	default:
        		break;
        }
      
        // Returns false even after handling an item.
        return false;
    }
  
    @Override
    public void onResume() {
        // Paired with the MobclickAgent.onPause call in onPause.
        super.onResume();
        Log.d("GameRank","onResume");
		MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("GameRank","onPause");
		MobclickAgent.onPause(this);
    }

    @Override
    public void onRestart()
    {
        super.onRestart();
        Log.d("GameRank","onRestart");
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("GameRank","onDestroy");
    } 

    /**
     * Only GETAD is handled: it makes the ad container visible if it has been found.
     */
    private final Handler mHandler = new Handler(){
	       @Override
	       public void handleMessage(final android.os.Message msg) {
	    	   switch (msg.what) {
	    	   case GETAD:
	    		   try{
	 	    			if(mAdLayout!=null)
		    			    mAdLayout.setVisibility(View.VISIBLE);
	    		   }catch(Exception o){
	    		   }
	    		   break;
	    	   }
	    	   
	       }  
	    };  

    
    /**
     * Builds the line shown under the title; for example, nickname "ace" and best score 42.0 give
     * "     ace,your best record is 42.0". It is empty until a fetch has read the nickname.
     */
    String getBestRecordString() {
    	String str = "";
    	if (mNickName != null && mBestScore != null) {
   			str += "     ";
   			str += mNickName;
    		str += ",your best record is ";    	
        	str += mBestScore;
    	}
    	return str;
    }
    
    
    
    /**
     * Runs on the task's worker thread. The response is read line by line: nickname, best score,
     * leaderboard flag, leaderboard minimum, the literal line "start", then tab-separated rows of
     * rank, nick, score and date. A missing header line or a wrong start marker returns early with
     * mCurrentPage still null.
     */
    private void getUserRankingList() {
        HttpURLConnection conn;
        String startStr;
        // The player is needed to build the request URL, so nothing is fetched without it.
        if (mPlayer == null)
            return;
        
        // Cleared first so that a failed or partial read leaves no stale page for onPostExecute to
        // render.
        mCurrentPage = null;
        try {
        	 // Blocking network I/O, so it must stay off the UI thread; only doInBackground calls
        	 // this method.
        	 conn = (HttpURLConnection) new URL(contructGetMyScoreUrl(mDoubleScore)).openConnection();

        	conn.setDoInput(true);
        	
        	//
        	// Set connect timeout.
        	//
        	conn.setConnectTimeout(10000);
        	conn.setRequestMethod("GET");
        	conn.setRequestProperty("accept", "*/*");

        	//
        	// Read page
        	//
        	BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        	try {
        	    startStr = reader.readLine();
        	    if (startStr != null) {
                    // The server escapes text fields; EditProfile.unescape decodes them, here and
                    // for every row below.
                    mNickName = EditProfile.unescape(startStr);         // get nick
        	    } else
        	        return;
                if ((startStr = reader.readLine()) != null)
                    mBestScore = Double.parseDouble(startStr);          // get best score
        	    else
        	        return;
                // Any value other than 1 means the player is not on the board; the flag only takes
                // effect once the first row parses.
                int inLeaderBoard = 0;
                if (( startStr = reader.readLine()) != null)
                    inLeaderBoard = Integer.parseInt(startStr);          // get leaderboard flag
        	    else
        	        return;
                if (( startStr = reader.readLine()) != null)
                    mLeaderBoardMin = Double.parseDouble(startStr);          // get leaderboard minimum score
        	    else
        	        return;
        	    startStr = reader.readLine();      // get start flag
        	    // Only an exact "start" line lets rows be read.
        	    if (startStr == null || ! startStr.equals("start")) {
        	       return;
        	    }
               String dataStr;
              // The first row must have exactly four fields, or the whole page is dropped; its
              // rank becomes the page's starting rank.
              if ((dataStr = reader.readLine()) != null) {
                  String[] stringtemp = EditProfile.unescape(dataStr).split("\t");
                  if (stringtemp == null || stringtemp.length != 4)
                      return;
                  int rank = Integer.parseInt(stringtemp[0]);
                  // Each page read sets the flag afresh, so a player who drops off sees the hint.
                  mInLeaderBoard = inLeaderBoard == 1;
                  RankPage page = new RankPage(rank);
                  RankItem item = new RankItem(rank,stringtemp[1],stringtemp[2],stringtemp[3]);
                  page.PushRankItem(item);
                  // Later rows with the wrong field count are skipped rather than ending the read,
                  // but a non-numeric rank throws and abandons the whole page.
                  while ((dataStr = reader.readLine()) != null) {
                          stringtemp = EditProfile.unescape(dataStr).split("\t");
                          if (stringtemp == null || stringtemp.length != 4)
                              continue;
             	        int rank1 = Integer.parseInt(stringtemp[0]);
                        item = new RankItem(rank1,stringtemp[1],stringtemp[2],stringtemp[3]);
                        page.PushRankItem(item);
                  }
                // Published only after all rows are read, so onPostExecute sees either a complete
                // page or null.
                mCurrentPage = page;
        	    } else
        	        return;
        	} catch (Exception o) {
        	   // Parse errors land here, and the connection is still closed below.
        	   o.printStackTrace();
        	} finally {
        	   // Early returns close the reader and the connection too.
        	   reader.close();
        	   conn.disconnect() ;
        	}
        } catch (Exception o) {
 	       o.printStackTrace();
        }
    }    

    
    private void getUserInfo() {
    }
    
    
    private void getNickName() {
    }

    /**
     * Runs getUserRankingList off the UI thread, then updates the views in onPostExecute on the UI
     * thread; the parameter and progress types are not used.
     */
    private class MyRankTask extends AsyncTask<String[], Integer, Integer> {
        @Override
        protected Integer doInBackground(String[]... params) {
        	getUserRankingList();
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
        	// Runs before the best-record text and the hint, so the table reflects the page just
        	// read.
        	refreshRankingList();
        	txTitle.setText("Leaderboard");
            m_ProgressDialog.dismiss();
            mBestRecord.setText(getBestRecordString());
            // The hint appears only when rows were received but the flag was not 1; for example, a
            // minimum of 120.0 gives "you need at least 120.0 ...".
            if (mInLeaderBoard == false && mCurrentPage != null)
                Toast.makeText(Ranking.this, "you need at least "+ String.valueOf(mLeaderBoardMin)+" to show your socre on the leaderboard!", Toast.LENGTH_LONG).show();
        }
    }
    
    boolean mInLeaderBoard = false;
    /**
     * Replaces the table contents with a header row and one four-column row per item. When
     * mCurrentPage is null nothing is touched, so the previous table stays on screen. Any
     * exception is swallowed.
     */
    private void refreshRankingList() {
        try {
        if (mCurrentPage != null) {
            final int FontSize = 15;
            TableLayout mTableLayoutList = (TableLayout) findViewById(R.id.TableLayoutRankList);
                    // Removing the old rows first keeps repeated refreshes from stacking rows.
                    mTableLayoutList.removeAllViewsInLayout();  
                    mTableLayoutList.setStretchAllColumns(true);
                    
                     TableRow atableRow = new TableRow(this);  
                     TextView atv = new TextView(this); 
                     atv.setTextSize(FontSize); 
                     atv.setTextColor(Color.BLACK);
                     atv.setText("   Rank");  
                     atableRow.addView(atv);  

                     TextView atv1 = new TextView(this); 
                     atv1.setTextSize(FontSize); 
                     atv1.setTextColor(Color.BLACK);
                     atv1.setText("Nick"); 
                     atableRow.addView(atv1);  

                     TextView atv2 = new TextView(this); 
                     atv2.setTextSize(FontSize); 
                     atv2.setTextColor(Color.BLACK);
                     atv2.setText("Score");  
                     atableRow.addView(atv2);  
                             
                       TextView atv3 = new TextView(this); 
                       atv3.setTextSize(FontSize); 
                       atv3.setTextColor(Color.BLACK);
                       atv3.setText("   Date");  
                     atableRow.addView(atv3);  
                     
                     mTableLayoutList.addView(atableRow, new TableLayout.LayoutParams(  
                             LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT)); 
                     
        	// GetRankItem returns null for an index out of range, hence the null check below.
        	for ( int i = 0; i< mCurrentPage.GetPageSize() ; i++) {
        		int textColor = Color.BLACK;
        		RankItem item = mCurrentPage.GetRankItem(i);
        		if (item == null)
        			continue;
        		// highlight the player's own entry
        		if (item.mNick.equals(mNickName)) {
           		    // Rows whose nickname equals the player's own are drawn in red; matching is by
           		    // name only, so another entry with the same nick is highlighted too.
           		    textColor = Color.rgb(0xcc, 0x00, 0x00);
           		 }
                     
                     TableRow atableRow1 = new TableRow(this);  
                        TextView atv4 = new TextView(this); 
                        atv4.setTextSize(FontSize); 
                        atv4.setTextColor(textColor);
                        atv4.setText("     " + item.mRank);  
                        atableRow1.addView(atv4); 
                        
                        TextView atv5 = new TextView(this); 
                        atv5.setTextSize(FontSize); 
                        atv5.setTextColor(textColor);
                        atv5.setText(item.mNick);  
                        atableRow1.addView(atv5);  
                        
                        TextView atv6 = new TextView(this); 
                        atv6.setTextSize(FontSize); 
                        atv6.setTextColor(textColor);
                        atv6.setText(item.mScore);  
                        atableRow1.addView(atv6);  
                                
                        TextView atv7 = new TextView(this); 
                        atv7.setTextSize(FontSize); 
                        atv7.setTextColor(textColor);
                        atv7.setText(item.mDate);   
                        atableRow1.addView(atv7);  
                        
                        mTableLayoutList.addView(atableRow1, new TableLayout.LayoutParams(  
                                LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT)); 
        	}
        }
        } catch (Exception o) {
         }  
    }

    String contructGetNickUrl() {
        // getRawOffset is in milliseconds and ignores daylight saving; integer division truncates
        // to whole hours, so a +5:30 zone (19800000 ms) gives 5.
        int timeZone = TimeZone.getDefault().getRawOffset() / 3600000;
        // The query up to "e=" is passed to mPlayer.getServerUrl, and its result is appended as
        // the e value.
        String param = "a=getNick&i=" + mUserID + "&tz=" + timeZone + "&e=";
        return mLeaderBoardServer + "?" + param + mPlayer.getServerUrl(param);
    }

    /**
     * Same scheme as the other builders, with only the user ID in the query.
     */
    String contructSetNickUrl(String nick) {
        String param = "i=" + mUserID + "&e=";
        return mLeaderBoardServer + "?" + param + mPlayer.getServerUrl(param);
    }

    String contructGetMyScoreUrl(Double score) {
        int timeZone = TimeZone.getDefault().getRawOffset() / 3600000;
        // The Double is concatenated in Java form: 37.5 becomes "s=37.5" and the default becomes
        // "s=0.0".
        String param = "a=getScore&i=" + mUserID + "&gi=" + mGameID + "&s=" + score + "&tz=" + timeZone + "&e=";
        return mLeaderBoardServer + "?" + param + mPlayer.getServerUrl(param);
    }
    
    /**
     * One leaderboard row; score and date are kept as the server's text and shown verbatim.
     */
    class RankItem {
    	public long mRank;
    	public String mNick;
    	public String mScore;
    	public String mDate;
    	
    	public RankItem(long rank, String nick, String score, String date) {
    		this.mRank = rank;
    		this.mNick = nick;
    		this.mScore = score;
    		this.mDate = date;
    	}
    }
    
    /**
     * Holds consecutive rows, numbered from the rank of the first one received.
     */
    class RankPage {
    	private long mRankStart = 0;
    	private long mRankEnd = 0;
    	ArrayList<RankItem> mRankList;
    	
    	public RankPage(long rankstart) {
    		mRankStart = rankstart;
    		mRankList = new ArrayList<RankItem>();
    	}
    	
    	public void PushRankItem(RankItem item) {
    		if ( item != null) {
    			mRankList.add(item);
        		// The end rank tracks the last pushed item; start 11 with three items gives 13.
        		// Null items are ignored and leave it unchanged.
        		mRankEnd = mRankStart + mRankList.size() - 1;
    		}
    		
    	}
    	
    	/**
    	 * Returns null instead of throwing for an index outside the list.
    	 */
    	public RankItem GetRankItem(int i) {
    		RankItem item = null;
    		try {
    			item = mRankList.get(i);
    		} catch (Exception o) {
    			
    		}
    		return item;
    	}
    	
    	public int GetPageSize() {
    		return mRankList.size();
    	}
    	
    	public long GetPageStartRank() {
    		return mRankStart;
    	}
    	
    	public long GetPageEndRank() {
    		return mRankEnd;
    	}
    }
    
    private static final int WORLD_RANKING  = 0;
    private static final int SHOW_DIALOG = 2;
    private static final int DIALOG_DISMISS = 1;
    private static final int NO_GAME_SCORE_RECORD = 3;
    private static final int NEED_LOGIN = 4;
    private static final int NETWORKPROBLEM = 5;
    private static final int NATION_RANKING = 6;
    private static final int STATE_RANKING = 7;
    private static final int GETAD = 8;
    private static final int FAILAD = 9;
    private static final int RANKINGMENU_ID = 16;
    private static final int RANKINGMAP_ID = 17;

}
