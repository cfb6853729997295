/*
 * Pages full screen through the content items passed in the intent, starting at a given index, and
 * can be locked to landscape. A caption under the pager shows the HTML text of the current item
 * and is kept in step through the page-change listener. Each page is a plain ImageView: online
 * items load through AQuery, others are decoded from a local file.
 */
package com.ixtazo.twpublishing.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.model.TWContentItem;

import java.util.ArrayList;

/**
 * Full-screen photos of the "images" extra (a local file, or an online URL), starting at
 * "open_index", with the caption of the shown one.
 */
public class TWImageViewerActivity extends Activity {

	private ArrayList<TWContentItem> mImages;
	private TextView mCaption;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_viewer_layout);
		// Sensor landscape allows both landscape directions; without the extra, orientation is
		// left as it is.
		if (getIntent().getBooleanExtra("open_landscape", false)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		mImages = (ArrayList<TWContentItem>) getIntent().getSerializableExtra("images");
		// A missing extra gives an empty pager and a hidden caption instead of a crash.
		if (mImages == null) {
			mImages = new ArrayList<TWContentItem>();
		}
		mCaption = (TextView) findViewById(R.id.txtImageCaption);

		ViewPager pager = (ViewPager) findViewById(R.id.imagePager);
		pager.setAdapter(new ImagePagerAdapter());
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showCaption(position);
			}
		});
		int index = getIntent().getIntExtra("open_index", 0);
		// Smooth scrolling is off. The listener may not fire for the opening page, for example at
		// index 0, so the caption is also set directly below.
		pager.setCurrentItem(index, false);
		showCaption(index);
	}

	private void showCaption(int position) {
		// An index past the end, such as open_index 5 with 3 images, gives no caption instead of
		// an exception.
		String caption = position < mImages.size() ? mImages.get(position).getHtmlText() : null;
		mCaption.setText(caption != null ? Html.fromHtml(caption) : "");
		// The caption view is hidden for null or empty text.
		mCaption.setVisibility(caption != null && caption.length() > 0 ? View.VISIBLE : View.GONE);
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mImages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page object is the view itself, so an identity check is enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			TWContentItem item = mImages.get(position);
			ImageView imageView = new ImageView(TWImageViewerActivity.this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			if (item.isOnlineImage()) {
				// AQuery loads the URL with both its memory cache and its file cache turned on.
				new AQuery(TWImageViewerActivity.this).id(imageView).image(item.getContentItemUrl(), true, true);
			} else {
				// Falls back to the file name when no path is set. decodeFile returns null for an
				// unreadable file, which leaves the page blank.
				String path = item.getContentItemPath() != null ? item.getContentItemPath() : item.getFileName();
				imageView.setImageBitmap(BitmapFactory.decodeFile(path));
			}
			container.addView(imageView);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view that instantiateItem added, so pages far from the current one do
			// not stay in the container.
			container.removeView((View) object);
		}
	}
}
