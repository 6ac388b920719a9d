/*
 * Robolectric tests of storing receivers through AddMailEntry and listing them in
 * SendMailActivity's spinner. Valid entries are saved once per address with the newest key. Bad
 * ones are marked on their field and not saved. An empty list leads through a dialog to
 * AddMailEntry.
 */
package com.zennenor.lockdownmail;

import static com.zennenor.lockdownmail.Screens.addReceiver;
import static com.zennenor.lockdownmail.Screens.open;
import static com.zennenor.lockdownmail.Screens.ownKeyShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.util.Base64;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.lef.util.MailEntry;

import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPairGenerator;
import java.security.Security;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private MainActivity main;

    @Before
    public void start() {
        // Registered before MainActivity starts, since that screen loads the own key on creation.
        Security.addProvider(new AndroidKeyStoreProvider());
        main = Robolectric.setupActivity(MainActivity.class);
    }

    /** A wrapped key is stored, MainActivity comes back, and the same address replaces its key. */
    @Test
    public void addedReceiverIsListedOnceWithItsLatestKey() throws Exception {
        String ownKey = ownKeyShown(main);
        // A line break and a space inside the key text must be accepted, as when a key is pasted
        // wrapped.
        AddMailEntry add = addReceiver(main, "bob@mail.example", ownKey.substring(0, 100) + "\n " + ownKey.substring(100));
        assertEquals(main.getString(R.string.success), ShadowToast.getTextOfLatestToast());
        // Saving returns to MainActivity and finishes the form.
        assertEquals(MainActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
        assertTrue(add.isFinishing());

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Any other RSA key will do, since only storing is checked; a 1024-bit key is enough for
        // that.
        generator.initialize(1024);
        String otherKey = Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        addReceiver(main, "bob@mail.example", otherKey);
        // The replacement is saved before the second address, so the first address stays first in
        // the list.
        addReceiver(main, "ann@mail.example", ownKey);

        SendMailActivity send = open(main, R.id.send_btn, SendMailActivity.class);
        SpinnerAdapter receivers = send.emailSpinner.getAdapter();
        // Two rows: the second save of the same address replaced its row rather than adding one.
        assertEquals(2, receivers.getCount());
        assertEquals("bob@mail.example", ((TextView) receivers.getView(0, null, send.emailSpinner)).getText().toString());
        assertEquals(otherKey, ((MailEntry) receivers.getItem(0)).publicKey);
        // getDropDownView is checked too, since the adapter sets the address on both kinds of
        // view.
        assertEquals("ann@mail.example", ((TextView) receivers.getDropDownView(1, null, send.emailSpinner)).getText().toString());
    }

    /** A bad address or a key that is not RSA X.509 marks its field and stores nothing. */
    @Test
    public void badAddressOrKeyIsMarkedAndNotStored() {
        String ownKey = ownKeyShown(main);
        // Only the address is wrong, so only its field gets an error.
        AddMailEntry add = addReceiver(main, "bob@", ownKey);
        assertEquals(main.getString(R.string.address_not_valid), add.mailField.getError().toString());
        assertNull(add.pkField.getError());

        add = addReceiver(main, "bob@mail.example", "not a key");
        assertEquals(main.getString(R.string.error_public_key), add.pkField.getError().toString());
        // Valid Base64 that is not an X.509 RSA key must fail the same way as text that is not
        // Base64.
        add = addReceiver(main, "bob@mail.example", Base64.encodeToString("Base64 but no key".getBytes(), Base64.NO_WRAP));
        assertEquals(main.getString(R.string.error_public_key), add.pkField.getError().toString());
        // None of the three attempts left a row.
        assertEquals(0, DatabaseUtils.queryNumEntries(MainActivity.databaseHelper.getReadableDatabase(), "mails"));
    }

    /** With no receiver, the send screen asks for a key, and the dialog's button opens AddMailEntry. */
    @Test
    public void noReceiverDialogOpensAddMailEntry() {
        SendMailActivity send = open(main, R.id.send_btn, SendMailActivity.class);
        // With an empty table, the send screen shows this dialog at once.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.no_pubic_key), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the tasks queued on the main looper, so the button's click reaches its listener.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AddMailEntry.class.getName(), shadowOf(send).getNextStartedActivity().getComponent().getClassName());
        // The send screen closes, since it has no receiver to show.
        assertTrue(send.isFinishing());
    }
}
