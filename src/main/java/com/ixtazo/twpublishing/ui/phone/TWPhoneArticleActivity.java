/*
 * Hosts a phone article fragment in a single container, forwards the share menu action to it, and
 * routes enrichment requests from the article overlay to viewer screens. Enrichment ids are
 * resolved through PublicationPageHelper. Video and ad content open the first matching URL in a
 * web view activity, while image content is wrapped as online image items and passed to an image
 * viewer. Lifecycle hooks report to Google Analytics and work with the application's activity
 * transition timer: onPause starts it, and onResume stops it, first broadcasting a refresh when
 * the application flags that it was in the background.
 */
package com.ixtazo.twpublishing.ui.phone;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.model.TWContentItem;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.helper.PublicationPageHelper;
import com.ixtazo.twpublishing.ui.TWImageViewerActivity;
import com.ixtazo.twpublishing.ui.TWWebviewActivity;
import com.ixtazo.twpublishing.ui.hybrid.TWArticleOverlayFragment;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.util.ArrayList;
import java.util.List;

public class TWPhoneArticleActivity extends SherlockFragmentActivity implements
		TWArticleOverlayFragment.ArticleDialogListener {
	private final static String TAG = "TWPhoneArticleActivity";
	/**
	 * Holds the fragment tagged "article". The share menu action calls into it, so it must be
	 * assigned in both creation paths of onCreate.
	 */
	private TWPhoneArticleFragment mArticleFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_container);

		// Only a fresh launch creates the fragment and passes it the intent extras as arguments.
		// After recreation the fragment manager restores it, so adding it again would stack a
		// second copy in the container.
		if (savedInstanceState == null) {
			mArticleFragment = new TWPhoneArticleFragment();
			mArticleFragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.fragment_container, mArticleFragment, "article")
					.commit();
		} else {
			// Reattach to the fragment restored by the fragment manager
			mArticleFragment = (TWPhoneArticleFragment) getSupportFragmentManager()
					.findFragmentByTag("article");
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.phone_article_detail_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
			// Passing 0 for both animations suppresses the closing transition.
			overridePendingTransition(0, 0);
		} else if (itemId == R.id.menu_share) {
			mArticleFragment.shareArticle();
		} else {
			retval = super.onOptionsItemSelected(item);
		}

		return retval;
	}

	@Override
	public void onResume() {
		super.onResume();
		TWApplication myApp = (TWApplication) this.getApplication();
		// The flag is read before the timer is stopped below. On a return from background, this
		// sends a broadcast on the application's refresh action.
		if (myApp.wasInBackground) {
			Log.d(TAG, "APP WAS IN BACKGROUND!!");
			Intent refreshIntent = new Intent();
			refreshIntent.setAction(TWUtils
					.actionRefreshFilter(getApplicationContext()));
			sendBroadcast(refreshIntent);
		}

		myApp.stopActivityTransitionTimer();
	}

	@Override
	public void onPause() {
		super.onPause();
		((TWApplication) this.getApplication())
				.startActivityTransitionTimer();
	}

	@Override
	public void showEnrichmentForContentId(int contentId, String contentType) {
		// Video and ad types match regardless of case, but the image type must match exactly. For
		// example, "Image/URL" opens nothing, and any other unknown type is ignored.
		if (contentType.equalsIgnoreCase("video/url")) {
			this.showVideoForContentID(contentId);
		} else if (contentType.equalsIgnoreCase("ad/url")) {
			this.showLinkForContentID(contentId);
		} else if (contentType.equals("image/url")) {
			this.showImagesForContentID(contentId);
		}
	}

	private void showVideoForContentID(int contentId) {
		List<ContentItem> contentItems = PublicationPageHelper
				.getExtraContentItemsForContentID(contentId, "video/url", this);
		if (contentItems != null && contentItems.size() > 0) {
			// Only the first matching item is shown. A null or empty list opens nothing.
			ContentItem contentItem = contentItems.get(0);
			Intent intent = new Intent(this, TWWebviewActivity.class);
			intent.putExtra(TWWebviewActivity.WEB_URL,
					contentItem.getContentItemUrl());
			startActivity(intent);
		}
	}

	private void showLinkForContentID(int contentId) {
		List<ContentItem> contentItems = PublicationPageHelper
				.getExtraContentItemsForContentID(contentId, "ad/url", this);
		if (contentItems != null && contentItems.size() > 0) {
			ContentItem contentItem = contentItems.get(0);

			Intent intent = new Intent(this, TWWebviewActivity.class);
			intent.putExtra(TWWebviewActivity.WEB_URL,
					contentItem.getContentItemUrl());
			startActivity(intent);
		}
	}

	private void showImagesForContentID(int contentId) {
		List<ContentItem> contentItems = PublicationPageHelper
				.getExtraContentItemsForContentID(contentId, "image/url", this);
		// Unlike the video and link paths, this only checks for null. An empty list still launches
		// the viewer with an empty image array.
		if (contentItems != null) {
			ArrayList<TWContentItem> contentItemsArray = new ArrayList<TWContentItem>();
			for (ContentItem contentItem : contentItems) {
				TWContentItem newContentItem = new TWContentItem(contentItem.getContentItemId());
				newContentItem.setContentType("ContentItemImage");
				newContentItem.setContentItemUrl(contentItem.getContentItemUrl());
				// Each item is marked as an online image so the viewer loads it from its URL.
				newContentItem.setOnlineImage(true);
				contentItemsArray.add(newContentItem);
			}
			
			Intent intent = new Intent(this, TWImageViewerActivity.class);
			intent.putExtra("images", contentItemsArray);
			intent.putExtra("from_pdf", true);
			// The viewer starts at the first image in the array.
			intent.putExtra("open_index", 0);
			startActivity(intent);
		}
	}
}
