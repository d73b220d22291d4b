/*
 * Plays the game against the in-process LeaderBoardServer on loopback and checks the Ranking
 * screen (table, best-record line, low-score hint, refresh, edit-profile entry points) and
 * EditProfile's nick change. Before each test a new server starts on a free port (port 0),
 * MainActivity.mLeaderBoardServer is pointed at it and the game is launched, so every test begins
 * with an empty board; After stops the server. Other players are simulated with raw HTTP requests,
 * while the game's own requests go through its activities, and each fetch is waited out through
 * its dialog.
 */
package com.melbenor.pingutoss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import leaderboard.LeaderBoardServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class LeaderboardTest {
    /**
     * The game id the server groups boards by; the tests expect Ranking to pass this same id, so
     * other players' scores must use it to land on the same board.
     */
    private static final String GAME = "com.fxstudiogame.pingutoss";
    private LeaderBoardServer server;
    private MainActivity game;

    @Before
    public void startServerAndGame() throws Exception {
        server = new LeaderBoardServer(0);
        MainActivity.mLeaderBoardServer = server.url();
        game = TestSupport.launch().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Another player's request, as that player's app would send it. */
    private void send(String query) throws Exception {
        // The server never reads e, so any value passes; reading the whole body makes sure the
        // server has handled the request before the next one.
        try (InputStream in = new URL(server.url() + "?" + query + "&e=0").openStream()) {
            in.readAllBytes();
        }
    }

    /**
     * The nick is set first so the player's board row shows it; a score such as 9 goes out as 9.0.
     */
    private void scoreOfOtherPlayer(String user, String nick, double score) throws Exception {
        send("a=setNick&i=" + user + "&n=" + nick);
        send("a=getScore&i=" + user + "&gi=" + GAME + "&s=" + score);
    }

    private static void waitForFetch() throws InterruptedException {
        // Ranking keeps a dialog up while it fetches, so the dialog closing marks the end of the
        // fetch; waitUntil gives up after 500 rounds of about 10 ms each.
        TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Opens the leaderboard as the game's ranking menu item does, with the given stored score. */
    private Ranking openRanking(String highScore) throws InterruptedException {
        // commit writes synchronously, so submitScore already reads the new score.
        game.getSharedPreferences(game.getPackageName(), Context.MODE_PRIVATE).edit().putString("highScore", highScore).commit();
        game.submitScore();
        // The intent submitScore started is used to build the Ranking activity, so it gets the
        // same extras as in the game.
        Ranking ranking = Robolectric.buildActivity(Ranking.class, shadowOf(game).getNextStartedActivity()).setup().get();
        waitForFetch();
        return ranking;
    }

    private static TableLayout table(Ranking ranking) {
        return ranking.findViewById(R.id.TableLayoutRankList);
    }

    /**
     * Row 0 sits above the board rows, and row r holds rank r; column 1 is the nick and column 2
     * the score.
     */
    private static TextView cell(Ranking ranking, int row, int column) {
        return (TextView) ((TableRow) table(ranking).getChildAt(row)).getChildAt(column);
    }

    private static String bestRecord(Ranking ranking) {
        return ((TextView) ranking.findViewById(R.id.bestRecord)).getText().toString();
    }

    @Test
    public void rankingSendsTheStoredScoreAndShowsTheBoardWithOwnRowsInRed() throws Exception {
        scoreOfOtherPlayer("other-player", "Bob", 9);
        Ranking ranking = openRanking("3");
        // With no nick set, the server shows a player by the first 8 characters of the id.
        String nick = MainActivity.mUserID.substring(0, 8);
        assertEquals("     " + nick + ",your best record is 3.0", bestRecord(ranking));
        // A header row plus Bob's 9 in first place and the player's 3 in second.
        assertEquals(3, table(ranking).getChildCount());
        assertEquals("Bob", cell(ranking, 1, 1).getText().toString());
        assertEquals(Color.BLACK, cell(ranking, 1, 1).getCurrentTextColor());
        assertEquals(nick, cell(ranking, 2, 1).getText().toString());
        assertEquals("3.0", cell(ranking, 2, 2).getText().toString());
        assertEquals(Color.rgb(0xcc, 0, 0), cell(ranking, 2, 1).getCurrentTextColor());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aScoreTooLowForTheBoardGetsTheHint() throws Exception {
        for (int i = 0; i < 10; i++) {
            // Ten other players with scores 50 to 59 fill the ten-row board, so a score of 1 is
            // left off it; the hint names the lowest score on the board, 50.0.
            scoreOfOtherPlayer("player-" + i, "P" + i, 50 + i);
        }
        Ranking ranking = openRanking("1");
        assertEquals(11, table(ranking).getChildCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("you need at least 50.0 "));
    }

    @Test
    public void refreshFetchesAgain() throws Exception {
        Ranking ranking = openRanking("3");
        // On an empty board only the header and the player's own row appear.
        assertEquals(2, table(ranking).getChildCount());
        scoreOfOtherPlayer("other-player", "Bob", 9);
        ranking.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        waitForFetch();
        assertEquals(3, table(ranking).getChildCount());
    }

    @Test
    public void withNoServerTheScreenStaysUsable() throws Exception {
        // The server is stopped before the fetch, so the table and best-record line stay empty,
        // yet the edit-profile button still works.
        server.stop();
        Ranking ranking = openRanking("3");
        assertEquals(0, table(ranking).getChildCount());
        assertEquals("", bestRecord(ranking));
        ranking.findViewById(R.id.Button01).performClick();
        assertEquals(EditProfile.class.getName(), shadowOf(ranking).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editProfileButtonAndMenuPassTheNickAndGame() throws Exception {
        Ranking ranking = openRanking("3");
        ranking.findViewById(R.id.Button01).performClick();
        ranking.onOptionsItemSelected(new RoboMenuItem(R.id.editProfile));
        // The button and the menu item each start one EditProfile intent, and the loop checks both
        // in turn.
        for (int i = 0; i < 2; i++) {
            Intent edit = shadowOf(ranking).getNextStartedActivity();
            assertEquals(EditProfile.class.getName(), edit.getComponent().getClassName());
            assertEquals(MainActivity.mUserID.substring(0, 8), edit.getStringExtra("nick"));
            assertEquals(GAME, edit.getStringExtra("mGameID"));
        }
    }

    @Test
    public void aNewNickIsStoredOnTheServerAndAnEmptyOneIsNotSent() throws Exception {
        Ranking ranking = openRanking("3");
        ranking.findViewById(R.id.Button01).performClick();
        EditProfile profile = Robolectric.buildActivity(EditProfile.class, shadowOf(ranking).getNextStartedActivity()).setup().get();
        TextView nick = profile.findViewById(R.id.EditTextNick);
        TextView result = profile.findViewById(R.id.resultString);
        assertEquals(MainActivity.mUserID.substring(0, 8), nick.getText().toString());

        // A nick of only spaces trims to empty and is rejected without a request.
        nick.setText("  ");
        profile.findViewById(R.id.ButtonOk).performClick();
        assertEquals("Please enter a nick.", result.getText().toString());

        // A non-ASCII nick with a space checks the UTF-8 URL encoding in both directions; the last
        // assertion shows that + decodes to a space.
        nick.setText("Zoë Ann");
        profile.findViewById(R.id.ButtonOk).performClick();
        TestSupport.waitUntil(() -> result.getText().toString().endsWith("Zoë Ann"));
        ranking.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        waitForFetch();
        assertEquals("     Zoë Ann,your best record is 3.0", bestRecord(ranking));
        assertEquals("Zoë Ann", EditProfile.unescape("Zo%C3%AB+Ann"));
    }

    @Test
    public void aFailedNickRequestSaysSo() throws Exception {
        Ranking ranking = openRanking("3");
        // The server is stopped after the board loaded, so only the nick request fails; the
        // failure line appears and the screen stays open.
        server.stop();
        ranking.findViewById(R.id.Button01).performClick();
        EditProfile profile = Robolectric.buildActivity(EditProfile.class, shadowOf(ranking).getNextStartedActivity()).setup().get();
        profile.findViewById(R.id.ButtonOk).performClick();
        TextView result = profile.findViewById(R.id.resultString);
        TestSupport.waitUntil(() -> result.getText().toString().startsWith("Could not reach"));
        assertFalse(profile.isFinishing());
    }
}
