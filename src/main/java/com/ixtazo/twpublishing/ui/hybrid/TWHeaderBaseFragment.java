package com.ixtazo.twpublishing.ui.hybrid;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper.DownloadMode;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.PublicationPageHelper;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Header of TWHybridReaderActivity: back, home, the sections of the current page list, supplements,
 * live news, page mode and the switch to the other edition. The buttons call the activity's
 * android:onClick handlers; the section labels call categoryClicked.
 */
public class TWHeaderBaseFragment extends Fragment {

	private static final String TAG = "TWHeaderBaseFragment";

	private LinearLayout mCategoriesLayout;
	private Button mBtnMain;
	private Button mBtnSupplements;
	private Button mBtnPageMode;
	private Button mBtnSwitch;
	private boolean mPdfMode;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.reader_header_layout, container, false);
		mCategoriesLayout = (LinearLayout) v.findViewById(R.id.categoriesLayout);
		mBtnMain = (Button) v.findViewById(R.id.btnMain);
		mBtnSupplements = (Button) v.findViewById(R.id.btnSupplements);
		mBtnPageMode = (Button) v.findViewById(R.id.btnPageMode);
		mBtnSwitch = (Button) v.findViewById(R.id.btnSwitch);
		mBtnMain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getReader().openMainOrSupplements();
			}
		});
		return v;
	}

	private TWHybridReaderActivity getReader() {
		return (TWHybridReaderActivity) getActivity();
	}

	/**
	 * One label per section of the reader's page list (mapped, in page order, each once), then
	 * "Bijlagen" when the package has supplements.
	 */
	public void createCategories(DownloadMode mode) {
		TWHybridReaderActivity reader = getReader();
		mCategoriesLayout.removeAllViews();
		List<String> categories = new ArrayList<String>();
		List<PublicationPage> pages = reader.getPublicationPagesList();
		if (pages != null) {
			for (PublicationPage page : pages) {
				if (page.getPageCategory() == null || page.getPageCategory().equals("Ad")) {
					continue;
				}
				String category = PublicationPageHelper.mapPageCategory(reader, page.getPageCategory(),
						reader.getContentPackage());
				if (!categories.contains(category)) {
					categories.add(category);
				}
			}
		}
		boolean supplements = reader.getContentPackage() != null
				&& PublicationHelper.supplementsAvailable(reader.getContentPackage().getContentPackageID(), reader);
		if (supplements) {
			categories.add(getString(R.string.supplements));
		}
		for (String category : categories) {
			TextView txtCategory = new TextView(reader);
			txtCategory.setText(category);
			txtCategory.setPadding(16, 8, 16, 8);
			txtCategory.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getReader().categoryClicked(v);
				}
			});
			mCategoriesLayout.addView(txtCategory);
		}
		Log.d(TAG, "createCategories " + mode + " " + categories);

		// In PDF mode a supplement (position other than 1) offers the way back to the main paper,
		// the main paper with supplements the way to them.
		mPdfMode = mode == DownloadMode.DownloadModePDF;
		boolean supplementOpen = mPdfMode && reader.getPublicationPosition() > 1;
		mBtnMain.setVisibility(supplementOpen || mPdfMode && supplements ? View.VISIBLE : View.GONE);
		mBtnMain.setText(supplementOpen ? R.string.back_to_main : R.string.supplements_page);
		mBtnSupplements.setVisibility(supplements && !supplementOpen ? View.VISIBLE : View.GONE);
		updatePageModeButton(TWPreferencesHelper.getReplicaPageMode(reader));
		updateForOrientation(getResources().getConfiguration().orientation);
	}

	public void selectCategory(String category) {
		for (int i = 0; i < mCategoriesLayout.getChildCount(); i++) {
			TextView txtCategory = (TextView) mCategoriesLayout.getChildAt(i);
			boolean selected = txtCategory.getText().toString().equalsIgnoreCase(category);
			txtCategory.setSelected(selected);
			txtCategory.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
			txtCategory.setTextColor(selected ? Color.BLACK : Color.GRAY);
		}
	}

	public void showSwitchButton(boolean show) {
		mBtnSwitch.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * The button names the edition it leads to.
	 */
	public void changeSwitchButtonImage(boolean showingTabletOptimized) {
		mBtnSwitch.setText(showingTabletOptimized ? R.string.switch_replica : R.string.switch_digital);
	}

	/**
	 * The button names the mode it switches to.
	 */
	public void updatePageModeButton(int pageMode) {
		mBtnPageMode.setText(pageMode == TWPreferencesHelper.REPLICA_PAGE_MODE_SPREAD ? R.string.page_mode_single
				: R.string.page_mode_spread);
	}

	/**
	 * The page mode button is offered in landscape, in the PDF reader, when spreads can be
	 * switched.
	 */
	public void updateForOrientation(int orientation) {
		TWHybridReaderActivity reader = getReader();
		boolean show = orientation == Configuration.ORIENTATION_LANDSCAPE && mPdfMode
				&& TWAppManager.isPdfSpreadAvailable(reader)
				&& TWAppManager.isReplicaSpreadSwitchButtonAvailable(reader);
		mBtnPageMode.setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
