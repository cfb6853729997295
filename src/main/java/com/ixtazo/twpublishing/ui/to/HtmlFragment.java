package com.ixtazo.twpublishing.ui.to;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.google.gson.Gson;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWDownloadHelper.DownloadMode;
import com.ixtazo.twpublishing.api.TWSharingTemplateHelper;
import com.ixtazo.twpublishing.api.model.TWContentItem;
import com.ixtazo.twpublishing.constants.PreferredReaderButtonState;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.model.HtmlLinks;
import com.ixtazo.twpublishing.model.ShareAlert;
import com.ixtazo.twpublishing.model.SharingTemplate;
import com.ixtazo.twpublishing.share.SharingManager;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Fragment to browse the content of a TO content package using the TO HTML reader.
 *
 */
public class HtmlFragment extends Fragment {

	public static String UPDATE_PREFERRED_READER_BUTTON_STATE = "preferred_reader_button_state";

	protected static final String TAG = "HtmlFragment";
	
	/**
	 * Set in onAttach from the host activity; every page command and Read button click is
	 * forwarded through it.
	 */
	private onHtmlFragmentListener mListener;
	
	/**
	 * Created lazily by showDownloadProgress and set back to null when dismissed there, so null
	 * means no dialog is showing.
	 */
	private ProgressDialog mDownloadProgressDialog;
	
	private WebView htmlWebview;
    private Button mButtonRead;

    public static final String CATEGORY = "category";

	/**
	 * Copied from the argument bundle by updateWithArguments; they stay at 0/false/null until that
	 * runs with non-null arguments.
	 */
	private int mContentPackageId;
	private int mPublicationId;
	/**
	 * True selects the cover route of the page, enables onCoverReady callbacks and lets
	 * checkShowReadButton show either button.
	 */
	private boolean mShowCover;
	private boolean mShowDownloadButton;
	private String mCategoryToOpen;

	/**
	 * Interface of communication between the fragment and the activity that display this fragment.
	 *
	 */
	public interface onHtmlFragmentListener {
		/**
		 * Each method is reached from the alert handler in onCreateView, which runs on the UI
		 * thread, or from the Read button.
		 */
		void startDownload();
		void onReady();
		void goBack();
		void getSupplementsNotOpenedValue();
		void showSupplementWithPrefix(String prefix);

		void onCoverReady();

		void openNextGenReader();
		void openReplicaReader();
		void sendLinksToClient(HtmlLinks htmlLinks);
		void shareArticle(TWShareObject shareObject);
		void openLiveNews();
		void openSettings();
		void openArchive(int mode);
		void categoryChanged(String categoryIdentifier);
		void openUrl(String url);
		void openImageViewer(ArrayList<TWContentItem> contentItemsList, int storyIndex);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must implement the listener; any other activity fails here at attach time
			// with an explanatory ClassCastException.
			mListener = (onHtmlFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement onHtmlFragmentListener");
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		Log.e(TAG, "HTML fragment onDetach!");
		// Uses reflection to set the support Fragment's private child manager field to null on
		// detach; if that field is missing or cannot be accessed, detaching fails with a
		// RuntimeException.
		try {
			// Find + access the mChildFragmentManager field
		    Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
		    childFragmentManager.setAccessible(true);
		    // Reset the child fragment manager
		    childFragmentManager.set(this, null);
		} catch (NoSuchFieldException e) {
		    throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

    @SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so layout parameters from the container are not applied.
		View view = inflater.inflate(R.layout.layout_dsa_to_reader, null);

        mButtonRead = (Button)view.findViewById(R.id.readerReadButton);
        mButtonRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // PDF opens the replica reader; tablet-optimised opens the next-gen reader and
                // hides the button; any other mode does nothing.
                TWDownloadHelper.DownloadMode preferedReader = TWPreferencesHelper.getPreferedReaderVersion(getActivity());
                switch (preferedReader)
                {
                    case DownloadModePDF:
                        mListener.openReplicaReader();
                        break;
                    case DownloadModeTabletOptimized:
                        mListener.openNextGenReader();
                        showReadButton(false);
                        break;
                }
            }
        });

		htmlWebview = (WebView) view.findViewById(R.id.htmlWebview);

