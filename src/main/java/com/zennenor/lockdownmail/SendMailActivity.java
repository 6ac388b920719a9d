/*
 * Screen that writes an encrypted message for a stored receiver and passes it to a mail app.
 * onCreate loads every address and key row from the mails table into the spinner. If there are
 * none, it shows a dialog that leads to adding a key. On send, a .lef file is written into docs,
 * either copied from the picked attachment or filled with placeholder text when only a message
 * exists. LefMailer.send is then called with the receiver's public key, and the file is shared
 * through FileProvider in an ACTION_SEND chooser. The attachment switch drives the permission
 * request, pickAttachment and onActivityResult, which keep attachmentUri only for files under 20
 * MB.
 */
package com.zennenor.lockdownmail;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import app.lef.util.AddKeyClickListener;
import app.lef.util.DatabaseHelper;
import app.lef.util.FileUtils;
import app.lef.util.LefMailer;
import app.lef.util.MailEntry;
import app.lef.util.MailEntryAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Random;

public class SendMailActivity extends Activity
{
    public static final int DEFAULT_POSITION=0;

    public TextView totalAttachmentView;
    public Spinner emailSpinner;
    public EditText subjectInput;
    public EditText messageInput;
    public Uri sentFileUri=null;
    public Uri attachmentUri=null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs a VM policy built with no checks enabled, replacing any VM policy set earlier
        // in the process.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        setContentView(R.layout.activity_sendmail);
        emailSpinner=findViewById(R.id.email);
        subjectInput=findViewById(R.id.subject);
        messageInput=findViewById(R.id.message);
        Switch attachmentButton=findViewById(R.id.bt_attachment);
        TextView sendButton=findViewById(R.id.send_button);
        totalAttachmentView=findViewById(R.id.total_attachment);

