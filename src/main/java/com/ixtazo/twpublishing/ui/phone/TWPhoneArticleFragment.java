/*
 * Shows one article of a publication page on a phone by filling an HTML template from the assets
 * with the article's text, images, ad banners and enrichment buttons, then loading it into a
 * WebView. The ids come from the fragment arguments, and the article's text item is loaded in
 * onActivityCreated. updateContent rebuilds the whole page from the shared fields: once right
 * away, then again as each ad download reports back. The page talks back in two ways: a JS alert
 * carrying an image index opens a full-screen viewer, and JSBridge calls ask the host activity,
 * which must implement ArticleDialogListener, to show enrichment. shareArticle works from the same
 * loaded item, so it needs onActivityCreated to have found one.
 */
package com.ixtazo.twpublishing.ui.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAdvertiseHelper;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWSharingTemplateHelper;
import com.ixtazo.twpublishing.api.model.TWContentItem;
import com.ixtazo.twpublishing.dao.Advertise;
import com.ixtazo.twpublishing.dao.Content;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageContentItem;
import com.ixtazo.twpublishing.helper.ContentHelper;
import com.ixtazo.twpublishing.helper.PublicationPageHelper;
import com.ixtazo.twpublishing.model.ShareAlert;
import com.ixtazo.twpublishing.model.SharingTemplate;
import com.ixtazo.twpublishing.share.SharingManager;
import com.ixtazo.twpublishing.ui.TWImageViewerActivity;
import com.ixtazo.twpublishing.ui.TWWebviewActivity;
import com.ixtazo.twpublishing.ui.hybrid.TWArticleOverlayFragment;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment represents an article
 */
public class TWPhoneArticleFragment extends SherlockFragment {

	public static final String PUBLICATION_ID = "publicationID";
	public static final String PUBLICATION_PAGE_ID = "publicationPageID";

	public static final String CONTENT_ID = "contentID";
	public static final String PAGE_CATEGORY = "pageCategory";

	private static final String TAG = "DSArticleOverlayFragment";

	/**
	 * Set by updateWithContent and read by the image lookups, the share lookup and the JSBridge
	 * calls, so all of them refer to the article currently shown.
	 */
	private int mContentId;
	private long mPublicationPageId;
	private int mPublicationId;
	/**
	 * Articles of the current publication page, loaded only so that mCurrentIndex can be found.
	 */
	private List<Content> contents;
	/**
	 * Position of the shown article in contents, or -1 from indexOf when the article is not in
	 * that list.
	 */
	private int mCurrentIndex;

	/**
	 * The article's text item; updateContent and shareArticle dereference it, so they need it to
	 * be non-null.
	 */
	private ContentItem mContentItem;

	/**
	 * Enrichment items rebuilt by getExtraContent; only their content types are read, to decide
	 * which extra buttons the template shows.
	 */
	private ArrayList<ContentItem> mExtraContentItems;

	private WebView mWebview;

	/**
	 * Host activity cast in onAttach; JSBridge calls go through it.
	 */
	TWArticleOverlayFragment.ArticleDialogListener mListener;

	/**
	 * Banner markup for the bottom slot; it stays null, and its placeholder is emptied, until the
	 * bottom ad arrives.
	 */
	private String htmlAdBottom;

	/**
	 * Banner markup for the top slot, null until the top ad arrives.
	 */
	private String htmlAdTop;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Make sure that container activity implement the callback interface
		try {
			// The cast fails at attach time, not later at the first JSBridge call, so a host
			// without the listener is caught right away.
			mListener = (TWArticleOverlayFragment.ArticleDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement ArticleDialogListener");
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {

		// inflate the layout that has just a webview in it
		View v = inflater.inflate(R.layout.article_phone_layout, null);

		AnalyticsUtils.getInstance(getActivity().getApplicationContext())
				.trackPageView("ArticlePopup");

		// get webview
		mWebview = (WebView) v.findViewById(R.id.webView1);

		// enable javascript
		mWebview.getSettings().setJavaScriptEnabled(true);

		// add fix for responsive images
		mWebview.getSettings().setLoadWithOverviewMode(true);
		mWebview.getSettings().setUseWideViewPort(true);

		mWebview.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage cmsg) {
				Log.e(TAG, "message " + cmsg.message());
				return super.onConsoleMessage(cmsg);
			}
		});

