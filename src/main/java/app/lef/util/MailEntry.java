/*
 * Plain holder for one row of the mails table; both fields are public and mutable.
 */
package app.lef.util;

/**
 * A stored receiver: the e-mail address and its Base64 X.509 RSA public key.
 */
public class MailEntry {
    public String mail;
    public String publicKey;

    public MailEntry(String mail, String publicKey) {
        this.mail = mail;
        this.publicKey = publicKey;
    }
}
