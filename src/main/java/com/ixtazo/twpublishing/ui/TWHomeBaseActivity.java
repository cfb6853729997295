/*
 * Decides, for a content package, whether to open it in a reader or download it. Downloads are
 * gated by a network check, an entitlement check that may show a login or purchase dialog, and a
 * one-download-at-a-time flag kept in the application object. Progress comes back through one
 * shared listener that can open the reader early in PDF mode. mReaderOpened stops the reader from
 * being launched twice. Opening tries the requested reader mode first, then the other mode, and
 * marks the package not downloaded when neither works. Subclasses fill the empty hooks for
 * progress UI, paywall events and background refresh.
 */
package com.ixtazo.twpublishing.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWAdvertiseHelper;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWDownloadHelper.DownloadMode;
import com.ixtazo.twpublishing.api.TWDownloadInitializerHelper;
import com.ixtazo.twpublishing.api.TWGuaranteedHttpRequest;
import com.ixtazo.twpublishing.billing.BillingRestoreController;
import com.ixtazo.twpublishing.dao.Advertise;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackageDao;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.ui.hybrid.TWHybridReaderActivity;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.PlayMarketService;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.TWToast;

public class TWHomeBaseActivity extends SherlockFragmentActivity implements HomeInterface {

	/**
	 * Becomes true once a reader launch happens and is checked before every launch. It is reset in
	 * onResume and in downloadOrOpenContentPackage, so each new visit or tap may open the reader
	 * again.
	 */
	protected boolean mReaderOpened;
	/**
	 * Attached to the shared download helper in startDownloadForContentPackage. Each callback
	 * reads the package id stored in TWApplication, not mContentPackageToDownload, so it resolves
	 * the package that is actually downloading.
	 */
	protected final TWDownloadHelper.onDownloadHelperListener<TWHomeBaseActivity> downloadListener = new TWDownloadHelper.onDownloadHelperListener<TWHomeBaseActivity>(this) {
		@Override
		public void onDownloadProgress(float progress, int totalToDownload) {
			updateProgress(progress, totalToDownload);
			DownloadMode mode = TWPreferencesHelper.getPreferedReaderVersion(TWHomeBaseActivity.this);

			// Early opening applies only in PDF mode and also needs the first pages on disk. For
			// example, a progress of 25 with those pages present opens the reader, while 20 or
			// less never does.
			if (progress > 20F && !mReaderOpened) { // check if there are enough pages downloaded
                if (mode == DownloadMode.DownloadModePDF) {
                    // PDF download mode
                    int cpId = ((TWApplication) getApplicationContext()).getContentPackageIdDownloading();
                    if (ContentPackageHelper.firstPagesAreDownloadedForContentPackageId(
                            cpId, TWHomeBaseActivity.this)) {
                        new TWToast(TWHomeBaseActivity.this, R.string.progress_open_newspaper).show();
                        ContentPackage cp = ContentPackageHelper.contentPackageForContentPackageId(
                                cpId, TWHomeBaseActivity.this);
                        // openContentPackageForReaderMode sets mReaderOpened when it launches, so
                        // later progress callbacks skip this block.
                        openContentPackageForReaderMode(cp, mode);
                    }
                }
			}
		}

		@Override
		public void onDownloadFailed(TWApiException exception) {
			// A null exception falls back to the generic failure text. Either way the progress UI
			// hook is reset.
			if (exception != null) {
				new TWToast(getApplicationContext(), exception.getMessage()).show();
			} else {
				new TWToast(TWHomeBaseActivity.this, R.string.download_failed).show();
			}
			resetDownloadProgressStatus();
		}


		@Override
		public void onDownloadCompleted() {
			new TWToast(getApplicationContext(), R.string.download_finished).show();
			resetDownloadProgressStatus();

		}

        @Override
        public void onToDownloadComplete() {
            // Opens in the user's preferred mode, with fallback. The flag is then set even if no
            // reader was launched, for example when neither mode was viewable, which stops any
            // further automatic opening.
            if (!mReaderOpened) {
                int cpId = ((TWApplication) getApplicationContext()).getContentPackageIdDownloading();
                ContentPackage cp = ContentPackageHelper.contentPackageForContentPackageId(cpId, TWHomeBaseActivity.this);
                openContentPackageOfPreferredMode(cp);
                getParent().mReaderOpened = true;
            }
        }

        @Override
        public void onPdfDownloadComplete() {
            // Same handling as onToDownloadComplete, triggered when the PDF download finishes.
            if (!mReaderOpened) {
                int cpId = ((TWApplication) getApplicationContext()).getContentPackageIdDownloading();
                ContentPackage cp = ContentPackageHelper.contentPackageForContentPackageId(cpId, TWHomeBaseActivity.this);
                openContentPackageOfPreferredMode(cp);
                getParent().mReaderOpened = true;
            }
        }

	};
	private ContentPackage mContentPackageToDownload;

