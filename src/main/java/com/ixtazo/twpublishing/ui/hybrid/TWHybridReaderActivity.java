/*
 * Shows one newspaper content package either in a tablet-optimized HTML reader or as a PDF
 * replica, by swapping the fragment tagged HTML_FRAGMENT_TAG in R.id.html_layout between
 * TWHtmlReaderFragment and TWPdfReaderFragment. onCreate reads the package, publication and mode
 * from the intent, then initPages loads the current publication and its page list into static
 * fields, which fragments can read back through the public getters. Two flags drive most branches:
 * mShowingTabletOptimized picks the reader kind, and mSupplementOpen marks that a publication
 * other than position 1 is open; both are saved across recreation. Supplements are chosen from a
 * dialog, a separate activity or the PDF fragment, and one that is not yet downloaded is fetched
 * behind a progress dialog and then opened. Rotation, mode switches and finished downloads re-run
 * initPages or evaluateSwitchButton, so the header categories, bottom bar and switch button follow
 * the new state.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.adapter.TWSupplementsAdapter;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWDownloadHelper.DownloadMode;
import com.ixtazo.twpublishing.api.model.TWContentItem;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackageDao;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.ContentPackagePublicationDao;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.PublicationPageHelper;
import com.ixtazo.twpublishing.ui.TWHomeActivity;
import com.ixtazo.twpublishing.ui.TWHomeArchiveSplitActivity;
import com.ixtazo.twpublishing.ui.TWHomeNewsPaperActivity;
import com.ixtazo.twpublishing.ui.TWImageViewerActivity;
import com.ixtazo.twpublishing.ui.TWLiveNewsActivity;
import com.ixtazo.twpublishing.ui.TWWebviewActivity;
import com.ixtazo.twpublishing.ui.to.DSNextGenReaderActivity;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.TWToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the article overlay listener, so enrichments tapped in an article popup (video, link
 * or images) are opened from this activity.
 */
