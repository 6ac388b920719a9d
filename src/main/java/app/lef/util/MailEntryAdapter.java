/*
 * Adapts MailEntry rows for a spinner. ArrayAdapter builds each view, and the entry's address then
 * replaces its text, both in the closed spinner and in its drop-down.
 */
package app.lef.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Spinner adapter for the stored receivers; each row, whose layout is a TextView, shows the address.
 */
public class MailEntryAdapter extends ArrayAdapter<MailEntry> {
    public MailEntryAdapter(Context context, int resource, ArrayList<MailEntry> entries) {
        super(context, resource, entries);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return showMail(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return showMail(super.getDropDownView(position, convertView, parent), position);
    }

    /**
     * Casts the row to TextView, so the layout resource must be a single TextView; the address
     * replaces the toString text that ArrayAdapter set.
     */
    private View showMail(View row, int position) {
        ((TextView) row).setText(getItem(position).mail);
        return row;
    }
}