		// JavaScript is required because the page both receives javascript: URL calls and sends
		// commands through alert().
		htmlWebview.getSettings().setJavaScriptEnabled(true);
        htmlWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        htmlWebview.getSettings().setAppCacheEnabled(false);
        htmlWebview.getSettings().setPluginState(WebSettings.PluginState.ON);
        htmlWebview.getSettings().setDatabaseEnabled(true);
        htmlWebview.getSettings().setDomStorageEnabled(true);
        htmlWebview.getSettings().setAllowFileAccess(true);
        // Reads the package id straight from the arguments because the mContentPackageId field has
        // not been set yet; updateWithArguments runs only at the end of this method.
        htmlWebview.getSettings().setDatabasePath(TWDownloadFileManager.getHtml5TODirectoryForContentPackageId(getActivity(),
                getArguments() != null ? getArguments().getInt("contentPackageId") : mContentPackageId).getAbsolutePath());

        if (TWUtils.hasJellyBean()) {
            htmlWebview.getSettings().setAllowFileAccessFromFileURLs(true);
        }

		htmlWebview.setWebViewClient(new WebViewClient() {
			// Fires for every finished load, including javascript: and about:blank loads; the
			// listener hears about it only in cover mode.
			public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "page finished " + url);
                if (mShowCover) {
                    mListener.onCoverReady();
                }
			}
			
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, "page started " + url);
			}
			
			// Returning false lets the WebView itself load every navigation, including links
			// inside the page.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
			}

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });


		htmlWebview.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Only console messages containing "TypeError" are written to the app log file;
                // returning true marks every message as handled.
                if(cm.message() != null && cm.message().contains("TypeError")) {
                    TWUtils.writeLogToFile(cm.message(), getActivity());
                }

                return true;
            }


			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				
				Log.d(TAG, "onJsAlert " + message);
				if (message.contains("sendSupplementOpenWithPrefix")) {
					// Takes the text between the first ':' and the first '}'; for
					// {sendSupplementOpenWithPrefix:ABC} that is ABC. Quotes around the value
					// would be kept.
					String objectPrefix = message.substring(message.indexOf(":")+1, message.indexOf("}"));
					if (objectPrefix != null) {
						mListener.showSupplementWithPrefix(objectPrefix);
					}
				} else if (message.contains("getSupplementsNotOpenedValue")) {
					// The listener returns nothing; the count goes back to the page later through
					// setSupplementsNotOpenedValue.
					mListener.getSupplementsNotOpenedValue();
				} else if (message.contains("openSupplements")) {
                    mListener.showSupplementWithPrefix(null);
				} else if (message.contains("updateReaderPreference")) {
                    try {
                        JSONObject messageJson = new JSONObject(message);
                        String value = messageJson.getString("updateReaderPreference");

                        if (value != null) {
                            DownloadMode downloadMode;
                            // Any value other than "nextgen" (case ignored) is stored as PDF. The
                            // enum ordinal is saved, so the order of DownloadMode constants must
                            // stay stable.
                            if (value.equalsIgnoreCase("nextgen")) {
                                downloadMode = DownloadMode.DownloadModeTabletOptimized;
                            } else {
                                downloadMode = DownloadMode.DownloadModePDF;
                            }

                            TWPreferencesHelper.saveIntValue(getActivity(), downloadMode.ordinal(), "UD_PREFERED_READER");

                            // Enable or disable the "read" button depending on existing condition
                            checkShowReadButton();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
				} else if (message.contains("sendLinksToClient")) {
					// The whole alert text is deserialized by Gson, so it must be JSON that
					// matches HtmlLinks.
					HtmlLinks htmlLinksForTabbar = (new Gson()).fromJson(message, HtmlLinks.class);
					mListener.sendLinksToClient(htmlLinksForTabbar);
				} else if (message.contains("openRSSFeed")) {
					mListener.openLiveNews();
				} else if (message.contains("openSettings")) {
					mListener.openSettings();
				} else if (message.contains("openArchive")) {
                    // {"openArchive":2} opens mode 2; a bare "openArchive" with no colon opens
                    // mode 0.
                    if (message.contains(":")) {
                        try {
                            JSONObject messageJson = new JSONObject(message);
                            int value = messageJson.getInt("openArchive");
                            mListener.openArchive(value);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
						mListener.openArchive(0);
					}
				} else if (message.contains("startDownload")) {

					// Hides the native Read button while the listener starts the download.
					mListener.startDownload();

					// Hide the read button
					showReadButton(false);
				} else if (message.contains("onReady")) {
                    mListener.onReady();
                } else if (message.contains("goBack")) {
                    mListener.goBack();
                } else if (message.contains("switchToReplica")) {
                    mListener.openReplicaReader();
                } else if (message.contains("categoryChanged")) {
                    try {
                        JSONObject messageJson = new JSONObject(message);
                        String value = messageJson.getString("categoryChanged");
                        mListener.categoryChanged(value);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (message.contains("openUrl")) {
                    try {
                        JSONObject messageJson = new JSONObject(message);
                        String value = messageJson.getString("openUrl");
                        mListener.openUrl(value);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (message.contains("shareArticle")) {

                    // The alert JSON is mapped onto ShareAlert and passed to startSharing, which
                    // formats it with the fetched sharing template.
                    final ShareAlert share = (new Gson()).fromJson(message, ShareAlert.class);

                    startSharing(share);

                } else if (message.contains("openImageViewer")) {
                    try {
                        // Expects
                        // {"openImageViewer":{"images":[{"Id","FileName","Caption"}...],"index":n}};
                        // a missing key raises JSONException and nothing opens.
                        JSONObject messageJson = new JSONObject(message);

                        JSONObject imageObject = messageJson.getJSONObject("openImageViewer");
                        JSONArray imagesArray = imageObject.getJSONArray("images");
                        int storyIndex = imageObject.getInt("index");
                        ArrayList<TWContentItem> contentItemsArray = new ArrayList<TWContentItem>();
                        for (int i=0; i<imagesArray.length();i++) {
                            JSONObject imageJson = imagesArray.getJSONObject(i);
                            File contentDirectory = TWDownloadFileManager.getContentDirectoryForContentPackageId(getActivity(), mContentPackageId);
                            // FileName is resolved against this package's content directory, and
                            // any entry whose canonical path falls outside it is logged and
                            // skipped.
                            File imageFile = new File(contentDirectory, imageJson.getString("FileName"));
                            if (!isInsideDirectory(contentDirectory, imageFile)) {
                                Log.e(TAG, "image file outside content directory: " + imageFile);
                                continue;
                            }
                            TWContentItem contentItem = new TWContentItem(imageJson.getLong("Id"));

                            contentItem.setFileName(imageFile.getAbsolutePath());
                            contentItem.setHtmlText(imageJson.getString("Caption"));
                            contentItemsArray.add(contentItem);
                        }

                        mListener.openImageViewer(contentItemsArray, storyIndex);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (message.contains("sendGoogleInfo")) {
                    try {
                        // Skipped once the fragment is detached, because the package manager and
                        // analytics below need the activity.
                        if (getActivity() != null) {
                            JSONObject messageJson = new JSONObject(message);
                            JSONObject googleInfo = messageJson.getJSONObject("sendGoogleInfo");

                            // optString gives "" for a missing key, so absent fields leave empty
                            // segments in the page title instead of failing.
                            String module = googleInfo.optString("module");
                            String pageNumber = googleInfo.optString("page");
                            String templatename = googleInfo.optString("tempName");
                            String title = googleInfo.optString("title");

                            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                            String version = pInfo.versionName;

                            ContentPackage cpack = ContentPackageHelper.contentPackageForContentPackageId(mContentPackageId, getActivity());
                            // If the package is not found, the date is ""; with no publication the
                            // issue name is also "", so the custom dimension is just "/".
                            String pDate = cpack != null ? ContentPackageHelper.getFormattedPubicationDateWithPattern(cpack.getContentPackagePublicationDate(), "yyyy-MM-dd HH:mm:ss") : "";
                            ContentPackagePublication publication = ContentPackageHelper.mainPublicationForContentPackage(mContentPackageId, DownloadMode.DownloadModeTabletOptimized, getActivity());
                            String issueName = "";
                            if (publication != null) {
                                issueName = publication.getPublicationName();
                            }
                            String customDimension = pDate + "/" + issueName;

                            // Seven fields joined after a leading slash, for example
                            // /home/3.0/<date>/<issue>/5/article/Title, sent as one page view.
                            String pageTitle = "/" +
                                    module + "/" +
                                    version + "/" +
                                    pDate + "/" +
                                    issueName + "/" +
                                    pageNumber + "/" +
                                    templatename + "/" +
                                    title;

                            AnalyticsUtils.getInstance(getActivity()).trackCustomDimensionWithPageView(pageTitle, customDimension);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

				// The alert is always confirmed, and returning true means no native dialog is
				// shown for command messages.
				result.confirm();
				return true;
			}
		});
        // Loads the page only after the WebView and both clients are set up, so the first load
        // already uses them.
        updateWithArguments(getArguments());
		return view;
	}

    /**
     * Compares canonical paths, which resolves ".." and symbolic links. A separator is appended to
     * the base path so "/x/content" does not match "/x/content2/a.jpg". An IOException counts as
     * outside.
     */
    private static boolean isInsideDirectory(File baseDirectory, File file) {
        try {
            String basePath = baseDirectory.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Fetching the template runs through a helper callback, so the share happens only when
     * onSharingTemplateFetched is called, using the activity and package id current at that time.
     */
    private void startSharing(final ShareAlert share) {

        TWSharingTemplateHelper.OnSharingTemplateListener listener = new TWSharingTemplateHelper.OnSharingTemplateListener() {
            @Override
            public void onSharingTemplateFetched(SharingTemplate sharingTemplate) {
                SharingTemplate.ReturnMessage returnMessage = sharingTemplate.getReturnMessage(share);

                SharingManager manager = new SharingManager();
                manager.share(getActivity(), mContentPackageId, returnMessage);
            }
        };
        TWSharingTemplateHelper sharingTemplateHelper = new TWSharingTemplateHelper(getActivity().getApplicationContext(), listener);
        sharingTemplateHelper.getSharingTemplate(false);
    }

    private void loadHtmlPage() {
        // Returns silently when detached because both the index lookup and the preference read
        // need the activity.
        if (null == getActivity()) {
            return;
        }

		String urlString = null;
		String indexUrl = getIndexFileUrl();
        if (mShowCover) {
        	
            // A random number from 0 to 99 is added as the query string of the cover URL, while
            // the route goes in the hash.
            int random = new Random().nextInt(100);
            Log.e(TAG, "indexUrl " + indexUrl);
            if (indexUrl != null) {
            	String readerPref = "nextgen";
    			// The page is told "replica" only for the PDF preference; every other mode is sent
    			// as "nextgen".
    			if (TWPreferencesHelper.getPreferedReaderVersion(getActivity()) == DownloadMode.DownloadModePDF) {
    				readerPref = "replica";
    			}
            	urlString = "file://" + indexUrl + "?" + random + "#cover/package/" + mContentPackageId + "/pub/123/readerPref/" + readerPref;
            	// Without the download button the route gets "/nodownload", for example
            	// .../readerPref/nextgen/nodownload.
            	if (!mShowDownloadButton) {
            		urlString += "/nodownload";
            	}
            	htmlWebview.loadUrl(urlString);
            } else {
                Log.e(TAG, "invalid html index");
            }
            // In cover mode any progress dialog is dismissed even when no index was found.
            if (mDownloadProgressDialog != null) {
            	mDownloadProgressDialog.dismiss();
            	mDownloadProgressDialog = null;
            }
        } else if (indexUrl != null) {
            // For package 42, publication 7 and category "Sport" the hash becomes
            // #package/42/pub/7/category/sport.
            urlString = "file://" + indexUrl + "#package/" + mContentPackageId + "/pub/" + mPublicationId;
            if (null != mCategoryToOpen) {
                urlString += "/category/" + mCategoryToOpen.toLowerCase();
            }
            Log.e(TAG, "urlString " + urlString);
            htmlWebview.loadUrl(urlString);
            
        } else {
            Log.e(TAG, "invalid html index");
        }
    }
    
    /**
     * Returns an absolute path without a scheme, or null when no index exists. Tablets get <html5
     * dir>/<id>/html/index.html, other devices index_phone.html, and the default reader file is
     * the fallback.
     */
    private String getIndexFileUrl() {

    	File defaultReaderFolder = TWDownloadFileManager.getHtml5TODirectory(getActivity());
    	File fileIndex = null;
    	if (TWUtils.isHoneycombTablet(getActivity())) {
    		fileIndex = new File(defaultReaderFolder, "/" + mContentPackageId + "/html/index.html");
    	} else {
    		fileIndex = new File(defaultReaderFolder, "/" + mContentPackageId + "/html/index_phone.html");
    	}
    	
    	Log.e(TAG, "index url " + fileIndex);
        String url = null;
        if (fileIndex.exists()) {
            url = fileIndex.getAbsolutePath();
        } else if (TWDownloadFileManager.getDefaultReaderHtmlFile(getActivity()).exists()){
        	url = TWDownloadFileManager.getDefaultReaderHtmlFile(getActivity()).getAbsolutePath();
        } else {
            Log.e(TAG, "index does not exist");
        }
        return url;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}
    /**
     * Can be called again after creation to change package or mode. With null arguments the
     * previous fields are kept, but the page is still reloaded and the buttons are checked again.
     */
    public void updateWithArguments(Bundle args) {
        if (null != args) {
            mContentPackageId = args.getInt("contentPackageId");
            mPublicationId = args.getInt("publicationId");
            mShowCover = args.getBoolean("showCover");
            mShowDownloadButton = args.getBoolean("showDownloadButton");
            mCategoryToOpen = args.getString(CATEGORY);
        }

        // Load the index html file and show the cover according to the parameters
        loadHtmlPage();

        // Enable or disable the "read" button depending on existing condition
        checkShowReadButton();
    }

    /**
     * Method used to check if the "read" button should be shown
     */
    private void checkShowReadButton() {

        Log.e(TAG, "mShowDownloadButton " + mShowDownloadButton);

        // If the package is not in the local store, both buttons are left as they were.
        ContentPackage cp = ContentPackageHelper.contentPackageForContentPackageId(mContentPackageId, getActivity());

        if (null == cp ) {
            return;
        }

        // Read and download buttons are mutually exclusive: whenever one is shown the other is
        // hidden, and outside cover mode both are hidden.
        if (mShowCover) {
            DownloadMode preferedReader = TWPreferencesHelper.getPreferedReaderVersion(getActivity());
            switch (preferedReader) {

                case DownloadModePDF:
                    // For the PDF reader, either the full main PDF or just the first pages being
                    // downloaded is enough to offer Read.
                    if (ContentPackageHelper.mainPdfPublicationDownloaded(cp, getActivity()) || ContentPackageHelper.firstPagesAreDownloadedForContentPackageId(mContentPackageId, getActivity())) {
                        showReadButton(true);
                        showDownloadButton(false);
                    } else {
                        showDownloadButton(true);
                        showReadButton(false);
                    }
                    break;
                case DownloadModeTabletOptimized:
                    if (ContentPackageHelper.mainTOPublicationDownloaded(cp, getActivity())) {
                        showReadButton(true);
                        showDownloadButton(false);
                    } else {

                        showDownloadButton(true);
                        showReadButton(false);
                    }
                    break;

                default:
                    showReadButton(false);
                    showDownloadButton(false);
                    break;
            }
        } else {
            showReadButton(false);
            showDownloadButton(false);
        }
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The dialog reference is not cleared here. The WebView is destroyed and set to null, so
		// the javascript helpers below then do nothing.
		if (mDownloadProgressDialog != null) {
			mDownloadProgressDialog.dismiss();
		}
		// Destroy the HTML webview
		if (htmlWebview != null) {
			htmlWebview.clearCache(true);
			htmlWebview.clearHistory();
			htmlWebview.destroy();
			htmlWebview = null;
		}
	}
	
	/**
	 * If no dialog exists, this only shows a new one at 0; the passed progress is applied from the
	 * next call onwards.
	 */
	public void updateDownloadProgress(int progress) {
		if (mDownloadProgressDialog != null) {
			mDownloadProgressDialog.setProgress(progress);
		} else {
			// we were dismissed, show
			showDownloadProgress(true);
		}
	}
	
	public void showReader() {
		// Assumes onCreateView has run and onDestroy has not, since the WebView is used without a
		// null check.
		htmlWebview.setVisibility(View.VISIBLE);
	}
	
	public void showDownloadProgress(boolean show) {
		Log.e(TAG, "showDownloadProgress " + show);
		if (show) {
			// An existing dialog is reused and shown again; a new one goes from 0 to 100, so
			// progress values are percentages.
			if (mDownloadProgressDialog == null) {
	            mDownloadProgressDialog = new ProgressDialog(getActivity());
	            mDownloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	            mDownloadProgressDialog.setMessage(getActivity().getString(R.string.downloading_newspaper));
	            mDownloadProgressDialog.setCancelable(false);
	            mDownloadProgressDialog.setProgress(0);
	            mDownloadProgressDialog.setMax(100);
			}
            mDownloadProgressDialog.show();
		} else {
			if (mDownloadProgressDialog != null) {
				mDownloadProgressDialog.dismiss();
				// Cleared so the next show builds a fresh dialog starting at 0.
				mDownloadProgressDialog = null;
			}
		}
	}
	
	/**
	 * Show the download button or not
	 */
	void showDownloadButton(boolean show) {
		// The boolean is written into the script as true or false, for example
		// javascript:app.platform.downloadButton(false).
		final String javascriptString = "javascript:app.platform.downloadButton(" + show + ")";
		Log.e(TAG, "htmlWebview " + htmlWebview + " javascriptString " + javascriptString);
		if (htmlWebview != null) {
			htmlWebview.loadUrl(javascriptString);
		}
	}

    /**
     * Pass the reader preference state of the download button to the HTML reader
     */
    @SuppressLint("DefaultLocale")
    void setDownloadButtonState(String state) {
        PreferredReaderButtonState buttonState = null;
        try {
            // The state must match a PreferredReaderButtonState constant name exactly; an unknown
            // or null state is logged and nothing is sent to the page.
            buttonState = PreferredReaderButtonState.valueOf(state);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "setDownloadButtonState state value is unacceptable: " + state);
        } catch (NullPointerException e) {
            Log.e(TAG, "setDownloadButtonState state value is null");
        }
        if (buttonState != null) {
            // The constant name is sent in lower case inside single quotes to the page's
            // setReaderPreference.
            final String javascriptString = "javascript:app.platform.setReaderPreference('" + buttonState.toString().toLowerCase() + "')";
            if (htmlWebview != null) {
                htmlWebview.loadUrl(javascriptString);
            }
        }
    }

	public void clearCover() {
		if (htmlWebview != null) {
			// Replaces the page with a blank one; a later updateWithArguments or loadHtmlPage
			// brings the reader back.
			htmlWebview.loadUrl("about:blank");
		}
	}
	
	public void openAtPage(int pageNumber) {
		// The printed page number is converted to an index by the page's own
		// app.pages.getIndexOfPage, while openFirstPage sets index 0 directly.
		final String javascriptString = "javascript:app.state.set('currentPage', app.pages.getIndexOfPage(" + pageNumber + "))";
		if (htmlWebview != null) {
			htmlWebview.loadUrl(javascriptString);
		}
	}

	public void openFirstPage() {
		if (htmlWebview != null) {
			htmlWebview.loadUrl("javascript:app.state.set('currentPage', 0)");
		}
	}
	
	public void getSharingInfoForCurrentArticle() {
		if (htmlWebview != null) {
			// Only asks the page; any result comes back through an alert such as shareArticle.
			htmlWebview.loadUrl("javascript:app.getSharingInfoForCurrentArticle()");
		}
	}

	public void updateProgress(float progress) {
		// The float is printed with Java formatting, for example 0.5f becomes
		// app.progress.update(0.5).
		final String javascriptString = "javascript:app.progress.update(" + progress +  ")";
		if (htmlWebview != null) {
			htmlWebview.loadUrl(javascriptString);
		}
	}



	public void setSupplementsNotOpenedValue(int notOpenedCount, boolean hasSupplements) {
		// Sends both values as script literals, for example setSupplementsNotOpenedValue(3,true).
		final String javascriptString = "javascript:app.platform.setSupplementsNotOpenedValue(" + notOpenedCount +  ","+ hasSupplements+")";
		if (htmlWebview != null) {
			htmlWebview.loadUrl(javascriptString);
		}
	}

    public void showReadButton(boolean showButton) {
        // GONE rather than INVISIBLE, so a hidden button takes no layout space; mButtonRead must
        // already be inflated.
        mButtonRead.setVisibility(showButton ? View.VISIBLE : View.GONE);
    }
}
