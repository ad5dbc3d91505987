/*
 * Drives a file list: getView inflates or reuses a row, hands it to bindViewHolder for the name,
 * size, date and checkbox, then sets either a shared type icon or, when getFileIcon returns null,
 * starts an asynchronous thumbnail load. The icons are static and are filled by the first instance
 * whose resources are non-null, so every adapter shares them. Checkbox clicks edit the fragment's
 * selectedPositions and each FileItem's selected flag. They then refresh the fragment's adapter
 * and show or dismiss the copy menu popup, which is built lazily and kept on the fragment.
 * FileItem holds per-file data and fills size and dates from the file system on demand.
 */
package com.norletor.filemanager.filedialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valsadex.sdc.ui.PhoneFragment;
import com.valsadex.softdatacable.R;
import com.norletor.filemanager.filedialog.util.FileUtils;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Binds FileBrowseState items to list rows. Icons and colors are static, so every adapter
 * instance shares them.
 */
public class FileAdapter extends BaseAdapter {
	/**
	 * Shared icon caches filled by loadIcons. They stay null until the first adapter is
	 * constructed, so before then getIconByType returns null for every type.
	 */
	public static Drawable folderIcon = null;
	public static Drawable folderReceivedIcon = null;

	public static Drawable searchIcon = null;
	public static Drawable txtIcon = null;
	public static Drawable htmIcon = null;
	public static Drawable movieIcon = null;
	public static Drawable musicIcon = null;
	public static Drawable photoIcon = null;
	public static Drawable robotIcon = null;
	public static Drawable zipIcon = null;
	public static Drawable unknownIcon = null;
	public static Drawable pdfIcon = null;
	public static Drawable pptIcon = null;
	public static Drawable docIcon = null;
	public static Drawable xlsIcon = null;
	
	/**
	 * Overlay that loadThumbnail paints centred on video thumbnails; loadIcons sets it alongside
	 * the icons.
	 */
	public static Bitmap videoBitmap= null;
	
	/**
	 * Read by getCount and getView. The constructor replaces a null argument with an empty state
	 * rooted at the fragment's rootPath.
	 */
	protected FileBrowseState listModel;
	
	/**
	 * Set by the constructor; each instance uses the fragment it was constructed with.
	 */
	protected PhoneFragment fragment = null;
	
	/**
	 * Only the value 2 changes behaviour: getView then inflates rows against the parent, so the
	 * layout's root params are kept. Any other value inflates with a null parent.
	 */
	protected int viewMode;

	protected Resources resources = null;

	/**
	 * Built in the constructor. It shows the loading drawable while loading, for empty URIs and on
	 * failure, caches in memory and decodes to RGB_565.
	 */
	protected DisplayImageOptions imageOptions = null;

	protected PackageManager packageManager = null;
	
	/**
	 * Static, so each constructor call overwrites these colours for all instances with values from
	 * its own fragment's resources.
	 */
	protected static int greyColor = Color.BLACK;
	protected static int selectedColor = Color.GREEN;

	protected LayoutInflater inflater = null;

	/**
	 * Maps a type code to a shared icon. Codes without a case, such as 9 and 15, fall to
	 * unknownIcon.
	 */
	public static final Drawable getIconByType(int type) {
		Drawable icon;
		switch (type) {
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
		case 10:
			icon = searchIcon;
			break;
		case 16:
			icon = folderReceivedIcon;
			break;
			default:
			icon = unknownIcon;
		}

		return icon;

	}

	/**
	 * Parses the archive with no flags and points sourceDir and publicSourceDir at the file,
	 * because loadIcon resolves an uninstalled package's resources through those paths. Returns
	 * null when the archive cannot be parsed; getFileIcon then uses the type icon.
	 */
	private Drawable loadApkIcon(String file) {
		Drawable icon = null;
		PackageInfo info = packageManager.getPackageArchiveInfo(file, 0);
		if (info != null) {
			ApplicationInfo appInfo = info.applicationInfo;
			appInfo.sourceDir = file;
			appInfo.publicSourceDir = file;
			icon = appInfo.loadIcon(packageManager);
		}
		return icon;
	}

