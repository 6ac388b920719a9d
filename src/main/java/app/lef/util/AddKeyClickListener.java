/*
 * Dialog button handler that starts AddMailEntry from the given activity and then finishes that
 * activity, so Back from AddMailEntry does not return to it.
 */
package app.lef.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.zennenor.lockdownmail.AddMailEntry;

/**
 * Button of the "no public key" dialog: opens AddMailEntry and closes the screen that has no
 * receiver to show.
 */
public class AddKeyClickListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    public AddKeyClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startActivity(new Intent(activity, AddMailEntry.class));
        activity.finish();
    }
}
