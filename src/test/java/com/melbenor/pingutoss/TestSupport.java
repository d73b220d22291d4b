package com.melbenor.pingutoss;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

final class TestSupport {
    private TestSupport() {
    }

    /** Starts MainActivity as the launcher does: its launch intent, through onResume. */
    static ActivityController<MainActivity> launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.melbenor.pingutoss");
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Waits until the engine's looper thread has handled everything queued so far, and then what
     * those messages queued at once (the play loop's next command).
     */
    static void syncEngine() throws InterruptedException {
        Handler engine = MainActivity.mPlayer.mLooperHandler;
        for (int round = 0; round < 2; round++) {
            CountDownLatch done = new CountDownLatch(1);
            engine.post(done::countDown);
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
    }

    /** Moves Robolectric's clock on, so the play loop's delayed frame comes due, and waits for it. */
    static void nextFrame() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        syncEngine();
    }

    /** Lets background work and the main looper run until the condition holds. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
