package cylenix.apps.androida;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import com.nineoldandroids.animation.ValueAnimator;

import musicsite.MusicSite;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

// The host as the app's users here run it: the stand-in sites up, the device's media known,
// and the app's static state as at a fresh start.
class Host {

    static void setUp() throws Exception {
        MusicSite.start();
        // a new test's looper has lost the last one's animation frames: YoYo's animator must forget them too
        ValueAnimator.clearAllAnimations();
        // Every data source reports a 30000 ms duration and a 50 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(30000, 50));
        // Static non-final fields are reset by reflection. Booleans become false, ints 0, HashMaps
        // a new empty map, and everything else null. A static field of another primitive type
        // would make set(null) throw, so it needs its own case here.
        for (Class<?> type : new Class<?>[] {Globals.class, QuickUtils.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    Class<?> t = field.getType();
                    field.set(null, t == boolean.class ? false : t == int.class ? 0 : t == HashMap.class ? new HashMap<>() : null);
                }
            }
        }
    }

    /** Lets the main looper and the clock run until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The limit is 15 s of wall-clock time. Each round moves the looper clock 250 ms and
        // sleeps 20 ms so other threads can run.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(20);
        }
    }

    /** Starts the activity that the given one started last, as the system would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // fail throws, so a null or wrong intent never reaches buildActivity.
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            fail("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
