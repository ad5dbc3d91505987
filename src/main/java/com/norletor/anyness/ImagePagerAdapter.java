/*
 * Supplies ViewPager pages from the fragment's imageUrls list. Each page inflates a zoomable
 * PhotoView with a progress bar. The URL is passed through the fragment's resolveImageUrl and
 * loaded asynchronously, with PageImageLoadListener toggling the progress bar.
 */
package com.norletor.anyness;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valsadex.softdatacable.R;

import uk.co.senab.photoview.PhotoView;

class ImagePagerAdapter extends PagerAdapter {
	final ImagePagerFragment fragment;
	private LayoutInflater inflater;

	ImagePagerAdapter(ImagePagerFragment fragment) {
		this.fragment = fragment;
		inflater = LayoutInflater.from(fragment.getActivity());
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return fragment.imageUrls.size();
	}

	@Override
	public Object instantiateItem(ViewGroup view, int position) {
		View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
		assert imageLayout != null;
		PhotoView imageView = (PhotoView) imageLayout.findViewById(R.id.image);
		ProgressBar progressBar = (ProgressBar) imageLayout.findViewById(R.id.loading);
		
		String image = fragment.imageUrls.get(position);
		image = fragment.resolveImageUrl(image);

		ImageLoader.getInstance().displayImage(image, imageView, fragment.imageOptions, new PageImageLoadListener(this, progressBar));
		// The inflated layout is both added to the container and returned as the page key. That is
		// why isViewFromObject compares by equality and destroyItem removes the key object as a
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
		// No pager state is saved, so restoreState has nothing to read back.
		return null;
	}
}
