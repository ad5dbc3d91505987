/*
 * Applies file list and search updates on the fragment's thread. It refreshes the listing while
 * keeping the scroll position and loads audio and media lists in the background behind a loading
 * dialog. It also shows toasts and the long-click menu, and drives the search progress dialog and
 * its result list. The what code picks the action, and arg1, arg2 or a Bundle carry the details.
 * All state read and changed belongs to the fragment.
 */
package com.valsadex.sdc.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import com.valsadex.softdatacable.R;
import com.norletor.filemanager.filedialog.DialogHelper;
import com.norletor.filemanager.filedialog.FileItem;

class FileManagerHandler extends Handler {
    final FileManagerFragment fragment;

    FileManagerHandler(FileManagerFragment fileManagerFragment) {
        this.fragment = fileManagerFragment;
    }

    @Override
    public void handleMessage(Message message) {
        int firstVisiblePosition;
        switch (message.what) {
            case 12:
                // The first visible row is saved before any reload and restored after, so the list
                // stays where it was; the reload itself happens only when arg2 is 13.
                firstVisiblePosition = this.fragment.activeListView.getFirstVisiblePosition();
                if (message.arg2 == 13) {
                    this.fragment.navigateTo(this.fragment.getCurrentPath());
                }
                this.fragment.activeListView.setSelection(firstVisiblePosition);
                return;
            case 13:
                // Modes 3, 4 and 5 load their lists asynchronously; any other mode reloads the
                // current path at once and restores the scroll position only when arg1 is 12.
                if (this.fragment.getViewMode() != 3 && this.fragment.getViewMode() != 4 && this.fragment.getViewMode() != 5) {
                    firstVisiblePosition = this.fragment.activeListView.getFirstVisiblePosition();
                    this.fragment.navigateTo(this.fragment.getCurrentPath());
                    if (message.arg1 == 12) {
                        this.fragment.activeListView.setSelection(firstVisiblePosition);
                    }
                    return;
                }
                // Old entries are cleared and the adapter notified, so the list shows empty while
                // the task runs.
                this.fragment.clearSelection();
                this.fragment.getCurrentList().clear();
                this.fragment.currentAdapter.notifyDataSetChanged();
                // A loading dialog is created the first time; if one is already showing, a load is
                // under way and this request is dropped. A dialog that exists but is hidden lets
                // the load start without being shown again.
                if (this.fragment.loadingDialog == null) {
                    this.fragment.loadingDialog = DialogHelper.showProgressDialog(this.fragment.getActivity(), this.fragment.getString(R.string.loadingTxt), "", true);
                } else if (this.fragment.loadingDialog.isShowing()) {
                    return;
                }
                // Mode 3 uses AudioLoadTask; MediaQueryTask gets true for mode 5 and false for
                // mode 4.
                if (this.fragment.getViewMode() != 4 && this.fragment.getViewMode() != 5) {
                    new AudioLoadTask(this.fragment).execute();
                    return;
                }
                MediaQueryTask mediaQueryTask = new MediaQueryTask(this.fragment);
                if (this.fragment.getViewMode() == 5) {
                    mediaQueryTask.execute(true);
                } else {
                    mediaQueryTask.execute(false);
                }
                return;
            case 14:
                Toast.makeText(this.fragment.getActivity(), this.fragment.getString(R.string.clipboard_is_empty), Toast.LENGTH_SHORT).show();
                return;
            case 15:
                Toast.makeText(this.fragment.getActivity(), this.fragment.fileManagerHelper.toastMessage, Toast.LENGTH_LONG).show();
                // Cleared after showing, so a later message 15 cannot repeat a stale text.
                this.fragment.fileManagerHelper.toastMessage = "";
                return;
            case 16:
                this.fragment.showLongClickMenu(message.arg1);
                return;
            case 17:
                this.fragment.currentAdapter.notifyDataSetChanged();
                return;
            case 18:
                this.fragment.searchDialog.dismiss();
                return;
            case 19:
                this.fragment.searchDialog.dismiss();
                this.fragment.showToast(this.fragment.getString(R.string.searchStopped));
                return;
            case 20:
                this.fragment.searchDialog.setMessage(this.fragment.searchPath);
                return;
            case 21:
                this.fragment.searchDialog.show();
                // The message view is looked up after show(), once the dialog has built its
                // content; fixing it at three lines keeps the dialog's height steady as case 20
                // swaps in paths of different lengths.
                TextView textView = (TextView) this.fragment.searchDialog.findViewById(android.R.id.message);
                textView.setMinLines(3);
                textView.setMaxLines(3);
                return;
            case 22:
                Bundle data = message.getData();
                if (data != null) {
                    String searchPath = data.getString("SEARCHFILEPATH");
                    // The SDC_SEARCHBACKPATH marker adds a dismiss-search entry that points back
                    // to the current path; any other value becomes an item for the file found.
                    if (searchPath.equals("SDC_SEARCHBACKPATH")) {
                        this.fragment.shareItems.add(new FileItem(this.fragment.getString(R.string.dismissSearch), this.fragment.getCurrentPath(), 10, null, true));
                    } else {
                        this.fragment.shareItems.add(new FileItem(searchPath));
                    }
                    this.fragment.currentAdapter.notifyDataSetChanged();
                }
                return;
            default:
                return;
        }
    }
}
