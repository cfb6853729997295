/*
 * Shows the PDF supplements of the content package named by the "CONTENTPACKAGE_ID" extra in a
 * grid and hands the tapped one back to the caller. onCreate wires the adapter and click handler,
 * fills the grid through loadSupplements and then registers a receiver. Any
 * UPDATE_SUPPLEMENTS_BADGE broadcast from then on reloads the list. onDestroy unregisters the
 * receiver, so reloads happen only while the activity exists. A missing extra reads as id 0.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.adapter.TWSupplementsAdapter;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.PublicationHelper;

import java.util.ArrayList;

/**
 * The package's supplements as tiles. A tap returns result 1 (open) for a downloaded supplement
 * or 2 (download) for another, with its id in "SelectedPublication".
 */
public class TWSupplementsActivity extends Activity {

	private TWSupplementsAdapter mAdapter;
	private long mContentPackageId;

	/**
	 * Each broadcast re-queries the database and replaces the adapter data, so the grid follows
	 * supplements whose state changed elsewhere.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadSupplements();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.supplements_layout);
		// 0 is the default when the extra is absent, and it is passed on unchanged to the
		// supplement query.
		mContentPackageId = getIntent().getLongExtra("CONTENTPACKAGE_ID", 0);

		GridView grid = (GridView) findViewById(R.id.supplementsGrid);
		mAdapter = new TWSupplementsAdapter(this, false);
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ContentPackagePublication publication = (ContentPackagePublication) mAdapter.getItem(position);
				Intent data = new Intent();
				data.putExtra("SelectedPublication", publication.getPublicationID());
				// finish() follows at once, so the caller gets the result code and the publication
				// id in onActivityResult.
				setResult(publication.getDownloaded() ? 1 : 2, data);
				finish();
			}
		});
		loadSupplements();
		// Registered after the first load, when mAdapter is already set, because onReceive calls
		// loadSupplements, which uses the adapter.
		registerReceiver(mReceiver, new IntentFilter(TWHybridReaderActivity.UPDATE_SUPPLEMENTS_BADGE));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	private void loadSupplements() {
		// The helper's result is copied into a new ArrayList before it goes to the adapter.
		mAdapter.setData(new ArrayList<ContentPackagePublication>(
				PublicationHelper.getAllPdfSupplementsForContentPackageId(mContentPackageId, this)));
	}
}
