/*
 * Flattens up to four sources into one list of adapter positions: the sponsored cursor, the header
 * cursor or flag, the item cursor with optional section headers, and the footer flag. buildRows
 * walks them in that order and records for each position either a cursor row index or a negative
 * TYPE_* marker in rows, keeping section titles in the parallel sectionTitles list. Every swap or
 * flag change rebuilds that map and calls notifyDataSetChanged. getItemViewType and
 * onBindViewHolder read the map: a negative marker selects a hook, and any other value moves the
 * item cursor to that row.
 */
package com.mm.views.ui.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * A RecyclerView adapter over a Cursor, the base of the app's lists. Its rows, top to bottom:
 * <ul>
 * <li>a sponsored row, while the sponsored cursor has rows ({@link #swapSponsoredCursor});</li>
 * <li>a header-cursor row, while the header cursor has rows ({@link #swapHeaderCursor}) or while
 * enabled ({@link #setHeaderEnabled}, a header drawn without a cursor);</li>
 * <li>the rows of the item cursor, each run of rows with the same {@link #getSectionKey} led by a
 * section header row (no headers while it returns null);</li>
 * <li>a footer row, while enabled ({@link #setFooterEnabled}).</li>
 * </ul>
 * Positions given to the hooks are adapter positions: {@link #getSectionOffset} is the number of
 * rows before a position that are not item rows, so position - offset is the cursor row.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * These are negative so they never clash with the cursor row indexes in rows, which start at
     * 0; getItemType must return 0 or more for the same reason.
     */
    protected static final int TYPE_SPONSORED = -1;
    protected static final int TYPE_HEADER_CURSOR = -2;
    protected static final int TYPE_SECTION_HEADER = -3;
    protected static final int TYPE_FOOTER = -4;

    protected final Context context;
    protected final int flags;
    /**
     * Besides the old item cursor closed in changeCursor, the adapter never closes these cursors
     * itself.
     */
    private Cursor cursor;
    private Cursor headerCursor;
    private Cursor sponsoredCursor;
    private boolean footerEnabled;
    private boolean headerEnabled;

    /** Per adapter position: the cursor row (>= 0), or a TYPE_* of another row. */
    private final ArrayList<Integer> rows = new ArrayList<>();
    /**
     * Always the same length as rows: a title at each section-header position and null everywhere
     * else.
     */
    private final ArrayList<String> sectionTitles = new ArrayList<>();

    public CursorRecyclerAdapter(Context context, Cursor cursor, Cursor headerCursor, int flags) {
        this.context = context;
        this.cursor = cursor;
        this.headerCursor = headerCursor;
        this.flags = flags;
        // The rows are built up front so that getItemCount is right before the first layout.
        buildRows();
    }

    // Hooks

    public abstract VH onCreateItemViewHolder(ViewGroup parent, int viewType);

    /**
     * The cursor is already moved to the item's row. position is the adapter position, so position
     * minus getSectionOffset(position) gives the cursor row.
     */
    public abstract void onBindItemViewHolder(VH holder, Cursor cursor, int position);

    /**
     * A create hook that returns null makes its rows empty placeholder views that are never bound.
     */
    public VH onCreateHeaderViewHolder(ViewGroup parent) {
        return null;
    }

    public void onBindHeaderViewHolder(VH holder, String title) {
    }

    public VH onCreateSponsoredViewHolder(ViewGroup parent) {
        return null;
    }

    public void onBindSponsoredViewHolder(VH holder, Cursor cursor) {
    }

    public VH onCreateHeaderCursorViewHolder(ViewGroup parent) {
        return null;
    }

    public void onBindHeaderCursorViewHolder(VH holder, Cursor cursor) {
    }

    public VH onCreateFooterViewHolder(ViewGroup parent) {
        return null;
    }

    public void onBindFooterViewHolder(VH holder) {
    }

    /** The section of the row the cursor stands on; null: the list has no section headers. */
    protected String getSectionKey(Cursor cursor) {
        // The default of null means buildRows adds no section headers.
        return null;
    }

    /** The view type of the item row the cursor stands on (0 or more). */
    protected int getItemType(Cursor cursor) {
        // The default of 0 gives every item row the same view type.
        return 0;
    }

    // Cursors

    public Cursor getCursor() {
        return cursor;
    }

    /** Shows the rows of {@code newCursor}; returns the old cursor, not closed. */
    public Cursor swapCursor(Cursor newCursor) {
        Cursor old = cursor;
        cursor = newCursor;
        // Rebuilds and notifies even when newCursor is the current cursor, which also picks up a
        // changed row count.
        refresh();
        return old;
    }

    /** Shows the rows of {@code newCursor} and closes the old cursor. */
    public void changeCursor(Cursor newCursor) {
        Cursor old = swapCursor(newCursor);
        // Closing is skipped when the same cursor is passed again, so setting the current cursor
        // again never closes it under the list.
        if (old != null && old != newCursor && !old.isClosed()) {
            old.close();
        }
    }

    /**
     * Like swapCursor, the old header cursor comes back open and the caller is in charge of
     * closing it.
     */
    public Cursor swapHeaderCursor(Cursor newCursor) {
        Cursor old = headerCursor;
        headerCursor = newCursor;
        refresh();
        return old;
    }

    public Cursor swapSponsoredCursor(Cursor newCursor) {
        Cursor old = sponsoredCursor;
        sponsoredCursor = newCursor;
        refresh();
        return old;
    }

    public void setHeaderEnabled(boolean enabled) {
        // Only a real change rebuilds, which spares a redundant full notifyDataSetChanged.
        if (headerEnabled != enabled) {
            headerEnabled = enabled;
            refresh();
        }
    }

    public void setFooterEnabled(boolean enabled) {
        if (footerEnabled != enabled) {
            footerEnabled = enabled;
            refresh();
        }
    }

    // Positions

    /** The number of rows before {@code position} that are not item rows. */
    public int getSectionOffset(int position) {
        // Counts the negative markers before position. For rows [-1, -3, 0, 1, 2, 3], position 5
        // gives offset 2 and so cursor row 3. Each call walks the map from the start, and a
        // position past the end counts every marker.
        int offset = 0;
        for (int i = 0; i < position && i < rows.size(); i++) {
            if (rows.get(i) < 0) {
                offset++;
            }
        }
        return offset;
    }

    private static boolean hasRows(Cursor c) {
        // A closed or empty cursor counts as having no rows, so its row disappears on the next
        // rebuild.
        return c != null && !c.isClosed() && c.getCount() > 0;
    }

    private void buildRows() {
        rows.clear();
        sectionTitles.clear();
        if (hasRows(sponsoredCursor)) {
            addRow(TYPE_SPONSORED, null);
        }
        // headerEnabled adds the header row even without a header cursor, and
        // onBindHeaderCursorViewHolder then receives whatever headerCursor holds, possibly null.
        if (hasRows(headerCursor) || headerEnabled) {
            addRow(TYPE_HEADER_CURSOR, null);
        }
        if (hasRows(cursor)) {
            String section = null;
            // moveToPosition returns false past the last row, which ends the loop.
            for (int i = 0; cursor.moveToPosition(i); i++) {
                String key = getSectionKey(cursor);
                // A header goes before each run of equal keys: keys A, A, B give header A, 0, 1,
                // header B, 2. A null key ends the current run without a header, so for keys A,
                // null, A the header A appears twice.
                if (key != null && !key.equals(section)) {
                    addRow(TYPE_SECTION_HEADER, key);
                }
                section = key;
                addRow(i, null);
            }
        }
        if (footerEnabled) {
            addRow(TYPE_FOOTER, null);
        }
    }

    private void refresh() {
        buildRows();
        // Every change rebuilds the whole map and redraws the whole list; no finer-grained
        // notifications are sent.
        notifyDataSetChanged();
    }

    private void addRow(int row, String title) {
        rows.add(row);
        sectionTitles.add(title);
    }

    // RecyclerView.Adapter

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A negative marker serves directly as its own view type.
        int row = rows.get(position);
        if (row < 0) {
            return row;
        }
        // Moves the shared item cursor so that getItemType sees that row's values.
        cursor.moveToPosition(row);
        return getItemType(cursor);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        VH holder;
        switch (viewType) {
            case TYPE_SPONSORED:
                holder = onCreateSponsoredViewHolder(parent);
                break;
            case TYPE_HEADER_CURSOR:
                holder = onCreateHeaderCursorViewHolder(parent);
                break;
            case TYPE_SECTION_HEADER:
                holder = onCreateHeaderViewHolder(parent);
                break;
            case TYPE_FOOTER:
                holder = onCreateFooterViewHolder(parent);
                break;
            default:
                holder = onCreateItemViewHolder(parent, viewType);
        }
        // Placeholder holders are recognised in onBindViewHolder and skipped there.
        if (holder == null) {
            // A row this list does not draw takes no room.
            holder = (VH) new EmptyViewHolder(new View(parent.getContext()));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // Placeholders have nothing to bind, so no hook ever receives them.
        if (holder instanceof EmptyViewHolder) {
            return;
        }
        int row = rows.get(position);
        switch (row) {
            case TYPE_SPONSORED:
                onBindSponsoredViewHolder(holder, sponsoredCursor);
                break;
            case TYPE_HEADER_CURSOR:
                onBindHeaderCursorViewHolder(holder, headerCursor);
                break;
            case TYPE_SECTION_HEADER:
                // sectionTitles is indexed by adapter position, because addRow fills it in step
                // with rows.
                onBindHeaderViewHolder(holder, sectionTitles.get(position));
                break;
            case TYPE_FOOTER:
                onBindFooterViewHolder(holder);
                break;
            default:
                // Here row is the cursor index stored by buildRows; the hook gets the moved cursor
                // together with the adapter position.
                cursor.moveToPosition(row);
                onBindItemViewHolder(holder, cursor, position);
        }
    }

    /**
     * A bare holder around a new View, used wherever a create hook returned null.
     */
    private static final class EmptyViewHolder extends RecyclerView.ViewHolder {
        EmptyViewHolder(View view) {
            super(view);
        }
    }
}
