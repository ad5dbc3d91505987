package com.valsadex.sdc.multi_image_selector;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valsadex.sdc.multi_image_selector.model.Image;
import com.valsadex.sdc.multi_image_selector.model.ImageFolder;
import com.valsadex.sdc.multi_image_selector.util.ImageFileCreator;
import com.valsadex.softdatacable.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the device's images (MediaStore), newest first, with an optional camera tile in front.
 * Mode 0 (single): a tap chooses the image. Mode 1 (multi): the check box selects up to the
 * maximum count and a tap on the image previews it. The footer filters by folder and previews
 * the selection. Arguments: max_select_count, select_count_mode, show_camera, default_result.
 */
public class ImageGridFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /** What the grid reports to its activity. */
    public interface Callback {
        void previewAll();

        void onPhotoTaken(File file);

        void onImageSelected(String path);

        void onImageDeselected(String path);

        void onSingleImageChosen(String path);
    }

    private static final int LOADER_ALL = 0;
    private static final int REQUEST_CAMERA = 100;

    private static final String[] IMAGE_PROJECTION = {
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED };

    private Callback callback;
    private int maxCount;
    private int mode;
    private boolean showCamera;
    private ArrayList<String> selected = new ArrayList<String>();

    private final List<Image> allImages = new ArrayList<Image>();
    private final List<ImageFolder> folders = new ArrayList<ImageFolder>();
    private List<Image> shownImages = allImages;

    private GridView gridView;
    private TextView folderText;
    private ImageAdapter adapter;
    private DisplayImageOptions options;
    private File cameraFile;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callback = (Callback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ImageGridFragment.Callback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.multiimage_fragment_grid, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        maxCount = args.getInt("max_select_count", 9);
        mode = args.getInt("select_count_mode", 1);
        showCamera = args.getBoolean("show_camera", true);
        ArrayList<String> defaults = args.getStringArrayList("default_result");
        if (mode == 1 && defaults != null) {
            selected = new ArrayList<String>(defaults);
        }
        options = new DisplayImageOptions.Builder().cacheInMemory(true).considerExifParams(true).build();

        gridView = (GridView) view.findViewById(R.id.multiimage_grid);
        adapter = new ImageAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (showCamera && position == 0) {
                    openCamera();
                    return;
                }
                Image image = (Image) adapter.getItem(position);
                callback.onSingleImageChosen(image.path);
            }
        });

        folderText = (TextView) view.findViewById(R.id.multiimage_folder);
        folderText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFolderMenu(v);
            }
        });
        View preview = view.findViewById(R.id.multiimage_preview);
        preview.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.previewAll();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(LOADER_ALL, null, this);
    }

    private void toggle(String path) {
        if (selected.contains(path)) {
            selected.remove(path);
            callback.onImageDeselected(path);
        } else if (selected.size() >= maxCount) {
            Toast.makeText(getActivity(), getString(R.string.multiimage_max_reached, maxCount),
                    Toast.LENGTH_SHORT).show();
        } else {
            selected.add(path);
            callback.onImageSelected(path);
        }
        adapter.notifyDataSetChanged();
    }

    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
            Toast.makeText(getActivity(), R.string.multiimage_no_camera, Toast.LENGTH_SHORT).show();
            return;
        }
        cameraFile = ImageFileCreator.createImageFile(getActivity());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                if (cameraFile != null) {
                    callback.onPhotoTaken(cameraFile);
                }
            } else if (cameraFile != null && cameraFile.exists()) {
                cameraFile.delete();
            }
        }
    }

    private void showFolderMenu(View anchor) {
        PopupMenu menu = new PopupMenu(getActivity(), anchor);
        menu.getMenu().add(Menu.NONE, 0, 0, R.string.multiimage_all_folders);
        for (int i = 0; i < folders.size(); i++) {
            ImageFolder folder = folders.get(i);
            menu.getMenu().add(Menu.NONE, i + 1, i + 1, folder.name + " (" + folder.images.size() + ")");
        }
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int index = item.getItemId();
                if (index == 0) {
                    shownImages = allImages;
                    folderText.setText(R.string.multiimage_all_folders);
                } else {
                    ImageFolder folder = folders.get(index - 1);
                    shownImages = folder.images;
                    folderText.setText(folder.name);
                }
                adapter.notifyDataSetChanged();
                gridView.setSelection(0);
                return true;
            }
        });
        menu.show();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                IMAGE_PROJECTION, null, null, IMAGE_PROJECTION[2] + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        allImages.clear();
        folders.clear();
        if (data != null && data.moveToFirst()) {
            do {
                String path = data.getString(data.getColumnIndexOrThrow(IMAGE_PROJECTION[0]));
                String name = data.getString(data.getColumnIndexOrThrow(IMAGE_PROJECTION[1]));
                long dateAdded = data.getLong(data.getColumnIndexOrThrow(IMAGE_PROJECTION[2]));
                if (path == null) {
                    continue;
                }
                Image image = new Image(path, name, dateAdded);
                allImages.add(image);
                File parent = new File(path).getParentFile();
                if (parent != null) {
                    ImageFolder folder = new ImageFolder();
                    folder.name = parent.getName();
                    folder.path = parent.getAbsolutePath();
                    int index = folders.indexOf(folder);
                    if (index < 0) {
                        folder.cover = image;
                        folder.images = new ArrayList<Image>();
                        folders.add(folder);
                    } else {
                        folder = folders.get(index);
                    }
                    folder.images.add(image);
                }
            } while (data.moveToNext());
        }
        shownImages = allImages;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private class ImageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return shownImages.size() + (showCamera ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            if (showCamera) {
                return position == 0 ? null : shownImages.get(position - 1);
            }
            return shownImages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.multiimage_grid_item, parent, false);
            }
            ImageView imageView = (ImageView) convertView.findViewById(R.id.multiimage_item_image);
            TextView cameraView = (TextView) convertView.findViewById(R.id.multiimage_item_camera);
            CheckBox check = (CheckBox) convertView.findViewById(R.id.multiimage_item_check);
            final Image image = (Image) getItem(position);
            if (image == null) {
                cameraView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                check.setVisibility(View.GONE);
                return convertView;
            }
            cameraView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage("file://" + image.path, imageView, options);
            if (mode == 1) {
                check.setVisibility(View.VISIBLE);
                check.setOnCheckedChangeListener(null);
                check.setChecked(selected.contains(image.path));
                check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggle(image.path);
                    }
                });
            } else {
                check.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
}
