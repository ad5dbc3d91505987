/*
 * Keeps the fragment's list of selected positions in step with a row's checkbox click, then shows
 * or hides the operation popup. A type 10 row acts as select-all: checking it adds every other row
 * and unchecking it clears every selection.
 */
package com.norletor.filemanager.filedialog;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;

class ItemCheckListener implements OnClickListener {
	private final FileItem item;
	private final int position;
	final FileItemAdapter adapter;

	ItemCheckListener(FileItemAdapter fileItemAdapter, FileItem item,
			int position) {
		this.adapter = fileItemAdapter;
		this.item = item;
		this.position = position;
	}

	@Override
	public void onClick(View view) {
		CheckBox checkBox = (CheckBox) view;
		// The item's own flag follows the box first, so a type 10 row gets checked itself although
		// its position is never added.
		item.setChecked(checkBox.isChecked());
		if (checkBox.isChecked()) {
			// the search-back entry checks every other item
			if (item.getFileType() == 10) {
				for (int i = 0; i < FileItemAdapter.fragment.getCurrentList()
						.size(); i++) {
					// Type 10 rows are skipped and positions already present are not added twice;
					// e.g. for a list of back, a, b, checking back adds 1 and 2.
					if (!FileItemAdapter.fragment.getSelectedList().contains(i)
							&& FileItemAdapter.fragment.getCurrentList().get(i)
									.getFileType() != 10) {
						FileItemAdapter.fragment.getSelectedList().add(i);
						FileItemAdapter.fragment.getCurrentList().get(i)
								.setChecked(true);
					}
				}
				FileItemAdapter.fragment.currentAdapter.notifyDataSetChanged();
			} else {
				if (!FileItemAdapter.fragment.getSelectedList().contains(position)) {
					FileItemAdapter.fragment.getSelectedList().add(position);
					FileItemAdapter.fragment.currentAdapter
							.notifyDataSetChanged();
				}
			}
			adapter.showOperationMenu();
		} else {
			if (item.getFileType() == 10) {
				for (int i = 0; i < FileItemAdapter.fragment.getCurrentList()
						.size(); i++) {
					if (FileItemAdapter.fragment.getSelectedList().contains(i)) {
						// Integer.valueOf makes remove delete the matching value, not the element
						// at that index.
						FileItemAdapter.fragment.getSelectedList()
								.remove(Integer.valueOf(i));
						FileItemAdapter.fragment.getCurrentList().get(i)
								.setChecked(false);
					}
				}
				FileItemAdapter.fragment.currentAdapter.notifyDataSetChanged();
			} else {
				if (FileItemAdapter.fragment.getSelectedList().contains(position)) {
					FileItemAdapter.fragment.getSelectedList().remove(
							Integer.valueOf(position));
					FileItemAdapter.fragment.currentAdapter
							.notifyDataSetChanged();
				}
			}
			// The popup stays while any position remains selected and is dismissed once the list
			// is empty.
			if (FileItemAdapter.fragment.getSelectedList().size() > 0)
				adapter.showOperationMenu();
			else {
				if (FileItemAdapter.fragment.actionPopup != null
						&& FileItemAdapter.fragment.actionPopup.isShowing())
					FileItemAdapter.fragment.actionPopup.dismiss();
			}
		}
	}
}
