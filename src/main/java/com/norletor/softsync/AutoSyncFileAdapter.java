/*
 * Binds each SyncEntry row of the folder picker. A parent-directory row gets the back icon, a
 * fixed label and no checkbox. A folder row gets a folder icon, its timestamp as local text, and a
 * checkbox that is hidden when the entry is pinned. The checked state is kept in the SyncEntry and
 * is reapplied on every bind.
 */
package com.norletor.softsync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.valsadex.softdatacable.R;

import java.sql.Date;
import java.util.List;

/**
 * Rows are SyncEntry folders. The checkbox reports clicks back to the owning AutoSyncFile.
 */
public class AutoSyncFileAdapter extends ArrayAdapter {

	/**
	 * This is the same list handed to super, so the positions of the adapter's rows index straight
	 * into it.
	 */
	private List items;
	final AutoSyncFile file;

	public AutoSyncFileAdapter(AutoSyncFile file, Context context, int textViewResourceId, List objects) {
		super(context, textViewResourceId, objects);
		this.file = file;
		this.items = objects;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so every branch below must reset the icon, text and checkbox
		// visibility and must not rely on what the reused view last showed.
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) file.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.autosyncfileitem, null);
		}
		TextView name = (TextView) v.findViewById(R.id.syncitem_name);
		TextView ts = (TextView) v.findViewById(R.id.syncitem_ts);
		ImageView img = (ImageView) v.findViewById(R.id.syncitem_img);
		CheckBox cb = (CheckBox) v.findViewById(R.id.syncitem_checkBox);
		// The cast assumes every element is a SyncEntry; any other type throws ClassCastException
		// here.
		SyncEntry item = (SyncEntry) items.get(position);

		if (item != null) {
			name.setText(item.getName());
			if (item.isParentDir()) {
				img.setImageResource(R.drawable.searchback);
				ts.setText(R.string.parentDir);
				cb.setVisibility(View.GONE);
			} else {
				img.setImageResource(R.drawable.folder_new);
				ts.setText(new Date(item.getTimestamp()).toLocaleString());
				if (item.isPinned()) {
					cb.setVisibility(View.GONE);
				} else {
					cb.setVisibility(View.VISIBLE);
				}
				// A fresh listener is attached on every bind so that a recycled checkbox reports
				// its current position, not the one it was first created for.
				cb.setOnClickListener(new FileCheckClickListener(this, position));
				// setChecked does not fire an OnClickListener, so restoring the saved state here
				// never calls toggleItem.
				cb.setChecked(item.isChecked());
			}
		}
		return v;
	}
}
