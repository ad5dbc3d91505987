/*
 * Adds an icon to each row of the long-click menu list, reusing ArrayAdapter's text row and
 * placing the drawable to the left of the text.
 */
package com.valsadex.sdc.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valsadex.softdatacable.R;
import com.norletor.filemanager.filedialog.LongClickItem;

class IconListAdapter extends ArrayAdapter {
    final FileManagerFragment fragment;

    IconListAdapter(FileManagerFragment fileManagerFragment, Context context, int resource, int textViewResourceId, LongClickItem[] items) {
        super(context, resource, textViewResourceId, items);
        this.fragment = fileManagerFragment;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        view = super.getView(position, view, viewGroup);
        TextView textView = (TextView) view.findViewById(R.id.popuplsttxt);
        // The icon comes from fragment.longClickItems at the same position, so that array must
        // match the adapter's items in order and length.
        textView.setCompoundDrawablesWithIntrinsicBounds(this.fragment.longClickItems[position].iconRes, 0, 0, 0);
        // Converts 16dp to pixels with rounding: at density 2.0, 32 + 0.5 truncates to 32.
        textView.setCompoundDrawablePadding((int) ((16.0f * this.fragment.getResources().getDisplayMetrics().density) + 0.5f));
        return view;
    }
}
