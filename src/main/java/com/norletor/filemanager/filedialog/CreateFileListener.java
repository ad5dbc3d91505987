/*
 * Creates an empty file or folder with the user's name inside the fragment's current folder; the
 * manager's createFolder flag picks which. With root access it starts a su shell and sends it
 * mkdir or an echo redirection. Without root it uses java.io.File. On success the listing is
 * reloaded and the previous selection restored, and failures show a toast.
 */
package com.norletor.filemanager.filedialog;

import android.content.DialogInterface;
import android.widget.Toast;

import com.norletor.softdatacable.AppConfig;
import com.valsadex.softdatacable.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

class CreateFileListener implements DialogInterface.OnClickListener
{

	FileOperationManager dialog;

	CreateFileListener(FileOperationManager filedialog)
	{
		dialog = filedialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int id)
	{
		// Trimmed so surrounding spaces are not part of the name; an empty name yields the current
		// folder plus a slash, which exists, so only the existed toast shows.
		final String fileName = this.dialog.createInput.getText().toString().trim();
		final String newFilePath = this.dialog.fragment.getCurrentPath() + "/" + fileName;
		final File f = new File(newFilePath);

		if (f.exists())
		{
			Toast.makeText(this.dialog.fragment.getActivity(), fileName + this.dialog.fragment.getString(R.string.existed), Toast.LENGTH_SHORT).show();
		}
		else
		{
			Process p = null;
			try
			{
				boolean isOK = false;

				if (AppConfig.isRootAccess())
				{
					p = this.dialog.fragment.runtimeInfo.runtime.exec("su");
					final DataOutputStream stdin = new DataOutputStream(p.getOutputStream());
					// Single-quote the path so the shell takes it as one literal argument
					final String quotedPath = "'" + newFilePath.replace("'", "'\\''") + "'";
					stdin.write((this.dialog.createFolder ? "mkdir " + quotedPath + "\n" : "echo > " + quotedPath + "\n").getBytes());
					stdin.write("exit\n".getBytes());
					stdin.flush();
					stdin.close();
					final BufferedReader br = new BufferedReader(new InputStreamReader(p.getErrorStream()));
					// A non-zero exit status means the command failed, and only the first line of
					// stderr is shown.
					if (p.waitFor() != 0)
					{
						String line = br.readLine();

						Toast.makeText(this.dialog.fragment.getActivity(), line, Toast.LENGTH_LONG).show();
					}
					else
					{
						isOK = true;
					}
				}
				else
				{
					if (this.dialog.createFolder)
					{
						// mkdirs also creates missing parent folders and returns false if nothing
						// could be made.
						isOK = f.mkdirs();
						if (!isOK)
						{
							Toast.makeText(this.dialog.fragment.getActivity(), this.dialog.fragment.getString(R.string.creat_folder_failure), Toast.LENGTH_SHORT).show();
						}
					}
					else
					{
						// createNewFile returns false when the file appeared meanwhile; an
						// IOException goes to the lack_permission toast below.
						isOK = f.createNewFile();
						if (!isOK)
						{
							Toast.makeText(this.dialog.fragment.getActivity(), this.dialog.fragment.getString(R.string.creat_file_failure), Toast.LENGTH_SHORT).show();
						}
					}
				}
				if (isOK)
				{
					// Navigating to the same path reloads the listing so the new entry appears,
					// and the old selection index is reapplied.
					this.dialog.fragment.navigateTo(this.dialog.fragment.getCurrentPath());
					this.dialog.fragment.activeListView.setSelection(this.dialog.selectedPosition);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				Toast.makeText(this.dialog.fragment.getActivity(), this.dialog.fragment.getString(R.string.lack_permission), Toast.LENGTH_SHORT).show();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (p != null)
				{
					// Releases the su process even when writing or waiting threw.
					p.destroy();
				}
			}
			// Reached only when nothing existed at the path; in the existed case the typed name
			// stays for editing.
			this.dialog.createInput.setText("");
		}
	}
}
