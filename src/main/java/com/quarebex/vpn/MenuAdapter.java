/*
 * Lists three string resources (privacy, terms, about) in that order as one-line rows, so a click
 * at position 0, 1 or 2 follows that order.
 */
package com.quarebex.vpn;

import android.content.Context;
import android.widget.ArrayAdapter;

import org.strongswan.android.R;

public class MenuAdapter extends ArrayAdapter<String> {
    public MenuAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1, new String[]{
                context.getString(R.string.privacy),
                context.getString(R.string.terms),
                context.getString(R.string.about)});
    }
}
