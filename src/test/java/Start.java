import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.melbenor.pingutoss.MainActivity;

import leaderboard.LeaderBoardServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * Starts the game with Robolectric as the Android host: the leaderboard stand-in on loopback, then
 * MainActivity from its launcher intent in landscape, and the play loop runs for a moment.
 * Not part of the test run; start it with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class Start {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        LeaderBoardServer server = new LeaderBoardServer(0);
        MainActivity.mLeaderBoardServer = server.url();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.melbenor.pingutoss");
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        System.out.println("Game running: " + !game.get().isFinishing() + ", leaderboard at " + server.url());
        game.pause().stop().destroy();
        server.stop();
    }
}
