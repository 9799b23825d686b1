package quanero.apps.weddingcardmaker;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

import quanero.apps.weddingcardmaker.ads.AdManager;
import quanero.apps.weddingcardmaker.ads.ActionGate;
import quanero.apps.weddingcardmaker.utils.ConnectivityUtils;

/**
 * Splash screen that waits for ActionGate before showing an ad and then opening LauncherActivity.
 */
public class SplashActivity extends AppCompatActivity {

    // Written on the timer thread, read on the main thread.
    private volatile int tickCount = 0;
    private boolean paused;

    private Timer timer = new Timer();

    /**
     * Called once a second from the timer thread; the UI work is posted to the main thread.
     * Online, it proceeds when ActionGate is ready or from the 5th tick, as ticks queued on a busy
     * main thread read the count later. Offline, it proceeds from the 2nd tick. The timer is
     * cancelled and nulled first, and a null timer skips the tick, so the launch happens only once.
     */
    private void onTimerTick() {

        try {

            tickCount++;

            runOnUiThread(() -> {

                // A tick queued before the launch cancelled the timer does nothing.
                if (timer == null)
                    return;

                if (ConnectivityUtils.isConnected(SplashActivity.this)) {

                    if (ActionGate.isSplashAdReady() || tickCount >= 5) {

                        try {

                            timer.cancel();
                            timer = null;

                            ActionGate.showAd(SplashActivity.this, () -> {
                                startActivity(new Intent(this, LauncherActivity.class));
                                // Finishing is delayed 2 s so LauncherActivity is started before
                                // the splash closes.
                                new Handler(Looper.getMainLooper()).postDelayed(this::finish, 2000);
                            }, 0);

                        }

                        catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                }

                else {

                    try {

                        if (tickCount >= 2) {

                            timer.cancel();
                            timer = null;

                            ActionGate.showAd(SplashActivity.this, () -> {
                                startActivity(new Intent(this, LauncherActivity.class));
                                new Handler(Looper.getMainLooper()).postDelayed(this::finish, 2000);
                            }, 0);

                        }

                    }

                    catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            });

        }

        catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        ActionGate.loadAds(this);

        new AdManager(getApplicationContext());

        setContentView(R.layout.activity_splash);

        try {
            // Ticks start immediately and repeat every 1000 ms.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    onTimerTick();
                }
            },
                    0,
                    1000);
        }

        catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onPause() {

        super.onPause();

        try {

            // A cancelled Timer cannot be scheduled again, so onResume builds a new one.
            paused = true;

            if (timer != null)
                timer.cancel();

        }

        catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {

        super.onResume();

        if (paused) {

            try {

                // A null timer means the launch has already fired, so no new timer is created.
                if (timer != null)
                    timer = new Timer();

                if (timer != null) {
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            onTimerTick();
                        }
                    }, 0, 1000);
                }

            }

            catch (Exception e) {

                e.printStackTrace();

            }

        }

    }
}
