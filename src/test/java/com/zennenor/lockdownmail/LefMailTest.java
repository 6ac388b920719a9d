/*
 * Robolectric tests of the whole sending and reading path. Each test adds the device's own public
 * key as the only receiver, composes through SendMailActivity, and reads the sent .lef back
 * through its content URI. The .lef is then opened in LEFDecryptActivity by an ACTION_VIEW intent.
 * Files reach the app as content URIs of the PickedFiles provider under the authority FILES.
 * Helpers drive the permission, picker and chooser steps in the order the screen expects.
 */
package com.zennenor.lockdownmail;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static com.zennenor.lockdownmail.Screens.addReceiver;
import static com.zennenor.lockdownmail.Screens.open;
import static com.zennenor.lockdownmail.Screens.ownKeyShown;
import static com.zennenor.lockdownmail.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.core.content.FileProvider;

import app.lef.util.FileUtils;

import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LefMailTest {
    /**
     * Authority under which PickedFiles is registered in start; every URI the tests hand to the
     * screens uses it.
     */
    private static final String FILES = "picked.files";
    private MainActivity main;
    private SendMailActivity send;

    /**
     * The device's own key is added as the receiver, so that this device can read what it sends.
     * FileProvider keeps the folders of the first test that used it; each test has its own.
     */
    @Before
    public void start() throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Security.addProvider(new AndroidKeyStoreProvider());
        // Registers PickedFiles for the FILES authority, so the content resolver can query and
        // open its URIs.
        Robolectric.buildContentProvider(PickedFiles.class).create(FILES);
        main = Robolectric.setupActivity(MainActivity.class);
        // Drops the MainActivity start that adding a receiver queues, so it cannot be read later
        // in place of an intent these tests expect.
        shadowOf(addReceiver(main, "bob@mail.example", ownKeyShown(main))).clearNextStartedActivities();
        send = open(main, R.id.send_btn, SendMailActivity.class);
    }

    private File file(String name, byte[] content) throws IOException {
        // Writes the bytes to a fresh file in the cache folder, replacing any file of that name.
        return Files.write(new File(main.getCacheDir(), name).toPath(), content).toFile();
    }

    private byte[] read(Uri uri) throws IOException {
        try (InputStream in = main.getContentResolver().openInputStream(uri)) {
            // Reads through the content resolver, so the bytes come from whichever provider owns
            // the URI.
            return in.readAllBytes();
        }
    }

    /** The switch asks for storage; once it is granted, the picker's answer is picked. */
    private void attach(Uri picked) {
        send.findViewById(R.id.bt_attachment).performClick();
        // Request code 1 is passed back below with the grant; the picker is looked for only after
        // it.
        assertEquals(READ_EXTERNAL_STORAGE, shadowOf(send).getLastRequestedPermission().requestedPermissions[0]);
        send.onRequestPermissionsResult(1, new String[]{READ_EXTERNAL_STORAGE}, new int[]{PERMISSION_GRANTED});
        IntentForResult picker = shadowOf(send).getNextStartedActivityForResult();
        // The picker is wrapped in a chooser; its inner intent carries the GET_CONTENT action.
        Intent pick = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // RESULT_OK with the picked URI as data, as a picker app would answer.
        shadowOf(send).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** Taps Send; returns the intent that the chooser hands to a mail app. */
    private Intent sendMail(String subject, String message) {
        send.subjectInput.setText(subject);
        send.messageInput.setText(message);
        send.findViewById(R.id.send_button).performClick();
        Intent chooser = shadowOf(send).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent, whose first EXTRA_EMAIL must be the only
        // stored receiver.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("bob@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(subject, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        return mail;
    }

    private boolean chooserStarted() {
        // Consumes the next started intent, so each call checks only what was started since the
        // last one.
        Intent next = shadowOf(send).getNextStartedActivity();
        return next != null && Intent.ACTION_CHOOSER.equals(next.getAction());
    }

    private byte[] sentLef(Intent mail) throws IOException {
        Uri lef = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared URI must sit under the fileprovider's docs path, with a sendFile_ name of
        // digits and underscores ending in .lef.
        assertTrue(lef.toString(), lef.toString().matches("content://com.example.lockdownmail.fileprovider/docs/sendFile_[0-9_]+\\.lef"));
        return read(lef);
    }

    /** Android opens a received .lef with ACTION_VIEW; returns the screen once it shows a message or the error. */
    private LEFDecryptActivity openReceived(byte[] lef) throws Exception {
        // The received file is handed over through PickedFiles with the octet-stream type, and
        // that intent must resolve to LEFDecryptActivity.
        Uri received = PickedFiles.add(FILES, "received.lef", file("received.lef", lef));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(received, "application/octet-stream");
        assertEquals(LEFDecryptActivity.class.getName(), main.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        LEFDecryptActivity decrypt = Robolectric.buildActivity(LEFDecryptActivity.class, view).setup().get();
        String error = main.getString(R.string.error_decrpt_file);
        // Decryption finishes off the test thread, so the test waits for either outcome: the
        // message title shown or the error text.
        waitFor(() -> decrypt.findViewById(R.id.messageTitle).getVisibility() == View.VISIBLE
                || decrypt.messageView.getText().toString().equals(error));
        return decrypt;
    }

    /** A message alone goes out as an encrypted .lef and reads back whole, colons and all. */
    @Test
    public void messageIsSentEncryptedAndReadBack() throws Exception {
        byte[] lef = sentLef(sendMail("Hello", "See you at 10:30"));
        // ISO-8859-1 maps each byte to one char, so contains scans the raw file bytes for the
        // plain text.
        assertFalse(new String(lef, StandardCharsets.ISO_8859_1).contains("See you"));

        LEFDecryptActivity decrypt = openReceived(lef);
        assertEquals("See you at 10:30", decrypt.messageView.getText().toString());
        assertEquals(View.VISIBLE, decrypt.findViewById(R.id.messageTitle).getVisibility());
        // No file was picked, so there is no attachment to open.
        assertEquals(View.GONE, decrypt.openAttachButton.getVisibility());
    }

    /** A picked file is sent with its name and a message, and opened again on receipt. */
    @Test
    public void attachedFileRoundTrip() throws Exception {
        byte[] report = "%PDF-1.4 totals 42".getBytes(StandardCharsets.US_ASCII);
        // The display name report.pdf differs from the stored file's name picked, so the name
        // shown must come from the provider.
        attach(PickedFiles.add(FILES, "report.pdf", file("picked", report)));
        assertEquals("report.pdf", send.totalAttachmentView.getText().toString());
        byte[] lef = sentLef(sendMail("Report", "Totals: in the file"));
        assertFalse(new String(lef, StandardCharsets.ISO_8859_1).contains("%PDF"));

        LEFDecryptActivity decrypt = openReceived(lef);
        assertEquals("Totals: in the file", decrypt.messageView.getText().toString());
        // The viewer starts only after decryption, so the test waits for it.
        waitFor(() -> shadowOf(decrypt).peekNextStartedActivityForResult() != null);
        Intent viewer = shadowOf(decrypt).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // The decrypted attachment is tmp__lef_ plus the sent name, shared through the same docs
        // path.
        assertEquals("content://com.example.lockdownmail.fileprovider/docs/tmp__lef_report.pdf", viewer.getData().toString());
        assertArrayEquals(report, read(viewer.getData()));
        assertEquals(View.VISIBLE, decrypt.openAttachButton.getVisibility());
    }

    /** Nothing to send, storage refused, and a file of 20 MB: a toast each, and nothing goes out. */
    @Test
    public void sendRefusesEmptyMailDeniedStorageAndLargeFile() throws Exception {
        // Subject and message are empty and nothing is attached.
        send.findViewById(R.id.send_button).performClick();
        assertEquals(main.getString(R.string.empty_data), ShadowToast.getTextOfLatestToast());
        assertFalse(chooserStarted());

        send.findViewById(R.id.bt_attachment).performClick();
        // Storage denied: the enable_storage toast must follow.
        send.onRequestPermissionsResult(1, new String[]{READ_EXTERNAL_STORAGE}, new int[]{PERMISSION_DENIED});
        assertEquals(main.getString(R.string.enable_storage), ShadowToast.getTextOfLatestToast());
        assertFalse(chooserStarted());

        send.findViewById(R.id.bt_attachment).performClick();
        File large = file("large", new byte[0]);
        try (RandomAccessFile sized = new RandomAccessFile(large, "rw")) {
            // 20 << 20 is 20 × 1,048,576 = 20,971,520 bytes; setLength grows the file without
            // writing the bytes.
            sized.setLength(20 << 20);
        }
        // attach taps the switch again, and the size check rejects the file once the picker has
        // answered.
        attach(PickedFiles.add(FILES, "large.bin", large));
        assertEquals(main.getString(R.string.max_size), ShadowToast.getTextOfLatestToast());
        // A refused file leaves no attachment name, so the Send below has nothing and shows
        // empty_data.
        assertEquals("", send.totalAttachmentView.getText().toString());
        // Clears intents queued by the steps above, so chooserStarted sees only what this Send
        // starts.
        shadowOf(send).clearNextStartedActivities();
        send.findViewById(R.id.send_button).performClick();
        assertEquals(main.getString(R.string.empty_data), ShadowToast.getTextOfLatestToast());
        assertFalse(chooserStarted());
    }

    /** When no app views the attachment, the button says so, set on the screen's own thread. */
    @Test
    public void attachmentWithoutViewerShowsOpenError() throws Exception {
        attach(PickedFiles.add(FILES, "notes.xyz", file("notes", new byte[]{1, 2})));
        Uri received = PickedFiles.add(FILES, "received.lef", file("received.lef", sentLef(sendMail("Notes", "see file"))));
        // With checkActivities on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, as on a device.
        shadowOf(main.getApplication()).checkActivities(true);
        List<Thread> changedBy = new ArrayList<>();
        LEFDecryptActivity decrypt;
        // The screen's worker thread waits for this lock to read the received file.
        synchronized (PickedFiles.class) {
            // Holding the lock during setup keeps the worker from reading until the watcher is
            // attached, so its first text change cannot be missed.
            decrypt = Robolectric.buildActivity(LEFDecryptActivity.class, new Intent(Intent.ACTION_VIEW, received)).setup().get();
            decrypt.openAttachButton.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                    // Records the thread of each change; only the first one is checked.
                    changedBy.add(Thread.currentThread());
                }

                @Override
                public void onTextChanged(CharSequence text, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable text) {
                }
            });
        }
        waitFor(() -> !changedBy.isEmpty());
        // The change must run on the main looper's thread, where views may be changed.
        assertEquals(Looper.getMainLooper().getThread(), changedBy.get(0));
        assertEquals(main.getString(R.string.error_open), decrypt.openAttachButton.getText().toString());
        assertEquals(View.VISIBLE, decrypt.openAttachButton.getVisibility());
    }

    /** A changed byte or a file too short to hold a key: the decryption error shows. */
    @Test
    public void damagedLefShowsDecryptError() throws Exception {
        byte[] lef = sentLef(sendMail("Hello", "text"));
        // Flipping the last bit changes the GCM tag, so authentication fails.
        lef[lef.length - 1] ^= 1;
        assertEquals(main.getString(R.string.error_decrpt_file), openReceived(lef).messageView.getText().toString());
        // Nine bytes, fewer than the 512 of the wrapped key, so unwrapping fails.
        byte[] shortFile = "not a lef".getBytes(StandardCharsets.US_ASCII);
        assertEquals(main.getString(R.string.error_decrpt_file), openReceived(shortFile).messageView.getText().toString());
    }

    /** The name of a picked file: the provider's display name, else the path's name, else the URI's end. */
    @Test
    public void pickedFileNameComesFromProviderPathOrUri() throws Exception {
        File file = file("stored.bin", new byte[1]);
        // A second PickedFiles on its own authority, reporting no MIME type. FILES is static, so
        // both providers serve the same list and indices.
        Robolectric.buildContentProvider(PickedFiles.class).create("untyped.files").get().typed = false;
        assertEquals("shown.bin", FileUtils.getFileName(main, PickedFiles.add(FILES, "shown.bin", file)));
        // The same file from the untyped provider: the expected name is the stored file's, taken
        // from _data.
        assertEquals("stored.bin", FileUtils.getFileName(main, PickedFiles.add("untyped.files", "shown.bin", file)));
        assertEquals("stored.bin", FileUtils.getFileName(main, Uri.fromFile(file)));
        // Index 9999 is past the list, so the query gives no row and only the URI's last segment
        // is left.
        assertEquals("gone.bin", FileUtils.getFileName(main, Uri.parse("content://untyped.files/9999/gone.bin")));
    }
}
