/*
 * A full-screen pager that shows attachment images. onCreate reads a list of FilePath objects from
 * the extra "extra_data_name" and a start index from "position", then showLoading builds the
 * ViewPager. Each page inflates an item layout and loads the image at the FilePath path with
 * Universal Image Loader, caching it in memory and on disk. A failed load or a null bitmap shows
 * the about_logo drawable instead, and tapping any page closes the activity.
 */
package com.talvifen.equipment.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.talvifen.model.inspect.FilePath;
import com.talvifen.pn.R;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.util.NoticeLogger;

import java.util.List;

/**
 * 附件查看界面
 */
public class InnerAttachActivity extends PNBaseActivity {

	private List<FilePath> mAttachs;
	private ViewPager mViewPager;
	/**
	 * Start page from the intent; 0 when the extra is absent.
	 */
	private int mCurrPostion = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_viewpager);
		Intent i = getIntent();
		// Null when the extra is missing; getCount then reports 0 pages.
		mAttachs =  (List<FilePath>) i.getSerializableExtra("extra_data_name");
		mCurrPostion = i.getIntExtra("position", 0);
		showLoading();
	}
	
	private void showLoading() {
		mViewPager = (ViewPager) findViewById(R.id.viewPager);
		mViewPager.setAdapter(new ImagePagerAdapter(this));
		// Set after the adapter, so the index is applied against the real page count; ViewPager
		// clamps an index past the last page.
		mViewPager.setCurrentItem(mCurrPostion);
		// Logs the pager size on every layout pass; the listener is never removed.
		mViewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				String w = mViewPager.getWidth() + "";
				String h = mViewPager.getHeight() + "";
				NoticeLogger.info("mViewPager.getWidth():" + w);
				NoticeLogger.info("mViewPager.getHeight():" + h);
			}
		});
	}
	
	private class ImagePagerAdapter extends PagerAdapter {
		
		private LayoutInflater mInflate;
		private DisplayImageOptions mOptions;
		protected ImageLoader mImageLoader = ImageLoader.getInstance();

		public ImagePagerAdapter(Context context) {
			mInflate = LayoutInflater.from(context);
			// Null drawables show nothing while loading, for an empty URI or on failure; images
			// are scaled EXACTLY and drawn with corners of radius 20 px.
			mOptions = new DisplayImageOptions.Builder()
									.showImageOnLoading((Drawable) null)
									.showImageForEmptyUri((Drawable) null)
									.showImageOnFail((Drawable) null)
									.cacheInMemory(true)
									.cacheOnDisk(true)
									.considerExifParams(true)
									.imageScaleType(ImageScaleType.EXACTLY)
									.displayer(new RoundedBitmapDisplayer(20))
									.build();
		}

		@Override
		public int getCount() {
			return mAttachs == null ? 0 : mAttachs.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is the inflated view itself, as returned by instantiateItem.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			// Inflated with no parent and then added to the container by hand, so the view holds
			// no layout params from the container.
			View imageLayout = mInflate.inflate(R.layout.viewpager_image_item,null);
			imageLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					InnerAttachActivity.this.finish();
				}
			});
			ImageView imageView = (ImageView) imageLayout.findViewById(R.id.imageView);
			// Loaded by index into mAttachs, which getCount sizes, so a position here is always
			// inside the list.
			loadImage(mAttachs.get(position).getPath(), imageView);
			view.addView(imageLayout);
			return imageLayout;
		}
		
		private void loadImage(String uri, ImageView imageView) {
			mImageLoader.displayImage(uri, imageView, mOptions, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					NoticeLogger.info("onLoadingStarted imageUri:" + imageUri);
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					NoticeLogger.info("onLoadingFailed imageUri:" + imageUri);
					((ImageView) view).setImageResource(R.drawable.about_logo);
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					NoticeLogger.info("onLoadingComplete imageUri:" + imageUri);
					// A completed load with no bitmap shows the same placeholder as a failure.
					if (loadedImage != null) {
						((ImageView) view).setImageBitmap(loadedImage);
					} else {
						((ImageView) view).setImageResource(R.drawable.about_logo);
					}
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					NoticeLogger.info("onLoadingCancelled imageUri:" + imageUri);
				}
			});
		}
	}
}
