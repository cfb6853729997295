/*
 * Shows one publication as a supplement tile with a read or download button. The constructor
 * taking a flag picks between a replica layout and the standard one, and the XML constructors
 * always use the standard layout. setPublication then sets the title font and text, loads the
 * cover from a preview URL through AQuery, and labels the button from the downloaded state. Every
 * layout used must contain the ids that setPublication and setHidden look up.
 */
package com.ixtazo.twpublishing.view;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.Typefaces;

/**
 * Supplement view object
 */
public class TWSupplementsView extends RelativeLayout {
    private static final String TAG = TWSupplementsView.class.getSimpleName();

    private Context mContext;

    private ContentPackagePublication publication;

    /**
     * replicaView true inflates the replica layout and false the standard one; either way the
     * result is attached to this view.
     */
    public TWSupplementsView(Context context, boolean replicaView) {
        super(context);
        mContext = context;
        LayoutInflater li = LayoutInflater.from(context);
        if (replicaView)
            li.inflate(R.layout.layout_supplement_replica, this, true);
        else
            li.inflate(R.layout.layout_supplement, this, true);
    }

    public TWSupplementsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater li = LayoutInflater.from(context);
        li.inflate(R.layout.layout_supplement, this);
    }

    public TWSupplementsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        LayoutInflater li = LayoutInflater.from(context);
        li.inflate(R.layout.layout_supplement, this, true);
    }


    public ContentPackagePublication getPublication() {
        return publication;
    }

    public void setPublication(ContentPackagePublication publication) {
        // The publication is kept for getPublication and must be non-null, because its name,
        // thumbnail and downloaded state are read directly.
        this.publication = publication;
        //supplement title
        TextView txtSupplementName = (TextView) findViewById(R.id.txtSupplementName);

        // The font path comes from a string resource, so the typeface can change without a code
        // change.
        Typeface fontMain = Typefaces.get(getContext(), getContext().getString(R.string.category_unselected_font));
        txtSupplementName.setTypeface(fontMain);

        txtSupplementName.setText(publication.getPublicationName());

        //supplement cover
        int thumbId = publication.getPublicationThumbnail();
        // The session and user ids from preferences become the last two segments of the cover URL.
        int sessionId = TWPreferencesHelper.getIntvalue(mContext, "UD_SESSION_ID");
        int userId = TWPreferencesHelper.getIntvalue(mContext, "UD_USER_ID");

        // If the package lookup fails, appVersion stays empty and the URL carries an empty segment
        // in its place, e.g. ".../12//5/7".
        String appVersion = "";
        try {
            appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // With thumbId 12, version 1.0, session 5 and user 7, this yields the API base followed by
        // "preview/199/245/12/1.0/5/7".
        String coverDownloadUrl = TWApiClient.getApiUrl(mContext) + "preview/" + 199 + "/" + 245 + "/" + thumbId + "/" + appVersion + "/" + sessionId + "/" + userId;

        ImageView imgSupplement = (ImageView) findViewById(R.id.imgSupplement);
        AQuery aq = new AQuery(mContext);
        // The two true flags ask AQuery to cache the image in memory and on file.
        aq.id(imgSupplement).image(coverDownloadUrl, true, true);

        Button btnSupplementDownload = (Button) findViewById(R.id.btnSupplementDownload);
        // A downloaded publication shows "read" and any other shows "download"; only the label is
        // set here, not a click action.
        if (publication.getDownloaded()) {
            btnSupplementDownload.setText(R.string.read);
        } else {
            btnSupplementDownload.setText(R.string.download);
        }
    }

    /**
     * Collapses the inner supplementLayout with GONE, so it no longer takes space; this view's own
     * visibility stays as it was.
     */
    public void setHidden() {
        RelativeLayout supplementLayout = (RelativeLayout) findViewById(R.id.supplementLayout);
        supplementLayout.setVisibility(View.GONE);
    }
}
