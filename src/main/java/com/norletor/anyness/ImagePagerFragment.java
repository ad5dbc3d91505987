/*
 * Shows a full-screen, swipeable image viewer inside an ActionBarActivity. The arguments supply
 * the image list, an email value, an avatar flag and the start position. onCreate reads them and
 * builds the load options, onCreateView attaches the inner adapter to a HackyViewPager and sets
 * the action bar title, and onPageSelected keeps that title in step while swiping. Each page turns
 * its list entry into a loadable URI through resolveImageUrl and loads it with the Universal Image
 * Loader while a spinner is visible.
 */
package com.norletor.anyness;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valsadex.sdc.ui.HackyViewPager;
import com.valsadex.softdatacable.R;
import com.norletor.filemanager.filedialog.util.FileUtils;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

public class ImagePagerFragment extends Fragment implements ViewPager.OnPageChangeListener {

    /**
     * Entries are either absolute paths starting with "/" or ids that resolveImageUrl turns into
     * server URLs. The page index equals the list index.
     */
    ArrayList<String> imageUrls;
    private String userEmail;
    DisplayImageOptions imageOptions;
    /**
     * When true, every title is a fixed resource string and non-path entries go to the avatar URL
     * builder instead of the uploaded-image builder.
     */
    private boolean avatarFlag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These options are shared by all pages. They reset the view before each load, scale
        // exactly, use RGB_565 (2 bytes per pixel instead of 4 for ARGB_8888), honor EXIF
        // orientation and fade in over 300 ms. Empty or failed URIs show the loading drawable.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.uil_loading).showImageOnFail(R.drawable.uil_loading).resetViewBeforeLoading(true)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true).displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300))
                .build();

        // Reading arguments here requires the fragment to have been given a Bundle before it is
        // created.
        imageUrls = this.getArguments().getStringArrayList("all_images_url");
        userEmail = this.getArguments().getString("user_email");
        avatarFlag = this.getArguments().getBoolean("avatarFlag");
        assert (imageUrls != null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fr_image_pager, container, false);

        HackyViewPager pager = (HackyViewPager) rootView.findViewById(R.id.pager);
        // The start page defaults to 0 when the key is absent. It must be a valid index into
        // imageUrls, because the same value is used to read the path for the title.
        int pagerPosition = this.getArguments().getInt("current_position", 0);

        pager.setAdapter(new ImagePagerAdapter());
        // The title below is set by hand because the page-change listener is attached only after
        // setCurrentItem, so this first selection is not reported to onPageSelected.
        pager.setCurrentItem(pagerPosition);

        String title;
        String imagePath = imageUrls.get(pagerPosition);
        if(avatarFlag){
            title = this.getResources().getString(R.string.pictureTxt);
        }
        else if(imagePath.startsWith("/")) {
            // Example: position 2 in a list of 5 local files gives "(3/5) " followed by
            // FileUtils.getFileName of the path. Entries not starting with "/" get only the
            // counter.
            title = "(" + (pagerPosition + 1) + "/" + imageUrls.size() + ") " + FileUtils.getFileName(imagePath);
        } else {
            title = "(" + (pagerPosition + 1) + "/" + imageUrls.size() + ")";
        }
        ((ActionBarActivity) this.getActivity()).getSupportActionBar().setTitle(title);
        pager.setOnPageChangeListener(this);

        return rootView;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int index) {
        String title;
        // Applies the same three title rules as onCreateView to the newly selected index.
        String imagePath = imageUrls.get(index);

        if(avatarFlag){
            title = this.getResources().getString(R.string.pictureTxt);
        }
        else if(imagePath.startsWith("/")) {
            title = "(" + (index + 1) + "/" + imageUrls.size() + ") " + FileUtils.getFileName(imagePath);
        } else {
            title = "(" + (index + 1) + "/" + imageUrls.size() + ")";
        }
        ((ActionBarActivity) this.getActivity()).getSupportActionBar().setTitle(title);
    }

    private class ImagePagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        /**
         * The inflater comes from the host activity, so the adapter must be created while the
         * fragment is attached.
         */
        ImagePagerAdapter() {
            inflater = LayoutInflater.from(ImagePagerFragment.this.getActivity());
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            // attachToRoot is false because the page is added to the container explicitly further
            // down.
            View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
            assert imageLayout != null;
            PhotoView imageView = (PhotoView) imageLayout.findViewById(R.id.image);
            final ProgressBar loading = (ProgressBar) imageLayout.findViewById(R.id.loading);
            String path = imageUrls.get(position);
            path = resolveImageUrl(path);
            // The spinner becomes visible when loading starts and is hidden on both completion and
            // failure.
            ImageLoader.getInstance().displayImage(path, imageView, imageOptions, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    loading.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                    switch (failReason.getType()) {
                        default:
                            loading.setVisibility(View.GONE);
                            break;
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    loading.setVisibility(View.GONE);
                }
            });

            // The inflated page itself is returned as the key object. That is why isViewFromObject
            // compares the view with the object and destroyItem removes the object directly as a
            // view.
            view.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // No adapter state is saved; pages are rebuilt from imageUrls.
            return null;
        }
    }

    public String resolveImageUrl(String path){
        if(path.startsWith("/")) {
            path = "file://" + path;
        } else {
            if(avatarFlag){
                if(!path.startsWith("drawable"))
                    path = ServerUrls.buildAvatarUrl(path, userEmail);
            }
            else
                path = ServerUrls.buildUploadedImageUrl(path, userEmail);
        }
        return path;
    }
}
