/*
 * Builds the body of a dialog with no title bar for one article. The article's text item fills the
 * title, intro, body and author. Its image items become tappable photos, and each enrichment type
 * that has extra items on the article gets a button. newInstance stores the content, publication
 * and page ids as arguments, and onCreateView reads them back and looks everything up through the
 * content helpers. Enrichment buttons hand the content id and type to the host activity through
 * ArticleDialogListener, which onAttach binds. Sharing uses the text item kept in mTextItem, and
 * dismissing tells a TWHybridReaderActivity host that the popup has closed.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.adapter.ShareIntentAdapter;
import com.ixtazo.twpublishing.api.model.TWContentItem;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.helper.ContentHelper;
import com.ixtazo.twpublishing.helper.PublicationPageHelper;
import com.ixtazo.twpublishing.share.ReplicaSharingManager;
import com.ixtazo.twpublishing.ui.TWImageViewerActivity;
import com.ixtazo.twpublishing.ui.phone.TWPhoneArticleFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The article popup over the PDF reader (tablets): title, intro, photos, text, author, a button per
 * enrichment type of the article, and sharing.
 */
public class TWArticleOverlayFragment extends DialogFragment {

	/**
	 * Parallel arrays: the type at index i gets the label at index i, so a new type needs its
	 * label at the same index, or the button loop throws ArrayIndexOutOfBoundsException.
	 */
	private static final String[] ENRICHMENT_TYPES = {"video/url", "ad/url", "image/url"};
	private static final int[] ENRICHMENT_LABELS = {R.string.enrichment_video, R.string.enrichment_link,
			R.string.enrichment_photos};

	public interface ArticleDialogListener {
		void showEnrichmentForContentId(int contentId, String contentType);
	}

	/**
	 * Bound in onAttach and used only by the enrichment buttons' clicks.
	 */
	private ArticleDialogListener mListener;
	/**
	 * Null when the article has no text item; the share button is then hidden, because
	 * shareArticle reads this field.
	 */
	private ContentItem mTextItem;

	/**
	 * The ids go into the fragment arguments rather than fields, so they survive when the system
	 * re-creates the fragment. The keys are the same ones TWPhoneArticleFragment uses for its
	 * extras.
	 */
	public static TWArticleOverlayFragment newInstance(int contentId, long publicationId, long publicationPageId) {
		TWArticleOverlayFragment fragment = new TWArticleOverlayFragment();
		Bundle args = new Bundle();
		args.putInt(TWPhoneArticleFragment.CONTENT_ID, contentId);
		args.putLong(TWPhoneArticleFragment.PUBLICATION_ID, publicationId);
		args.putLong(TWPhoneArticleFragment.PUBLICATION_PAGE_ID, publicationPageId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement ArticleDialogListener; otherwise this cast throws
		// ClassCastException when the fragment attaches.
		mListener = (ArticleDialogListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Theme 0 keeps the default dialog theme for the chosen style.
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.article_overlay_layout, container, false);
		final int contentId = getArguments().getInt(TWPhoneArticleFragment.CONTENT_ID);
		// The publication id is stored as a long and narrowed to int here for the file path
		// lookup.
		int publicationId = (int) getArguments().getLong(TWPhoneArticleFragment.PUBLICATION_ID);

		mTextItem = ContentHelper.getTextContentItem(contentId, getActivity());
		// Without a text item, the four text views keep whatever the layout gives them.
		if (mTextItem != null) {
			((TextView) v.findViewById(R.id.txtArticleTitle)).setText(html(mTextItem.getTitle()));
			((TextView) v.findViewById(R.id.txtArticleIntro)).setText(html(mTextItem.getIntroText()));
			((TextView) v.findViewById(R.id.txtArticleText)).setText(html(mTextItem.getHtmlText()));
			((TextView) v.findViewById(R.id.txtArticleAuthor)).setText(html(mTextItem.getAuthor()));
		}

		// the article's photos; a tap opens them full screen
		final ArrayList<TWContentItem> photos = new ArrayList<TWContentItem>();
		LinearLayout photosLayout = (LinearLayout) v.findViewById(R.id.articlePhotos);
		List<ContentItem> images = ContentHelper.getImageContentItems(contentId, getActivity());
		for (ContentItem image : images) {
			// When the file is missing or unreadable, BitmapFactory.decodeFile returns null and
			// the ImageView stays empty.
			String path = ContentHelper.filePathForContentItemId(publicationId, (int) image.getContentItemId(),
					getActivity()).getAbsolutePath();
			TWContentItem photo = new TWContentItem(image.getContentItemId());
			photo.setContentItemPath(path);
			photo.setHtmlText(image.getHtmlText());
			// The index is taken before the add, so it is this photo's position in the list. For
			// example, the third image gets index 2, and the viewer opens on it.
			final int index = photos.size();
			photos.add(photo);

			ImageView imageView = new ImageView(getActivity());
			imageView.setAdjustViewBounds(true);
			imageView.setImageBitmap(BitmapFactory.decodeFile(path));
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getActivity(), TWImageViewerActivity.class);
					// Every listener shares the same list. Clicks come only after the loop has
					// finished, so the viewer always receives all the photos.
					intent.putExtra("images", photos);
					intent.putExtra("open_index", index);
					startActivity(intent);
				}
			});
			// Width 0 with weight 1 splits the row evenly, so three photos each take a third, at a
			// fixed height of 300 pixels.
			photosLayout.addView(imageView, new LinearLayout.LayoutParams(0, 300, 1));
		}

		LinearLayout buttons = (LinearLayout) v.findViewById(R.id.articleButtons);
		for (int i = 0; i < ENRICHMENT_TYPES.length; i++) {
			final String type = ENRICHMENT_TYPES[i];
			List<ContentItem> items = PublicationPageHelper.getExtraContentItemsForContentID(contentId, type, getActivity());
			// A type without extra items gets no button, so the row can be empty.
			if (items != null && items.size() > 0) {
				Button button = new Button(getActivity());
				button.setText(ENRICHMENT_LABELS[i]);
				button.setTag(type);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The listener decides how to show the enrichment; this fragment only
						// passes the content id and type.
						mListener.showEnrichmentForContentId(contentId, type);
					}
				});
				buttons.addView(button);
			}
		}

		v.findViewById(R.id.btnArticleClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		View share = v.findViewById(R.id.btnArticleShare);
		share.setVisibility(mTextItem != null ? View.VISIBLE : View.GONE);
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				shareArticle();
			}
		});
		return v;
	}

	/**
	 * Null text becomes an empty string, so absent fields show blank instead of reaching
	 * Html.fromHtml.
	 */
	private CharSequence html(String text) {
		return text != null ? Html.fromHtml(text) : "";
	}

	private void shareArticle() {
		// One intent per share target. The dialog's 'which' indexes back into this list, which
		// relies on the adapter listing the intents in list order.
		final List<Intent> intents = ReplicaSharingManager.shareArticle(mTextItem, getActivity());
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.share)
				.setAdapter(new ShareIntentAdapter(getActivity(), android.R.layout.select_dialog_item,
						android.R.id.text1, intents), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(intents.get(which));
					}
				}).show();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// The instanceof test also returns false when the fragment is already detached and
		// getActivity() is null.
		if (getActivity() instanceof TWHybridReaderActivity) {
			((TWHybridReaderActivity) getActivity()).articlePopupClosed();
		}
	}
}
