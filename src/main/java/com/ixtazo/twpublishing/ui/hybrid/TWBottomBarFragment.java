/*
 * Builds a horizontal row of page labels from the host TWHybridReaderActivity's page list and
 * keeps one of them highlighted. createViews needs mPagesLayout, so it must run after
 * onCreateView. It clears the old labels each time, so it can be called again when the page list
 * changes. A tap finds the reader fragment by tag and moves either the PDF or the HTML reader.
 * updateSelectedPosition highlights a page-list position and scrolls it into view.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.dao.PublicationPage;

import java.util.List;

/**
 * Page strip under the reader: one item per page of the reader's page list; a tap moves the
 * reader to that page.
 */
public class TWBottomBarFragment extends Fragment {

	/**
	 * The reader fragment is looked up under this tag. A reader added under another tag is not
	 * found, and a tap then does nothing.
	 */
	private static final String HTML_FRAGMENT_TAG = "HTML_FRAGMENT_TAG";

	private HorizontalScrollView mScrollView;
	private LinearLayout mPagesLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.reader_bottom_layout, container, false);
		mScrollView = (HorizontalScrollView) v.findViewById(R.id.bottomScroll);
		mPagesLayout = (LinearLayout) v.findViewById(R.id.pagesLayout);
		return v;
	}

	public void createViews() {
		TWHybridReaderActivity reader = (TWHybridReaderActivity) getActivity();
		// Cleared first, so repeated calls don't duplicate labels. A null page list leaves the
		// strip empty.
		mPagesLayout.removeAllViews();
		List<PublicationPage> pages = reader.getPublicationPagesList();
		if (pages == null) {
			return;
		}
		for (int i = 0; i < pages.size(); i++) {
			PublicationPage page = pages.get(i);
			TextView txtPage = new TextView(reader);
			String label = page.getPageLabel();
			// An empty or missing label, or any advert page, falls back to the page number; for
			// example, an advert on page 7 shows "7".
			if (label == null || label.length() == 0 || "Ad".equals(page.getPageCategory())) {
				label = String.valueOf(page.getPageNumber());
			}
			txtPage.setText(label);
			txtPage.setPadding(20, 12, 20, 12);
			// Child index i equals page-list position i, which is what updateSelectedPosition
			// relies on.
			final int position = i;
			txtPage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					moveReaderToPage(position);
				}
			});
			mPagesLayout.addView(txtPage);
		}
	}

	private void moveReaderToPage(int position) {
		Fragment reader = getFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG);
		if (reader instanceof TWPdfReaderFragment) {
			((TWPdfReaderFragment) reader).moveToPage(position);
		} else if (reader instanceof TWHtmlReaderFragment) {
			// The HTML reader's moveToPage is static and reaches the instance it has registered.
			TWHtmlReaderFragment.moveToPage(position);
		}
	}

	/**
	 * Position is a page-list index. A value outside the children selects nothing, and the strip
	 * scrolls so that the selected label's left edge is at the start.
	 */
	public void updateSelectedPosition(int position) {
		for (int i = 0; i < mPagesLayout.getChildCount(); i++) {
			View item = mPagesLayout.getChildAt(i);
			item.setSelected(i == position);
			item.setBackgroundColor(i == position ? Color.DKGRAY : Color.TRANSPARENT);
			((TextView) item).setTextColor(i == position ? Color.WHITE : Color.BLACK);
			if (i == position) {
				mScrollView.smoothScrollTo(item.getLeft(), 0);
			}
		}
	}
}