	public void fireTrackerEvent(String label) {
        // All home events share category "Home", action "Click" and value 0; only the label
        // differs.
        AnalyticsUtils.getInstance(getApplicationContext()).trackEvent("Home", "Click", label, 0);
	}

	private BroadcastReceiver mReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		IntentFilter filter = new IntentFilter();
		filter.addAction(TWUtils.actionRefreshFilter(this));
		// Any broadcast whose action matches TWUtils.actionRefreshFilter triggers the same refresh
		// hook that onResume uses after the app returns from the background.
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Log.e("TWHomeBaseActivity", "onReceive " + intent);
				refreshFromBackground();
			}
		};

		// Registered once per instance here and unregistered in onDestroy; the two calls must stay
		// paired.
		registerReceiver(mReceiver, filter);
	}

	public void restoreSubscriptions() {

		BillingRestoreController billingController = new BillingRestoreController(this);
		billingController.restoreSubscriptions();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Paired with reportActivityStop in onStop so analytics sees the visible span of this
		// screen.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

    @Override
    public void onStop() {
        super.onStop();

        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("TWHomeBaseActivity", "DESTROY!!");
        unregisterReceiver(mReceiver);
    }

	@Override
	public void onResume() {
		super.onResume();

		Log.e("TWHomeBaseActivity", "HOME ON RESUME");

		TWApplication myApp = (TWApplication) this.getApplication();

		// Refreshes only when the application flagged that it had been in the background.
		if (myApp.wasInBackground) {

			Log.d("TWHomeBaseActivity", "APP WAS IN BACKGROUND!!");

			refreshFromBackground();

		}
		// Cleared on every resume, so coming back from the reader allows another package to be
		// opened.
		mReaderOpened = false;
		// Pairs with startActivityTransitionTimer in onPause.
		myApp.stopActivityTransitionTimer();
	}

	@Override
	public void onPause() {
		super.onPause();

		Log.e("TWHomeBaseActivity", "HOME ON PAUSE");

		TWApplication myApp = (TWApplication) this.getApplication();
		myApp.startActivityTransitionTimer();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.e("TWHomeBaseActivity", "HOME ON RESTART");

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Log.e("TWHomeBaseActivity", "HOME CONFIG CHANGE " + newConfig);

	}


	/**
	 * Empty hook for subclasses, called from the broadcast receiver and from onResume.
	 */
	protected void refreshFromBackground() {
	}

	/**
	 * The tracking event fires even for a null package, which is otherwise ignored.
	 */
	public void downloadOrOpenContentPackage(ContentPackage contentPackage) {
		mReaderOpened = false;
        fireTrackerEvent("Download");
        if (contentPackage != null) {
			// getContentPackageDownloaded is a Boolean that may be null; null counts as not
			// downloaded and leads to a download.
			if (contentPackage.getContentPackageDownloaded() != null && contentPackage.getContentPackageDownloaded()) {
				openContentPackageOfPreferredMode(contentPackage);
			} else {
				downloadCP(contentPackage);
			}

		}
	}

	public void downloadCP(ContentPackage contentPackage) {

        // Without a network the subclass is told through downloadFailed;
        // prepareDownloadForContentpackage only shows the toast.
        if (!TWUtils.haveNetworkConnection(this)) {
			new TWToast(this, R.string.no_internet).show();
			downloadFailed();
			return;
		}

		mContentPackageToDownload = contentPackage;

		// A package the user is not entitled to goes to the login or subscription dialog instead
		// of the download.
		if (TWDownloadHelper.isAbleToDownloadContentPackage(mContentPackageToDownload, this) == false) {
			openPayWall(contentPackage);
		} else {
			prepareDownloadForContentpackage(contentPackage);
		}
	}

	/**
	 * Shows TWLoginDialogFragment with the package id in its arguments. The tag "login" is what
	 * onActivityResult uses to find it again.
	 */
	public void openPayWall(final ContentPackage contentPackage) {
		// open overlay, Login or subscription
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		final TWLoginDialogFragment overlayFragment = new TWLoginDialogFragment();

		Bundle bundle = new Bundle();
		bundle.putLong("contentPackageId", contentPackage.getContentPackageID());
		overlayFragment.setArguments(bundle);

		overlayFragment.setOnLoginDialogListener(new TWLoginDialogFragment.OnLoginDialogListener() {
			@Override
			public void onLoginSuccess() {
				// After login the normal preparation runs, which rechecks the network and any
				// running download.
				overlayFragment.dismiss();
				prepareDownloadForContentpackage(contentPackage);
			}

			@Override
			public void onApiException(TWApiException exception) {
				Log.e("TWHomeBaseActivity", "exception " + exception);
			}

			@Override
			public void onInAppPurchaseSuccess() {
				Log.e("TWHomeBaseActivity", "onInAppPurchaseSuccess!!");
				if (overlayFragment != null) {
					overlayFragment.dismissAllowingStateLoss();
				}

				((TWApplication) getApplicationContext()).setDownloading(true);
				((TWApplication) getApplicationContext()).setContentPackageIdDownloading((int) contentPackage.getContentPackageID());
				startDownloadForContentPackage(contentPackage);
			}

			@Override
			public void onPayWallClosed() {
				Log.e("TWHomeBaseActivity", "paywall closed --> STOP DOWNLOAD!");
				payWallClosed();

			}
		});


		overlayFragment.show(ft, "login");

		fireTrackerEvent("Login");

		// Called after show, so subclasses react to a dialog that has already been requested.
		payWallOpened();
	}

	protected void payWallOpened() {
	}

	protected void payWallClosed() {
	}

	protected void downloadFailed() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("TWHomeBaseActivity", "onActivityResult!");

		// Activity results, such as login or billing flows started from the dialog, are forwarded
		// to it. This assumes the fragment tagged "login" is a TWLoginDialogFragment.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("login");

		if (fragment != null) {
			((TWLoginDialogFragment) fragment).onActivityResult(requestCode, resultCode, data);
		}
	}

	// open the contentpackage with the preferred reader mode of the user
	protected void openContentPackageOfPreferredMode(ContentPackage contentPackage) {
		// The preference is read on each call, so a change takes effect on the next open.
		DownloadMode userPreferredReaderMode = TWPreferencesHelper.getPreferedReaderVersion(this);
        openContentPackageForReaderMode(contentPackage, userPreferredReaderMode);
	}

    // open the given content package in the given reader mode
	protected void openContentPackageForReaderMode(ContentPackage contentPackage, DownloadMode mode) {
		int contentPackageId = (int) contentPackage.getContentPackageID();
		// The id is cast to int for the helper and the reader intent.
		ContentPackagePublication mainPublication = ContentPackageHelper.mainPublicationForContentPackage(contentPackageId, mode, this);

		// is the pdf / tabletOptimized publication viewable?
		if (mainPublication != null && (mode == DownloadMode.DownloadModePDF || ContentPackageHelper.isPublicationViewable(mainPublication, this))) {

			TWGuaranteedHttpRequest httpRequest = new TWGuaranteedHttpRequest(this);
			// The open is reported and tracked even when mReaderOpened already blocks the launch
			// below.
			httpRequest.reportOpenNewspaper(mode, contentPackageId);

			if (mode == DownloadMode.DownloadModePDF) {
				fireTrackerEvent("Open-PDF");
			} else {
				fireTrackerEvent("Open-TO");
			}
			Log.e("TWHomeBaseActivity", "OPEN READER " + mReaderOpened);

			if (!mReaderOpened) {
				openReaderWithContentPackageIdAndOpenMode(contentPackageId, mode);
				resetDownloadProgressStatus();
				mReaderOpened = true;
			}
		} else {
			// requested mode is not viewable, try the other mode instead
			DownloadMode openMode = (mode == DownloadMode.DownloadModePDF) ?
					DownloadMode.DownloadModeTabletOptimized
					: DownloadMode.DownloadModePDF;
			// Example: TabletOptimized was requested but is not viewable and PDF is. The user sees
			// digital_version_not_available, "Open-PDF" is tracked and the reader opens in PDF.
			// The fallback mode must both exist and be viewable.
			mainPublication = ContentPackageHelper.mainPublicationForContentPackage(contentPackageId, openMode, this);

			// is there a publication available in the other mode?
			if (mainPublication != null && ContentPackageHelper.isPublicationViewable(mainPublication, this)) {
				// which mode should be opened?
				if (mode == DownloadMode.DownloadModePDF) {
					// notify user that paper publication is not available
					new TWToast(this, R.string.paper_version_not_available).show();
				} else {
					// notify user that digital publication is not available
					new TWToast(this, R.string.digital_version_not_available).show();
				}
				// send page view with actual download mode
				if (openMode == DownloadMode.DownloadModePDF) {
					fireTrackerEvent("Open-PDF");
				} else {
					fireTrackerEvent("Open-TO");
				}
				TWGuaranteedHttpRequest httpRequest = new TWGuaranteedHttpRequest(this);
				httpRequest.reportOpenNewspaper(openMode, contentPackageId);
				if (!mReaderOpened) {
					openReaderWithContentPackageIdAndOpenMode(contentPackageId, openMode);
					mReaderOpened = true;
					resetDownloadProgressStatus();
				}

			} else {
				// neither paper nor digital version viewable! Mark cp as downloaded = false
				Log.e("TWHomeBaseActivity", "No PDF nor TabletOptimized publication available, marking as not downloaded!");
				// The false flag is saved through the DAO, so the next
				// downloadOrOpenContentPackage call downloads the package again instead of trying
				// to open it.
				contentPackage.setContentPackageDownloaded(false);
				TWApplication app = (TWApplication)getApplicationContext();
				ContentPackageDao cpDao = app.daoSession.getContentPackageDao();
				cpDao.update(contentPackage);
			}
		}
	}

	protected void openReaderWithContentPackageIdAndOpenMode(int contentPackageId, DownloadMode openMode) {
        Intent intent = new Intent(this, TWHybridReaderActivity.class);
		intent.putExtra(TWHybridReaderActivity.CONTENTPACKAGE_ID, contentPackageId);
		// The mode travels as its ordinal, so the reader must decode it with the same DownloadMode
		// order; reordering the enum changes the meaning.
		intent.putExtra(TWHybridReaderActivity.OPEN_MODE, openMode.ordinal());
		startActivity(intent);
	}

	private void prepareDownloadForContentpackage(final ContentPackage contentPackage) {
		if (!TWUtils.haveNetworkConnection(this)) {
			new TWToast(this, R.string.no_internet).show();
			return;
		}
		// Only one download runs at a time across the app, tracked by TWApplication.isDownloading.
		if (((TWApplication) getApplicationContext()).isDownloading()) {
			new TWToast(this, R.string.downloading_only1).show();
			return;

		}


		DownloadMode mode = TWPreferencesHelper.getPreferedReaderVersion(this);

		if (mode == DownloadMode.DownloadModePDF) {
			fireTrackerEvent("Download-PDF");
		} else {
			fireTrackerEvent("Download-TO");
		}
		// The initializer prepares the package on the server side; only its success callback
		// starts the actual download.
		TWDownloadInitializerHelper initializerHelper = new TWDownloadInitializerHelper(this,
				(int) contentPackage.getContentPackageID());

		initializerHelper.setOnDownloadInitializerListener(new TWDownloadInitializerHelper.onDownloadInitializerHelperListener() {
			@Override
			public void onInitizalierDidSucceed() {
				startDownloadForContentPackage(contentPackage);
			}

			@Override
			public void onApiException(TWApiException exception) {
				if (exception != null) {
					// The exact message "download refused" is treated as missing entitlement and
					// reopens the paywall; other messages are shown as they are.
					if (exception.getMessage().equals("download refused")) {
						openPayWall(contentPackage);
					} else {
						new TWToast(TWHomeBaseActivity.this, exception.getMessage()).show();
					}

				} else {
					new TWToast(TWHomeBaseActivity.this, R.string.download_failed).show();
				}
				resetDownloadProgressStatus();
			}
		});


		// The start-of-download UI hook runs before prepareDownload is requested.
		updateForStartDownload();
		initializerHelper.prepareDownload();

	}

	protected  void startDownloadForContentPackage(ContentPackage contentPackage) {
		// The helper is shared through getInstance; setting the listener here replaces any earlier
		// one, so callbacks reach this activity.
		TWDownloadHelper downloadHelper = TWDownloadHelper.getInstance(getApplicationContext());

		downloadHelper.setOnDownloadHelperListener(downloadListener);
		// Whether the next-gen reader v2 is used is decided fresh on each download start.
		downloadHelper.setDownloadNextGenReaderV2(TWAppManager.hasNextGenReaderV2(getApplicationContext()));

		downloadHelper.startDownload(contentPackage);
	}

	protected void checkAppUpdate() {
        Log.d("TWHomeBaseActivity", "app Update force " + TWPreferencesHelper.getBooleanValue(this, "UD_FORCE_UPDATE") + " suggest " + TWPreferencesHelper.getBooleanValue(this, "UD_SUGGEST_UPDATE"));
        // A forced update takes precedence; the suggestion is checked only when the force flag is
        // false.
        if (TWPreferencesHelper.getBooleanValue(this, "UD_FORCE_UPDATE")) {
			PlayMarketService playMarketService = new PlayMarketService(this);
			playMarketService.level(0).force(true).checkVersion();
		} else if (TWPreferencesHelper.getBooleanValue(this, "UD_SUGGEST_UPDATE")) {
			PlayMarketService playMarketService = new PlayMarketService(this);
			playMarketService.level(0).suggest(true).checkVersion();
		}
	}

	@Override
	public void resetDownloadProgressStatus() {

	}

	@Override
	public void updateProgress(float progress, int totalToDownload) {

	}

	@Override
	public void updateForStartDownload() {

	}

	protected void downloadSplashAdvertise() {
        Log.d("TWHomeBaseActivity", "download splash advertise");
        TWAdvertiseHelper advHelper = new TWAdvertiseHelper(this);
        // Both the advert and the failure are only logged; nothing is shown or stored here.
        advHelper.setOnAdvertiseHelperListener(new TWAdvertiseHelper.onAdvertiseHelperListener() {
            @Override
            public void onAdvertiseResult(Advertise advertise) {
                Log.e("TWHomeBaseActivity", "advertise splash " + advertise);
            }

            @Override
            public void onApiException(TWApiException exception) {
                Log.e("TWHomeBaseActivity", "advertise splash failed");
            }
        });
        advHelper.getStartupAdvertise();
    }
}
