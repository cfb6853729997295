/*
 * Shows the host reader's page list as a ViewPager whose items come from mItems. Each item holds
 * one page position, two positions for a spread, or a negative marker for the previous
 * publication, the next publication or the supplement tiles. reload fetches the page list,
 * rebuildItems groups it into items, and moveToPage selects the item that contains a page
 * position. Rotation, page mode and publication changes all go through reload with the current
 * page, so the reader stays on that page. Tapping a non-advert page opens its articles, as an
 * overlay on tablets or an article activity otherwise, with mArticlePopupOpen blocking further
 * overlays until articlePopupClosed.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.dao.Content;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.helper.ContentHelper;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.ui.phone.TWPhoneArticleActivity;
import com.ixtazo.twpublishing.ui.phone.TWPhoneArticleFragment;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.NBSupplementView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The replica pager: the reader's page list, one page or a spread per item. An extra item before
 * the first or after the last page leads to the previous or next publication; the supplements
 * page (moveToSupplementsPage) is a last item of supplement tiles.
 */
public class TWPdfReaderFragment extends Fragment {

	private static final String TAG = "TWPdfReaderFragment";
	/**
	 * The markers are negative so they can never equal a page position, which is always zero or
	 * more; code tests the first entry's sign to tell the two apart.
	 */
	private static final int ITEM_PREVIOUS = -1;
	private static final int ITEM_NEXT = -2;
	private static final int ITEM_SUPPLEMENTS = -3;

	private ViewPager mPager;
	private ReaderPagerAdapter mAdapter;
	private List<PublicationPage> mPages = new ArrayList<PublicationPage>();
	/** Each item holds page positions (one, or two for a spread) or one ITEM_ marker. */
	private List<int[]> mItems = new ArrayList<int[]>();
	/**
	 * Set by moveToSupplementsPage and cleared by updateForPublication. While set, the last item
	 * shows the supplement tiles instead of the next-publication marker.
	 */
	private boolean mShowSupplementsPage;
	/**
	 * Set when an overlay opens and cleared only in articlePopupClosed; while it is set, page taps
	 * open nothing.
	 */
	private boolean mArticlePopupOpen;
	/**
	 * True only while rebuildItems runs, so selections that notifyDataSetChanged causes do not
	 * switch publications.
	 */
	private boolean mReloading;

