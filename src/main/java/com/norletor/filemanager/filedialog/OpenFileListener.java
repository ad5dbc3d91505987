/*
 * Opens the manager's current file in another app, and the list index the user picked chooses the
 * MIME type to claim: text, image, video, audio or APK.
 */
package com.norletor.filemanager.filedialog;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.valsadex.softdatacable.R;

import java.io.File;

class OpenFileListener implements DialogInterface.OnClickListener
{

	FileOperationManager dialog;

	OpenFileListener(FileOperationManager filedialog)
	{
		dialog = filedialog;
	}

	@Override
	public void onClick(DialogInterface dialog2, int which)
	{
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		final Uri uri = Uri.fromFile(new File(dialog.currentFilePath));
		// Indexes 0 to 4 follow the chooser's order; any other index returns without launching
		// anything.
		switch (which)
		{
		case 0:
			intent.setDataAndType(uri, "text/*");
			break;
		case 1:
			intent.setDataAndType(uri, "image/*");
			break;
		case 2:
			intent.setDataAndType(uri, "video/*");
			break;
		case 3:
			intent.setDataAndType(uri, "audio/*");
			break;
		case 4:
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			break;
		default:
			return;
		}
		try
		{
			// NEW_TASK lets the viewer start in its own task, and the result returns to the
			// fragment under request code 2.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			dialog.fragment.startActivityForResult(intent, 2);
		}
		catch (final ActivityNotFoundException e)
		{
			// Thrown when no installed app accepts this URI with the chosen type.
			Toast.makeText(dialog.fragment.getActivity(), dialog.fragment.getString(R.string.can_not_open_file), Toast.LENGTH_SHORT).show();
		}
	}
}
