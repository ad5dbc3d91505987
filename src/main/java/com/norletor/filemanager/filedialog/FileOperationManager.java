package com.norletor.filemanager.filedialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.TextView;

import com.norletor.filemanager.filedialog.util.FileUtils;
import com.norletor.filemanager.filedialog.util.InputDialogs;
import com.norletor.softdatacable.AppConfig;
import com.valsadex.sdc.ui.FileManagerFragment;
import com.valsadex.softdatacable.R;
import com.valsadex.util.SdcUtils;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The file-operations controller of the Phone tab. FileManagerFragment's "FileManagerHelper" is
 * this class (point its field, constructor and import here); the filedialog listeners hold it as
 * "dialog". It builds the create, rename, open-as, delete, conflict, progress and properties
 * dialogs and hands copy, move and delete to the bound FileOperationService.
 *
 * Action codes of onClick/runFileAction/handleAction/performAction (the dialog argument may be
 * null): 0 send, 1 open with, 2 copy, 3 cut, 4 delete, 5 rename, 6 properties (the long-click
 * menu), 12 copy selection, 13 cut selection, 15 new folder, 16 new file, 1001 paste, 1002 select
 * all.
 */
public class FileOperationManager implements DialogInterface.OnClickListener
{

	FileOperationService service;
	boolean operationRunning;
	EditText createInput;
	EditText renameInput;
	FileManagerFragment fragment;
	boolean createFolder;
	/** The path the long-click or item menu acts on. */
	String currentFilePath;
	String newPath;
	AlertDialog renameConflictDialog;
	ProgressDialog progressDialog;
	Dialog transferDialog;
	TextView infoView;
	String infoText;
	String sizeText;
	int itemCount;
	boolean inBackground;
	Handler handler;

	/** Position of the item the menu acts on; restored after a create. */
	int selectedPosition;
	String selectedFileName;
	/** Package name of an app on the apps page. */
	String selectedInfo;
	/** Name of the file the conflict dialog asks about. */
	String conflictName;

	/** The cart: paths copied or cut, pasted by action 1001. */
	public ArrayList<String> clipItems;
	/** The same list as clipItems. */
	public ArrayList<String> selectedItems;
	/** True when the cart was filled by cut, so paste moves. */
	boolean cutMode;
	/** Paths waiting for the delete confirmation. */
	ArrayList<String> pendingDelete;
	/** Text shown by the fragment's uiHandler message 15. */
	public String toastMessage = "";

	/** Root mode's spinner (no progress bar there). */
	private Dialog rootDialog;
	private final Context context;
	private final ServiceConnection connection;
	private boolean bound;

	public FileOperationManager(FileManagerFragment fragment)
	{
		this.fragment = fragment;
		this.context = fragment.getActivity().getApplicationContext();
		handler = new MessageHandler(this);
		clipItems = new ArrayList<String>();
		selectedItems = clipItems;
		pendingDelete = new ArrayList<String>();
		connection = new ServiceConnectionListener(this);
		bound = context.bindService(new Intent(context, FileOperationService.class), connection, Context.BIND_AUTO_CREATE);
	}

	public void setSelectedName(String path)
	{
		currentFilePath = path;
	}

	public void setPath(String path)
	{
		setSelectedName(path);
	}

	public void setSelectedIndex(int position)
	{
		selectedPosition = position;
	}

	public void setPosition(int position)
	{
		setSelectedIndex(position);
	}

	public void setSelectedFileName(String name)
	{
		selectedFileName = name;
	}

	public void setName(String name)
	{
		setSelectedFileName(name);
	}

	public void setSelectedInfo(String info)
	{
		selectedInfo = info;
	}

	public void setPackageName(String packageName)
	{
		setSelectedInfo(packageName);
	}

	public void runFileAction(DialogInterface dialog, int which)
	{
		onClick(dialog, which);
	}

	public void handleAction(DialogInterface dialog, int which)
	{
		onClick(dialog, which);
	}