	public static TWPdfReaderFragment newInstance() {
		return new TWPdfReaderFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.reader_pager_layout, container, false);
		mPager = (ViewPager) v.findViewById(R.id.readerPager);
		mAdapter = new ReaderPagerAdapter();
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int item) {
				itemSelected(item);
			}
		});
		// Opens on the "open_position" argument, or on page 0 when there is none. mPager is
		// already set, so reload proceeds.
		int openPosition = getArguments() != null ? getArguments().getInt("open_position", 0) : 0;
		reload(openPosition);
		return v;
	}

	private TWHybridReaderActivity getReader() {
		return (TWHybridReaderActivity) getActivity();
	}

	private void itemSelected(int item) {
		if (mReloading) {
			return;
		}
		int first = mItems.get(item)[0];
		if (first == ITEM_NEXT) {
			// Posted so the host switches publication after this page-change callback returns, not
			// during it.
			mPager.post(new Runnable() {
				@Override
				public void run() {
					getReader().showNextSupplement();
				}
			});
		} else if (first == ITEM_PREVIOUS) {
			mPager.post(new Runnable() {
				@Override
				public void run() {
					getReader().showPreviousSupplement();
				}
			});
		} else if (first >= 0) {
			// For a spread, the header and bottom bar get the left page.
			getReader().updateBottomAndHeaderPosition(first);
		}
	}

	/**
	 * Spreads in landscape when available: always, or as chosen when the page mode can be switched.
	 */
	private boolean isSpread() {
		Context context = getActivity();
		return TWAppManager.isPdfSpreadAvailable(context)
				&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				&& (!TWAppManager.isReplicaSpreadSwitchButtonAvailable(context)
				|| TWPreferencesHelper.getReplicaPageMode(context) == TWPreferencesHelper.REPLICA_PAGE_MODE_SPREAD);
	}

	/**
	 * Rebuilds the items and the pager; the page selections this causes are ignored.
	 */
	private void rebuildItems() {
		TWHybridReaderActivity reader = getReader();
		mReloading = true;
		mItems.clear();
		// The previous marker comes first, and only when there are pages and a previous
		// publication exists.
		if (!mPages.isEmpty() && PublicationHelper.previousPublication(reader.getContentPackage().getContentPackageID(),
				reader.getPublicationPosition(), reader) != null) {
			mItems.add(new int[]{ITEM_PREVIOUS});
		}
		boolean spread = isSpread();
		// Spread grouping: 6 pages give [0],[1,2],[3,4],[5]; 5 pages give [0],[1,2],[3,4]. A last
		// page without a partner stands alone.
		for (int i = 0; i < mPages.size(); i++) {
			// the first page stands alone, then pages go in pairs
			if (spread && i > 0 && i + 1 < mPages.size()) {
				mItems.add(new int[]{i, i + 1});
				i++;
			} else {
				mItems.add(new int[]{i});
			}
		}
		if (mShowSupplementsPage) {
			mItems.add(new int[]{ITEM_SUPPLEMENTS});
		} else if (!mPages.isEmpty() && reader.nextPublicationAvailable()) {
			mItems.add(new int[]{ITEM_NEXT});
		}
		// Because getItemPosition returns POSITION_NONE, this rebuilds every page view.
		mAdapter.notifyDataSetChanged();
		mReloading = false;
	}

	private void reload(int position) {
		// Calls made before onCreateView do nothing.
		if (mPager == null) {
			return;
		}
		List<PublicationPage> pages = getReader().getPublicationPagesList();
		mPages = pages != null ? pages : new ArrayList<PublicationPage>();
		rebuildItems();
		moveToPage(position);
	}

	private int currentPagePosition() {
		// With no items there is no current item to read, so the method falls back to page 0.
		if (mItems.isEmpty()) {
			return 0;
		}
		int first = mItems.get(mPager.getCurrentItem())[0];
		if (first >= 0) {
			return first;
		}
		// The previous marker maps to the first page; the next and supplements markers map to the
		// last.
		return first == ITEM_PREVIOUS ? 0 : mPages.size() - 1;
	}

	public void moveToPage(int position) {
		if (mPager == null || mPages.isEmpty()) {
			return;
		}
		// Clamped into range: with 12 pages, 20 becomes 11 and -3 becomes 0.
		position = Math.max(0, Math.min(position, mPages.size() - 1));
		for (int item = 0; item < mItems.size(); item++) {
			int[] pages = mItems.get(item);
			// A position matches either half of a spread. For example, position 4 selects the item
			// [3,4], and 3 is reported.
			if (pages[0] == position || pages.length > 1 && pages[1] == position) {
				mPager.setCurrentItem(item, false);
				getReader().updateBottomAndHeaderPosition(pages[0]);
				return;
			}
		}
	}

	/**
	 * Clears pages and items but leaves mShowSupplementsPage unchanged.
	 */
	public void reset() {
		mItems.clear();
		mPages = new ArrayList<PublicationPage>();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * These reload methods all rebuild at the current page, so a change in spread grouping keeps
	 * the page on screen.
	 */
	public void updateForRotation() {
		reload(currentPagePosition());
	}

	public void rotatedToLandscape() {
		reload(currentPagePosition());
	}

	public void rotatedToPortrait() {
		reload(currentPagePosition());
	}

	public void updateForPageMode(int pageMode) {
		Log.d(TAG, "updateForPageMode " + pageMode);
		reload(currentPagePosition());
	}

	public void notifyDataSetChanged() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	public void updateForPublication(int position) {
		// A new publication returns to the normal ending with the next-publication marker.
		mShowSupplementsPage = false;
		reload(position);
	}

	public void moveToSupplementsPage() {
		mShowSupplementsPage = true;
		// Keeps the current pages and only replaces the last item, then jumps to it.
		rebuildItems();
		mPager.setCurrentItem(mItems.size() - 1, false);
	}

	public void articlePopupClosed() {
		mArticlePopupOpen = false;
	}

	private Bitmap pageBitmap(PublicationPage page) {
		Context context = getActivity();
		if ("Ad".equals(page.getPageCategory())) {
			// An advert page's label must be a decimal advert id; any other label makes parseInt
			// throw NumberFormatException.
			int advertiseId = Integer.parseInt(page.getPageLabel());
			File directory = ContentPackageHelper.advertiseFilePathForContentPackageID(
					(int) getReader().getContentPackage().getContentPackageID(), advertiseId, context);
			File image = new File(directory, "advertise_" + advertiseId + ".jpg");
			File portrait = new File(directory, "advertise_" + advertiseId + "_p.jpg");
			// In portrait, the "_p" image is preferred when it exists; otherwise the plain image
			// is used.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && portrait.exists()) {
				image = portrait;
			}
			return BitmapFactory.decodeFile(image.getAbsolutePath());
		}
		File pdf = new File(PublicationHelper.publicationFilePathForPublicationID(page.getPublicationID().intValue(), context),
				"page_" + page.getPublicationPageID() + ".pdf");
		// A missing PDF gives a null bitmap, and the page shows empty.
		if (!pdf.exists()) {
			return null;
		}
		try {
			PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY));
			PdfRenderer.Page pdfPage = renderer.openPage(0);
			int quality = TWPreferencesHelper.getPageQuality(context);
			// The quality preference scales the page size; for example, a 600×800 page at quality
			// 2 becomes a 1200×1600 bitmap.
			Bitmap bitmap = Bitmap.createBitmap(pdfPage.getWidth() * quality, pdfPage.getHeight() * quality,
					Bitmap.Config.ARGB_8888);
			// Filled with white first, so areas the PDF leaves unpainted don't show through as
			// transparent.
			bitmap.eraseColor(Color.WHITE);
			pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			// The page must be closed before the renderer; PdfRenderer refuses to close while a
			// page is open.
			pdfPage.close();
			renderer.close();
			return bitmap;
		} catch (IOException | RuntimeException e) {
			// IOException: a damaged file. RuntimeException: only under Robolectric, which has no
			// native PDF library: the constructor's clean-up after that failure throws
			// InaccessibleObjectException on JDK 17. Either way the page stays blank.
			Log.e(TAG, "render " + pdf + ": " + e);
			return null;
		}
	}

	private View createPagesView(int[] positions) {
		LinearLayout layout = new LinearLayout(getActivity());
		for (int position : positions) {
			final PublicationPage page = mPages.get(position);
			ImageView imageView = new ImageView(getActivity());
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setImageBitmap(pageBitmap(page));
			imageView.setTag(page);
			if (!"Ad".equals(page.getPageCategory())) {
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openArticlesForPage(page);
					}
				});
			}
			// Each page gets weight 1, so the two pages of a spread share the width equally.
			layout.addView(imageView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		}
		return layout;
	}

	private View createSupplementsView() {
		HorizontalScrollView scrollView = new HorizontalScrollView(getActivity());
		LinearLayout layout = new LinearLayout(getActivity());
		scrollView.addView(layout);
		List<ContentPackagePublication> supplements = PublicationHelper.getAllPdfSupplementsForContentPackageId(
				getReader().getContentPackage().getContentPackageID(), getActivity());
		for (final ContentPackagePublication publication : supplements) {
			NBSupplementView tile = new NBSupplementView(getActivity(), true);
			tile.setPublication(publication);
			tile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A downloaded supplement opens; any other starts its download.
					if (publication.getDownloaded()) {
						getReader().openSupplementWithPublicationId(publication.getPublicationID());
					} else {
						getReader().downloadSupplementWithPublicationId(publication.getPublicationID());
					}
				}
			});
			layout.addView(tile);
		}
		return scrollView;
	}

	/**
	 * One article opens directly; several give a choice first.
	 */
	private void openArticlesForPage(final PublicationPage page) {
		// While an overlay is open, further taps are ignored.
		if (mArticlePopupOpen) {
			return;
		}
		final List<Content> articles = ContentHelper.getAllArticlesForPage(page, getActivity());
		if (articles == null || articles.isEmpty()) {
			return;
		}
		if (articles.size() == 1) {
			openArticle(articles.get(0), page);
			return;
		}
		String[] titles = new String[articles.size()];
		for (int i = 0; i < articles.size(); i++) {
			ContentItem textItem = ContentHelper.getTextContentItem((int) articles.get(i).getContentID(), getActivity());
			// Without a text item, the choice shows the article's category.
			titles[i] = textItem != null ? textItem.getTitle() : articles.get(i).getCategory();
		}
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.choose_article)
				.setItems(titles, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Titles were built in the same order as the articles, so 'which' indexes
						// both lists.
						openArticle(articles.get(which), page);
					}
				}).show();
	}

	private void openArticle(Content article, PublicationPage page) {
		if (TWUtils.isHoneycombTablet(getActivity())) {
			// Set before showing, so a fast second tap cannot open another overlay.
			mArticlePopupOpen = true;
			TWArticleOverlayFragment overlay = TWArticleOverlayFragment.newInstance((int) article.getContentID(),
					page.getPublicationID(), page.getPublicationPageID());
			overlay.show(getFragmentManager(), "article");
		} else {
			Intent intent = new Intent(getActivity(), TWPhoneArticleActivity.class);
			intent.putExtra(TWPhoneArticleFragment.CONTENT_ID, (int) article.getContentID());
			// The publication id is a boxed number, unboxed to the long the phone article expects.
			intent.putExtra(TWPhoneArticleFragment.PUBLICATION_ID, page.getPublicationID().longValue());
			intent.putExtra(TWPhoneArticleFragment.PUBLICATION_PAGE_ID, page.getPublicationPageID());
			startActivity(intent);
		}
	}

	private class ReaderPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager discard every view on a data change, because the same
			// index can now hold different pages or a marker.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int item) {
			int[] positions = mItems.get(item);
			View view;
			if (positions[0] == ITEM_SUPPLEMENTS) {
				view = createSupplementsView();
			} else if (positions[0] < 0) {
				// The previous and next markers get an empty placeholder; swiping onto one
				// triggers the switch in itemSelected.
				view = new FrameLayout(getActivity());
			} else {
				view = createPagesView(positions);
			}
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int item, Object object) {
			container.removeView((View) object);
		}
	}
}
