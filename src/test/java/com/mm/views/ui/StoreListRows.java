/*
 * Shared helpers that let store-list tests read a fragment's RecyclerView as text. rows walks
 * every adapter position and, through holder, has the adapter create and bind a separate view
 * holder for each one, so rows that are not on screen are read too. The fragment's view must
 * already exist, or list fails.
 */
package com.mm.views.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.mm.views.R;
import com.mm.views.model.UserRegistrationResponse;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.api.RequestManager;
import app.core.AppPreferences;

/** For the store-list tests: a registered user, and the rows a list shows, as text. */
final class StoreListRows {

    private StoreListRows() {
    }


    /**
     * Fails with a NullPointerException if the fragment's view has not been created yet, which is
     * why callers wait for getView first.
     */
    static RecyclerView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.RecyclerView_brands_list);
    }

    /** Each row bound by the list's adapter: "# title" for a section header, else the store name. */
    static List<String> rows(Fragment fragment) {
        RecyclerView list = list(fragment);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = holder(list, i).itemView;
            TextView header = row.findViewById(R.id.TextView_list_header_title);
            TextView name = row.findViewById(R.id.TextView_restaurantName);
            rows.add(header != null ? "# " + header.getText() : name != null ? name.getText().toString() : "");
        }
        return rows;
    }

    /** The view holder of a position, created and bound by the adapter. */
    @SuppressWarnings("unchecked")
    static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        // The unchecked cast lets createViewHolder and bindViewHolder take the adapter's own
        // holder type.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // The list is passed as the parent, and each call creates a new holder that is never
        // attached, so calling this twice for one position gives two different views.
        RecyclerView.ViewHolder holder = adapter.createViewHolder((ViewGroup) list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }
}