	public void performAction(DialogInterface dialog, int which)
	{
		onClick(dialog, which);
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		switch (which)
		{
		case 0:
			sendSelected();
			break;
		case 1:
			showOpenAsDialog();
			break;
		case 2:
		case 3:
			clipItems.clear();
			clipItems.add(currentFilePath);
			cutMode = which == 3 && fragment.getViewMode() != 2;
			break;
		case 4:
			pendingDelete.clear();
			if (fragment.getSelectedCount() > 0)
			{
				pendingDelete.addAll(selectedPaths());
			}
			else if (currentFilePath != null)
			{
				pendingDelete.add(currentFilePath);
			}
			showDeleteDialog();
			break;
		case 5:
			showRenameDialog();
			break;
		case 6:
			showProperties();
			break;
		case 12:
		case 13:
			clipItems.clear();
			clipItems.addAll(selectedPaths());
			cutMode = which == 13 && fragment.getViewMode() != 2;
			break;
		case 15:
		case 16:
			createFolder = which == 15;
			showCreateDialog();
			break;
		case 1001:
			paste();
			break;
		case 1002:
			selectAll();
			break;
		}
	}

	/** Paths of the checked rows of the current list. */
	private ArrayList<String> selectedPaths()
	{
		ArrayList<String> paths = new ArrayList<String>();
		ArrayList list = fragment.getCurrentList();
		ArrayList selected = fragment.getSelectedList();
		for (int i = 0; i < selected.size(); i++)
		{
			int position = ((Integer) selected.get(i)).intValue();
			if (position >= 0 && position < list.size())
			{
				paths.add(((FileItem) list.get(position)).getPath());
			}
		}
		return paths;
	}

	private FileItem selectedItem()
	{
		ArrayList list = fragment.getCurrentList();
		if (selectedPosition >= 0 && selectedPosition < list.size())
		{
			FileItem item = (FileItem) list.get(selectedPosition);
			if (item.getPath() != null && item.getPath().equals(currentFilePath))
			{
				return item;
			}
		}
		return new FileItem(currentFilePath);
	}

	private void sendSelected()
	{
		fragment.handleFileClick(selectedItem());
	}

