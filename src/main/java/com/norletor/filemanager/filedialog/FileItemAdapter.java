/*
 * Supplies file rows to an AbsListView by binding each FileItem of a FileDataSet into a recycled
 * row view through ItemViewHolder. getView binds text and checkbox state in bindViewHolder, then
 * picks an icon: a cached or type-based drawable, an APK's own icon, or an asynchronous
 * ImageLoader thumbnail for types 4 and 6. The fragment, colors and type icons are static, so
 * every adapter shares them, and ItemCheckListener reads the fragment of the last adapter
 * constructed. showOperationMenu builds the selection popup once and stores it on the fragment.
 */
package com.norletor.filemanager.filedialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valsadex.sdc.ui.FileManagerFragment;
import com.valsadex.softdatacable.R;
import com.norletor.filemanager.filedialog.util.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class FileItemAdapter extends BaseAdapter {
	/**
	 * Static and overwritten by each constructor; ItemCheckListener reaches the fragment through
	 * this field.
	 */
	protected static FileManagerFragment fragment;
	protected static int textColor = Color.BLACK;
	protected static int selectedColor = Color.GREEN;
	protected int viewMode;

	protected LayoutInflater inflater;
	protected PackageManager packageManager;
	protected Resources resources;
	protected FileDataSet dataSet = null;
	protected AbsListView listView = null;
	public static Drawable folderIcon;
	public static Drawable searchIcon;
	public static Drawable txtIcon;
	public static Drawable htmIcon;
	public static Drawable movieIcon;
	public static Drawable musicIcon;
	public static Drawable photoIcon;
	public static Drawable robotIcon;
	public static Drawable zipIcon;
	public static Drawable unknownIcon;
	public static Drawable pdfIcon;
	public static Drawable pptIcon;
	public static Drawable xlsIcon;
	public static Drawable docIcon;
	protected DisplayImageOptions imageOptions;
	public static Bitmap videoBitmap;

	/**
	 * A null dataSet is replaced by an empty one rooted at the fragment's current path, so
	 * getCount never sees null.
	 */
	public FileItemAdapter(FileManagerFragment fragment, FileDataSet dataSet,
			int viewMode) {
		this.fragment = fragment;
		this.dataSet = dataSet;
		if (this.dataSet == null)
			this.dataSet = new FileDataSet(new ArrayList<FileItem>(), null,
					this.fragment.currentPath);
		resources = this.fragment.getResources();
		packageManager = this.fragment.getActivity().getPackageManager();
		inflater = LayoutInflater.from(this.fragment.getActivity());
		this.viewMode = viewMode;
		textColor = this.fragment.getResources().getColor(R.color.grey_5);
		selectedColor = this.fragment.getResources().getColor(
				R.color.btnSelected);
		loadIcons();
		// Thumbnails show the loading image while pending, for empty URIs and on failure, are
		// cached in memory, follow EXIF orientation, and decode as RGB_565 to use half the memory
		// of ARGB_8888.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar_image_loading)
				.showImageForEmptyUri(R.drawable.avatar_image_loading)
				.showImageOnFail(R.drawable.avatar_image_loading).considerExifParams(true).cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * Maps a type code to a shared drawable; codes not listed, such as 9 or 0, fall back to
	 * unknownIcon. Returns null if loadIcons has not run yet.
	 */
	public final static Drawable getTypeIcon(int fileType) {
		Drawable icon = null;
		switch (fileType) {
		case 1:
			icon = folderIcon;
			break;
		case 2:
			icon = txtIcon;
			break;
		case 3:
			icon = htmIcon;
			break;
		case 4:
			icon = movieIcon;
			break;
		case 5:
			icon = musicIcon;
			break;
		case 6:
			icon = photoIcon;
			break;
		case 7:
			icon = robotIcon;
			break;
		case 8:
			icon = zipIcon;
			break;
		case 10:
			icon = searchIcon;
			break;
		case 11:
			icon = pdfIcon;
			break;
		case 12:
			icon = pptIcon;
			break;
		case 13:
			icon = docIcon;
			break;
		case 14:
			icon = xlsIcon;
			break;
		default:
			icon = unknownIcon;
			break;
		}

		return icon;
	}

	private Drawable loadApkIcon(String apkPath) {
		Drawable icon = null;
		PackageInfo packageInfo;

		// Null when the archive cannot be parsed. Pointing sourceDir and publicSourceDir at the
		// archive lets loadIcon read the icon from the uninstalled APK.
		packageInfo = packageManager.getPackageArchiveInfo(apkPath, 0);

		if (packageInfo != null) {
			packageInfo.applicationInfo.sourceDir = apkPath;
			packageInfo.applicationInfo.publicSourceDir = apkPath;
			icon = packageInfo.applicationInfo.loadIcon(packageManager);
		}

		return icon;
	}

	private void loadIcons() {
		if (resources != null) {
			// All drawables are set together under this one null check, so after the first adapter
			// every later one reuses them.
			if (folderIcon == null) {
				folderIcon = resources.getDrawable(R.drawable.folder_new);
				searchIcon = resources.getDrawable(R.drawable.searchback);
				txtIcon = resources.getDrawable(R.drawable.txt);
				htmIcon = resources.getDrawable(R.drawable.htm);
				movieIcon = resources.getDrawable(R.drawable.movie);
				musicIcon = resources.getDrawable(R.drawable.music);
				photoIcon = resources.getDrawable(R.drawable.photo);
				robotIcon = resources.getDrawable(R.drawable.robot);
				zipIcon = resources.getDrawable(R.drawable.zip);
				unknownIcon = resources.getDrawable(R.drawable.unknow);
				pdfIcon = resources.getDrawable(R.drawable.pdf);
				pptIcon = resources.getDrawable(R.drawable.ppt);
				docIcon = resources.getDrawable(R.drawable.doc);
				xlsIcon = resources.getDrawable(R.drawable.xls);
				// Kept as a Bitmap because IconOverlayListener draws it onto video thumbnails with
				// a Canvas.
				videoBitmap = ((BitmapDrawable) resources
						.getDrawable(R.drawable.filetype_video)).getBitmap();
			}
		}
	}

	public int getIconViewId() {
		return R.id.fileicon;
	}

	/**
	 * Returns null only for types 4 and 6 that have no preset icon, which tells getView to start a
	 * thumbnail load instead.
	 */
	public Drawable getIcon(FileItem fileItem) {
		Drawable icon = null;
		int fileType;

		icon = fileItem.getIcon();

		if (icon != null) // check if icon is already loaded
			return icon;

		fileType = fileItem.getFileType();
		switch (fileType) {
		case 4:
		case 6:
			// thumbnails are loaded asynchronously
			break;
		case 7:
			// Falls back to the robot icon when the APK yields no icon.
			icon = loadApkIcon(fileItem.getPath());

			if (icon == null)
				icon = getTypeIcon(fileType);

			break;
		case 10:
			icon = getTypeIcon(fileType);
			break;
		default:
			icon = getTypeIcon(fileType);
			break;
		}

		return icon;
	}

	/**
	 * Empty hook called at the end of getView so subclasses can bind extra views of their layout.
	 */
	protected void onBindExtras(android.view.View itemView) {

	}

	public void setListView(AbsListView listView) {
		this.listView = listView;
	}

	protected void loadThumbnail(FileItem item, ImageView itemImageView) {

		String imageUri = "file://" + item.getPath();
		// Videos (type 4) get IconOverlayListener, which draws videoBitmap over the frame; other
		// types display as loaded.
		if (item.getFileType() == 4)
			ImageLoader.getInstance().displayImage(imageUri, itemImageView, imageOptions,
					new IconOverlayListener(this));
		else
			ImageLoader.getInstance().displayImage(imageUri, itemImageView, imageOptions);
	}

	protected void bindViewHolder(ItemViewHolder holder, FileItem item,
			final int position) {
		if (item.getFileName() != null) {
			TextView nameView;
			boolean showStorages = false;
			// A row is a storage root only when its name equals its own path and that path is one
			// of the fragment's storage roots.
			for (int i = 0; i < fragment.storageRoots.size(); i++) {
				if (item.getFileName().equals(item.getPath())
						&& item.getFileName().equals(
								fragment.storageRoots.get(i)))
					showStorages = true;
			}
			TextView sizeView = holder.getSizeView();
			// With auto-load on, files show their size, type 10 entries show a parent-directory or
			// ignore-search hint chosen by name, storage roots show free space, and other folders
			// stay blank.
			if (fragment.isAutoLoad()) {
				if (!item.isDirectory) {
					String sizeStr = "";
					sizeStr = item.getSizeText();
					sizeView.setText(sizeStr);
				} else if (item.getFileType() == 10) {
					if (item.getFileName().equals(
							fragment.getResources().getString(
									R.string.parentDirTxt))) {
						sizeView.setText(fragment
								.getString(R.string.parentDir));
					} else {
						sizeView.setText(fragment
								.getString(R.string.ignoreSearchResult));
					}

				} else {
					if (showStorages) {
						// display free space on the storage root

						File freeFile = new File(item.getPath());

						String sizeStr = FileUtils.formatSize(freeFile
								.getFreeSpace())
								+ " "
								+ fragment.getResources().getString(
										R.string.freeTxt);
						sizeView.setText(sizeStr);
					} else {
						sizeView.setText("");
					}
				}
			} else {
				sizeView.setText("");
			}
			TextView dateView = holder.getDateView();
			// Type 10 shows the select-all label only when the list holds another entry to select.
			if (fragment.isKeepPage()) {
				if (item.getFileType() == 10) {
					if (fragment.getCurrentList().size() <= 1) {
						dateView.setText("");
					} else {
						dateView.setText(R.string.selectAllTxt);
					}
				} else {
					dateView.setText(item.getDateText());
				}
			} else {
				dateView.setText("");
			}
			if (showStorages) {
				String path;
				try {
					// Canonical paths are compared so links and relative forms resolve to the same
					// string; a root matching primary external storage is labeled device storage,
					// and any other root or an I/O failure gets the external SD label.
					String ex = Environment.getExternalStorageDirectory()
							.getCanonicalPath();
					path = new File(item.getFileName()).getCanonicalPath();

					if (path != null && path.equals(ex)) {
						holder.getNameView()
								.setText(
										fragment.getResources().getString(
												R.string.deviceStorageTxt));
					} else {
						holder.getNameView()
								.setText(
										fragment.getResources().getString(
												R.string.externalSdTxt));
					}
				} catch (Exception e) {
					holder.getNameView()
							.setText(
									fragment.getResources().getString(
											R.string.externalSdTxt));
				}
			} else {
				nameView = holder.getNameView();
				nameView.setText(item.fileName);
			}
			CheckBox checkBox = holder.getCheckBox(getCheckBoxId());
			//select all
			if (item.getFileType() == 10
					&& fragment.getCurrentList().size() <= 1) {
				checkBox.setVisibility(View.GONE);
			} else {
				checkBox.setVisibility(View.VISIBLE);
			}

			checkBox.setChecked(item.isChecked());
			// A new listener per bind is needed because recycled rows must report the item and
			// position they now show.
			checkBox.setOnClickListener(new ItemCheckListener(this, item,
					position));
		}
	}

	public void setDataSet(FileDataSet dataSet) {
		this.dataSet = dataSet;
	}

	public void setCurrentPath(String path) {
		this.dataSet.path = path;
	}

	public int getFilenameViewId() {
		return R.id.filename;
	}

	public int getLayoutId() {
		return R.layout.fileitem;
	}

	public int getCheckBoxId() {
		return R.id.fileitem_checkBox;
	}

	@SuppressLint("InflateParams")
	public void showOperationMenu() {
		// The popup and its click listeners are created once and kept on the fragment; later calls
		// only refresh labels and visibility.
		if (fragment.actionPopup == null) {
			LayoutInflater layoutInflater = (LayoutInflater) fragment
					.getActivity().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);

			View copyMenuView = layoutInflater.inflate(
					R.layout.sdc_main_copymenu_view, null, false);

			copyMenuView.findViewById(R.id.menu_copy).setOnClickListener(
					fragment.pasteMenuListener);
			copyMenuView.findViewById(R.id.menu_cut).setOnClickListener(
					fragment.pasteMenuListener);
			copyMenuView.findViewById(R.id.menu_delete).setOnClickListener(
					fragment.pasteMenuListener);
			copyMenuView.findViewById(R.id.menu_cancel).setOnClickListener(
					fragment.pasteMenuListener);
			copyMenuView.findViewById(R.id.menu_directPush).setOnClickListener(
					fragment.pasteMenuListener);
			int height = fragment.getResources().getDimensionPixelSize(
					R.dimen.abc_action_button_min_height_material);
			fragment.actionPopup = new PopupWindow(copyMenuView,
					ViewGroup.LayoutParams.MATCH_PARENT, height, false);
		}
		// Each label gets the selection count appended, e.g. three selected items add " (3)".
		String suffix = " (" + fragment.getSelectedList().size() + ")";

		TextView c_tv = (TextView) fragment.actionPopup.getContentView()
				.findViewById(R.id.menu_copyTxt);
		String name = fragment.getResources().getString(R.string.menu_copyTxt)
				+ suffix;
		c_tv.setText(name);

		TextView cut_tv = (TextView) fragment.actionPopup.getContentView()
				.findViewById(R.id.menu_cutTxt);
		String cut = fragment.getResources().getString(R.string.menuCutTxt)
				+ suffix;
		cut_tv.setText(cut);

		TextView d_tv = (TextView) fragment.actionPopup.getContentView()
				.findViewById(R.id.menu_deleteTxt);
		String delete = fragment.getResources().getString(R.string.menuDeleteTxt) + suffix;
		d_tv.setText(delete);

		TextView push_tv = (TextView) fragment.actionPopup.getContentView()
				.findViewById(R.id.menu_pushTxt);
		String push = fragment.getResources().getString(R.string.menuPushTxt) + suffix;
		push_tv.setText(push);

		RelativeLayout copyMenu = (RelativeLayout) fragment.actionPopup
				.getContentView().findViewById(R.id.menu_cut);
		RelativeLayout pasteMenu = (RelativeLayout) fragment.actionPopup
				.getContentView().findViewById(R.id.menu_delete);
		// In view mode 2 the cut and delete rows are hidden; other modes show them again, since
		// the cached popup keeps its last state.
		if (fragment.getViewMode() == 2) {
			if (copyMenu.getVisibility() == View.VISIBLE)
				copyMenu.setVisibility(View.GONE);
			if (pasteMenu.getVisibility() == View.VISIBLE)
				pasteMenu.setVisibility(View.GONE);
		} else {
			if (copyMenu.getVisibility() == View.GONE)
				copyMenu.setVisibility(View.VISIBLE);
			if (pasteMenu.getVisibility() == View.GONE)
				pasteMenu.setVisibility(View.VISIBLE);
		}
		if (!fragment.actionPopup.isShowing()) {
			fragment.actionPopup.setOutsideTouchable(false);
			fragment.actionPopup.showAtLocation((View) fragment.getActivity()
					.findViewById(R.id.id_indicator_one), Gravity.BOTTOM, 0, 0);
		}
		// Closing the paste popup leaves only the operation menu on screen.
		if (fragment.pastePopup != null && fragment.pastePopup.isShowing()) {
			fragment.pastePopup.dismiss();
		}
	}

	@Override
	public int getCount() {
		return dataSet.items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position rather than the FileItem; callers index dataSet.items themselves.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, final View convertView, ViewGroup parent) {
		// Positions past the end yield null instead of throwing.
		if (position >= dataSet.items.size())
			return null;
		View itemView = convertView;
		ItemViewHolder viewHolder;
		FileItem item = dataSet.items.get(position);
		View rowView = null;
		if (itemView == null) { // no view to reuse
			// Only view mode 2 inflates against the parent so its layout params apply; otherwise
			// the row is inflated with no root.
			if (viewMode == 2)
				rowView = inflater.inflate(getLayoutId(), parent, false);
			else
				rowView = inflater.inflate(getLayoutId(), null, false);
			viewHolder = new ItemViewHolder(this, rowView);
		} else { // reuse given view
			// The ItemViewHolder constructor stored the holder as this view's tag.
			viewHolder = (ItemViewHolder) convertView.getTag();
			rowView = itemView;
		}

		bindViewHolder(viewHolder, item, position);

		Drawable icon = getIcon(item);
		ImageView iconView;
		iconView = viewHolder.getIconView(getIconViewId());
		if (icon != null) {
			// Cancelling any pending load stops a thumbnail started for this recycled view's
			// previous item from replacing the icon later.
			ImageLoader.getInstance().cancelDisplayTask(iconView);
			iconView.setImageDrawable(icon);
		} else
			loadThumbnail(item, iconView);

		onBindExtras(rowView);

		return rowView;
	}

}
