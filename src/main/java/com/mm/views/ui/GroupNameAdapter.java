/*
 * Wraps the given names in a plain ArrayAdapter with the platform's one-line dropdown layout; the
 * filtering by typed text is ArrayAdapter's own.
 */
package com.mm.views.ui;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Suggestions of the shopping-list name fields: the known store and list names, filtered by what
 * is typed.
 */
public class GroupNameAdapter extends ArrayAdapter<String> {

    public GroupNameAdapter(Context context, ArrayList<String> names) {
        super(context, android.R.layout.simple_dropdown_item_1line, names);
    }
}
