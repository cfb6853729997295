/*
 * Shows the host reader's page list as a ViewPager of WebViews, one per page, each loaded from a
 * local file of the content package. The page list and content directory are fixed in
 * onCreateView. The pager reports each selected position to the reader's
 * updateBottomAndHeaderPosition. sInstance lets the static moveToPage, used by the bottom bar,
 * reach the pager on screen, and it is cleared when that view is destroyed. Links starting with
 * "http" open in TWWebviewActivity, and any other URL loads inside the page's own WebView.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.ui.TWWebviewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The tablet-optimized edition inside TWHybridReaderActivity: the reader's page list, each page's
 * HTML (content/page_<id>.html of the issue, or an advert page's advertise_<id>/index.html) in a
 * WebView.
 */
public class TWHtmlReaderFragment extends Fragment {

	/** The shown instance, for the static moveToPage. */
	private static TWHtmlReaderFragment sInstance;

	/**
	 * Set in onCreateView; moveToPage dereferences it through sInstance.
	 */
	private ViewPager mPager;
	/**
	 * Taken once per view creation, so later changes to the reader's list need a new view.
	 */
	private List<PublicationPage> mPages;
	private File mContentDirectory;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.reader_pager_layout, container, false);
		final TWHybridReaderActivity reader = (TWHybridReaderActivity) getActivity();
		// A null page list becomes an empty one, so the adapter reports zero pages instead of
		// failing.
		mPages = reader.getPublicationPagesList() != null ? reader.getPublicationPagesList()
				: new ArrayList<PublicationPage>();
		// The host's content package must be non-null here, because its id is read directly.
		mContentDirectory = TWDownloadFileManager.getContentDirectoryForContentPackageId(reader,
				(int) reader.getContentPackage().getContentPackageID());
		mPager = (ViewPager) v.findViewById(R.id.readerPager);
		mPager.setAdapter(new HtmlPagerAdapter());
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				reader.updateBottomAndHeaderPosition(position);
			}
		});
		sInstance = this;
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Only the registered instance clears the field, so an older view's destruction cannot
		// unregister a newer fragment.
		if (sInstance == this) {
			sInstance = null;
		}
	}

	public static void moveToPage(int position) {
		if (sInstance != null) {
			// Jumps without animation; before any view exists, or after it is destroyed, the call
			// does nothing.
			sInstance.mPager.setCurrentItem(position, false);
		}
	}

	private class HtmlPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mPages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's WebView is both the view and the pager's key object.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			WebView webView = new WebView(getActivity());
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setAllowFileAccess(true);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// The "http" prefix also matches https. Returning false for other schemes,
					// such as file:, keeps them loading in this page.
					if (url.startsWith("http")) {
						Intent intent = new Intent(getActivity(), TWWebviewActivity.class);
						intent.putExtra(TWWebviewActivity.WEB_URL, url);
						startActivity(intent);
						return true;
					}
					return false;
				}
			});
			// an advert page shows the advert the download wrote to advertise_<id>/
			PublicationPage publicationPage = mPages.get(position);
			File page = "Ad".equals(publicationPage.getPageCategory())
					? new File(ContentPackageHelper.advertiseFilePathForContentPackageID(
					(int) ((TWHybridReaderActivity) getActivity()).getContentPackage().getContentPackageID(),
					(int) publicationPage.getPublicationPageID(), getActivity()), "index.html")
					: new File(mContentDirectory, "page_" + publicationPage.getPublicationPageID() + ".html");
			webView.loadUrl("file://" + page.getAbsolutePath());
			container.addView(webView);
			return webView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Each page builds a fresh WebView in instantiateItem, so the removed view is simply
			// dropped.
			container.removeView((View) object);
		}
	}
}
