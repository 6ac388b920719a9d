/*
 * Shows a scrollable help screen for the app. It builds one HTML string of fixed text about usage,
 * privacy and encryption, appends the device's API level and whether the package manager reports
 * the StrongBox keystore feature, and renders the result into a single TextView. All work happens
 * in onCreate, in a fixed order: the layout is set, the view is looked up, scrolling is attached,
 * and the text is set last.
 */
package com.zennenor.lockdownmail;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ToKnow extends AppCompatActivity {
    /**
     * Public handle to the layout's text view; it is assigned only in onCreate, so it is null
     * before the activity is created.
     */
    public TextView toKnowView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before findViewById runs; otherwise the lookup returns null
        // and the next line throws a NullPointerException.
        setContentView(R.layout.activity_to_know);
        toKnowView=findViewById(R.id.to_know);
        // Lets the TextView scroll its own content by touch, so the long text beyond the view's
        // height can still be reached.
        toKnowView.setMovementMethod(new ScrollingMovementMethod());

        // The string is rebuilt on every creation, and only its tail is computed. Tabs and &nbsp;
        // entities indent the headings, because HTML collapses plain whitespace. The StrongBox
        // check relies on && short-circuiting: below API 28 (P), hasSystemFeature is never called
        // and the answer is a red NO. For example, an API 30 device reporting the feature shows a
        // green YES, while an API 26 device always shows NO.
        String html="<br/><br/><h2>	&nbsp;	&nbsp;Thank you for using Secure Message<h2><br/>\n" +
                "<h3>	&nbsp;<u><FONT COLOR=\"black\">New functionality:</FONT></u></h3><br/>\n" +
                "<p>- Now, you can send your encrypted mail using WhatsApp, Facebook Messenger or Telegram or any other communication application in addition to Mail clients. <br/><br/></p>\n"+
                "<h3>	&nbsp;<u><FONT COLOR=\"black\">Privacy policy :</FONT></u></h3><br/>\n" +
                "<p>- "+ "<b>Secure Message</b> does not collect, share, send any personal data."+"<br/><br/>\n" +
                "  - "+"<b>Secure Message</b> does not collect, share, send the used private key or any other needed information for encryption or decryption."+"<br/><br/>\n"+
                "  - "+"<b>Secure Message</b> does not need access to internet for encryption or decryption."+"<br/><br/>\n"+
                "  - "+"<b>Secure Message</b> does not require any special permission, it will ask only for storage access when you want to send an attachment.</p><br/><br/>\n"+
                "<h3>	&nbsp;<u><FONT COLOR=\"black\">Usage :</FONT></u></h3><br/>\n" +
                "<p> - Both, sender and mail receiver need to have <b>Secure Message</b> installed on their phones to be able to encrypt and decrypt shared E-mail."+"<br/><br/>\n"+
                "- <b>Secure Message</b> allows you to encrypt an E-mail (Message body or/and attachment) before sending it, you can use any \"E-mail client\" installed on your android phone to send your encrypted E- mail."+"<br/><br/>\n"+
                "- <b>Secure Message</b> encrypted files uses <b>\".lef\"</b> format for <b>\"Lockdown Encrypted File\"</b>\n<br/><br/>"+
                "- Click on any received <b>\".lef\"</b> file, and it will be opened and decrypted automatically by <b>Secure Message</b>.</p><br/><br/>\n" +
                "<h3>	&nbsp;<u><FONT COLOR=\"black\">Encryption : </FONT></u></h3><br/>\n"+
                "<p>- "+"<b>Secure Message</b> use RSA public key 4096- bits for key exchange."+"<br/><br/>\n"+
                "- "+"<b>Secure Message</b> use AES 256- bits for encryption."+"<br/><br/>\n"+
                "- "+"For Android API 28 or higher, <b>setUnlockedDeviceRequired</b> and <b>setIsStrongBoxBacked if available on your device</b> are enabled."+"<br/><br/>" +
                "- "+"You will find at the end of this document, your Android API level and answer if your device support Strong Box or not"+"<br/><br/>"+
                "- "+"<b>Secure Message</b> use android key store system for storing private key. <br/><br/>"+
                "for more information please visit :<br/><br/>"+ " - https://developer.android.com/training/articles/keystore</p><br/>\n"+
                "- https://developer.android.com/reference/android/security/keystore/KeyGenParameterSpec.Builder<br/><br/>"+
                "<h3>	&nbsp;<u><FONT COLOR=\"black\">You should know :</FONT></u></h3><br/>\n"+
                "<p>- Always remember that your private key is linked to your phone, and not to your E-mail address."+"<br/><br/>\n"+
                "- "+"<b>Secure Message</b> is not an \"E-mail client\", you will not send or receive E-mail from it."+"<br/><br/>"+
                "- "+"<b>Secure Message</b> helps you to prepare an encrypted E-mail regardless of the used "+"<b>E-mail client</b>."+"<br/><br/>"+
                "- "+"If you lose your phone or you uninstall <b>Secure Message</b>, you will not be able to decrypt your old received E-mails, because you will lose your private key, please decrypt your files and keep them in a safe place before uninstalling "+"<b>Secure Message</b>."+"<br/>\n"+
                "For that, you will use this application at your own risk</p><br/>\n"+
                "<h3>	&nbsp;<u><FONT COLOR=\"black\">Limitation :</FONT></u></h3><br/>\n" +
                "<p>- Maximum file attachment size : 20 Mo. <br/><br/>\n  - You can add only one attachment per encrypted file.</p><br/><br/>\n" +
                "<h3>	&nbsp;<u><FONT COLOR=\"black\">About :</FONT></u></h3><br/>\n"+
                "- Current version : 1.0 <br/><br/>\n  " +
                "<p>- This is the first application release, Let us know if you have any questions or comments.</p><br/><br/>\n"+
                "<h3>	&nbsp;<u><FONT COLOR=\"black\">Contact :</FONT></u></h3><br/>\n"+
                " <p>- E-mail : contact@mail.example</p><br/><br/>\n"+ " - Public key : send an empty body mail to <b>contact@mail.example</b> with subject \"Public Key\""+"<br/><br/> - Please use <b>Secure Message</b> to contact us</p><br/><br/>\n<br/>"+
                "</br>You device API level is : <FONT COLOR=\"blue\">"+ Build.VERSION.SDK_INT+"</FONT><br/><br/> Your device support strong box : "+ (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&getPackageManager().hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE) ? "<FONT COLOR=\"green\">YES</FONT>" :"<FONT COLOR=\"red\">NO</FONT>")+"<br/><br/>";
        // The two-argument fromHtml with a mode flag exists only from API 24 (N), so older devices
        // must take the other branch.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){ // for new api versions.
            // Compact mode separates block elements such as headings and paragraphs with single
            // line breaks, so most of the visible spacing comes from the explicit br tags in the
            // string.
            toKnowView.setText(Html.fromHtml(html,Html.FROM_HTML_MODE_COMPACT));
        }else{
            // The one-argument form is the only one available below API 24; it is deprecated from
            // API 24 onward, which is why newer devices use the branch above.
            toKnowView.setText(Html.fromHtml(html));
        }



    }

}