        // Load all stored receivers; null when the table is empty
        DatabaseHelper databaseHelper = MainActivity.databaseHelper;
        ArrayList<MailEntry> mailEntry = new ArrayList<>();
        // The readable database is stored both locally and in the shared helper's field. It is
        // closed in the finally block once the rows are read.
        SQLiteDatabase database = databaseHelper.database = databaseHelper.getReadableDatabase();
        try {
            try (Cursor cursor = database.rawQuery("SELECT  * FROM mails", null)) {
                if (cursor.moveToFirst()) {
                    int i = 0;
                    do {
                        // SELECT * is read by position: column 1 is taken as the address and
                        // column 2 as the key. The mails table's column order must keep them
                        // there.
                        mailEntry.add(i, new MailEntry(cursor.getString(1), cursor.getString(2)));
                        i++;
                    } while (cursor.moveToNext());
                } else {
                    mailEntry = null;
                }
            }
        } finally {
            try {
                databaseHelper.database.close();
            } catch (Exception e) {
            }
        }
        // The dialog cannot be cancelled, and its positive button runs AddKeyClickListener.
        // Returning here leaves the send and attachment buttons without listeners.
        if(mailEntry==null){
            AlertDialog.Builder buider = new AlertDialog.Builder(this);
            buider.setMessage(R.string.no_pubic_key)
                    .setTitle(R.string.add_public_key)
                    .setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.yes, new AddKeyClickListener(this)).create().show();
            return ;
        }
        ArrayAdapter<MailEntry> mAdapter = new MailEntryAdapter(this, R.layout.item_spinner,
                mailEntry);
        mAdapter.setDropDownViewResource(R.layout.drop_spinner_item);
        emailSpinner.setAdapter(mAdapter);


        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Only a file written by this send counts below.
                    sentFileUri = null;
                    MailEntry entry = (MailEntry) emailSpinner.getSelectedItem();
                    String mail = entry.mail;
                    String subject = subjectInput.getText().toString();
                    String message = messageInput.getText().toString();

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("plain/text");
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mail});
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    LefMailer mailer;
                    final String docsPath = getFilesDir() + "/docs/";
                    if (attachmentUri != null) {

                        if (!new File(docsPath).exists())
                            new File(docsPath).mkdirs();

                        // The name combines a random 1 to 10 with epoch seconds. For example, a
                        // random 3 at second 12345 gives docs/sendFile_3_12345.lef.
                        int rand = new Random().nextInt(10) + 1;
                        String fileName = docsPath + "sendFile_" + rand + "_" + (System.currentTimeMillis()/1000+"").replace(".", "");
                        String lefPath = fileName + ".lef";
                        // The attachment's bytes are copied to lefPath, and send is then given
                        // that same path. The shared Uri points at this path, so the mail carries
                        // the file as send leaves it.
                        FileUtils.copyUriToFile(SendMailActivity.this, attachmentUri, new File(lefPath));
                        sentFileUri = FileProvider.getUriForFile(SendMailActivity.this, "com.example.lockdownmail.fileprovider",
                                new File(lefPath));
                        // An empty message is replaced with a default text. That also keeps the
                        // empty-data toast below from firing for attachment sends.
                        if (message.isEmpty())
                            message = getString(R.string.no_message);
                        mailer = new LefMailer();
                        // The attachment's own name is passed to LefMailer together with the
                        // message.
                        String attachename = FileUtils.getFileName(SendMailActivity.this, attachmentUri);
                        mailer.send(entry.publicKey, lefPath, attachename, message);
                        if (sentFileUri != null) {
                            intent.putExtra(Intent.EXTRA_STREAM, sentFileUri);
                            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.message_mail));
                        }
                    } else if (!message.isEmpty()) {
                        if (!new File(docsPath).exists())
                            new File(docsPath).mkdirs();

                        // This branch uses no timestamp, only a random 1 to 1000, so a later send
                        // that draws the same number writes to the same file.
                        int rand = new Random().nextInt(1000) + 1;
                        String fileName = docsPath + "sendFile_" + rand;
                        String lefPath = fileName + ".lef";
                        // The file holds only the empty_file string's bytes. The name
                        // "tmp__TextMessage.txt" is the one LEFDecryptActivity checks in order to
                        // hide its attachment button.
                        byte[] emptyFileData = getString(R.string.empty_file).getBytes();
                        FileOutputStream stream = new FileOutputStream(lefPath);
                        stream.write(emptyFileData);
                        stream.close();
                        sentFileUri = FileProvider.getUriForFile(SendMailActivity.this, "com.example.lockdownmail.fileprovider",
                                new File(lefPath));
                        mailer = new LefMailer();
                        mailer.send(entry.publicKey, lefPath, "tmp__TextMessage.txt", message);
                        intent.putExtra(Intent.EXTRA_STREAM, sentFileUri);
                        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.message_mail));
                    }
                    // A toast is shown instead of the chooser when the message is empty and this
                    // send wrote no file.
                    if (message.isEmpty() && sentFileUri == null)
                        Toast.makeText(SendMailActivity.this, getString(R.string.empty_data), Toast.LENGTH_LONG).show();
                    else
                        startActivity(Intent.createChooser(intent, getString(R.string.send_mail)));
                } catch (Throwable ex) {
                    // Any Throwable, including runtime errors from the mailer or the file writes,
                    // is shown in a toast with its text.
                    Toast.makeText(SendMailActivity.this, getString(R.string.failed_mail) + ex.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });
        attachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking the switch either starts the picker or asks for storage permission with
                // request code 1, which onRequestPermissionsResult handles. Unchecking it drops
                // the chosen attachment.
                if (attachmentButton.isChecked()) {
                        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                            String[] permission = { Manifest.permission.READ_EXTERNAL_STORAGE };
                            requestPermissions(permission, 1);
                        } else {
                            pickAttachment();
                        }
                    } else {
                        attachmentUri = null;
                        totalAttachmentView.setText("");
                    }
                }

        });
    }

    /**
     * Opens a chooser for a single file of any type. Request code 101 is matched in
     * onActivityResult.
     */
    public final void pickAttachment() {
        Intent pickIntent=new Intent();
        pickIntent.setType("*/*");
        pickIntent.setAction(Intent.ACTION_GET_CONTENT);
        pickIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,false);
        pickIntent.putExtra("return-data", true);
        startActivityForResult(Intent.createChooser(pickIntent,getString(R.string.open)),101);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 101 && resultCode == RESULT_OK ) {
            attachmentUri = data.getData();
            if (attachmentUri != null) {
                Cursor returnCursor = getContentResolver().query(attachmentUri, null, null, null, null);
                assert returnCursor != null;
                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                returnCursor.moveToFirst();
                // The size is converted to whole megabytes by two integer divisions by 1024. For
                // example, 20,971,519 bytes gives 20479 and then 19, which is accepted, while
                // 25,000,000 bytes gives 24414 and then 23, which is rejected.
                long size=returnCursor.getLong(sizeIndex);
                size=size/1024;
                size=size/1024;
                Toast toast;
                if (size < 20) {
                    final String fileName = returnCursor.getString(nameIndex);
                    totalAttachmentView.setText(fileName);
                    toast=Toast.makeText(this,getString(R.string.upload_success),Toast.LENGTH_LONG);
                } else {
                    // The large file is not attached, as when the switch is unchecked.
                    attachmentUri = null;
                    totalAttachmentView.setText("");
                    toast=Toast.makeText(this,R.string.max_size,Toast.LENGTH_LONG);
                }
                toast.show();
                returnCursor.close();
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // A grant opens the picker right away. A denial only shows a toast and leaves
                // attachmentUri unchanged.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    pickAttachment();
                } else {
                    Toast.makeText(SendMailActivity.this, R.string.enable_storage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