		// Returning true stops the WebView from loading the link itself; with no network the
		// method returns false and the WebView follows the link in place.
		mWebview.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean handled = false;
				Log.e(TAG, "ARTICLE DETAIL "+url);
				if (TWUtils.haveNetworkConnection(getActivity())) {
					Intent intent = new Intent(getActivity(),
							TWWebviewActivity.class);
					intent.putExtra(TWWebviewActivity.WEB_URL, url);
					startActivity(intent);
					handled = true;
				}

				return handled;

			}

		});

		// replaces the console client; alerts carry the index of the tapped image
		mWebview.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {

				Log.d(TAG, "message " + message);
				try {
					// The alert text must be a decimal index, for example "2", which opens the
					// viewer on the third image; any other text is only logged.
					openFullscreenImageViewer(Integer.parseInt(message));
				} catch (NumberFormatException e) {
					Log.e(TAG, "not an image index: " + message);
				}
				// Confirming releases the blocked JavaScript alert call, and returning true keeps
				// the WebView from showing its own dialog.
				result.confirm();
				return true;
			}
		});

		// Bind JS variables for Native environnement

		mWebview.addJavascriptInterface(new JSBridge(), "JSBridge");

		return v;
	}

	/**
	 * Rebuilds the image list from getImageContentItems for the current content id, the same
	 * source updateContent uses. The index is therefore a position in that list, passed as
	 * open_index together with every image's file path.
	 */
	private void openFullscreenImageViewer(int index) {

		List<ContentItem> imageItems = ContentHelper.getImageContentItems(
				mContentId, getActivity());

		ArrayList<TWContentItem> viewerItems = new ArrayList<TWContentItem>();
		for (ContentItem image : imageItems) {
			TWContentItem imageItem = new TWContentItem(image.getContentItemId());
			imageItem.setContentType("ContentItemImage");
			imageItem.setContentItemPath(ContentHelper.filePathForContentItemId(
					mPublicationId, (int) image.getContentItemId(),
					getActivity()).getAbsolutePath());
			viewerItems.add(imageItem);
		}

		Intent i = new Intent(getActivity(), TWImageViewerActivity.class);
		i.putExtra("images",
				viewerItems);
		i.putExtra("from_pdf", true);
		i.putExtra("open_index", index);
		getActivity().startActivity(i);

	}

	/**
	 * Does nothing for a null content or a content without a text item, so the WebView stays
	 * blank. Otherwise it renders at once with no banners, then asks for a top and a bottom ad
	 * separately. Each successful ad stores its markup and renders again, so the page may be built
	 * up to three times. A failed bottom ad also renders again; a failed top ad only logs.
	 */
	private void updateWithContent(Content pdfContent) {
		if (pdfContent != null) {

			mContentId = (int) pdfContent.getContentID();
			mContentItem = ContentHelper.getTextContentItem(mContentId,
					getActivity());
			if (mContentItem != null) {
				((TWPhoneArticleActivity) getActivity()).getSupportActionBar()
						.setSubtitle(pdfContent.getCategory());
				// Must run before the first updateContent, because the enrichment loop there goes
				// through mExtraContentItems.
				getExtraContent();
				updateContent();

				TWAdvertiseHelper topAdHelper = new TWAdvertiseHelper(getActivity());
				topAdHelper
						.setOnAdvertiseHelperListener(new TWAdvertiseHelper.onAdvertiseHelperListener() {

							@Override
							public void onAdvertiseResult(Advertise advertise) {
								Log.e(TAG, "ADVERTISE TOP OK- "+advertise.getBodyXhtml());
								htmlAdTop = advertise.getBodyXhtml();
								updateContent();

							}

							@Override
							public void onApiException(TWApiException exception) {
								Log.e(TAG, "ADVERTISE ERROR - "+exception);

							}
						});
				topAdHelper.downloadAdvertiseForNewsDetail("top");

				TWAdvertiseHelper bottomAdHelper = new TWAdvertiseHelper(getActivity());
				bottomAdHelper
						.setOnAdvertiseHelperListener(new TWAdvertiseHelper.onAdvertiseHelperListener() {

							@Override
							public void onAdvertiseResult(Advertise advertise) {
								Log.e(TAG, "ADVERTISE BOTTOM OK- "+advertise.getBodyXhtml());
								htmlAdBottom = advertise.getBodyXhtml();
								updateContent();

							}

							@Override
							public void onApiException(TWApiException exception) {
								Log.e(TAG, "ADVERTISE ERROR - "+exception);
								updateContent();
							}
						});
				bottomAdHelper.downloadAdvertiseForNewsDetail("bottom");

			}

		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle params = getArguments();

		if (getArguments() != null) {
			int contentID = params.getInt(CONTENT_ID);
			// Both ids are stored as longs in the arguments and narrowed here; the content id is
			// read with getInt.
			mPublicationId = (int) params.getLong(PUBLICATION_ID);
			mPublicationPageId = (int) params.getLong(PUBLICATION_PAGE_ID);

			final Content pdfContent = ContentHelper.getContentForContentID(
					contentID, getActivity());
			PublicationPage page = PublicationPageHelper
					.getPublicationPageForId(mPublicationPageId, getActivity());
			contents = ContentHelper.getAllArticlesForPage(page, getActivity());

			// Uses Content.equals to find the article in the page's list.
			mCurrentIndex = contents.indexOf(pdfContent);
			updateWithContent(pdfContent);

		}

	}

	/**
	 * Gathers the content items behind each drawable extra of the article into one fresh list. A
	 * null or empty result for an extra is skipped, so the list may end up empty but never null.
	 */
	private void getExtraContent() {
		List<PublicationPageContentItem> extraContent = PublicationPageHelper
				.getAllDrawableExtraContentForContentId(mContentId,
						getActivity());
		Log.d(TAG, "extraContentItems " + extraContent.size());

		mExtraContentItems = new ArrayList<ContentItem>();
		for (PublicationPageContentItem extraPageItem : extraContent) {
			long publicationPageExtraItemId = extraPageItem
					.getPublicationPageContentItemID();
			List<ContentItem> contentItemExtra = PublicationPageHelper
					.getExtraContentItemsForPublicationPageContentItemId(
							publicationPageExtraItemId, getActivity());

			if (contentItemExtra != null && contentItemExtra.size() > 0) {
				Log.d(TAG,
						"extraContentItemsForPageContentItem "
								+ contentItemExtra.size());
				mExtraContentItems.addAll(contentItemExtra);
			}

		}

	}

	private void updateContent() {

		try {
			List<ContentItem> imageItems = ContentHelper.getImageContentItems(
					mContentId, getActivity());

			Log.d(TAG, "contentItemImages " + imageItems.size());

			String html = TWUtils.loadFile("article/articleTemplate.html",
					false, getActivity());
			if (!TWAppManager.pdfArticleImagesAvailable(getActivity())
					|| imageItems.size() == 0) {
				// The image block is hidden when the app setting disables article images or the
				// article has no images.
				html = html.replace("@PHOTOHIDDEN@",
						"style=\"display: none;\"");
			} else {

				html = html.replace("@PHOTOHIDDEN@", "");

				JSONArray jsonArray = new JSONArray();
				StringBuilder indicators = new StringBuilder(100);
				// With three images this gives a JSON array whose indexes are 0, 1 and 2, plus
				// three empty span indicators. indexOf returns the first equal item, so two equal
				// items would share an index.
				for (ContentItem image : imageItems) {
					JSONObject item = new JSONObject();
					try {
						item.put("url", ContentHelper.filePathForContentItemId(
								mPublicationId,
								(int) image.getContentItemId(), getActivity()));
						item.put("index", imageItems.indexOf(image));
						item.put("caption", image.getHtmlText());
						jsonArray.put(item);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					indicators.append("<span></span>");

				}
				Log.d(TAG, "array " + jsonArray.toString());
				html = html.replace("@IMAGES@", jsonArray.toString());
				html = html.replace("@INDICATORS@", indicators.toString());

			}

			// The action bar shows the title parsed as HTML, while the page gets the raw title
			// string.
			final String title = mContentItem.getTitle();
			((TWPhoneArticleActivity) getActivity()).getSupportActionBar()
					.setTitle(Html.fromHtml(title != null ? title : ""));

			// Honeycomb tablets always get 20px; other devices use the stored preference, for
			// example 16 becomes "16px".
			if (TWUtils.isHoneycombTablet(getActivity())) {
				html = html.replace("@FONTSIZE@", "20px");
			} else {
				int fontsize = TWPreferencesHelper.getFontSize(getActivity());
				html = html.replace("@FONTSIZE@", fontsize + "px");
			}

			if (title != null && title.length() > 0) {
				html = html.replace("@TITLE@", title);
			} else {
				html = html.replace("@TITLE@", "");
			}

			String articleText = mContentItem.getHtmlText();
			if (articleText != null && articleText.length() > 0) {

				// Removes only escaped bold tags written exactly in these cases; a lowercase form
				// stays in the text.
				articleText = articleText.replace("&lt;B&gt;", "");
				articleText = articleText.replace("&lt;/B&gt;", "");

				html = html.replace("@TEXT@", articleText);
			} else {
				html = html.replace("@TEXT@", "");
			}

			String introText = mContentItem.getIntroText();
			if (introText != null && introText.length() > 0) {
				html = html.replace("@INTRO@", introText);

			} else {
				html = html.replace("@INTRO@", "");

			}

			String suptitle = mContentItem.getShortText();
			if (suptitle != null && suptitle.length() > 0) {
				html = html.replace("@SUPTITLE@", suptitle);

			} else {
				html = html.replace("@SUPTITLE@", "");

			}

			String currentAuthorText = mContentItem.getAuthor();
			if (currentAuthorText != null && currentAuthorText.length() > 0) {
				html = html.replace("@AUTHOR@", currentAuthorText);

			} else {
				html = html.replace("@AUTHOR@", "");
			}

			if (htmlAdBottom != null) {
				html = html.replace("@BANNERBOTTOM@", htmlAdBottom);

			} else {
				html = html.replace("@BANNERBOTTOM@", "");
			}

			if (htmlAdTop != null) {
				html = html.replace("@BANNERTOP@", htmlAdTop);

			} else {
				html = html.replace("@BANNERTOP@", "");
			}

			// With enrichment off, all three extra buttons are hidden no matter what
			// mExtraContentItems holds.
			if (!TWAppManager.isReplicaEnrichmentAvailable(getActivity())) {
				Log.d(TAG, "enrichment not enabled!");

				html = html.replace("@EXTRA_PHOTO_HIDDEN@",
						"style=\"display: none;\"");
				html = html.replace("@EXTRA_VIDEO_HIDDEN@",
						"style=\"display: none;\"");
				html = html.replace("@EXTRA_WWW_HIDDEN@",
						"style=\"display: none;\"");
			} else {

				boolean hasPhoto = false;
				boolean hasVideo = false;
				boolean hasWww = false;

				// Types are compared without regard to case; items of any other type set no flag.
				for (ContentItem item : mExtraContentItems) {
					if (item.getContentType().equalsIgnoreCase(
							"image/url")) {
						hasPhoto = true;
					} else if (item.getContentType().equalsIgnoreCase(
							"video/url")) {
						hasVideo = true;
					} else if (item.getContentType().equalsIgnoreCase(
							"ad/url")) {
						hasWww = true;
					}
				}

				if (!hasPhoto) {
					html = html.replace("@EXTRA_PHOTO_HIDDEN@",
							"style=\"display: none;\"");
				} else {
					html = html.replace("@EXTRA_PHOTO_HIDDEN@", "");
				}

				if (!hasVideo) {
					html = html.replace("@EXTRA_VIDEO_HIDDEN@",
							"style=\"display: none;\"");
				} else {
					html = html.replace("@EXTRA_VIDEO_HIDDEN@", "");
				}

				if (!hasWww) {
					html = html.replace("@EXTRA_WWW_HIDDEN@",
							"style=\"display: none;\"");
				} else {
					html = html.replace("@EXTRA_WWW_HIDDEN@", "");
				}
			} 
			// The base URL makes relative paths in the template resolve against the article folder
			// of the assets.
			mWebview.loadDataWithBaseURL("file:///android_asset/article/", html,
					"text/html", "UTF-8", null);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Opens the named asset, sizes a buffer from available() and fills it with a single read. It
	 * converts the bytes to a String with the platform default charset and throws IOException when
	 * the asset cannot be opened.
	 */
	public String LoadFile(String file, boolean fromAssets) throws IOException {
		// Create a InputStream to read the file into
		InputStream inputStream;

		inputStream = getActivity().getResources().getAssets().open(file);

		// create a buffer that has the same size as the InputStream
		byte[] buffer = new byte[inputStream.available()];
		// read the text file as a stream, into the buffer
		inputStream.read(buffer);
		// create a output stream to write the buffer into
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// write this buffer to the output stream
		outputStream.write(buffer);
		// Close the Input and Output streams
		outputStream.close();
		inputStream.close();

		// return the output stream as a String
		return outputStream.toString();
	}

	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	

	/**
	 * Pager adapter with exactly two pages, each an ArticleImageFragment made for its position.
	 */
	public static class ArticleImageAdapter extends FragmentStatePagerAdapter {

		public ArticleImageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Fragment getItem(int position) {
			return ArticleImageFragment.newInstance(position);
		}

	}

	public static class ArticleImageFragment extends Fragment {

		private int mPosition;

		/**
		 * Stores the position as an int argument so the page can be rebuilt from its arguments
		 * after being recreated.
		 */
		public static ArticleImageFragment newInstance(int position) {
			ArticleImageFragment pageFragment = new ArticleImageFragment();

			Bundle bundle = new Bundle();
			bundle.putInt("position", position);
			pageFragment.setArguments(bundle);

			return pageFragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			if (getArguments() != null) {
				// The int stored by newInstance comes back here as a boxed Integer from
				// getSerializable and is then unboxed.
				mPosition = (Integer) getArguments().getSerializable("position");
			}

		}

		@Override
		public void onStart() {
			super.onStart();
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			int first = 0;
			if (getArguments() != null) {
				first = (Integer) getArguments().getSerializable("position") + 1;
			}

			// Inflates the same layout for every position, without attaching it to the container.
			return inflater.inflate(R.layout.article_image_layout, null,
					false);

		}

	}

	/**
	 * Each method asks the host to show the enrichment of the current article for one content
	 * type, matching the types that updateContent tests.
	 */
	class JSBridge {
	
		  @JavascriptInterface
		  public void openLink(){
		    mListener.showEnrichmentForContentId(mContentId, "ad/url");
		  }
		  
		  @JavascriptInterface
		  public void openVideo(){
		    mListener.showEnrichmentForContentId(mContentId, "video/url");
		  }
		  
		  @JavascriptInterface
		  public void openPhotos(){
		    mListener.showEnrichmentForContentId(mContentId, "image/url");
		  }
		  

	}
	
	/**
	 * Builds the share payload from the title and intro of the loaded item. The link is the title
	 * of the article's share-URL item; it stays unset when there is none. The sharing template is
	 * fetched asynchronously, and only when it arrives is the message built and handed to
	 * SharingManager together with the current activity.
	 */
	public void shareArticle (){
		
		ShareAlert.ShareArticle shareArticle = new ShareAlert.ShareArticle();
		shareArticle.title = mContentItem.getTitle();
		shareArticle.introduction = mContentItem.getIntroText();
		
		ContentItem shareUrlContentItem = ContentHelper.getShareUrlContentItem(mContentId, getActivity());
		if (shareUrlContentItem!=null){
			shareArticle.url = shareUrlContentItem.getTitle();
			
		}
		
		final ShareAlert shareAlert = new ShareAlert ();
		shareAlert.shareArticle = shareArticle;
		
		
		TWSharingTemplateHelper.OnSharingTemplateListener listener = new TWSharingTemplateHelper.OnSharingTemplateListener() {
			
			@Override
			public void onSharingTemplateFetched(SharingTemplate shareTemplate) {

				SharingTemplate.ReturnMessage message = shareTemplate.getReturnMessage(shareAlert);
				SharingManager sharingManager = new SharingManager();
				sharingManager.share(getActivity(), 0, message);
				
			}
		};
		TWSharingTemplateHelper helper = new TWSharingTemplateHelper(getActivity().getApplicationContext(), listener);
		helper.getSharingTemplate(false);
		
	}

}
