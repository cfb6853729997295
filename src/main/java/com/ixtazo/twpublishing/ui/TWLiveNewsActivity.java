/*
 * Shows a list of live news items fetched from the API's livenews/feed path, plus a web view for
 * the live news advert, which loads separately. Each entry in the feed's Items array becomes a map
 * with title, time and url keys. A SimpleAdapter binds title and time to the two text lines of
 * each row. The same backing list is refilled on each load, so the adapter only needs notifying. A
 * tap opens the item's url in TWWebviewActivity. The feed and the advert are independent: a
 * failure of either is only logged and does not affect the other.
 */
package com.ixtazo.twpublishing.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.RecurrentAndroidQuery;
import com.ixtazo.twpublishing.api.TWAdvertiseHelper;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.dao.Advertise;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The publisher's live news feed (title, time; a tap opens the item's page) under the live news
 * advert.
 */
public class TWLiveNewsActivity extends Activity {

	private static final String TAG = "TWLiveNewsActivity";
	private static final String LIVE_NEWS_FEED_URL = "livenews/feed";

	/**
	 * This list is shared with mAdapter. It must be changed in place, never replaced, for
	 * notifyDataSetChanged to show the new rows.
	 */
	private final List<Map<String, String>> mItems = new ArrayList<Map<String, String>>();
	private SimpleAdapter mAdapter;
	private WebView mAdvertView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.live_news_layout);
		mAdvertView = (WebView) findViewById(R.id.liveNewsAdvert);

		ListView list = (ListView) findViewById(R.id.liveNewsList);
		mAdapter = new SimpleAdapter(this, mItems, android.R.layout.simple_list_item_2,
				new String[]{"title", "time"}, new int[]{android.R.id.text1, android.R.id.text2});
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(TWLiveNewsActivity.this, TWWebviewActivity.class);
				// An item with no url in the feed was stored as an empty string by optString.
				intent.putExtra(TWWebviewActivity.WEB_URL, mItems.get(position).get("url"));
				startActivity(intent);
			}
		});
		loadFeed();
		loadAdvert();
	}

	private void loadFeed() {
		try {
			TWApiClient client = new TWApiClient(this);
			client.executeAsync(LIVE_NEWS_FEED_URL, JSONObject.class, new RecurrentAndroidQuery.RecurrentQueryListener<JSONObject>() {
				@Override
				public void onQuerySuccess(JSONObject result) {
					JSONArray items = result.optJSONArray("Items");
					// Cleared before refilling, so a repeated load does not duplicate rows.
					mItems.clear();
					// A missing Items array leaves the list empty.
					for (int i = 0; items != null && i < items.length(); i++) {
						JSONObject item = items.optJSONObject(i);
						Map<String, String> row = new HashMap<String, String>();
						row.put("title", item.optString("title"));
						row.put("time", item.optString("time"));
						row.put("url", item.optString("url"));
						mItems.add(row);
					}
					// Only the adapter is notified; the ListView keeps the same adapter and
					// backing list.
					mAdapter.notifyDataSetChanged();
				}

				@Override
				public void onQueryFailure() {
					Log.e(TAG, "live news feed failed");
				}
			});
		} catch (TWApiException e) {
			// The feed could not be started, so the list stays empty and only the message is
			// logged.
			Log.e(TAG, "live news feed: " + e.getMessage());
		}
	}

	private void loadAdvert() {
		TWAdvertiseHelper helper = new TWAdvertiseHelper(this);
		helper.setOnAdvertiseHelperListener(new TWAdvertiseHelper.onAdvertiseHelperListener() {
			@Override
			public void onAdvertiseResult(Advertise advertise) {
				// A null advert leaves the web view with the visibility set in the layout.
				if (advertise != null) {
					mAdvertView.setVisibility(View.VISIBLE);
					// The API URL is used as the base, so relative links and images in the advert
					// body resolve against the server.
					mAdvertView.loadDataWithBaseURL(TWApiClient.getApiUrl(TWLiveNewsActivity.this),
							advertise.getBodyXhtml(), "text/html", "UTF-8", null);
				}
			}

			@Override
			public void onApiException(TWApiException exception) {
				Log.e(TAG, "live news advert: " + exception);
			}
		});
		helper.getLiveNewsAdvertise();
	}
}
