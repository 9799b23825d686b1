package quanero.apps.weddingcardmaker.ads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ActionGateTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // ActionGate is used through static methods, so it is released after each test to keep
        // state from carrying over.
        ActionGate.releaseAds();
    }

    // Returns the thread the gated action ran on, or null if it did not run within the wait.
    private Thread runGated(int type, long waitMillis) throws InterruptedException {
        // The latch lets the action run on any thread; a timeout leaves ranOn null.
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Thread> ranOn = new AtomicReference<>();
        ActionGate.showAd(app, () -> {
            ranOn.set(Thread.currentThread());
            done.countDown();
        }, type);
        done.await(waitMillis, TimeUnit.MILLISECONDS);
        return ranOn.get();
    }

    // Job 10: with no ad loaded every gated action (types 0-4) still goes on, off the main thread.
    @Test
    public void withoutLoadedAdEveryTypeRunsActionInBackground() throws Exception {
        ActionGate.loadAds(app);
        assertFalse(ActionGate.isSplashAdReady());

        for (int type = 0; type <= 4; type++) {
            Thread thread = runGated(type, 2000);
            assertNotNull("type " + type, thread);
            // The action must not run on the main thread.
            assertNotSame(Looper.getMainLooper().getThread(), thread);
        }

        AdManager manager = new AdManager(app);
        assertSame(manager, AdManager.getInstance());
        assertNull(manager.getAdSource());
        assertNull(manager.getSquareAdSource());
        assertNull(manager.getVerticalAdSource());
        assertNull(manager.getHorizontalAdSource());
    }

    // Job 10 rule: an unknown ad type never runs the action; releaseAds leaves the gate open again.
    @Test
    public void unknownTypeNeverRunsAndReleaseResets() throws Exception {
        ActionGate.loadAds(app);
        // Only 300 ms here, since this action is expected never to run.
        assertNull(runGated(7, 300));

        ActionGate.releaseAds();
        assertFalse(ActionGate.isSplashAdReady());
        // After releaseAds, a known type runs again.
        assertNotNull(runGated(1, 2000));
    }
}