public class TWHybridReaderActivity extends SherlockFragmentActivity implements
		TWArticleOverlayFragment.ArticleDialogListener {

	private static final String TAG = "TWHybridReaderActivity";
	private static final String HTML_FRAGMENT_TAG = "HTML_FRAGMENT_TAG";
	/**
	 * Intent extra keys read in onCreate; onCreate and the rotation and mode-switch paths also
	 * hand the whole extras bundle unchanged to the reader fragment as its arguments.
	 */
	public static String CONTENTPACKAGE_ID = "contentpackage";
	public static String PUBLICATION_ID = "publicationId";
	public static String OPEN_MODE = "openmode";
	/**
	 * Action of the broadcast that updatePublicationAsRead sends after it stores a publication's
	 * read flag.
	 */
	public static String UPDATE_SUPPLEMENTS_BADGE = "update_supplenments_badge";
	/**
	 * Bundle keys for the two mode flags, written in onSaveInstanceState and read back when
	 * onCreate receives a saved state.
	 */
	private static final String SHOWING_TABLET = "showingTablet";
	private static final String SUPPLEMENT_OPEN = "supplementOpen";
	/**
	 * Every menu tracking event in this activity goes through here with category Open-Menu, action
	 * Click and value 0; only the label changes.
	 */
	public void fireTrackerEvent(String eventName) {
		AnalyticsUtils.getInstance(this.getApplicationContext()).trackEvent(
				"Open-Menu", "Click", eventName, 0);
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with reportActivityStop in onStop, so analytics counts the time this screen is
		// visible.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	private ProgressBar mProgressBar;
	private ContentPackage mContentPackage;
	/**
	 * Being static, these two fields are shared by every instance of the activity and outlive a
	 * recreated instance in the same process, which is why onSaveInstanceState does not save them.
	 */
	private static ContentPackagePublication mPublication;
	private static List<PublicationPage> mCurrentPublicationPagesList;
	/**
	 * True while the HTML tablet-optimized reader is shown and false for the PDF replica; it
	 * selects which main publication initPages and evaluateSwitchButton load.
	 */
	private boolean mShowingTabletOptimized;
	/**
	 * True when the open PDF publication is not at position 1; initPages then keeps mPublication
	 * instead of reloading the main PDF edition.
	 */
	private boolean mSupplementOpen;
	/**
	 * Not null only while a supplement download started by startDownloadOptionalPublication is
	 * running; the download callbacks set it back to null.
	 */
	private ProgressDialog mDownloadOptionalDialog;
	private boolean mDownloadOptional;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.to_reader_layout);
		// The slim bar starts visible and tinted; checkDownloading, which onResume calls, hides it
		// again if no download is running.
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar_slim);
		mProgressBar.setVisibility(View.VISIBLE);
		mProgressBar.getProgressDrawable().setColorFilter(
				getResources().getColor(R.color.progressbar_color),
				PorterDuff.Mode.SRC_IN);

		// Without extras these defaults stay, and mContentPackage stays null; later code that
		// calls mContentPackage.getContentPackageID() needs the package id extra.
		int contentPackageId = 0;
		DownloadMode openMode = null;
		int publicationId = 0;
		final TWApplication myApp = (TWApplication) getApplicationContext();

		if (getIntent().getExtras() != null) {
			contentPackageId = getIntent().getExtras().getInt(CONTENTPACKAGE_ID);
			publicationId = getIntent().getExtras().getInt(PUBLICATION_ID);
			openMode = DownloadMode.fromInteger(getIntent().getExtras().getInt(OPEN_MODE));

			// greenDAO's unique() returns the single matching row, or null when no package has
			// this id.
			mContentPackage = myApp.daoSession.getContentPackageDao().queryBuilder()
					.where(ContentPackageDao.Properties.ContentPackageID.eq(contentPackageId)).unique();
		}
		final int orientation = this.getResources().getConfiguration().orientation;
		if (savedInstanceState == null) {

			// An openMode of null, from missing extras, does not equal the PDF mode and goes to
			// the tablet-optimized branch.
			if (openMode == DownloadMode.DownloadModePDF) {
				mShowingTabletOptimized = false;
				Log.d(TAG, "OPEN SUPPLEMENT " + publicationId);

				// A publicationId of 0 means no publication was named; mSupplementOpen then stays
				// false and initPages loads the main PDF edition.
				if (publicationId != 0) {
					// first check if it is a supplement actually
					ContentPackagePublication openPublication = myApp
							.daoSession.getContentPackagePublicationDao()
							.queryBuilder()
							.where(ContentPackagePublicationDao.Properties.PublicationID.eq(publicationId))
							.unique();
					// Position 1 counts as the main edition. Any other publication, and also a
					// lookup that found nothing, marks a supplement as open and becomes
					// mPublication, which initPages then keeps.
					if (openPublication != null
							&& openPublication.getPublicationPosition() == 1) {
						mSupplementOpen = false;
					} else {
						mSupplementOpen = true;
						mPublication = openPublication;
					}
				}

				 // initPages runs before the fragment is added, so mPublication and the page list
				 // are already set when the fragment is created.
				 initPages();
				 // The PDF replica follows the sensor in both orientations, while the HTML reader
				 // below is locked to sensor landscape.
				 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

				TWPdfReaderFragment pdfReaderFragment = TWPdfReaderFragment.newInstance();
				pdfReaderFragment.setArguments(getIntent().getExtras());
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				// Both reader kinds use the same tag, so later lookups test the found fragment
				// with instanceof to learn which kind is shown.
				transaction.add(R.id.html_layout, pdfReaderFragment, HTML_FRAGMENT_TAG).commit();
			} else {
				mShowingTabletOptimized = true;
				 initPages();
				 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

				TWHtmlReaderFragment fragment = new TWHtmlReaderFragment();
				fragment.setArguments(getIntent().getExtras());
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.add(R.id.html_layout, fragment, HTML_FRAGMENT_TAG).commit();

			}
		} else {
			// After recreation the fragment manager restores the reader fragment, so only the
			// saved mode and supplement flags are read back and the header categories and bottom
			// bar are rebuilt.
			mShowingTabletOptimized = savedInstanceState.getBoolean(SHOWING_TABLET);
			// The reader fragment itself is restored by the fragment manager, so no transaction is
			// made on this path.
			mSupplementOpen = savedInstanceState.getBoolean(SUPPLEMENT_OPEN);
			updateForReaderMode();

		}

		// Runs on both paths, so the switch overlay text and the header orientation match the mode
		// chosen above.
		updateNewspaperSwitchModeView();
		TWHeaderBaseFragment headerFragment = getHeaderFragment();
		headerFragment.updateForOrientation(orientation);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (getSupportFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG) != null &&
				getSupportFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG) instanceof TWHtmlReaderFragment) {
			TWHtmlReaderFragment fr = (TWHtmlReaderFragment) getSupportFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		TWApplication myApp = (TWApplication) getApplication();
		// After a return from the background, the refresh broadcast asks listeners for the action
		// from TWUtils.actionRefreshFilter to reload; the transition timer is stopped here and
		// started again in onPause.
		if (myApp.wasInBackground) {
			Intent intent = new Intent();
			intent.setAction(TWUtils.actionRefreshFilter(getApplicationContext()));
			sendBroadcast(intent);

		}
		myApp.stopActivityTransitionTimer();
		Log.d(TAG, "mDownloadOptionalDialog "+mDownloadOptionalDialog);

		// While a supplement download dialog is open, checkDownloading is skipped, so it does not
		// set its progress-bar listener over the listener that drives that dialog.
		if(mDownloadOptionalDialog == null){
			checkDownloading();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		((TWApplication) this.getApplication()).startActivityTransitionTimer();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the flags are saved, because the publication and page list live in static fields.
		outState.putBoolean(SHOWING_TABLET, mShowingTabletOptimized);
		outState.putBoolean(SUPPLEMENT_OPEN, mSupplementOpen);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// When this callback runs the activity was not recreated, so the reader is adjusted in
		// place instead of going through onCreate.
		updateForRotation();
	}

	private void updateForRotation() {
		final int orientation = this.getResources().getConfiguration().orientation;
		initPages();
		// The HTML fragment is rebuilt when the tablet-optimized reader is active, or when the
		// current fragment is not a PDF reader. Example: in PDF mode with a TWPdfReaderFragment
		// shown, this is false and the spread branch below handles the rotation instead.
		if (mShowingTabletOptimized
				|| !(getSupportFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG) instanceof TWPdfReaderFragment)) {
			// for everything else than a spread view or replica pdf, let's
			// recreate the whole fragment

			if (getSupportFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG) instanceof TWPdfReaderFragment) {
				// The old PDF fragment is reset before the replace, so it can release its state
				// before the HTML fragment takes its place.
				TWPdfReaderFragment fr = (TWPdfReaderFragment) getSupportFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG);
				fr.reset();
			}
			Log.e(TAG, "REPLACE WITH TO FRAGMENT!");

			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			TWHtmlReaderFragment fragment = new TWHtmlReaderFragment();
			fragment.setArguments(getIntent().getExtras());
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.replace(R.id.html_layout, fragment, HTML_FRAGMENT_TAG);
			transaction.commit();
		} else if (TWAppManager.isPdfSpreadAvailable(this)) {
			TWPdfReaderFragment pr = (TWPdfReaderFragment) getSupportFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG);

			if(TWAppManager.isReplicaSpreadSwitchButtonAvailable(this) &&
					TWPreferencesHelper.getReplicaPageMode(this) == TWPreferencesHelper.REPLICA_PAGE_MODE_SINGLE){
				// single to single
				Log.d(TAG, "rotate from single to single");

				// In single-page mode with the switch button, each screen still shows one page in
				// both orientations, so the fragment only refreshes its layout.
				pr.updateForRotation();
			}else {
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					pr.rotatedToLandscape();
				} else {
					pr.rotatedToPortrait();
				}
			}

		}
		// initPages has already rebuilt the header and bottom bar; this repeats it only when no
		// supplement is open.
		if(!mSupplementOpen) {
			updateForReaderMode();

		}
		updateNewspaperSwitchModeView();
		TWHeaderBaseFragment headerFragment = getHeaderFragment();
		headerFragment.updateForOrientation(orientation);

	}

	/**
	 * Click handlers taking a View match the signature Android uses for android:onClick in
	 * layouts.
	 */
	public void onBackClicked(View v){
		finish();
	}
	public void onHomeClicked(View v){
		// Home styles 0, 1 and 2 bring their home activity to the front with CLEAR_TOP, styles 4
		// and 5 just finish this reader, and any other value does nothing.
		if(TWAppManager.getHomeStyle(this) == 0) {
			Intent intent = new Intent(this, TWHomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

		}else if(TWAppManager.getHomeStyle(this) == 1) {
			Intent intent = new Intent(this, TWHomeNewsPaperActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}else if(TWAppManager.getHomeStyle(this) == 2) {
			Intent intent = new Intent(this, TWHomeArchiveSplitActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		else if(TWAppManager.getHomeStyle(this) == 4 ||
				TWAppManager.getHomeStyle(this) == 5) {
			finish();
		}
	}
	public void showNextSupplement(){
		// Needs mContentPackage and mPublication to be set; the neighbour is found from the
		// current publication's position, and the next one opens at position 0.
		ContentPackagePublication nextPublication = PublicationHelper.nextPublication(mContentPackage.getContentPackageID(),
				mPublication.getPublicationPosition(), this);
		if(nextPublication != null) {
			openSupplementPublication(nextPublication,0);
		}
	}
	public boolean nextPublicationAvailable(){
		return PublicationHelper.nextPublication(mContentPackage.getContentPackageID(),
				mPublication.getPublicationPosition(), this) != null;
	}
	public void showPreviousSupplement(){
		ContentPackagePublication previousPublication = PublicationHelper.previousPublication(mContentPackage.getContentPackageID(),
				mPublication.getPublicationPosition(), this);
		if(previousPublication != null) {
			// The previous publication receives its page count as the open position, so reading
			// backwards lands at its end instead of at position 0.
			openSupplementPublication(previousPublication,
					previousPublication.getNumberOfPages());
		}
	}
	public void openMainOrSupplements(){
		if(mSupplementOpen){
			// With a supplement open this button goes back to the main PDF edition; if that
			// edition is not downloaded, the reader closes instead.
			ContentPackagePublication mainPublication = ContentPackageHelper.mainPublicationForContentPackage
					((int)mContentPackage.getContentPackageID(), DownloadMode.DownloadModePDF, this);
			if(mainPublication.getDownloaded()){
				openSupplementPublication(mainPublication, 0);
			}
			else{
				Log.d(TAG, "main is not downloaded!");
				this.finish();
			}
			fireTrackerEvent("Main");
		}
		else{
			// Supplements style 0 shows the dialog, style 1 opens TWSupplementsActivity for a
			// result, and any other style asks the PDF fragment to move to its supplements page.
			if(TWAppManager.getSupplementsStyle(this) == 0) {
				showSupplementDialog();
			}else if(TWAppManager.getSupplementsStyle(this) == 1) {
				Intent intent = new Intent(this, TWSupplementsActivity.class);
				// The key here is the literal string, not the value of the CONTENTPACKAGE_ID
				// field, and the id is put as a long.
				intent.putExtra("CONTENTPACKAGE_ID", mContentPackage.getContentPackageID());

				startActivityForResult(intent, 10);
				// Passing 0 for both animations starts the supplements screen without a
				// transition.
				this.overridePendingTransition(0, 0);

				fireTrackerEvent("Supplements");
			}
			else{
				if (getSupportFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG) instanceof TWPdfReaderFragment) {
					TWPdfReaderFragment fr = (TWPdfReaderFragment) getSupportFragmentManager().findFragmentByTag(
							HTML_FRAGMENT_TAG);
					fr.moveToSupplementsPage();
				}
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 10 is the supplements activity. Result 1 opens the chosen publication and
		// result 2 downloads it; a SelectedPublication of 0 means none was chosen and is ignored.
		switch(requestCode) {
			case 10:
				// resultcode 1 = open
				if(resultCode == 1){
					long publicationId = data.getLongExtra("SelectedPublication", 0);
					if(publicationId != 0){
						openSupplementWithPublicationId(publicationId);
					}
				}else if(resultCode == 2){
					long publicationId = data.getLongExtra("SelectedPublication", 0);
					if(publicationId != 0){
						downloadSupplementWithPublicationId(publicationId);
					}
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Looks up the publication row by id and opens it at position 0; the id is expected to match
	 * one row.
	 */
	public void openSupplementWithPublicationId(long publicationID){
		TWApplication myApp = (TWApplication) this.getApplicationContext();

		ContentPackagePublication publication = myApp.daoSession.getContentPackagePublicationDao().queryBuilder().
				where(ContentPackagePublicationDao.Properties.PublicationID.eq(publicationID)).unique();
		openSupplementPublication(publication, 0);
	}

	public void downloadSupplementWithPublicationId(long publicationID){
		TWApplication myApp = (TWApplication) this.getApplicationContext();

		ContentPackagePublication publication = myApp.daoSession.getContentPackagePublicationDao().queryBuilder().
				where(ContentPackagePublicationDao.Properties.PublicationID.eq(publicationID)).unique();
		startDownloadOptionalPublication(publication);
	}
	/**
	 * Lists the supplements of the current package, with the current mode passed to the helper, in
	 * a cancelable dialog; a tap opens a downloaded supplement or starts downloading one that is
	 * not downloaded.
	 */
	public void showSupplementDialog() {
		fireTrackerEvent("Bijlagen");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Kies een bijlage");

		final ListView supplementList = new ListView(this);

		final ArrayList<ContentPackagePublication> supplementPublications = PublicationHelper.supplementPublicationsForContentPackage(
				mContentPackage, mShowingTabletOptimized);
		if (supplementPublications != null && supplementPublications.size() > 0) {
			final TWSupplementsAdapter supplementsAdapter = new TWSupplementsAdapter(this);
			supplementsAdapter.setData(supplementPublications);
			supplementList.setAdapter(supplementsAdapter);
			builder.setView(supplementList);
			// The item click listener is attached after show(), but it needs the created dialog so
			// that a tap can dismiss it.
			final Dialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.setCancelable(true);
			dialog.show();

			supplementList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					dialog.dismiss();
					final ContentPackagePublication publication = (ContentPackagePublication) supplementsAdapter.getItem(position);
					if (publication.getDownloaded()) {

						AnalyticsUtils.getInstance(TWHybridReaderActivity.this.getApplicationContext())
								.trackEvent("Bijlage", "Click", "Open", 0);
						openSupplementPublication(publication, 0);
					} else {
						AnalyticsUtils.getInstance(TWHybridReaderActivity.this.getApplicationContext())
								.trackEvent("Bijlage", "Click", "Download", 0);
						startDownloadOptionalPublication(publication);
					}
				}
			});
		} else {
			// A null or empty supplement list shows a toast instead of an empty dialog.
			new TWToast(this, R.string.no_supplements_found).show();

		}
	}
	private TWHeaderBaseFragment getHeaderFragment(){
		// The header is looked up by layout id and may be null, which is why most callers check it
		// first.
		return (TWHeaderBaseFragment) getSupportFragmentManager().findFragmentById(R.id.headerFragment);
	}
	private void showDownloadProgress(boolean show) {
		if (mProgressBar != null) {
			mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
	/**
	 * Reflects a download already running anywhere in the app: the slim bar shows its progress,
	 * and when it ends the switch button is checked again, since the other format may have become
	 * viewable.
	 */
	private void checkDownloading() {
		final TWDownloadHelper helper = TWDownloadHelper.getInstance(getApplicationContext());
		TWApplication myApp = (TWApplication) getApplicationContext();

		boolean isDownloading = myApp.isDownloading();
		if (isDownloading) {
			showDownloadProgress(true);
			helper.setOnDownloadHelperListener(new TWDownloadHelper.onDownloadHelperListener<TWHybridReaderActivity>(this) {

				@Override
				public void onDownloadProgress(float progress, int totalToDownload) {
					// The float progress is truncated to an int before it is set on the bar.
					mProgressBar.setProgress((int) (progress));
				}

				@Override
				public void onDownloadFailed(TWApiException exception) {
					// The toast uses the listener's parent object as its context; the bar is
					// hidden on failure as well as on completion.
					new TWToast(getParent(), exception.getMessage()).show();
					showDownloadProgress(false);
				}

				@Override
				public void onDownloadCompleted() {
					showDownloadProgress(false);
					evaluateSwitchButton();

				}

				@Override
				public void onToDownloadComplete() {
				}


				@Override
				public void onPdfDownloadComplete() {

				}
			});
		} else {
			showDownloadProgress(false);
			// With no download running, the bar that onCreate made visible is hidden and the
			// switch button is checked at once.
			evaluateSwitchButton();

		}
	}

	/**
	 * Always opens in PDF mode. Example: a publication at position 3 sets mSupplementOpen,
	 * initPages keeps it as mPublication and loads its pages, and the PDF fragment then opens at
	 * the given position.
	 */
	private void openSupplementPublication(ContentPackagePublication publication,
											int position) {
		Log.e(TAG, "open supplement publication "+publication.getPublicationID());
		mShowingTabletOptimized = false;

		if (publication.getPublicationPosition() == 1) {
			mSupplementOpen = false;
		} else {
			mSupplementOpen = true;
		}
		mPublication = publication;

		initPages();

		openPdfFragment(position);
		updateNewspaperSwitchModeView();
	}

	/**
	 * Stores the read flag on the entity, then broadcasts UPDATE_SUPPLEMENTS_BADGE so a receiver
	 * can refresh its count.
	 */
	private void updatePublicationAsRead(ContentPackagePublication publication){
		Log.e(TAG, "updatePublicationAsRead "+publication.getPublicationID());

		publication.setRead(true);
		publication.update();

		// send to supplements fragment!
		Intent intent = new Intent();
		intent.setAction(UPDATE_SUPPLEMENTS_BADGE);
		sendBroadcast(intent);
	}

	/**
	 * The clicked view must be a TextView; its visible label is taken as the category name.
	 */
	public void categoryClicked(View v) {
		fireTrackerEvent("Sectie");

		String categoryText = ((TextView) v).getText().toString();
		categoryClickedWithText(categoryText);

	}

	/**
	 * Does nothing until a page list is loaded. The name bijlagen opens the supplement dialog; ds2
	 * in PDF mode opens the publication named DS2 when it exists; any other name jumps to the
	 * first page whose mapped category matches, ignoring case.
	 */
	public void categoryClickedWithText(String categoryText) {
		Log.d(TAG, "categoryClickedWithText "+categoryText);
		if (mCurrentPublicationPagesList != null) {
			Log.d(TAG, "categoryClickedWithText AFTER "+categoryText);

			if (categoryText.equalsIgnoreCase("bijlagen")) {
				showSupplementDialog();

			} else {
				if (categoryText.equalsIgnoreCase("ds2") && ! mShowingTabletOptimized) {
					ContentPackagePublication ds2Publication = PublicationHelper.publicationWithName(mContentPackage, "DS2");
					if (ds2Publication != null) {
						openSupplementPublication(ds2Publication, 0);
						return;
					}
				}
				int pagePositionForCategory = -1;
				for (PublicationPage page : mCurrentPublicationPagesList) {
					String pageCategory = page.getPageCategory();
					// Compares the category after mapping, not the raw one. Example: mapped
					// categories A, B, B, C and the text b give position 1, the first match.
					if (PublicationPageHelper.mapPageCategory(this, pageCategory, mContentPackage).equalsIgnoreCase(categoryText)) {
						pagePositionForCategory = mCurrentPublicationPagesList.indexOf(page);
						break;
					}
				}

				if (pagePositionForCategory != -1) {
					if (mShowingTabletOptimized) {
						// In the HTML reader the jump is a static call on the fragment class, so
						// no fragment instance is looked up.
						TWHtmlReaderFragment.moveToPage(pagePositionForCategory);
					} else {
						if (getSupportFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG) instanceof TWPdfReaderFragment) {
							TWPdfReaderFragment fr = (TWPdfReaderFragment) getSupportFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG);
							if (fr != null) {
								fr.moveToPage(pagePositionForCategory);
							}
						}

					}
				} else {
					// A category with no matching page shows a toast and the current page stays.
					new TWToast(this, R.string.no_page_for_category).show();
				}
			}
		}
	}

	private void openPdfFragment(int position) {
		// An existing PDF fragment is reused and only told the new position; otherwise a new one
		// replaces whatever reader is shown.
		if (getSupportFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG) instanceof TWPdfReaderFragment) {
			TWPdfReaderFragment fr = (TWPdfReaderFragment) getSupportFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG);
			fr.updateForPublication(position);
		} else {
			try{
				Log.d(TAG, "OPEN PDF FRAGMENT "+position);
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				TWPdfReaderFragment fr = TWPdfReaderFragment.newInstance();
				Bundle bundle = new Bundle();
				// The new fragment gets just the open position and the package id, not the intent
				// extras; the publication itself comes from the static mPublication.
				bundle.putInt("open_position", position);
				bundle.putInt(CONTENTPACKAGE_ID, (int)mContentPackage.getContentPackageID());
				fr.setArguments(bundle);

				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				transaction.replace(R.id.html_layout, fr, HTML_FRAGMENT_TAG);
				// commitAllowingStateLoss does not throw when the state is already saved, for
				// example when a download callback opens a supplement while the activity is
				// stopped.
				transaction.commitAllowingStateLoss();

			} catch(IllegalStateException e){
				TWApiException exception = new TWApiException(e.getMessage());
			}
		}
	}

	/**
	 * Loads mPublication and the page list for the current mode. Tablet-optimized mode always uses
	 * the main tablet-optimized publication, with a retina flag taken from hasNextGenReaderV2; PDF
	 * mode reloads the main PDF edition unless a supplement is open, then marks the publication as
	 * read.
	 */
	private void initPages() {
		try {
			if (mShowingTabletOptimized) {
				mPublication = ContentPackageHelper.mainPublicationForContentPackage((int) mContentPackage.getContentPackageID(),
						DownloadMode.DownloadModeTabletOptimized, this);
				boolean retina = TWAppManager.hasNextGenReaderV2(this);
				mCurrentPublicationPagesList = ContentPackageHelper.publicationPagesForTOContentPackageID((int) mContentPackage.getContentPackageID(), this, retina);
			} else {
				if (!mSupplementOpen) {
					mPublication = ContentPackageHelper.mainPublicationForContentPackage((int) mContentPackage.getContentPackageID(),
							DownloadMode.DownloadModePDF, this);
				}
				if (mPublication != null) {
					mCurrentPublicationPagesList = ContentPackageHelper.publicationPagesForPublicationId(mPublication.getPublicationID(), this);
				}
				updatePublicationAsRead(mPublication);
			}
			Log.d(TAG, "INIT PAGES " + mCurrentPublicationPagesList);

		} catch (Exception e) {
			e.printStackTrace();
		}
		updateForReaderMode();
		evaluateSwitchButton();
	}

	/**
	 * Rebuilds the header categories for the current reader kind and the bottom bar views, then
	 * selects position 0 in both.
	 */
	public void updateForReaderMode() {
		TWHeaderBaseFragment headerFragment = getHeaderFragment();
		if(headerFragment != null) {
			if (!mShowingTabletOptimized) {
				headerFragment.createCategories(DownloadMode.DownloadModePDF);
			} else {
				headerFragment.createCategories(DownloadMode.DownloadModeTabletOptimized);
			}
		}
		TWBottomBarFragment bottomFragment = (TWBottomBarFragment) getSupportFragmentManager().findFragmentById(R.id.bottomFragment);
		if(bottomFragment != null) {
			bottomFragment.createViews();
		}
		updateBottomAndHeaderPosition(0);
	}

	public void updateBottomAndHeaderPosition(int position) {
		try {
			TWBottomBarFragment bottomFragment = (TWBottomBarFragment) getSupportFragmentManager().findFragmentById(R.id.bottomFragment);

			// The bottom bar is cast from its layout id, and an out-of-range position from either
			// fragment is caught and printed.
			bottomFragment.updateSelectedPosition(position);
			updateCategoryInHeaderBar(position);
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Positions beyond the page list and pages without a category leave the header selection
	 * unchanged.
	 */
	private void updateCategoryInHeaderBar(int position) {
		if (mCurrentPublicationPagesList != null) {
			TWHeaderBaseFragment headerFragment = getHeaderFragment();
			if (position < mCurrentPublicationPagesList.size()) {
				String category = mCurrentPublicationPagesList.get(position).getPageCategory();
				if (category != null) {
					category = PublicationPageHelper.mapPageCategory(this, category, mContentPackage);

					// With category style 0, every page of an open supplement selects the Bijlagen
					// entry instead of its own category.
					if (mSupplementOpen && TWAppManager.getCategoryStyle(this) == 0){
						category = "Bijlagen";
					}
					headerFragment.selectCategory(category);

				}
			}

		}
	}

	/**
	 * Accessors over the static page list and current publication, and over the package, which is
	 * per instance.
	 */
	public List<PublicationPage> getPublicationPagesList() {
		return mCurrentPublicationPagesList;
	}
	public void setPublicationPagesList(List<PublicationPage> list) {
		mCurrentPublicationPagesList=list;
	}
	public String getContentpackageFormat(){
		return mContentPackage.getContentPackageFormat();
	}

	public ContentPackage getContentPackage() {
		return mContentPackage;
	}
	public void setContentPackage(ContentPackage contentPackage) {
		mContentPackage=contentPackage;
	}
	public ContentPackagePublication getPublication(){
		return mPublication;
	}
	public void setPublication(ContentPackagePublication publication){
		mPublication=publication;
	}


	/**
	 * Looks for the main publication in the format not currently shown. Example: in
	 * tablet-optimized mode it asks for the main PDF edition, and the switch button is shown only
	 * if that edition exists and is viewable.
	 */
	private void evaluateSwitchButton() {
		if (mContentPackage != null) {
			ContentPackagePublication publication = null;
			if (mShowingTabletOptimized) {
				publication = ContentPackageHelper.mainPublicationForContentPackage((int) mContentPackage.getContentPackageID(),
						DownloadMode.DownloadModePDF, this);
			} else {
				publication = ContentPackageHelper.mainPublicationForContentPackage((int) mContentPackage.getContentPackageID(),
						DownloadMode.DownloadModeTabletOptimized, this);
			}
			if (publication != null && ContentPackageHelper.isPublicationViewable(publication, this)){
				TWHeaderBaseFragment headerFragment = getHeaderFragment();
				if(headerFragment != null){
					headerFragment.showSwitchButton(true);
				}
			} else {
				TWHeaderBaseFragment headerFragment = getHeaderFragment();
				if(headerFragment != null){
					headerFragment.showSwitchButton(false);
				}
			}
			updateNewspaperSwitchModeView();
		}
	}

	/**
	 * Passes the current orientation as an extra and starts the live news screen without a
	 * transition.
	 */
	public void liveNewsClick(View v){
		fireTrackerEvent("SnelNieuws");

		Intent intent = new Intent(this, TWLiveNewsActivity.class);
		intent.putExtra("orientation", this.getResources().getConfiguration().orientation);
		startActivity(intent);
		this.overridePendingTransition(0, 0);

	}
	public void supplementClicked(View v){
		showSupplementDialog();
	}
	/**
	 * Toggles the persisted replica page mode and applies it to the PDF fragment and the header
	 * button; nothing happens when the shown reader is not a PDF fragment.
	 */
	public void switchPageMode(View view) {
		if (getSupportFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG) instanceof TWPdfReaderFragment){
			TWPdfReaderFragment fr = (TWPdfReaderFragment) getSupportFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG);
			if(fr != null){
				int pageMode = TWPreferencesHelper.getReplicaPageMode(this);
				// toggle between single (0) and spread (1)
				if(pageMode == TWPreferencesHelper.REPLICA_PAGE_MODE_SINGLE){
					pageMode = TWPreferencesHelper.REPLICA_PAGE_MODE_SPREAD;
				}else{
					pageMode = TWPreferencesHelper.REPLICA_PAGE_MODE_SINGLE;
				}
				TWPreferencesHelper.setReplicaPageMode(pageMode, this);
				fr.updateForPageMode(pageMode);
				TWHeaderBaseFragment headerFragment = getHeaderFragment();
				headerFragment.updatePageModeButton(pageMode);
				// The fragment is told the new mode first and then refreshed, so its pages are
				// laid out again in single or spread view.
				fr.notifyDataSetChanged();
				if(pageMode == TWPreferencesHelper.REPLICA_PAGE_MODE_SPREAD){
					fireTrackerEvent("SwitchReplicaSpread");

				}
				else{
					fireTrackerEvent("SwitchReplicaSingle");

				}
			}

		}
	}

	public void switchNewspaper(View view){
		// Shows the confirmation overlay; the cancel and continue listeners are set again on each
		// call, so the latest ones replace earlier ones.
		final LinearLayout layout = (LinearLayout) findViewById(R.id.SwitchNewspaperLayout);
		layout.setVisibility(View.VISIBLE);

		Button btnCancel = (Button) layout.findViewById(R.id.buttonCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				layout.setVisibility(View.GONE);
			}
		});
		Button btnContinue = (Button) layout.findViewById(R.id.buttonContinue);
		btnContinue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mShowingTabletOptimized) {
					mShowingTabletOptimized = false;
					fireTrackerEvent("SwitchToPDF");

					// initPages runs after the flag changes, so it loads the main PDF edition
					// before the PDF fragment opens at position 0.
					initPages();
					layout.setVisibility(View.GONE);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

					openPdfFragment(0);

				} else {
					mShowingTabletOptimized = true;
					// A supplement cannot stay open in tablet-optimized mode, so the flag is
					// cleared before the reader changes.
					mSupplementOpen = false;
					fireTrackerEvent("SwitchToTO");
					layout.setVisibility(View.GONE);

					// With the next-gen reader, that activity takes over the package and this one
					// finishes.
					if (TWAppManager.hasNextGenReaderV2(TWHybridReaderActivity.this)) {

						Intent intent = new Intent(TWHybridReaderActivity.this, DSNextGenReaderActivity.class);
						intent.putExtra(DSNextGenReaderActivity.CONTENTPACKAGE_ID, (int)mContentPackage.getContentPackageID());
						startActivity(intent);
						overridePendingTransition(0, 0);
						TWHybridReaderActivity.this.finish();
					} else {

						final int orientation = TWHybridReaderActivity.this.getResources().getConfiguration().orientation;
						if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
							// if landscape, change html reader fragment
							initPages();

							FragmentTransaction transaction = TWHybridReaderActivity.this.getSupportFragmentManager().beginTransaction();
							TWHtmlReaderFragment fragment = new TWHtmlReaderFragment();
							fragment.setArguments(TWHybridReaderActivity.this.getIntent().getExtras());
							transaction.replace(R.id.html_layout, fragment, HTML_FRAGMENT_TAG);
							transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
							transaction.commit();
						} else {
							// in portrait, force landscape; the rotation then swaps the fragment
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
						}

					}

				}
			}
		});
	}

	/**
	 * The overlay title, the subtitle and the header switch icon all follow
	 * mShowingTabletOptimized; mode changes call this after the flag is set.
	 */
	private void updateNewspaperSwitchModeView() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.SwitchNewspaperLayout);
		if (mShowingTabletOptimized) {
			((TextView) layout.findViewById(R.id.txtSwitchTitle)).setText(getString(R.string.switch_title));
			((TextView) layout.findViewById(R.id.txtSwitchSubtitle)).setText(getString(R.string.switch_subtitle));
		} else {
			((TextView) layout.findViewById(R.id.txtSwitchTitle)).setText(getString(R.string.switch_title_digital));
			((TextView) layout.findViewById(R.id.txtSwitchSubtitle)).setText(getString(R.string.switch_subtitle_digital));
		}
		TWHeaderBaseFragment headerFragment = getHeaderFragment();
		if(headerFragment != null) {

			headerFragment.changeSwitchButtonImage(mShowingTabletOptimized);
		}
	}

	private void startDownloadOptionalPublication(final ContentPackagePublication publication) {
		final TWDownloadHelper helper = TWDownloadHelper.getInstance(getApplicationContext());

		TWApplication myApp = (TWApplication) this.getApplicationContext();

		// Only one download at a time is allowed app-wide; while one runs, the request is refused
		// with a toast.
		if (myApp.isDownloading()) {
			new TWToast(this, R.string.downloading_only1).show();

		} else {
			helper.setOnDownloadHelperListener(new TWDownloadHelper.onDownloadHelperListener<TWHybridReaderActivity>(
					this) {

				@Override
				public void onDownloadProgress(float progress, int totalToDownload) {
					Log.d(TAG, "DOWNLOAD PUBLICATION - onDownloadProgress " + progress);
					// Progress and maximum both come from the helper, so the horizontal dialog
					// shows progress out of totalToDownload.
					getParent().mDownloadOptionalDialog.setProgress((int) progress);
					getParent().mDownloadOptionalDialog.setMax(totalToDownload);
				}

				@Override
				public void onDownloadFailed(TWApiException exception) {
					if (exception != null) {
						new TWToast(getParent(), exception.getMessage()).show();
					}
					mDownloadOptionalDialog.dismiss();
					mDownloadOptionalDialog = null;
				}

				@Override
				public void onDownloadCompleted() {

					try {
						mDownloadOptionalDialog.dismiss();
						mDownloadOptionalDialog = null;
					} catch (Exception e) {
						TWApiException exception = new TWApiException(e.getMessage());
					}
					TWApplication myApp = (TWApplication) TWHybridReaderActivity.this.getApplicationContext();
					ContentPackagePublicationDao publicationDao = myApp.daoSession.getContentPackagePublicationDao();
					// The downloaded flag is stored before the supplement is opened, so the
					// supplement dialog and adapter see it as downloaded afterwards.
					publication.setDownloaded(true);
					publicationDao.update(publication);

					new TWToast(getParent(), R.string.download_finished).show();

					openSupplementPublication(publication, 0);
				}

				@Override
				public void onToDownloadComplete() {
				}


				@Override
				public void onPdfDownloadComplete() {

				}
			});
			// The non-cancelable dialog is shown before the download starts, so the callbacks
			// above find it set.
			mDownloadOptionalDialog = new ProgressDialog(this);
			mDownloadOptionalDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mDownloadOptionalDialog.setMessage("Downloading " + publication.getPublicationName());
			mDownloadOptionalDialog.setCancelable(false);
			mDownloadOptionalDialog.show();
			helper.startDownloadPublication(publication);
		}
	}

	/**
	 * Returns 0 when no publication is set.
	 */
	public int getPublicationPosition(){
		return mPublication != null ? mPublication.getPublicationPosition() : 0;

	}

	/**
	 * Tells the reader fragment that the article popup has closed, when such a fragment is
	 * present.
	 */
	public void articlePopupClosed(){
		TWPdfReaderFragment fr = (TWPdfReaderFragment) getSupportFragmentManager().findFragmentByTag(
				HTML_FRAGMENT_TAG);
		if(fr != null){
			fr.articlePopupClosed();
		}
	}

	@Override
	public void showEnrichmentForContentId(int contentId, String contentType) {
		// Video and link types match ignoring case, images match only the exact string, and any
		// other type is ignored.
		if(contentType.equalsIgnoreCase("video/url")){
			showVideoForContentID(contentId);
		}
		else if(contentType.equalsIgnoreCase("ad/url")){
			showLinkForContentID(contentId);
		}
		else if(contentType.equals("image/url")){
			showImagesForContentID(contentId);
		}
	}

	/**
	 * Only the first video item is shown, by loading its URL in the web view activity; an empty or
	 * null list does nothing.
	 */
	private void showVideoForContentID(int contentID){
		List<ContentItem> videoContentItems = PublicationPageHelper.getExtraContentItemsForContentID(contentID, "video/url", this);
		if(videoContentItems != null && videoContentItems.size() > 0){
			ContentItem video = videoContentItems.get(0);
			Intent intent = new Intent(this, TWWebviewActivity.class);
			intent.putExtra(TWWebviewActivity.WEB_URL, video.getContentItemUrl());
			startActivity(intent);
		}
	}
	/**
	 * Same as the video case: the first link item's URL opens in the web view activity.
	 */
	private void showLinkForContentID(int contentID){
		List<ContentItem> linkContentItems = PublicationPageHelper.getExtraContentItemsForContentID(contentID, "ad/url", this);
		if(linkContentItems != null && linkContentItems.size() > 0){
			ContentItem link = linkContentItems.get(0);
			Intent intent = new Intent(this, TWWebviewActivity.class);
			intent.putExtra(TWWebviewActivity.WEB_URL, link.getContentItemUrl());
			startActivity(intent);
		}
	}
	/**
	 * Wraps each image item as an online TWContentItem and opens the image viewer at index 0, with
	 * from_pdf set to true.
	 */
	private void showImagesForContentID(int contentID) {
		List<ContentItem> imageContentItems = PublicationPageHelper.getExtraContentItemsForContentID(contentID, "image/url", this);
		if(imageContentItems != null){
			ArrayList<TWContentItem> contentItems = new ArrayList<TWContentItem>();
			for(ContentItem contentItem : imageContentItems){
				TWContentItem item = new TWContentItem(contentItem.getContentItemId());
				item.setContentType("ContentItemImage");
				item.setContentItemUrl(contentItem.getContentItemUrl());
				item.setOnlineImage(true);
				contentItems.add(item);
			}
			Intent intent = new Intent(this, TWImageViewerActivity.class);
			intent.putExtra("images", contentItems);
			intent.putExtra("from_pdf", true);

			intent.putExtra("open_index", 0);
			startActivity(intent);
		}
	}

}
