/*
 * Runs MainActivity under Robolectric in landscape and checks it through the GamePlayer engine
 * bridge: taps that score, the high score kept in shared preferences, frames drawn into the shared
 * bitmap only while play runs, the GameView surface, audio formats, the menu, the back dialog,
 * home-screen widgets and request signing. The helpers call onTouchEvent directly and then wait on
 * TestSupport.syncEngine, so every result is read after the engine's looper thread has handled the
 * input. Most tests launch their own activity, and some launch twice to see what a new start
 * keeps.
 */
package com.melbenor.pingutoss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.fendavan.machine.GamePlayer;
import com.fendavan.machine.GameView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class GameTest {
    /**
     * frameCame erases to this colour and counts a frame as drawn once pixel (0,0) differs from
     * it.
     */
    private static final int BLACK = Color.BLACK;

    /**
     * Builds an event at (10,10) with down time and event time both now and no meta state, then
     * passes it straight to the activity, skipping view dispatch; the result tells whether the
     * activity consumed it.
     */
    private static boolean touch(MainActivity activity, int action) {
        long now = SystemClock.uptimeMillis();
        return activity.onTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    /**
     * A down then an up, which the tests expect to score one point; syncEngine afterwards makes
     * sure the engine has handled both events before anything is read back.
     */
    private static void tap(MainActivity activity) throws InterruptedException {
        touch(activity, MotionEvent.ACTION_DOWN);
        touch(activity, MotionEvent.ACTION_UP);
        TestSupport.syncEngine();
    }

    /**
     * The preference file named after the package; the tests read highScore there as a string and
     * sound as a boolean.
     */
    private static SharedPreferences settings(MainActivity activity) {
        return activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Fills a RoboMenu through the activity's own onCreateOptionsMenu, so the item ids match the
     * real menu, and then selects the item as a user would.
     */
    private static void chooseMenuItem(MainActivity activity, int id) {
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        activity.onOptionsItemSelected(menu.findItem(id));
    }

    /** Clears the shared bitmap, lets the play loop's next frame come due, and tells if one came. */
    private static boolean frameCame(MainActivity activity) throws InterruptedException {
        // Lets pending engine work finish first, so a frame that is already under way cannot land
        // after the erase and be counted as the new one.
        TestSupport.syncEngine();
        activity.mCanvasBmp.eraseColor(BLACK);
        TestSupport.nextFrame();
        return activity.mCanvasBmp.getPixel(0, 0) != BLACK;
    }

    /**
     * Expects the GameView as the first child of the first child of the content frame; changing
     * the layout nesting breaks this cast.
     */
    private static GameView gameView(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (GameView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void launcherStartsTheGameAndItStaysOpen() {
        MainActivity activity = TestSupport.launch().get();
        // Touches reach the engine only once the engine has given a nonzero game id.
        assertTrue(touch(activity, MotionEvent.ACTION_DOWN));
        assertTrue(touch(activity, MotionEvent.ACTION_MOVE));
        // The game must not finish itself during launch.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void eachReleaseScoresAndANewHighScoreIsStoredWithAToast() throws InterruptedException {
        MainActivity activity = TestSupport.launch().get();
        tap(activity);
        assertEquals("1", settings(activity).getString("highScore", null));
        // The toast only shows once the main looper runs the work queued for it, so the looper is
        // idled before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("New highest score"));
        // A second tap in the same game raises the stored score to 2, so points add up instead of
        // being reset.
        tap(activity);
        assertEquals("2", settings(activity).getString("highScore", null));
    }

    @Test
    public void theEngineKeepsTheStoredHighScore() throws InterruptedException {
        MainActivity activity = TestSupport.launch().get();
        // As used here, NativeGetStr with key 0 reads the stored value and key 1 stores its
        // argument; before anything is stored, the read gives null.
        assertNull(GamePlayer.NativeGetStr(0, null));
        GamePlayer.NativeGetStr(1, "5");
        assertEquals("5", GamePlayer.NativeGetStr(0, null));

        // A new start reads it, so a score of 1 is no new high score.
        activity = TestSupport.launch().get();
        // One tap scores 1, and the preference still holds 5, showing that the new start took the
        // engine's stored 5 as the high score.
        tap(activity);
        assertEquals("5", settings(activity).getString("highScore", null));
    }

    @Test
    public void framesComeWhilePlayingAndStopWhilePaused() throws InterruptedException {
        ActivityController<MainActivity> game = TestSupport.launch();
        MainActivity activity = game.get();
        assertTrue(frameCame(activity));
        // While paused, the loop must stop drawing; resume has to start it again.
        game.pause();
        assertFalse(frameCame(activity));
        game.resume();
        assertTrue(frameCame(activity));
    }

    @Test
    public void theViewDrawsTheEnginesFramesOnlyWhileItsSurfaceExists() throws InterruptedException {
        MainActivity activity = TestSupport.launch().get();
        GameView view = gameView(activity);
        // The shadow whose screen bitmap receives whatever the view draws through its holder.
        ShadowScreenSurfaceView screen = Shadow.extract(view);
        // Update reports false before surfaceCreated, since there is no surface to draw on yet.
        assertFalse(view.Update());

        view.surfaceCreated(view.getHolder());
        screen.screen.eraseColor(BLACK);
        TestSupport.nextFrame();
        assertNotEquals(BLACK, screen.screen.getPixel(0, 0));
        // The view is expected to copy the engine's shared bitmap, so both bitmaps hold the same
        // pixel.
        assertEquals(activity.mCanvasBmp.getPixel(0, 0), screen.screen.getPixel(0, 0));

        view.surfaceDestroyed(view.getHolder());
        assertFalse(view.Update());
    }

    @Test
    public void turningToPortraitAsksForLandscapeAndDrawsNothing() {
        ActivityController<MainActivity> game = TestSupport.launch();
        GameView view = gameView(game.get());
        view.surfaceCreated(view.getHolder());
        assertTrue(view.Update());

        // Copies the current configuration and changes only its orientation, so nothing else in
        // the change differs.
        Configuration portrait = new Configuration(game.get().getResources().getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        game.configurationChange(portrait);
        // The activity answers by asking for landscape again, and Update draws nothing until it
        // gets it.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.get().getRequestedOrientation());
        assertFalse(view.Update());
    }

    @Test
    public void soundOpensTracksOfEightOrSixteenBitsAndOneOrTwoChannels() {
        TestSupport.launch();
        // Arguments as used here are rate, channels, bits and buffer size; 16-bit mono and 8-bit
        // stereo open with 1, while 24 bits or 3 channels give 0.
        assertEquals(1, GamePlayer.OpenAudio(22050, 1, 16, 4096));
        assertEquals(1, GamePlayer.OpenAudio(44100, 2, 8, 4096));
        assertEquals(0, GamePlayer.OpenAudio(22050, 1, 24, 4096));
        assertEquals(0, GamePlayer.OpenAudio(22050, 3, 16, 4096));
    }

    @Test
    public void destroyingAudioAlsoClosesTheEnginesGame() throws InterruptedException {
        MainActivity activity = TestSupport.launch().get();
        GamePlayer.DestroyAudio();
        tap(activity);
        // No high score is stored after the tap, showing that the engine's game was closed
        // together with the audio.
        assertNull(settings(activity).getString("highScore", null));
    }

    @Test
    public void toggleSoundSwitchesSoundOffAndTheNextStartKeepsIt() {
        MainActivity activity = TestSupport.launch().get();
        chooseMenuItem(activity, R.id.toggleSound);
        assertFalse(MainActivity.mPlayer.mSoundEnabled);
        assertFalse(settings(activity).getBoolean("sound", true));
        // With sound switched off, even a valid format fails to open and PlayPCM plays nothing,
        // both returning 0.
        assertEquals(0, GamePlayer.OpenAudio(22050, 1, 16, 4096));
        assertEquals(0, GamePlayer.PlayPCM(new short[16], 16));

        // The second launch reads the stored false, so sound stays off.
        TestSupport.launch();
        assertFalse(MainActivity.mPlayer.mSoundEnabled);
    }

    @Test
    public void clearScoreStoresZeroAndResetsTheEnginesScore() throws InterruptedException {
        MainActivity activity = TestSupport.launch().get();
        tap(activity);
        tap(activity);
        // After two taps the high score is 2; clearing stores "0", and the next tap gives 1 rather
        // than 3, so the engine's running score was reset too.
        chooseMenuItem(activity, R.id.clearScore);
        assertEquals("0", settings(activity).getString("highScore", null));
        tap(activity);
        assertEquals("1", settings(activity).getString("highScore", null));
    }

    @Test
    public void rankingAndAboutStartTheirScreens() throws InterruptedException {
        MainActivity activity = TestSupport.launch().get();
        tap(activity);
        chooseMenuItem(activity, R.id.ranking);
        Intent ranking = shadowOf(activity).getNextStartedActivity();
        assertEquals(Ranking.class.getName(), ranking.getComponent().getClassName());
        // The ranking screen gets the game's high score as a string and a game id.
        assertEquals("1", ranking.getStringExtra("mThisGameHighScore"));
        assertNotNull(ranking.getStringExtra("mGameID"));

        chooseMenuItem(activity, R.id.about);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(activity.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void backPausesPlayAndCancelResumesIt() throws InterruptedException {
        MainActivity activity = TestSupport.launch().get();
        // Back is not passed on (false), so the activity stays and shows the pause dialog, and no
        // frame comes while it is up.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(frameCame(activity));

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling runs the dismissal the cancel click queued; only after that is the dialog closed
        // and play drawing again.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(frameCame(activity));
    }

    @Test
    public void backDialogSubmitOpensTheLeaderboard() {
        MainActivity activity = TestSupport.launch().get();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The dialog's positive button leads straight to the Ranking screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent ranking = shadowOf(activity).getNextStartedActivity();
        assertEquals(Ranking.class.getName(), ranking.getComponent().getClassName());
    }

    @Test
    public void eachWidgetsButtonOpensTheGame() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // Two widget instances are created from the widget layout, and each one's button must
        // start MainActivity with the launcher category.
        for (int id : widgets.createWidgets(Widget.class, R.layout.widget, 2)) {
            widgets.getViewFor(id).findViewById(R.id.widgetBtn).performClick();
            // The start is read from the application's shadow, not an activity's, since a widget
            // click starts the game from outside any activity.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
        }
    }

    @Test
    public void deviceIdIsStableAndRequestsAreSignedByTheEngine() {
        TestSupport.launch();
        assertNotNull(MainActivity.mUserID);
        // The id the game uses for the server matches the engine's unique id.
        assertEquals(MainActivity.mUserID, GamePlayer.getUniqueId());

        String signature = MainActivity.mPlayer.getServerUrl("a=getScore&i=1&e=");
        // The signature is decimal digits, the same for the same parameters and different when a
        // parameter changes.
        assertTrue(signature.matches("\\d+"));
        assertEquals(signature, MainActivity.mPlayer.getServerUrl("a=getScore&i=1&e="));
        assertNotEquals(signature, MainActivity.mPlayer.getServerUrl("a=getScore&i=2&e="));
    }
}
