/*
 * Shows a reader for one content package. onCreate reads the package id from the launching intent,
 * and openReader then looks up the package's tablet-optimized publication and places an
 * HtmlFragment that displays it. The fragment calls back through the listener methods, and the
 * activity answers by launching the web view, image viewer, live news, supplements or PDF replica
 * reader screens. Progress from the shared TWDownloadHelper is forwarded to the fragment. A
 * supplement that was picked but not yet downloaded can be fetched here behind a modal progress
 * dialog, after which a replica-format publication opens in the replica reader.
 */
package com.ixtazo.twpublishing.ui.to;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWGuaranteedHttpRequest;
import com.ixtazo.twpublishing.api.model.TWContentItem;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.ContentPackagePublicationDao;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.model.HtmlLinks;
import com.ixtazo.twpublishing.ui.TWImageViewerActivity;
import com.ixtazo.twpublishing.ui.TWLiveNewsActivity;
import com.ixtazo.twpublishing.ui.TWWebviewActivity;
import com.ixtazo.twpublishing.ui.hybrid.TWHybridReaderActivity;
import com.ixtazo.twpublishing.ui.hybrid.TWSupplementsActivity;
import com.ixtazo.twpublishing.view.TWToast;

import java.util.ArrayList;
import java.util.List;

public class DSNextGenReaderActivity extends FragmentActivity
                                        implements HtmlFragment.onHtmlFragmentListener {

  /**
   * Extra key under which the launching intent carries the content package id as an int; onCreate
   * reads it.
   */
  public static String CONTENTPACKAGE_ID = "contentPackageId";
  /**
   * Created only by startDownloadPublication and set back to null once a download completes; the
   * download listener callbacks drive it.
   */
  private ProgressDialog mProgressDialog;
  /**
   * The same tag is used to add the fragment in openReader and to find it in getReaderFragment, so
   * both refer to one instance.
   */
  private static final String READER_FRAGMENT = "READER_FRAGMENT";
  private static final String TAG                          = "DSNextGenReaderActivity";

  /**
   * Stays 0 when the intent has no extras or no id, and openReader then looks up publications for
   * package 0.
   */
  private int mContentPackageId;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The hardware acceleration flag is requested only on KitKat (API 19) and later.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
              WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    setContentView(R.layout.layout_nextgen_reader);

    if (getIntent().getExtras() != null) {
      mContentPackageId = getIntent().getExtras().getInt(CONTENTPACKAGE_ID);
    }

    // This must run after setContentView, because the fragment is placed into
    // R.id.cover_html_layout from that layout, and after mContentPackageId is read.
    openReader();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 10 is the one openSupplementsActivity uses, so only results from the
    // supplements screen are handled.
    switch (requestCode) {
      case 10:
        /**
         * 1: SelectedPublication
         * 2: PublicationNotDownloaded
         */
        if (resultCode == 1) {
            // 0 is the default when the extra is absent, and the checks below treat 0 as nothing
            // selected.
            long publicationId = data.getLongExtra("SelectedPublication", 0);

            Log.d(TAG, "publicationID " +publicationId);

            // Opening the replica reader also finishes this activity.
            if (publicationId != 0)    openReplicaReaderWithPublicationId(publicationId);

        } else if (resultCode == 2) {

          long publicationId = data.getLongExtra("SelectedPublication", 0);

          Log.d(TAG, "publicationID " + publicationId);

          // A result of 2 leads to a yes/no prompt that can start the download.
          if (publicationId != 0)   showSupplementNotDownloadedDialog(publicationId);

        }

        break;
      default:
        break;

    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onResume() {
    super.onResume();

    TWApplication myApp = (TWApplication) getApplication();
    myApp.stopActivityTransitionTimer();

    // This runs on every resume, so a download started elsewhere still drives this fragment's
    // progress display.
    checkDownloading();
  }

  /**
   * When the application reports a running download, a listener is registered that forwards
   * progress to the fragment and sets it to 100 on completion or failure. When nothing is
   * downloading, progress is set to 100 at once.
   */
  private void checkDownloading() {

    TWDownloadHelper downloadHelper = TWDownloadHelper.getInstance(getApplicationContext());

    boolean downloading = ((TWApplication) getApplicationContext()).isDownloading();

    if (downloading) {

      downloadHelper.setOnDownloadHelperListener(new TWDownloadHelper.onDownloadHelperListener<DSNextGenReaderActivity>(this) {

        @Override
        public void onDownloadProgress(float progress, int totalToDownload) {
          updateProgress(progress);
        }

        @Override
        public void onToDownloadComplete() {

        }

        @Override
        public void onDownloadCompleted() {
          hideDownloadProgressBar();
        }

        @Override
        public void onPdfDownloadComplete() {

        }

        @Override
        public void onDownloadFailed(TWApiException twApiException) {
          if (twApiException != null) {
            new TWToast(getParent(), twApiException.getMessage()).show();
          }

          hideDownloadProgressBar();
        }

      });

    } else {
      hideDownloadProgressBar();
    }
  }

  /**
   * The bar is hidden by reporting full progress (100) to the fragment, not by a separate hide
   * call.
   */
  private void hideDownloadProgressBar() {
    updateProgress(100f);
  }

  /**
   * Launches TWHybridReaderActivity in PDF mode, passed as the DownloadModePDF ordinal, for this
   * content package. An id of 0 leaves out the publication extra, which is how openSwitchView's
   * continue button opens it. The long id is narrowed to int for the extra.
   */
  public void openReplicaReaderWithPublicationId(long publicationId) {
    Intent intent = new Intent(this, TWHybridReaderActivity.class);
    intent.putExtra(TWHybridReaderActivity.CONTENTPACKAGE_ID, mContentPackageId);

    if (publicationId != 0)  {
      intent.putExtra(TWHybridReaderActivity.PUBLICATION_ID, (int)publicationId);
    }

    intent.putExtra(TWHybridReaderActivity.OPEN_MODE, TWDownloadHelper.DownloadMode.DownloadModePDF.ordinal());

    startActivity(intent);

    // Passing 0, 0 removes the transition animation before this activity finishes.
    overridePendingTransition(0, 0);

    finish();
  }

  /**
   * Choosing yes starts downloadPublicationWithId; choosing no only closes the dialog.
   */
  private void showSupplementNotDownloadedDialog(final long publicationId) {

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(getString(R.string.main_this_supplement_is_not_downloaded_yet))
            .setPositiveButton(getString(R.string.main_yes), new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                downloadPublicationWithId(publicationId);
              }

            })
            .setNegativeButton(getString(R.string.main_no), new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {

              }
            });

    builder.create().show();

  }

  public void downloadPublicationWithId(long publicationId) {
    TWApplication myApp = (TWApplication) this.getApplicationContext();
    ContentPackagePublicationDao contentPackagePublicationDao = myApp.daoSession.getContentPackagePublicationDao();

    // unique() expects at most one row with this PublicationID, and its result is passed straight
    // to startDownloadPublication.
    ContentPackagePublication publication = contentPackagePublicationDao.queryBuilder().where(ContentPackagePublicationDao.Properties.PublicationID.eq(publicationId)).unique();

    startDownloadPublication(publication);
  }

  /**
   * Allows only one download at a time: while the application reports a download, it shows a toast
   * and does nothing else. Otherwise the listener is registered and the dialog is shown before the
   * helper starts, so the first progress events find both in place.
   */
  private void startDownloadPublication(final ContentPackagePublication publication) {
    final TWDownloadHelper downloadHelper = TWDownloadHelper.getInstance(getApplicationContext());

    boolean downloading = ((TWApplication) getApplicationContext()).isDownloading();

    if (downloading) {
      new TWToast(this, R.string.downloading_only1).show();

    } else {

      downloadHelper.setOnDownloadHelperListener(new TWDownloadHelper.onDownloadHelperListener<DSNextGenReaderActivity>(this) {
        @Override
        public void onDownloadProgress(float progress, int totalToDownload) {
          // Progress is reported against totalToDownload as the dialog's maximum.
          mProgressDialog.setProgress((int) progress);
          mProgressDialog.setMax(totalToDownload);
        }

        @Override
        public void onToDownloadComplete() {

        }

        @Override
        public void onDownloadCompleted() {
          // Dismissal errors are caught so the publication is still marked downloaded below.
          try {
            mProgressDialog.dismiss();
            mProgressDialog = null;
          } catch (Exception e) {
            new TWApiException(e.getMessage());
          }

          TWApplication myApp = (TWApplication) getApplicationContext();
          ContentPackagePublicationDao publicationDao = myApp.daoSession.getContentPackagePublicationDao();

          // The downloaded flag is persisted through the DAO so other screens see the publication
          // as available.
          publication.setDownloaded(true);
          publicationDao.update(publication);

          new TWToast(getParent(), R.string.download_finished).show();

          // The title format is compared to the replica format ignoring case. Only a match opens
          // the replica reader; other formats stay on this screen.
          boolean isReplicaType = publication.getPublicationTitleFormat().toLowerCase().equalsIgnoreCase(TWAppManager.getReplicaPublicationTitleFormat(DSNextGenReaderActivity.this));

          if (isReplicaType) openReplicaReaderWithPublicationId(publication.getPublicationID());
        }

        @Override
        public void onPdfDownloadComplete() {

        }

        @Override
        public void onDownloadFailed(TWApiException twApiException) {
          if (twApiException != null) {
            new TWToast(getParent(), twApiException.getMessage()).show();
          }
          if (mProgressDialog != null) {
            mProgressDialog.dismiss();
          }
        }
      });

      mProgressDialog = new ProgressDialog(this);
      mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      mProgressDialog.setMessage("Downloading "+publication.getPublicationName());
      // Because the dialog is not cancelable, the user waits until the completed or failed
      // callback dismisses it.
      mProgressDialog.setCancelable(false);
      mProgressDialog.show();

      downloadHelper.startDownloadPublication(publication);

    }
  }

  /**
   * Does nothing beyond logging when the package has no tablet-optimized publication (id 0).
   * Otherwise it reports the open and places a new reader fragment configured with this package
   * and publication.
   */
  private void openReader() {
    Log.e(TAG, "OPEN READER");

    // Look up the tablet-optimized publication of this content package
    int publicationId = PublicationHelper.getTabletOptimizedPublicationIdForContentPackage(this, mContentPackageId);

    if (publicationId != 0) {

      TWGuaranteedHttpRequest httpRequest = new TWGuaranteedHttpRequest(this);
      httpRequest.reportOpenNewspaper(TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, mContentPackageId);

      // These argument keys are read by HtmlFragment; showCover is false because the reader, not
      // the cover, is wanted here.
      Bundle args = new Bundle();
      args.putBoolean("showCover", false);
      args.putInt("contentPackageId", mContentPackageId);
      args.putInt("publicationId", publicationId);

      HtmlFragment readerFragment = new HtmlFragment();

      readerFragment.setArguments(args);

      FragmentManager fm = getSupportFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      ft.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

      // replace drops any fragment already in the container. commitAllowingStateLoss lets the
      // commit go through even after state is saved, at the cost of losing it if the activity is
      // later restored.
      ft.replace(R.id.cover_html_layout, readerFragment, READER_FRAGMENT);
      ft.commitAllowingStateLoss();

    } else {
      // No fragment is placed, so getReaderFragment returns null and the progress and supplement
      // updates do nothing.
      Log.e(TAG, "publicationId IS ZEROOOOO!!");
    }

  }


  /**
   * Reveals the switch overlay already present in the layout and fills its title and subtitle.
   * Cancel hides it again, and continue opens the replica reader without a publication id, which
   * finishes this activity.
   */
  private void openSwitchView () {

    final LinearLayout infoLayout = (LinearLayout) this.findViewById(R.id.SwitchNewspaperLayout);

    TextView txtSwitchTitle = (TextView) infoLayout.findViewById(R.id.txtSwitchTitle);
    txtSwitchTitle.setText(getString(R.string.switch_title));

    TextView txtSwitchSubtitle = (TextView) infoLayout.findViewById(R.id.txtSwitchSubtitle);
    txtSwitchSubtitle.setText(getString(R.string.switch_subtitle));

    infoLayout.setVisibility(View.VISIBLE);

    Button btnCancel = (Button) infoLayout.findViewById(R.id.buttonCancel);
    btnCancel.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        infoLayout.setVisibility(View.GONE);
      }
    });

    Button btnContinue = (Button) infoLayout.findViewById(R.id.buttonContinue);
    btnContinue.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        openReplicaReaderWithPublicationId(0);
      }
    });
  }

  /**
   * This and the other empty callbacks below take no action in this activity.
   */
  @Override
  public void openArchive(int mode) {

  }

  @Override
  public void openSettings() {

  }

  @Override
  public void startDownload() {
  }

  @Override
  public void sendLinksToClient(HtmlLinks htmlLinks) {

  }

  @Override
  public void onReady() {

  }

  @Override
  public void onCoverReady() {

  }

  @Override
  public void openUrl(String url) {

    Intent intent = new Intent(this, TWWebviewActivity.class);
    intent.putExtra(TWWebviewActivity.WEB_URL, url);
    startActivity(intent);

  }

  @Override
  public void openImageViewer(ArrayList<TWContentItem> twContentItems, int openIndex) {

    // A null or empty list launches nothing.
    if (twContentItems != null && twContentItems.size() > 0) {
      Intent intent = new Intent(this, TWImageViewerActivity.class);

      // The list goes through the Serializable overload of putExtra, so the items must be
      // serializable to travel in the intent.
      intent.putExtra("images", twContentItems);
      intent.putExtra("from_nightedition", true);
      intent.putExtra("open_landscape", true);
      intent.putExtra("open_index", openIndex);
      intent.putExtra("from_pdf", false);

      startActivity(intent);
    }
  }

  @Override
  public void openReplicaReader() {
    // When the PDF version is downloaded, the user confirms the switch through the overlay. When
    // it is not, a toast tells an ongoing download apart from a version that is not available.
    boolean replicaDownloaded = ContentPackageHelper.isPublicationDownloaded(mContentPackageId, TWDownloadHelper.DownloadMode.DownloadModePDF, this);

    if (replicaDownloaded) {
      openSwitchView();

    } else {
      boolean downloading = ((TWApplication) getApplicationContext()).isDownloading();
      if (downloading) {
        new TWToast(this, getResources().getString(R.string.downloading_in_progress)).show();
      } else {
        new TWToast(this, getResources().getString(R.string.paper_version_not_available)).show();
      }
    }
  }

  @Override
  public void openNextGenReader() {

  }

  @Override
  public void goBack() {
    // Closes this activity only.
    finish();
  }

  @Override
  public void categoryChanged(String categoryIdentifier) {

  }

  @Override
  public void shareArticle(TWShareObject twShareObject) {

  }

  @Override
  public void showSupplementWithPrefix(String prefix) {
    // The prefix is not used; the full supplements list is always opened.
    openSupplementsActivity();
  }

  private void openSupplementsActivity() {

    Intent intent = new Intent(this, TWSupplementsActivity.class);
    // The key here is the literal "CONTENTPACKAGE_ID", not this class's CONTENTPACKAGE_ID value,
    // and the id is sent as a long.
    intent.putExtra("CONTENTPACKAGE_ID", (long) mContentPackageId);

    // The result arrives in onActivityResult under request code 10.
    startActivityForResult(intent, 10);

    overridePendingTransition(0, 0);
  }

  @Override
  public void getSupplementsNotOpenedValue() {
    Log.e(TAG, "DS NEXTGEN GET SUPPLEMENTS NOT OPENED!!");

    updateSupplementsNotOpenedInNextGen();
  }

  public HtmlFragment getReaderFragment() {
    return (HtmlFragment) getSupportFragmentManager().findFragmentByTag(READER_FRAGMENT);
  }

  /**
   * Gives the fragment the unread count and whether the package has PDF supplements at all. With
   * no supplements the fragment gets (0, false). With supplements, it gets (n, true) for n unread
   * non-optional ones, or (0, true) when none are unread; for example, 3 supplements with 2 unread
   * give (2, true).
   */
  private void updateSupplementsNotOpenedInNextGen () {

    if (getReaderFragment() != null) {

      HtmlFragment readerFragment = getReaderFragment();

      List<ContentPackagePublication> supplements = PublicationHelper.getAllPdfSupplementsForContentPackageId(mContentPackageId, this);
      if (supplements != null && supplements.size() > 0) {
        int notOpenedSupplements = PublicationHelper.getUnreadAndNonOptionalSupplementsForContentPackageId(mContentPackageId, this);
        if (notOpenedSupplements > 0) {
          readerFragment.setSupplementsNotOpenedValue(notOpenedSupplements, true);

        } else {
          readerFragment.setSupplementsNotOpenedValue(0, true);
        }
      } else {
        readerFragment.setSupplementsNotOpenedValue(0, false);
      }
    }
  }

  /**
   * This does nothing until openReader has placed the fragment.
   */
  private void updateProgress(float progress) {
    HtmlFragment fragment = getReaderFragment();
    if (fragment != null) {
      fragment.updateProgress(progress);
    }
  }

  @Override
  public void openLiveNews() {
    Intent intent = new Intent(this, TWLiveNewsActivity.class);
    // The current orientation value is passed so the live news screen can use it.
    intent.putExtra("orientation", getResources().getConfiguration().orientation);
    startActivity(intent);

    overridePendingTransition(0, 0);
  }
}
