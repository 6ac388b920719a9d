/*
 * First screen. On each creation it sets the static database helper and settings store that other
 * screens and tests read. It then creates or loads the own key pair and shows its Base64 public
 * key. Finally it wires three buttons to start SendMailActivity, AddMailEntry and ToKnow.
 */
package com.zennenor.lockdownmail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.lef.util.DatabaseHelper;
import app.lef.util.LefMailer;
import app.lef.util.SettingsStore;

/**
 * The start: opens the database and the settings, makes sure the device's own key pair exists,
 * shows its public key to be copied to senders and opens the other screens.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Static, so they are reachable without a reference to this screen; they hold null until
     * onCreate has run once.
     */
    public static DatabaseHelper databaseHelper;
    public static SettingsStore settingsStore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        databaseHelper = new DatabaseHelper(this);
        settingsStore = new SettingsStore(this);
        TextView ownKeyView = findViewById(R.id.own_key);
        try {
            ownKeyView.setText(LefMailer.ownPublicKey(this));
        } catch (Exception ex) {
            // A key failure does not stop the screen: the error text and the exception are shown
            // in place of the key.
            ownKeyView.setText(getString(R.string.error_key) + ex);
        }
        openOnClick(R.id.send_btn, SendMailActivity.class);
        openOnClick(R.id.add_btn, AddMailEntry.class);
        openOnClick(R.id.to_know_btn, ToKnow.class);
    }

    private void openOnClick(int buttonId, final Class<?> screen) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, screen));
            }
        });
    }
}
