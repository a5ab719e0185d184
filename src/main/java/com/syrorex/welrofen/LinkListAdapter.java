/*
 * Feeds a list view with channel links. setItems swaps in a copy of the caller's list and asks the
 * view to redraw. getView fills each row with the link's title and passes the row's icon view and
 * the link's url to IconFetcher.
 */
package com.syrorex.welrofen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Rows of item_link_row: the link's icon (IconFetcher) and title. */
public class LinkListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * Owned by the adapter and replaced as a whole by setItems.
     */
    private final List<AppContentRegistry.ContentLink> items = new ArrayList<>();

    public LinkListAdapter(Context ctx) { inflater = LayoutInflater.from(ctx); }

    /** Copies the list, so the caller may keep changing its own. */
    public void setItems(List<AppContentRegistry.ContentLink> list) {
        items.clear();
        // A null list leaves the adapter empty, so the view shows no rows.
        if (list != null) items.addAll(list);
        notifyDataSetChanged();
    }

    @Override public int getCount() { return items.size(); }
    @Override public AppContentRegistry.ContentLink getItem(int position) { return items.get(position); }
    /**
     * Ids are only positions, so the same id can point to a different link after setItems.
     */
    @Override public long getItemId(int position) { return position; }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused. Its title is set and its icon is requested again on every
        // bind, so the row never keeps the previous link's text.
        View v = convertView != null ? convertView : inflater.inflate(R.layout.item_link_row, parent, false);
        AppContentRegistry.ContentLink item = items.get(position);
        ((TextView) v.findViewById(R.id.title)).setText(item.title);
        IconFetcher.get().loadInto((ImageView) v.findViewById(R.id.icon), item.url);
        return v;
    }
}
