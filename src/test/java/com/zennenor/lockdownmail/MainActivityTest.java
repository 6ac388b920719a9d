/*
 * Robolectric tests of the start screen and ToKnow. The own key must be made once and reused, and
 * it must be an RSA 4096 X.509 key. The status text must follow the reported API level and
 * StrongBox feature.
 */
package com.zennenor.lockdownmail;

import static com.zennenor.lockdownmail.Screens.open;
import static com.zennenor.lockdownmail.Screens.ownKeyShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyFactory;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void keyStore() {
        // Registers the key store provider before any screen asks LefMailer for the own key.
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    /** The own key pair is made once, shown as an RSA 4096 X.509 key; the buttons open the screens. */
    @Test
    public void startShowsTheSameOwnKeyAndOpensTheScreens() throws Exception {
        String first = ownKeyShown(Robolectric.setupActivity(MainActivity.class));
        // A second start finds the alias present and must show the same key, not a new pair.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals(first, ownKeyShown(main));
        RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(first, Base64.DEFAULT)));
        assertEquals(4096, key.getModulus().bitLength());
        assertNotNull(MainActivity.databaseHelper.getWritableDatabase());
        assertNotNull(MainActivity.settingsStore);

        open(main, R.id.send_btn, SendMailActivity.class);
        open(main, R.id.add_btn, AddMailEntry.class);
        open(main, R.id.to_know_btn, ToKnow.class);
    }

    /** The text ends with the API level and the StrongBox answer of the device. */
    @Test
    public void toKnowEndsWithApiLevelAndStrongBox() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        String text = open(main, R.id.to_know_btn, ToKnow.class).toKnowView.getText().toString().trim();
        // (?s) lets . match line breaks, so only the end of the text is pinned; Robolectric
        // reports no StrongBox by default.
        assertTrue(text, text.matches("(?s).*API level is : " + Build.VERSION.SDK_INT + "\\s+Your device support strong box : NO"));

        // Turning the feature on must change the answer in a newly opened ToKnow.
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE, true);
        text = open(main, R.id.to_know_btn, ToKnow.class).toKnowView.getText().toString().trim();
        assertTrue(text, text.endsWith("strong box : YES"));
    }
}
