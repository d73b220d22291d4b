/*
 * Lets the player change the nick shown on the leaderboard. onCreate fills the nick field from the
 * launching intent; OK sends the new nick to the leaderboard server off the UI thread with
 * SetNickTask and shows the server's answer, or a failure line, under the button.
 */
package com.melbenor.pingutoss;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class EditProfile extends Activity {
    private EditText mNickText;
    private TextView mResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onError(this);
        setContentView(R.layout.profile);

        mNickText = (EditText)findViewById(R.id.EditTextNick);
        mResult = (TextView)findViewById(R.id.resultString);
        String nick = getIntent().getStringExtra("nick");
        if (nick != null)
            mNickText.setText(nick);

        Button ok = (Button)findViewById(R.id.ButtonOk);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nick = mNickText.getText().toString().trim();
                if (nick.length() == 0) {
                    mResult.setText("Please enter a nick.");
                    return;
                }
                mResult.setText("Sending ...");
                new SetNickTask().execute(nick);
            }});
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Decodes the server's escaping of text fields (URL encoding in UTF-8); text that is not
     * validly escaped is returned as it is.
     */
    static String unescape(String str) {
        try {
            return URLDecoder.decode(str, "UTF-8");
        } catch (Exception o) {
            return str;
        }
    }

    String contructSetNickUrl(String nick) throws Exception {
        String param = "a=setNick&i=" + MainActivity.mUserID + "&n=" + URLEncoder.encode(nick, "UTF-8") + "&e=";
        return MainActivity.mLeaderBoardServer + "?" + param + MainActivity.mPlayer.getServerUrl(param);
    }

    /**
     * Sends the nick in doInBackground and shows the outcome in onPostExecute; null stands for a
     * failed request.
     */
    private class SetNickTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(contructSetNickUrl(params[0])).openConnection();
                try {
                    conn.setConnectTimeout(10000);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String answer = reader.readLine();
                    return answer == null ? null : unescape(answer);
                } finally {
                    conn.disconnect();
                }
            } catch (Exception o) {
                o.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            mResult.setText(result == null ? "Could not reach the server, please try again." : "Your nick is now " + result);
        }
    }
}
