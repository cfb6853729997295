/*
 * Backs a list or grid with publications, each drawn by a TWSupplementsView in the mode fixed when
 * the adapter is built. setData swaps the whole list and notifies the view, which then calls
 * getView for the visible rows.
 */
package com.ixtazo.twpublishing.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.view.TWSupplementsView;

import java.util.ArrayList;

/**
 * Supplement publications as TWSupplementsView tiles (the replica layout for the reader's dialog).
 */
public class TWSupplementsAdapter extends BaseAdapter {

	private final Context mContext;
	private final boolean mReplicaView;
	/**
	 * Starts empty, so getCount is 0 before setData; setData stores the caller's list itself,
	 * which must not be null since getCount reads its size.
	 */
	private ArrayList<ContentPackagePublication> mData = new ArrayList<ContentPackagePublication>();

	public TWSupplementsAdapter(Context context) {
		// Without a mode the tiles use the replica layout.
		this(context, true);
	}

	public TWSupplementsAdapter(Context context, boolean replicaView) {
		mContext = context;
		mReplicaView = replicaView;
	}

	public void setData(ArrayList<ContentPackagePublication> data) {
		mData = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are publication ids, so they stay the same for a publication across setData
		// calls.
		return mData.get(position).getPublicationID();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only if it is a tile; it keeps the mode it was built with,
		// which is the same for every tile of this adapter.
		TWSupplementsView view = convertView instanceof TWSupplementsView ? (TWSupplementsView) convertView
				: new TWSupplementsView(mContext, mReplicaView);
		view.setPublication(mData.get(position));
		return view;
	}
}
