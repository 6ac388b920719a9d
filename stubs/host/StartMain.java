/*
 * Registers a key store provider, starts MainActivity under Robolectric and prints its title and
 * every visible TextView's text.
 */
package host;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennenor.lockdownmail.MainActivity;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.Security;

/**
 * Stand-in for a device: starts MainActivity under Robolectric, as the launcher would, and prints
 * what its screen shows. The README's start command runs it: mvn -B -q test -Dtest=StartMain
 */
@RunWith(RobolectricTestRunner.class)
public class StartMain {
    @Test
    public void start() {
        Security.addProvider(new AndroidKeyStoreProvider());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        System.out.println("== " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
            System.out.println(((TextView) view).getText());
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