	/**
	 * Runs its body only once per process, because the folderIcon null check stops later adapters
	 * from reloading, and only when resources is set. The cast for videoBitmap throws
	 * ClassCastException if filetype_video is not a BitmapDrawable.
	 */
	private void loadIcons() {
		if (resources != null && folderIcon == null) {
			folderIcon = resources.getDrawable(R.drawable.folder_new);
			folderReceivedIcon= resources.getDrawable(R.drawable.folder_sdc_received);;
			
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
			videoBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.filetype_video)).getBitmap();
		}
	}

	/**
	 * Needs a fragment attached to an activity, because getActivity() supplies the package manager
	 * and the inflater. The colours refresh on every construction, while loadIcons only loads
	 * icons the first time.
	 */
	public FileAdapter(PhoneFragment fragment, FileBrowseState dirListModel,
			int viewMode) {
		this.fragment = fragment;
		this.listModel = dirListModel;
		if (this.listModel == null) {
			this.listModel = new FileBrowseState(new ArrayList<FileItem>(),
					null, fragment.rootPath);
		}
		resources = fragment.getResources();
		packageManager = fragment.getActivity()
				.getPackageManager();
		this.inflater = LayoutInflater.from(fragment
				.getActivity());
		this.viewMode = viewMode;
		greyColor = fragment.getResources().getColor(R.color.grey_5);
		selectedColor = fragment.getResources().getColor(R.color.btnSelected);
		loadIcons();
		DisplayImageOptions.Builder defaultOptions = new DisplayImageOptions.Builder().showImageOnLoading(
				R.drawable.avatar_image_loading).showImageForEmptyUri(
				R.drawable.avatar_image_loading).showImageOnFail(
				R.drawable.avatar_image_loading).considerExifParams(true).cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565);
		this.imageOptions = defaultOptions.build();
	}

	/**
	 * Hook called at the end of each getView with the bound row; it does nothing here, so
	 * subclasses can adjust rows.
	 */
	protected void onViewCreated(View view) {

	}

	public int getIconViewId() {
		return R.id.fileicon;
	}

	/**
	 * Returns null for types 4, 6 and 15 so that getView falls through to loadThumbnail. Type 7
	 * tries the archive's own icon first. The case 10 branch gives the same result as the default.
	 */
	public Drawable getFileIcon(FileItem item) {
		Drawable icon = null;

		switch (item.type) {
		case 7: {
			icon = loadApkIcon(item.path);
			if (icon == null) {
				icon = getIconByType(item.type);
			}
		}
			break;
		// thumbnails for these types are loaded asynchronously
		case 15:
		case 4:
		case 6:
			break;
		case 10:
			icon = getIconByType(item.type);
			break;
		default: {
			icon = getIconByType(item.type);
		}
		}

		return icon;
	}

	public void setListView(AbsListView listView) {
		this.listView = listView;
	}

	@Override
	public int getCount() {
		return listModel.items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position boxed as an Integer, not the FileItem; the item itself is in
		// listModel.items.
		return position;
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	protected void loadThumbnail(FileItem item, ImageView view) {
		String uri = null;
		if (item.type == 15) {
			uri = "appicon://" + item.getPackageName();
		} else {
			uri = "file://" + item.path;
		}
		if (item.type == 4) {
			ImageLoader.getInstance().displayImage(uri, view, imageOptions,
					new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri,
								View loadedView, Bitmap loadedImage) {
							try {
								// A null bitmap shows movieIcon. Any exception while drawing is
								// swallowed, which leaves whatever the loader already displayed.
								if (loadedImage == null) {
									((ImageView) loadedView)
											.setImageDrawable(movieIcon);
								} else {
									// The copy is made mutable because Canvas needs a mutable
									// bitmap, and the decoded one may sit in the memory cache
									// where drawing on it would alter the cached image.
									Bitmap newBitmap = loadedImage.copy(
											loadedImage.getConfig(), true);
									if (newBitmap != null) {
										Canvas canvas = new Canvas(newBitmap);
										int width = canvas.getWidth();
										int height = canvas.getHeight();
										int bitmapWidth = videoBitmap
												.getWidth();
										int bitmapHeight = videoBitmap
												.getHeight();
										// Centres the overlay. Example: a 320x240 frame with a
										// 64x64 overlay gives left (320-64)/2 = 128 and top
										// (240-64)/2 = 88.
										int left = (width - bitmapWidth) / 2;
										int top = (height - bitmapHeight) / 2;
										Paint paint = new Paint();
										canvas.drawBitmap(videoBitmap,
												left, top, paint);
										((ImageView) loadedView)
												.setImageBitmap(newBitmap);
									}
								}
							} catch (Exception ex) {
							}
						}
					});
		} else {
			ImageLoader.getInstance().displayImage(uri, view, imageOptions);
		}
	}

	/**
	 * Fills the text, name and checkbox state for one row. Rows are recycled, so each branch sets
	 * text, even empty text, to clear what the previous item left. Does nothing when the item has
	 * no name, which leaves the reused row's old content.
	 */
	protected void bindViewHolder(final ViewHolder holder, final FileItem item, final int position) {
		if (item.getName() != null) {
			String msg = null;
			boolean hasRootPath = false;
			// hasRootPath becomes true only for an item whose name equals its path and also
			// matches an entry in fragment.selectedPaths. Such items are shown as storage roots
			// with space figures and a storage label. The loop has no break and scans the whole
			// list.
			for (int i = 0; i < fragment.selectedPaths.size(); i++) {
				if (item.getName().equals(item.getPath())) {
					if (item.getName().equals(
							fragment.selectedPaths.get(i))) {
						hasRootPath = true;
					}
				}
			}
			final TextView sizeView = holder.getSizeView();
			
			// When storage info is off, every row gets an empty size text.
			if (fragment.isStorageInfoVisible()) {
				if (!item.directory) {
					msg = item.getSizeText();
					sizeView.setText(msg);
				} else {
					// Type 10 directories are told apart by name: the parentDirTxt name shows the
					// parentDir text, and any other name shows the ignoreSearchResult text.
					if (item.getType() == 10) {
						if (item.getName()
								.equals(fragment.getResources().getString(
										R.string.parentDirTxt))) {
							msg = fragment.getString(R.string.parentDir);
						} else {
							msg = fragment
									.getString(R.string.ignoreSearchResult);
						}
						sizeView.setText(msg);
					} else {
						if (hasRootPath) {
							File sd = new File(item.getPath());
							// A root inside the app's own Android/data directory shows only its
							// free space plus the free label. Other roots show free space and
							// total space joined by a slash.
							if (sd.getAbsolutePath()
									.contains("/Android/data/com.valsadex.softdatacable")) {
								msg = FileUtils.formatSize(sd
										.getFreeSpace())
										+ " "
										+ fragment
												.getResources()
												.getString(
														R.string.freeTxt);

							} else {
								msg = FileUtils.formatSize(sd
										.getFreeSpace())
										+ "/"
										+ FileUtils.formatSize(sd
												.getTotalSpace());
							}
							sizeView.setText(msg);
						} else {
							msg = "";
							sizeView.setText(msg);
						}
					}
				}
			} else {
				msg = "";
				sizeView.setText(msg);
			}
			
			final TextView dateView = holder.getDateView();
			// Dates appear only in selection mode. There a type 10 row shows the select-all label
			// instead, or nothing when the fragment holds at most one item.
			if(fragment.isSelectionMode()) {
				if (item.getType() == 10) {
					if (fragment.getItems().size() <= 1) {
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
			
	
			// Storage roots are labelled by comparing canonical paths, so a symlinked path to
			// external storage still matches the device storage label. Any failure while resolving
			// falls back to the external SD label.
			if (hasRootPath) {
				try {
					String deviceCanonicalName = Environment
							.getExternalStorageDirectory()
							.getCanonicalPath();
					File sd = new File(item.getName());
					String receivedCanonicalName = sd
							.getCanonicalPath();
					if (receivedCanonicalName != null
							&& receivedCanonicalName
									.equals(deviceCanonicalName)) {
						holder.getNameView().setText(
								fragment.getResources().getString(
										R.string.deviceStorageTxt));
					} else {
						if (receivedCanonicalName
								.contains("/Android/data/com.valsadex.softdatacable")) {

							holder.getNameView().setText(
									fragment.getResources()
											.getString(
													R.string.externalSdWriteTxt));
						} else {
							holder.getNameView().setText(
									fragment.getResources().getString(
											R.string.externalSdTxt));
						}
					}
				} catch (Exception ex) {
					holder.getNameView().setText(
							fragment.getResources().getString(
									R.string.externalSdTxt));
				}
			} else {
				holder.getNameView().setText(item.name);
			}

			CheckBox checkBox = holder
					.getCheckBox(getCheckBoxId());
			// Hides the checkbox of a type 10 row when the fragment holds at most one item, the
			// same rule the date view uses.
			if (item.getType() == 10) {
				if (fragment.getItems().size() <= 1) {
					checkBox.setVisibility(View.GONE);
				} else {
					checkBox.setVisibility(View.VISIBLE);
				}
			} else {
				checkBox.setVisibility(View.VISIBLE);
			}
			// Set before the listener is attached. setChecked does not fire an OnClickListener, so
			// binding a row never changes the selection.
			checkBox.setChecked(item.isSelected());

			// A new listener on each bind captures this item and position, replacing the one left
			// from the row's previous use.
			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox checkBox = (CheckBox) v;
					item.setSelected(checkBox.isChecked());

					if (checkBox.isChecked()) {
						// Checking a type 10 row selects every non-type-10 item not yet in
						// selectedPositions. Example: for types [10, file, file] with position 1
						// already selected, only position 2 is added and flagged.
						if (item.getType() == 10) {
							for (int i = 0; i < fragment.getItems().size(); i++) {
								if (fragment.getSelectedPositions().contains(i)) {
									// item is selected
									continue;
								}
								FileItem subItem = fragment.getItems().get(i);
								if (subItem.getType() == 10) {
									continue;
								}
								fragment.getSelectedPositions().add(i);
								fragment.getItems().get(i)
										.setSelected(true);
							}
							fragment.adapter.notifyDataSetChanged();
						} else {
							if (!fragment.getSelectedPositions()
									.contains(position)) {
								fragment.getSelectedPositions().add(
										position);
								fragment.adapter.notifyDataSetChanged();
							}
						}
						showCopyMenu();

					} else {
						// Unchecking a type 10 row clears every selected position and flag.
						// remove(Integer.valueOf) removes by value, whereas remove(int) would
						// remove by index.
						if (item.getType() == 10) {
							for (int i = 0; i < fragment.getItems().size(); i++) {
								if (fragment.getSelectedPositions().contains(i)) {
									fragment.getSelectedPositions()
											.remove(Integer.valueOf(i));
									fragment.getItems().get(i)
											.setSelected(false);
								}
							}
							fragment.adapter.notifyDataSetChanged();
						} else {
							if (fragment.getSelectedPositions().contains(
									position)) {
								fragment.getSelectedPositions().remove(
										Integer.valueOf(position));
								fragment.adapter.notifyDataSetChanged();
							}
						}
						// While anything stays selected, the popup labels are refreshed with the
						// new count; otherwise the popup is dismissed if it is showing.
						if (fragment.getSelectedPositions().size() > 0) {
							showCopyMenu();
						} else {
							if (fragment.copyMenuWindow != null
									&& fragment.copyMenuWindow
											.isShowing()) {
								fragment.copyMenuWindow.dismiss();
							}
						}
					}
				}
			});
		}
	}

	public void setListModel(FileBrowseState listModel) {
		this.listModel = listModel;
	}

	public void setPath(String path) {
		// Changes the path of the current model in place, so any other holder of the same
		// FileBrowseState sees the change.
		this.listModel.path = path;
	}

	public int getFileNameViewId() {
		return R.id.filename;
	}

	protected AbsListView listView = null;

	/**
	 * Its constructor stores it as the row's tag, so getView can recover it from convertView. Each
	 * view is looked up once and then cached, so the id given to getIconView or getCheckBox counts
	 * only on the first call.
	 */
	protected class ViewHolder {
		private ImageView iconView = null;
		private TextView nameView = null;
		private TextView sizeView = null;
		private TextView dateView = null;
		private CheckBox checkBox = null;
		private View itemView = null;

		ViewHolder(View view) {
			this.itemView = view;
			this.itemView.setTag(this);
		}

		public final ImageView getIconView(int id) {
			if (iconView == null) {
				iconView = (ImageView) this.itemView.findViewById(id);
			}
			return iconView;
		}

		public final TextView getNameView() {
			if (nameView == null) {
				nameView = (TextView) this.itemView
						.findViewById(getFileNameViewId());
			}
			return nameView;
		}

		public final CheckBox getCheckBox(int id) {
			if (checkBox == null) {
				checkBox = (CheckBox) this.itemView.findViewById(id);
			}
			return checkBox;
		}

		public final TextView getSizeView() {
			if (sizeView == null) {
				sizeView = (TextView) this.itemView
						.findViewById(R.id.filesize);
			}
			return sizeView;
		}
		
		public final TextView getDateView() {
			if (dateView == null) {
				dateView = (TextView) this.itemView
						.findViewById(R.id.filedate);
			}
			return dateView;
		}
	}

	public int getLayoutId() {
		return R.layout.fileitem;
	}

	public int getCheckBoxId() {
		return R.id.fileitem_checkBox;
	}

	/**
	 * Creates the popup once per fragment, caches it in fragment.copyMenuWindow and wires all five
	 * entries to fragment.menuClickListener. Each call rewrites four labels with the current
	 * count; with 3 selected, " (3)" is appended. Operation mode 2 hides cut and delete, and other
	 * modes restore them. The window is shown only if it is not already showing, and any open
	 * fragment.dialogWindow is dismissed afterwards.
	 */
	@SuppressLint({ "InflateParams", "NewApi" })
	public void showCopyMenu() {
		if (fragment.copyMenuWindow == null) {
			LayoutInflater inflater = (LayoutInflater) fragment.getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.sdc_main_copymenu_view,
					null, false);

			view.findViewById(R.id.menu_copy).setOnClickListener(
					fragment.menuClickListener);
			view.findViewById(R.id.menu_cut).setOnClickListener(
					fragment.menuClickListener);
			view.findViewById(R.id.menu_delete).setOnClickListener(
					fragment.menuClickListener);
			view.findViewById(R.id.menu_cancel).setOnClickListener(
					fragment.menuClickListener);
			view.findViewById(R.id.menu_directPush).setOnClickListener(
					fragment.menuClickListener);
			
			// The popup spans the full width and is as tall as the action button minimum height
			// from resources.
			int	attachbounds = fragment.getResources()
					.getDimensionPixelSize(
							R.dimen.abc_action_button_min_height_material);
			fragment.copyMenuWindow = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT,
					attachbounds, false);
		}
		String size = null;
		size = " (" + fragment.getSelectedPositions().size() + ")";

		((TextView) fragment.copyMenuWindow.getContentView().findViewById(
				R.id.menu_copyTxt)).setText(fragment.getResources()
				.getString(R.string.menu_copyTxt) + size);
		((TextView) fragment.copyMenuWindow.getContentView().findViewById(
				R.id.menu_cutTxt)).setText(fragment.getResources().getString(
				R.string.menuCutTxt)
				+ size);
		((TextView) fragment.copyMenuWindow.getContentView().findViewById(
				R.id.menu_deleteTxt)).setText(fragment.getResources()
				.getString(R.string.menuDeleteTxt) + size);

		((TextView) fragment.copyMenuWindow.getContentView().findViewById(
				R.id.menu_pushTxt)).setText(fragment.getResources()
				.getString(R.string.menuPushTxt) + size);



		RelativeLayout cutView = (RelativeLayout) fragment.copyMenuWindow
				.getContentView().findViewById(R.id.menu_cut);
		RelativeLayout deleteView = (RelativeLayout) fragment.copyMenuWindow
				.getContentView().findViewById(R.id.menu_delete);

		if (fragment.getOperationMode() == 2) {
			if (cutView.getVisibility() == View.VISIBLE) {
				cutView.setVisibility(View.GONE);
			}
			if (deleteView.getVisibility() == View.VISIBLE) {
				deleteView.setVisibility(View.GONE);
			}
		} else {
			if (cutView.getVisibility() == View.GONE) {
				cutView.setVisibility(View.VISIBLE);
			}
			if (deleteView.getVisibility() == View.GONE) {
				deleteView.setVisibility(View.VISIBLE);
			}
		}

		if (!fragment.copyMenuWindow.isShowing()) {
			fragment.copyMenuWindow.setOutsideTouchable(false);
			// From API 22 the window is attached in the decor, so it is laid out within the
			// decor's bounds. Earlier versions raise it by the decor height minus the visible
			// frame bottom; for example, a 1920 decor with visible bottom 1776 gives a y offset of
			// 144.
			if (Build.VERSION.SDK_INT >= 22) {
				fragment.copyMenuWindow.setAttachedInDecor(true);
				fragment.copyMenuWindow.showAtLocation(fragment.getActivity().
						findViewById(R.id.id_indicator_one),
						Gravity.BOTTOM, 0,0);
			} else {
				Rect rect= new Rect();
				fragment.getActivity().getWindow()
						.getDecorView()
						.getWindowVisibleDisplayFrame(rect);
				int height = fragment.getActivity().getWindow()
						.getDecorView().getHeight();
	
				fragment.copyMenuWindow.showAtLocation(fragment.getActivity().
						findViewById(R.id.id_indicator_one), Gravity.BOTTOM, 0, height
						- rect.bottom);
			}
		}
		if(fragment.dialogWindow != null && fragment.dialogWindow.isShowing()){
			fragment.dialogWindow.dismiss();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		// Returns null for a position past the end of the list.
		if (position >= listModel.items.size()) {
			return null;
		}
		final FileItem item = listModel.items.get(position);
		View currentView = null;
		ViewHolder viewHolder = null;
		// A recycled convertView must come from this adapter, because its tag is cast to
		// ViewHolder.
		if (convertView == null) {
			if(viewMode == 2) {
				currentView = inflater.inflate(getLayoutId(), viewGroup, false);
			} else {
				currentView = inflater.inflate(getLayoutId(), null, false);
			}
			
			viewHolder = new ViewHolder(currentView);
		} else {
			currentView = convertView;
			viewHolder = (ViewHolder) convertView.getTag();
		}
		bindViewHolder(viewHolder, item, position);
		// The icon is set after binding. When getFileIcon returns null, the loader fills the view
		// asynchronously.
		Drawable icon = getFileIcon(item);
		ImageView iconView = viewHolder.getIconView(getIconViewId());
		if (icon != null) {
			iconView.setImageDrawable(icon);
		} else {
			loadThumbnail(item, iconView);
		}
		onViewCreated(currentView);
		return currentView;
	}

	/**
	 * Holds one entry's display data; size, lastModified and the cached texts are filled from the
	 * file at path when first needed. Natural order puts directories before files, then sorts by
	 * name.
	 */
	public static class FileItem implements Comparable {

		String name = null;
		String sizeText = null;
		public long size = 0;
		public long lastModified = 0;
		String path = null;
		int type;

		String dateText = null;

		String packageName = null;

		public boolean directory = false;
		boolean selected = false;

		private View view = null;

		/**
		 * Reads name, size text and type from the file. The extension after the last dot is
		 * lower-cased in the default locale, and a name with no dot passes a null extension to
		 * getFileType.
		 */
		public FileItem(String path) {
			File file = new File(path);
			name = file.getName();
			sizeText = FileUtils.formatSize(file.length());
			String extension = null;
			int pos = name.lastIndexOf('.');
			if (pos != -1) {
				extension = name.substring(pos + 1).toLowerCase(
						Locale.getDefault());
			}
			type = PhoneFragment.getFileType(extension, file);
			this.path = path;
			this.directory = file.isDirectory();
		}

		/**
		 * Directories come before files. Within the same kind, names compare case-sensitively
		 * through String.compareTo, so "Zeta" sorts before "alpha" because 'Z' (90) is less than
		 * 'a' (97).
		 */
		public int compareWith(FileItem arg1) {
			int result = 0;
			if (arg1.directory) {
				if (directory) {
					result = name.compareTo(arg1.name);
				} else {
					result = 1;
				}
			} else {
				if (directory) {
					result = -1;
				} else {
					result = name.compareTo(arg1.name);
				}
			}
			return result;
		}

		public FileItem(String name, String path, int type, String sizeText,
				boolean directory) {
			this.name = name;
			this.sizeText = sizeText;
			this.type = type;
			this.path = path;
			this.directory = directory;
			loadFileInfo(path);
		}

		/**
		 * Keeps the given size and date without touching the file. sizeText stays null, so
		 * getSizeText formats it on its first call.
		 */
		public FileItem(String name, String path, int type, long size,
				long lastModified, boolean directory) {
			this.name = name;
			this.size = size;
			this.lastModified = lastModified;
			this.type = type;
			this.path = path;
			this.directory = directory;
		}

		public FileItem(String name, String path, int type, long size,
				long lastModified, boolean directory, Drawable icon,
				String packageName) {
			this.name = name;
			this.size = size;
			this.lastModified = lastModified;
			this.type = type;
			this.path = path;
			this.directory = directory;
			// The package name is what loadThumbnail uses to build the appicon URI for type 15.
			this.packageName = packageName;
		}

		/**
		 * A missing file gives length 0 and lastModified 0. Type 10 instead gets now plus one day,
		 * 1000*60*60*24 = 86,400,000 ms.
		 */
		private void loadFileInfo(String path) {
			File file = new File(path);
			this.size = file.length();
			if (getType() == 10) {
				this.lastModified = System.currentTimeMillis() + 1000 * 60 * 60 * 24;
			} else {
				this.lastModified = file.lastModified();
			}
		}

		public final String getName() {
			return name;
		}

		public final void setSelected(boolean selected) {
			this.selected = selected;
		}

		public final String getPath() {

			return path;
		}

		public final String getPackageName() {
			return packageName;
		}

		@Override
		public int compareTo(Object arg0) {
			FileItem dir = (FileItem) arg0;
			return compareWith(dir);
		}

		public final boolean isSelected() {
			return selected;
		}

		/**
		 * Fills sizeText and dateText together on the first call. A size of 0 first rereads the
		 * file, so a value given as 0 is replaced by the file's real length.
		 */
		public final String getSizeText() {
			if (sizeText == null) {
				if (size == 0) {
					loadFileInfo(path);
				}
				sizeText = FileUtils.formatSizeUnit(size, true);
				dateText = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT,
						Locale.getDefault()).format(new java.sql.Date(lastModified));
			}
			return sizeText;
		}

		/**
		 * Mirrors getSizeText, but rereads only when lastModified is 0; the date uses a medium
		 * date and a short time in the default locale.
		 */
		public final String getDateText() {
			if (dateText == null) {
				if (lastModified == 0) {
					loadFileInfo(path);
				}
				sizeText = FileUtils.formatSizeUnit(size, true);
				dateText = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT,
						Locale.getDefault()).format(new java.sql.Date(lastModified));
			}
			return dateText;
		}

		public final long getSize() {
			// A size of zero counts as not loaded, so each call for an empty or missing file reads
			// the disk again.
			if (size == 0) {
				loadFileInfo(path);
			}
			return size;
		}

		public final long getLastModified() {
			if (lastModified == 0) {
				loadFileInfo(path);
			}
			return lastModified;
		}

		public final boolean isDirectory() {
			return directory;
		}
		
		public final int getType() {
			return type;
		}
	
	}
}
