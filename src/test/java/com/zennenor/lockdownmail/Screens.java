/*
 * Drives activities in Robolectric tests as a user would: a click must start the expected
 * activity, which is then built from the recorded intent, and waitFor pumps the main looper while
 * a worker thread works.
 */
package com.zennenor.lockdownmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/** Steps the tests take as a user: tapping buttons that open screens, and waiting for a worker thread. */
final class Screens {
    /** Taps buttonId on from and starts the screen that the tap asks for, which must be screen. */
    static <T extends Activity> T open(Activity from, int buttonId, Class<T> screen) {
        from.findViewById(buttonId).performClick();
        // Robolectric records started intents rather than launching them; if the click started
        // nothing this is null and the next line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Adds a receiver through AddMailEntry, opened from main; returns the AddMailEntry screen. */
    static AddMailEntry addReceiver(MainActivity main, String mail, String publicKey) {
        AddMailEntry add = open(main, R.id.add_btn, AddMailEntry.class);
        add.mailField.setText(mail);
        add.pkField.setText(publicKey);
        add.findViewById(R.id.confirm_btn).performClick();
        return add;
    }

    static String ownKeyShown(MainActivity main) {
        return ((TextView) main.findViewById(R.id.own_key)).getText().toString();
    }

    /** Runs the main looper until a worker thread makes condition hold, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms give the ten-second limit; a condition that is already true skips
        // all waiting.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
        // A final idle runs tasks still queued on the main looper, so callers see their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
