/*
 * Screen that stores a receiver address together with an RSA public key. On confirm it removes one
 * leading space from the address and checks it against the platform email pattern. It then strips
 * newlines and spaces from the key and checks that the key parses as an X.509-encoded RSA public
 * key. Only when both checks pass does it write the pair through MainActivity's static
 * DatabaseHelper and return to MainActivity. That helper must already be set before the button is
 * pressed.
 */
package com.zennenor.lockdownmail;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.lef.util.DatabaseHelper;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

public class AddMailEntry extends AppCompatActivity {
    public EditText mailField;
    public EditText pkField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_mailpk);
        mailField=findViewById(R.id.mail);
        pkField=findViewById(R.id.pk);
        TextView actionbtn=findViewById(R.id.confirm_btn);
        actionbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email=mailField.getText().toString();
                if (email != null && !email.isEmpty()) {
                    // Only a single leading space is removed; the address is matched and stored without it.
                    if (email.charAt(0) == ' ')
                        email = email.substring(1);
                }

                final boolean mailValid=(email != null && !email.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches());
                if(!mailValid)
                    mailField.setError( getString(R.string.address_not_valid));
                else{
                    // Pasted keys are often wrapped over several lines, so removing newlines and
                    // spaces leaves one Base64 string to decode and store.
                    String spubkey=pkField.getText().toString().replace("\n","").replace(" ","");
                    final boolean pkVAlid=AddMailEntry.this.isValidKey(spubkey);
                    if(!pkVAlid)
                        pkField.setError( getString(R.string.error_public_key));
                    else {
                        DatabaseHelper databaseHelper = MainActivity.databaseHelper;
                        databaseHelper.database = databaseHelper.getWritableDatabase();
                        // REPLACE INTO replaces a row that clashes on a unique column instead of
                        // failing. Which columns count as unique depends on the mails table's
                        // schema.
                        databaseHelper.database.execSQL("REPLACE INTO mails ( mail_receiver,mail_pk) Values (?, ?);",
                                new Object[]{email, spubkey});
                        Toast.makeText(AddMailEntry.this,getString(R.string.success), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(AddMailEntry.this, MainActivity.class);
                        // If MainActivity is already in the task, the activities above it are
                        // finished instead of a new copy being stacked.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        AddMailEntry.this.finish();
                    }
                }
            }
        });
    }
    /**
     * Returns true only when the text decodes as Base64 and KeyFactory builds an RSA public key
     * from those bytes as an X.509 spec. A null or empty string, bad Base64 or a bad key spec all
     * end as false, because every exception is caught.
     */
    private boolean isValidKey(String pk){
        boolean pkValid=false;
        try {
            if(pk!=null && !pk.isEmpty()) {
                byte[] byteKey = Base64.decode(pk, Base64.DEFAULT);
                X509EncodedKeySpec X509publicKey = new X509EncodedKeySpec(byteKey);
                KeyFactory kf = KeyFactory.getInstance("RSA");
                kf.generatePublic(X509publicKey);
                pkValid=true;
            }
        }catch (Exception ex){ }
        return pkValid;
    }
}
