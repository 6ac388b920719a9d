/*
 * SQLite helper for the database file named in the constructor, at schema version 1. The mails
 * table is made on first open. onUpgrade does nothing, so raising the version alone leaves the
 * table as it was.
 */
package app.lef.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: table mails holds each receiver's address and Base64 public key. The screens
 * keep the database they open in the public field database.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Not set here; it stays null until a screen assigns the database it opened.
     */
    public SQLiteDatabase database;

    public DatabaseHelper(Context context) {
        super(context, "lockdownmail.db", null, 1);
    }

    /**
     * Columns in the order that SendMailActivity reads: row id, address, key. The address is unique,
     * so AddMailEntry's REPLACE gives an address a new key.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE mails (id INTEGER PRIMARY KEY AUTOINCREMENT, mail_receiver TEXT UNIQUE, mail_pk TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