	/** Opens a file by the type its extension names; an unknown type asks what to open it as. */
	public void openFile(String path)
	{
		currentFilePath = path;
		String mime = null;
		int dot = path.lastIndexOf('.');
		if (dot != -1)
		{
			mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase(Locale.getDefault()));
		}
		if (mime == null)
		{
			showOpenAsDialog();
			return;
		}
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(android.net.Uri.fromFile(new File(path)), mime);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			fragment.startActivityForResult(intent, 2);
		}
		catch (android.content.ActivityNotFoundException e)
		{
			showOpenAsDialog();
		}
	}

	private void showOpenAsDialog()
	{
		AlertDialog.Builder builder = SdcUtils.createDialogBuilder(fragment.getActivity());
		builder.setTitle(R.string.openAsTxt);
		builder.setItems(R.array.openAsArray, new OpenFileListener(this));
		builder.create().show();
	}

	private void showCreateDialog()
	{
		createInput = new EditText(fragment.getActivity());
		AlertDialog.Builder builder = InputDialogs.buildInputDialog(fragment.getActivity(), null, createInput);
		builder.setTitle(createFolder ? R.string.newFolderTxt : R.string.newFileTxt);
		builder.setPositiveButton(fragment.okText, new CreateFileListener(this));
		builder.setNegativeButton(fragment.cancelText, new ClearTextListener(this));
		builder.create().show();
	}

	private void showRenameDialog()
	{
		if (currentFilePath == null)
		{
			return;
		}
		renameInput = new EditText(fragment.getActivity());
		renameInput.setText(new File(currentFilePath).getName());
		AlertDialog.Builder builder = InputDialogs.buildInputDialog(fragment.getActivity(), null, renameInput);
		builder.setTitle(R.string.renameTxt);
		builder.setPositiveButton(fragment.okText, new RenameListener(this));
		builder.setNegativeButton(fragment.cancelText, new NoOpClickListener(this));
		builder.create().show();

		AlertDialog.Builder conflict = SdcUtils.createDialogBuilder(fragment.getActivity());
		conflict.setTitle(R.string.renameTxt);
		conflict.setItems(R.array.renameConflictArray, new RenameConflictListener(this));
		renameConflictDialog = conflict.create();
	}

	/** Renames currentFilePath to newPath (with mv in root mode), then reloads the list. */
	void performRename()
	{
		boolean ok = false;
		try
		{
			if (AppConfig.isRootAccess())
			{
				ok = fragment.runtimeInfo.moveFile(currentFilePath, newPath).waitFor() == 0;
			}
			else
			{
				ok = new File(currentFilePath).renameTo(new File(newPath));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (!ok)
		{
			toastMessage = fragment.getString(R.string.renameFailedTxt);
			fragment.uiHandler.sendEmptyMessage(15);
		}
		handler.sendEmptyMessage(22);
	}

	private void showDeleteDialog()
	{
		if (pendingDelete.size() <= 0)
		{
			return;
		}
		AlertDialog.Builder builder = SdcUtils.createDialogBuilder(fragment.getActivity());
		builder.setTitle(R.string.menuDeleteTxt);
		if (pendingDelete.size() == 1)
		{
			builder.setMessage(fragment.getString(R.string.deleteConfirmTxt, new File(pendingDelete.get(0)).getName()));
		}
		else
		{
			builder.setMessage(fragment.getString(R.string.deleteConfirmTxt, "" + pendingDelete.size()));
		}
		builder.setPositiveButton(fragment.okText, new ConfirmClickListener(this));
		builder.setNegativeButton(fragment.cancelText, new NoOpClickListener(this));
		builder.create().show();
	}

	/** The confirmed delete goes to the service. */
	void confirmOperation(Object unused)
	{
		if (service == null || operationRunning || pendingDelete.size() <= 0)
		{
			return;
		}
		operationRunning = true;
		inBackground = false;
		itemCount = fragment.getCurrentList().size();
		ArrayList<String> paths = new ArrayList<String>(pendingDelete);
		pendingDelete.clear();
		fragment.clearSelection();
		fragment.dismissPopups();
		service.delete(paths);
	}

	private void paste()
	{
		if (clipItems.size() <= 0)
		{
			fragment.uiHandler.sendEmptyMessage(14);
			return;
		}
		if (service == null || operationRunning)
		{
			toastMessage = fragment.getString(R.string.operationRunningTxt);
			fragment.uiHandler.sendEmptyMessage(15);
			return;
		}
		operationRunning = true;
		inBackground = false;
		itemCount = fragment.getCurrentList().size();
		ArrayList<String> sources = new ArrayList<String>(clipItems);
		boolean move = cutMode;
		if (move)
		{
			clipItems.clear();
			cutMode = false;
		}
		fragment.clearSelection();
		service.copy(sources, fragment.getCurrentPath(), move);
	}

	private void selectAll()
	{
		ArrayList list = fragment.getCurrentList();
		ArrayList selected = fragment.getSelectedList();
		selected.clear();
		for (int i = 0; i < list.size(); i++)
		{
			FileItem item = (FileItem) list.get(i);
			// The "parent / search back" row is not a file.
			if (item.getFileType() != 10)
			{
				item.setChecked(true);
				selected.add(Integer.valueOf(i));
			}
		}
		fragment.currentAdapter.notifyDataSetChanged();
		if (selected.size() > 0)
		{
			fragment.currentAdapter.showOperationMenu();
		}
	}

	private void showProperties()
	{
		if (currentFilePath == null)
		{
			return;
		}
		final File file = new File(currentFilePath);
		StringBuilder text = new StringBuilder();
		text.append(fragment.getString(R.string.nameTxt)).append("\t\t\t").append(selectedFileName != null ? selectedFileName : file.getName()).append('\n');
		if (fragment.getViewMode() == 2 && selectedInfo != null)
		{
			text.append(fragment.getString(R.string.packageTxt)).append("\t\t\t").append(selectedInfo).append('\n');
		}
		text.append(fragment.getString(R.string.pathTxt)).append("\t\t\t").append(currentFilePath).append('\n');
		text.append(fragment.getString(R.string.modifiedTxt)).append("\t\t\t")
				.append(DateFormat.getDateTimeInstance().format(new Date(file.lastModified()))).append('\n');
		infoText = text.toString();
		sizeText = null;
		infoView = new TextView(fragment.getActivity());
		infoView.setPadding(30, 20, 30, 10);
		infoView.setText(infoText + fragment.getString(R.string.fileSizeTxt) + "\t\t\t...");
		AlertDialog.Builder builder = SdcUtils.createDialogBuilder(fragment.getActivity());
		builder.setTitle(R.string.propertiesTxt);
		builder.setView(infoView);
		builder.setPositiveButton(fragment.okText, new NoOpClickListener(this));
		builder.create().show();
		final SizeCallback callback = new SizeUpdateCallback(this);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				long size = file.isDirectory() ? FileSizeUtils.getDirectorySize(file) : file.length();
				sizeText = FileUtils.formatSize(size);
				callback.onSizeUpdated(size);
			}
		}).start();
	}

	/** The horizontal progress dialog of a copy, move or delete (message 20). */
	void initProgressDialog()
	{
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
		progressDialog = new ProgressDialog(fragment.getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(R.string.fileOperationTxt);
		progressDialog.setCancelable(false);
		ProgressDialogListener listener = new ProgressDialogListener(this);
		progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, fragment.getString(R.string.backgroundTxt), listener);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, fragment.cancelText, listener);
	}

	/** Root mode shows no progress bar, only a loading dialog until the shell is done. */
	void startRootOperation()
	{
		dismissDialogs();
		DialogHelper spinner = new DialogHelper(fragment.getActivity());
		spinner.setTitle(R.string.fileOperationTxt);
		spinner.setIndeterminate(true);
		spinner.setCancelable(false);
		spinner.setButton(DialogInterface.BUTTON_NEGATIVE, fragment.cancelText, new CancelListener(this));
		spinner.show();
		rootDialog = spinner;
	}

	/** Message 30: asks what to do with an existing target; the service waits for the answer. */
	void initTransferDialog()
	{
		AlertDialog.Builder builder = SdcUtils.createDialogBuilder(fragment.getActivity());
		builder.setTitle((conflictName != null ? conflictName : "") + fragment.getString(R.string.existed));
		builder.setMultiChoiceItems(R.array.conflictChoiceArray, null, new MultiChoiceListener(this));
		builder.setCancelable(false);
		transferDialog = builder.create();
	}

	/** Message 23: copy or move finished into path. */
	void onOperationFinished(String path)
	{
		dismissDialogs();
		operationRunning = false;
		toastMessage = fragment.getString(R.string.operationDoneTxt);
		fragment.uiHandler.sendEmptyMessage(15);
	}

	/** Results: 24 failed, 29 cancelled, 31 target inside source, 33 delete finished. */
	void handleOperationResult(int code)
	{
		dismissDialogs();
		operationRunning = false;
		switch (code)
		{
		case 24:
			toastMessage = fragment.getString(R.string.operationFailedTxt);
			break;
		case 29:
			// ProgressDialogListener has shown the cancel toast already.
			break;
		case 31:
			toastMessage = fragment.getString(R.string.targetInSourceTxt);
			break;
		case 33:
			toastMessage = fragment.getString(R.string.operationDoneTxt);
			break;
		}
		handler.sendEmptyMessage(22);
		if (code != 29)
		{
			fragment.uiHandler.sendEmptyMessage(15);
		}
	}

	private void dismissDialogs()
	{
		try
		{
			if (progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			if (transferDialog != null && transferDialog.isShowing())
			{
				transferDialog.dismiss();
			}
			if (rootDialog != null && rootDialog.isShowing())
			{
				rootDialog.dismiss();
			}
		}
		catch (Exception e)
		{
		}
		progressDialog = null;
	}

	/** Empties the cart and forgets the item the menu acted on. */
	public void clearSelection()
	{
		clipItems.clear();
		cutMode = false;
		currentFilePath = null;
		selectedFileName = null;
		selectedInfo = null;
	}

	/** The cart is hidden: nothing is left to paste. */
	public void hide()
	{
		clipItems.clear();
		cutMode = false;
	}

	/** Unbinds the service; a running operation goes on in the background. */
	public void release()
	{
		dismissDialogs();
		if (service != null && operationRunning)
		{
			service.runInBackground(true);
		}
		if (bound)
		{
			try
			{
				context.unbindService(connection);
			}
			catch (Exception e)
			{
			}
			bound = false;
		}
	}
}
