/*
 * Hosts an image grid fragment and collects the image paths it reports as picked, then returns
 * them to the caller as a string list extra under the "fileaddr" key. onCreate reads the maximum
 * count, the selection mode and the camera flag from the starting intent, seeds the list from
 * "default_list" in multi mode, and hands all of these to the fragment. The fragment's callbacks
 * then add or remove paths and refresh the done bar, and a click on that bar returns the list. A
 * taken photo or a single-mode pick returns at once, while previews open A2AimageActivity and
 * leave this screen open.
 */
package com.valsadex.sdc.multi_image_selector;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valsadex.softdatacable.R;
import com.norletor.anyness.A2AimageActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * 多图选择
 */
public class MultiImageSelectorActivity extends ActionBarActivity implements ImageGridFragment.Callback {

    /**
     * 0 means single selection and 1 means multi selection; it comes from "select_count_mode" and
     * defaults to 1.
     */
    private int selectMode;

    private FrameLayout doneLayout;
    private TextView doneText;

    /**
     * Comes from "max_select_count" with a default of 9; here it only appears in the done bar
     * label and is passed on to the fragment.
     */
    private int maxCount;

    // Selected images
    private ArrayList<String> selectedImages = new ArrayList<>();

    //设置 完成按钮状态
    private void setDoneBarState(int state, String text) {
        // Hiding the bar leaves its text and old listener in place; they are replaced the next
        // time it is shown.
        doneLayout.setVisibility(state);
        if (state == View.VISIBLE) {
            doneText.setText(text);
            // The listener reads selectedImages when clicked, not when set, so it always returns
            // the current list, and a click does nothing while the list is empty.
            doneLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (selectedImages != null && selectedImages.size() > 0) {
                        Intent data = new Intent();
                        data.putStringArrayListExtra(
                                "com.valsadex.softdatacable.fileaddr",
                                selectedImages
                        );
                        setResult(Activity.RESULT_OK, data);
                        finish();
                    }
                }
            });
        }
    }

    @Override
    public void previewAll() {
        if (selectedImages.size() > 0) {
            // A copy of the selection is handed to the preview, which opens at the first image.
            ArrayList<String> all_imgs = new ArrayList<>();
            for (String path : selectedImages) {
                all_imgs.add(path);
            }
            Intent intent = new Intent(MultiImageSelectorActivity.this, A2AimageActivity.class);
            intent.putExtra("current_position", 0);
            intent.putStringArrayListExtra("all_images_url", all_imgs);
            startActivity(intent);
        }

    }

    @Override
    public void onPhotoTaken(File file) {
        if (file != null) {
            Intent data = new Intent();
            // The photo path is appended to any paths already picked, so in multi mode the result
            // holds the earlier picks plus the photo.
            selectedImages.add(file.getAbsolutePath());
            data.putStringArrayListExtra(
                    "com.valsadex.softdatacable.fileaddr",
                    selectedImages
            );
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onImageSelected(String path) {
        // A path already in the list is not added twice; for example, with 2 picked and a max of
        // 9, a new pick makes the label "(3/9) " followed by the done text.
        if (!selectedImages.contains(path)) {
            selectedImages.add(path);
        }
        if (selectedImages.size() > 0) {
            setDoneBarState(View.VISIBLE, "(" + selectedImages.size() + "/" + maxCount + ") " +
                    getResources().getString(R.string.multiimage_done_txt));
        }
    }

    @Override
    public void onImageDeselected(String path) {
        // remove(Object) drops the first matching entry, and since adds skip duplicates that is
        // the only one.
        if (selectedImages.contains(path)) {
            selectedImages.remove(path);
        }
        if (selectedImages.size() > 0) {
            setDoneBarState(View.VISIBLE, "(" + selectedImages.size() + "/" + maxCount + ") " +
                    getResources().getString(R.string.multiimage_done_txt));
        } else {
            // When the last image is deselected, the done bar is hidden.
            setDoneBarState(View.INVISIBLE, "");
        }
    }

    @Override
    public void onSingleImageChosen(String path) {
        // 0 = single selection mode
        if (selectMode == 0) {
            Intent data = new Intent();
            // Clearing first makes the single-mode result hold exactly this one path.
            selectedImages.clear();
            selectedImages.add(path);
            data.putStringArrayListExtra(
                    "com.valsadex.softdatacable.fileaddr",
                    selectedImages
            );
            setResult(Activity.RESULT_OK, data);
            finish();
        } else {
            // In multi mode, choosing one image previews it on its own instead of returning it.
            ArrayList<String> all_imgs = new ArrayList<>();
            all_imgs.add(path);
            Intent intent = new Intent(MultiImageSelectorActivity.this, A2AimageActivity.class);
            intent.putExtra("current_position", 0);
            intent.putStringArrayListExtra("all_images_url", all_imgs);
            startActivity(intent);
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multiimage_activity_default);
        doneLayout = (FrameLayout) findViewById(R.id.image_view_done);
        doneText = (TextView) findViewById(R.id.image_view_done_txt);
        // Window.setStatusBarColor exists only from API 21, which is why the check and the NewApi
        // suppression are needed.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.setStatusBarColor(
                    getResources().getColor(R.color.appPrimaryColorDark));
        }
        setSupportActionBar((Toolbar) findViewById(R.id.image_browser_toolbar));
        getSupportActionBar().setTitle(R.string.ImageTxt);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Get intent
        Intent intent = getIntent();
        maxCount = intent.getIntExtra("max_select_count", 9);
        selectMode = intent.getIntExtra("select_count_mode", 1);
        boolean showCamera = intent.getBooleanExtra("show_camera", true);

        // 1 = multi selection mode
        if (selectMode == 1 && intent.hasExtra("default_list")) {
            // In multi mode, the caller's list replaces the empty default, and this same list
            // object is what the fragment receives below.
            selectedImages = intent.getStringArrayListExtra("default_list");
        }

        // Add image grid fragment
        Bundle bundle = new Bundle();
        bundle.putInt("max_select_count", maxCount);
        bundle.putInt("select_count_mode", selectMode);
        bundle.putBoolean("show_camera", showCamera);
        bundle.putStringArrayList("default_result", selectedImages);
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.image_grid, Fragment.instantiate(this, ImageGridFragment.class.getName(), bundle))
                .commit();

    }

    @Override
    public boolean onSupportNavigateUp() {
        // Navigating up returns a cancelled result with no data, whatever has been selected.
        setResult(Activity.RESULT_CANCELED);
        finish();
        return true;
    }

}
