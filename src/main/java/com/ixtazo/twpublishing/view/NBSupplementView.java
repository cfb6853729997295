/*
 * Shows one publication as a supplement tile. A constructor inflates the slide layout into this
 * RelativeLayout; setPublication then sets the title from the publication's name and loads the
 * cover image from a preview URL through AQuery. setPublication looks up child views that the
 * inflated layout supplies, so it must be called after construction. setHidden collapses the inner
 * layout, and getPublication returns whatever was last stored.
 */
package com.ixtazo.twpublishing.view;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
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
public class NBSupplementView extends RelativeLayout {
    private static final String TAG = NBSupplementView.class.getSimpleName();

    private Context mContext;

    private ContentPackagePublication publication;

    public NBSupplementView(Context context, boolean replicaView) {
        super(context);
        mContext = context;

        LayoutInflater li = LayoutInflater.from(context);
        li.inflate(R.layout.slide_supplement_layout, this, true);
    }

    public NBSupplementView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        LayoutInflater li = LayoutInflater.from(context);
        li.inflate(R.layout.slide_supplement_layout, this);
    }

    public NBSupplementView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;

        LayoutInflater li = LayoutInflater.from(context);
        li.inflate(R.layout.slide_supplement_layout, this, true);
    }


    public ContentPackagePublication getPublication() {
        return publication;
    }

    /**
     * The publication is stored before any view work, so getPublication returns it even if a later
     * step throws; it must be non-null, since its name and thumbnail are read directly.
     */
    public void setPublication(ContentPackagePublication publication) {
        this.publication = publication;
        //supplement title
        TextView txtSupplementName = (TextView) findViewById(R.id.txtSupplementName);

        Typeface fontMain = Typefaces.get(getContext(),"fonts/MonitorConPro-Black.ttf");
        txtSupplementName.setTypeface(fontMain);

        txtSupplementName.setText(publication.getPublicationName());

        //supplement cover
        int thumbId = publication.getPublicationThumbnail();
        // The session and user ids are read from preferences by key and become the last two path
        // segments of the cover URL.
        int sessionId = TWPreferencesHelper.getIntvalue(mContext, "UD_SESSION_ID");
        int userId = TWPreferencesHelper.getIntvalue(mContext, "UD_USER_ID");

        String appVersion = "";
        // If the package lookup fails, the stack trace is printed and appVersion stays empty, so
        // the URL gets an empty segment, e.g. ".../12//5/7".
        try {
            appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // With thumbId 12, version name 1.0, session 5 and user 7, this yields the API base
        // followed by "preview/199/245/12/1.0/5/7".
        String coverDownloadUrl = TWApiClient.getApiUrl(mContext) + "preview/" + 199 + "/" + 245 + "/" + thumbId + "/" + appVersion + "/" + sessionId + "/" + userId;

        ImageView imgSupplement = (ImageView) findViewById(R.id.imgSupplement);
        AQuery aq = new AQuery(mContext);
        // The two true flags ask AQuery to cache the downloaded image in memory and on file.
        aq.id(imgSupplement).image(coverDownloadUrl, true, true);
    }


    /**
     * Sets the inner supplementLayout to GONE so it takes no space, while this view's own
     * visibility is left unchanged.
     */
    public void setHidden(){
        RelativeLayout supplementLayout = (RelativeLayout) findViewById(R.id.supplementLayout);
        supplementLayout.setVisibility(View.GONE);
    }
}
