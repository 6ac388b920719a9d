/*
 * Screen that opens a .lef file from the launching intent's data Uri and shows its decrypted
 * message. onCreate deletes leftover temp files and replaces MainActivity's static settings and
 * database helpers. A background thread copies the Uri to docs/tmp__LefFile.tmplef, calls
 * LefMailer.decrypt and posts the message text to the UI thread. When the result names an
 * attachment other than the text-message placeholder, the thread stores a FileProvider Uri for it
 * and opens it at once. The button reopens it, and onActivityResult wipes docs and the temp files
 * once the viewer returns.
 */
package com.zennenor.lockdownmail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import app.lef.util.DatabaseHelper;
import app.lef.util.FileUtils;
import app.lef.util.LefMailer;
import app.lef.util.SettingsStore;

import java.io.File;

public class LEFDecryptActivity extends AppCompatActivity {
    public Uri dataUri=null;
    public TextView messageView;
    public TextView openAttachButton;
    public String lefPath=null;
    public Uri attachmentUri=null;
    public static class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lefdecrypt);
        // Runs before the copy, so leftovers from earlier runs, including an old
        // tmp__LefFile.tmplef, are gone first.
        FileUtils.deleteTempFiles(getFilesDir());
        // Reassigns the static fields shared with MainActivity, replacing any instances set there
        // before.
        MainActivity.settingsStore =new SettingsStore(this);
        MainActivity.databaseHelper =new DatabaseHelper(this);
        messageView=findViewById(R.id.lefTextMessage);
        messageView.setMovementMethod(new ScrollingMovementMethod());
        openAttachButton=findViewById(R.id.openAttach);
        // If no installed app can view the attachment's type, the button text is changed to an
        // error instead of the activity crashing.
        openAttachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    openAttachment(LEFDecryptActivity.this);
                }catch (ActivityNotFoundException ex){
                    LEFDecryptActivity.this.openAttachButton.setText(getString(R.string.error_open));
                }
            }
        });
        // Hidden until the worker finds a real attachment. The title stays hidden until decryption
        // succeeds.
        openAttachButton.setVisibility(View.GONE);
        findViewById(R.id.messageTitle).setVisibility(View.INVISIBLE);
        String waitMessage=getString(R.string.wait);
        waitMessage="<b>"+waitMessage+"\n\n\n" +getString(R.string.decryption_progress)+"</b>";
        messageView.setText(waitMessage);
        dataUri = getIntent().getData();
        if(dataUri != null) {

            final String docsPath=getFilesDir()+"/docs/";
            // The docs directory must exist before the copy can create the temp file inside it.
            if(!new File(docsPath).exists())
                new File(docsPath).mkdirs();

            final Handler handler = new MessageHandler();
            new Thread() {
                @SuppressLint("SetTextI18n")
                public void run() {
                    LEFDecryptActivity.this.lefPath= docsPath + "tmp__LefFile.tmplef";
                    LEFDecryptActivity.this.lefPath=LEFDecryptActivity.this.lefPath.replace(".lef","");
                    // The Uri is always copied to the same fixed name, so each decrypt overwrites
                    // the previous temp file.
                    FileUtils.copyUriToFile(LEFDecryptActivity.this,dataUri,new File(LEFDecryptActivity.this.lefPath));
                    String attachment=null;
                    try {
                        LefMailer mailer = new LefMailer();
                        String result = mailer.decrypt(LEFDecryptActivity.this, LEFDecryptActivity.this.lefPath);
                        // A null result is turned into an exception, so it takes the same error
                        // path as a decrypt failure.
                        if(result==null)
                            throw new Exception();
                        // result is "<attachment name>:<message text>"; the message may hold colons
                        String [] messageResult=result.split(":", 2);
                        LEFDecryptActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LEFDecryptActivity.this.findViewById(R.id.messageTitle).setVisibility(View.VISIBLE);
                                messageView.setText(messageResult[1]);
                            }
                        });
                        // Keeps only the file-name part of the first field. For example,
                        // "/a/docs/photo.jpg" gives "photo.jpg".
                        attachment=new File(messageResult[0]).getName();
                    }catch (Exception ex){
                        LEFDecryptActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                messageView.setText(getString(R.string.error_decrpt_file));
                            }
                        });
                        return;

                    }
                    // "tmp__TextMessage.txt" is the name SendMailActivity gives to messages sent
                    // without an attachment, so no attachment button is shown for them.
                    if(attachment!=null && !attachment.equals("tmp__TextMessage.txt")){
                        LEFDecryptActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                openAttachButton.setVisibility(View.VISIBLE);
                            }
                        });
                        // The decrypted attachment is expected at docs/tmp__lef_<name>. The docs
                        // path is rebuilt by removing the fixed temp name from lefPath; for
                        // example, photo.jpg becomes docs/tmp__lef_photo.jpg. The field is set
                        // here, before the UI runnable that reads it is posted.
                        LEFDecryptActivity.this.attachmentUri = FileProvider.getUriForFile(LEFDecryptActivity.this, "com.example.lockdownmail.fileprovider",
                                new File(LEFDecryptActivity.this.lefPath.replace("tmp__LefFile.tmplef","")+"tmp__lef_"+attachment));
                        LEFDecryptActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    openAttachment(LEFDecryptActivity.this);
                                }catch (ActivityNotFoundException ex){
                                    LEFDecryptActivity.this.openAttachButton.setText(getString(R.string.error_open));
                                }
                            }
                        });
                    }
                    handler.sendEmptyMessage(0);
                }
            }.start();
        }
    }

    /**
     * The MIME type is taken from the resolver for the FileProvider Uri. The viewer is given read
     * permission, and request code 33 lets onActivityResult recognise its return.
     * ActivityNotFoundException reaches the callers, which both catch it.
     */
    public static void openAttachment(LEFDecryptActivity context){

        Intent viewIntent =new Intent(Intent.ACTION_VIEW);
        String fileExt=context.getContentResolver().getType(context.attachmentUri);
        viewIntent.setDataAndType(context.attachmentUri,fileExt);
        viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivityForResult(viewIntent,33);

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both branches delete the docs files and the temp files. Only an OK result for request 33
        // goes back to MainActivity and finishes this screen.
        if(resultCode== Activity.RESULT_OK && requestCode == 33 ) {
            FileUtils.clearDirectory(new File(getFilesDir() + "/docs/"));
            FileUtils.deleteTempFiles(getFilesDir());
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }else {
            FileUtils.clearDirectory(new File(getFilesDir()+"/docs/"));
            FileUtils.deleteTempFiles(getFilesDir());
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


}
