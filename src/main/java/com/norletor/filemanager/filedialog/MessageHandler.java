/*
 * Turns numbered messages from the file service into UI changes on the thread that created the
 * handler. It opens and advances the progress dialog, shows source and target paths, and raises
 * toasts and the transfer dialog. It also redraws the size line of the info view. Result codes 24,
 * 29, 31 and 33 go to handleOperationResult, and 23 ends an operation with a path to select. Any
 * exception thrown while handling is swallowed, so a missing dialog only drops that update.
 */
package com.norletor.filemanager.filedialog;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import com.norletor.softdatacable.AppConfig;
import com.valsadex.softdatacable.R;
import com.norletor.filemanager.filedialog.util.FileUtils;

/**
 * Updates the progress and result UI of file operations from posted messages.
 */
class MessageHandler extends Handler
{

	FileOperationManager dialog;

	MessageHandler(FileOperationManager filedialog)
	{
		super();
		dialog = filedialog;
	}

	@Override
	public void handleMessage(Message msg)
	{
		try
		{
			switch (msg.what)
			{
			// Start of an operation: arg1 is the progress total. Under root access no progress
			// dialog is made, and startRootOperation runs instead.
			case 20:
				if (!AppConfig.isRootAccess())
				{
					dialog.initProgressDialog();
					dialog.progressDialog.setMax(msg.arg1);
					dialog.progressDialog.setMessage("---");
					dialog.progressDialog.show();
				}
				else
				{
					dialog.startRootOperation();
				}

				break;
			case 21:
				// The dialog may not exist here, as in the root branch of case 20.
				if (dialog.progressDialog != null)
				{
					dialog.progressDialog.incrementProgressBy(msg.arg1);
				}

				break;
			case 22:
				// Relays to the fragment as message 12 with arg1 the last item index (5 items
				// gives 4) and arg2 13.
				Message rmsg = dialog.fragment.uiHandler.obtainMessage();
				rmsg.what = 12;
				rmsg.arg1 = dialog.itemCount - 1;
				rmsg.arg2 = 13;
				dialog.fragment.uiHandler.sendMessage(rmsg);
				break;
			case 23:
				String selectedPath = "";
				if (msg.getData() != null)
				{
					// Key mf holds the path to select once finished; without a bundle an empty
					// path is passed.
					selectedPath = msg.getData().getString("mf");
				}
				dialog.onOperationFinished(selectedPath);
				break;
			case 24:
				dialog.handleOperationResult(24);
				break;
			case 25:
				// Unlike case 21 there is no null check here; a missing dialog throws, the
				// exception is caught and the update is lost.
				dialog.progressDialog.setMax(msg.arg1);
				break;
			case 26:
				dialog.progressDialog.setProgress(msg.arg1);
				break;
			case 27:
				Bundle b = msg.getData();
				if (b != null && dialog.progressDialog != null)
				{
					final TextView messageView = (TextView) dialog.progressDialog.findViewById(android.R.id.message);
					// Smaller text lets the multi-line from/to message fit.
					messageView.setTextSize(14);
					// The size line formats the current progress maximum from case 20 or 25 as a
					// size.
					dialog.progressDialog.setMessage(dialog.fragment.getString(R.string.fromTxt) + ": " + b.getString("fp") + "\n\n" + dialog.fragment.getString(R.string.toTxt) + ": "
							+ b.getString("tp") + "\n\n" + "(Size: " + FileUtils.formatSizeUnit(dialog.progressDialog.getMax(), true) + ")");

				}
				break;
			case 28:
				Toast.makeText(dialog.fragment.getActivity(), dialog.fragment.getString(R.string.dele_file_error), Toast.LENGTH_SHORT).show();
				break;
			case 29:
				dialog.handleOperationResult(29);
				// Code 29 also frees the manager for the next operation.
				dialog.operationRunning = false;
				break;
			case 30:
				dialog.initTransferDialog();
				dialog.transferDialog.show();
				break;
			case 31:
				dialog.handleOperationResult(31);
				break;
			case 32:
				// Waits until the info view and both texts are set, and skips the update while
				// sizeText is error.
				if (dialog.infoView != null && dialog.infoText != null && dialog.sizeText != null && !dialog.sizeText.equals("error"))
				{
					final String text = dialog.infoText + dialog.fragment.getString(R.string.fileSizeTxt) + "\t\t\t" + dialog.sizeText;
					dialog.infoView.setText(text);
				}

				break;
			case 33:
				dialog.handleOperationResult(33);
				break;
			}
		}
		catch (Exception e)
		{
		}
	}
}
