/*
 * Answers questions about content packages from the local database and the package's content
 * directory. These cover which publication is the main one for a download mode, whether it or its
 * leading pages are downloaded or viewable, and where package files live. Most checks start from
 * mainPublicationForContentPackage. Page lists come either from the database or, for the tablet
 * optimized edition, from content/publication.json parsed by DownloadHelperParser.
 */
package com.ixtazo.twpublishing.helper;

import android.content.Context;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.parser.DownloadHelperParser;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.ContentPackagePublicationDao;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageDao;
import com.ixtazo.twpublishing.utils.TWUtils;

import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ContentPackageHelper {

    // number of leading pages that must be there before the PDF reader may open
    private static final int FIRST_PAGES = 2;

    private static TWApplication app(Context context) {
        return (TWApplication) context.getApplicationContext();
    }

    /**
     * The "main" publication of the package in the given mode: Replica for PDF, TabletOptimized
     * otherwise. Null when the package has none.
     */
    public static ContentPackagePublication mainPublicationForContentPackage(int contentPackageId,
                                                                             TWDownloadHelper.DownloadMode mode, Context context) {
        // PDF mode looks for the configured replica title format, and every other mode looks for
        // "TabletOptimized". The format and type "main" are matched with like() patterns without
        // wildcards.
        String format = mode == TWDownloadHelper.DownloadMode.DownloadModePDF
                ? TWAppManager.getReplicaPublicationTitleFormat(context) : "TabletOptimized";
        List<ContentPackagePublication> publications = app(context).daoSession.getContentPackagePublicationDao()
                .queryBuilder()
                .where(ContentPackagePublicationDao.Properties.ContentPackageID.eq(contentPackageId),
                        ContentPackagePublicationDao.Properties.PublicationTitleFormat.like(format),
                        ContentPackagePublicationDao.Properties.PublicationType.like("main"))
                .orderAsc(ContentPackagePublicationDao.Properties.PublicationPosition).list();
        // When several publications match, the lowest PublicationPosition is taken as the main
        // one.
        return publications.isEmpty() ? null : publications.get(0);
    }

    public static ContentPackage contentPackageForContentPackageId(int contentPackageId, Context context) {
        return app(context).daoSession.getContentPackageDao().load((long) contentPackageId);
    }

    // true when the first pages of the main PDF publication are downloaded
    public static boolean firstPagesAreDownloadedForContentPackageId(int contentPackageId, Context context) {
        ContentPackagePublication publication = mainPublicationForContentPackage(contentPackageId,
                TWDownloadHelper.DownloadMode.DownloadModePDF, context);
        if (publication == null) {
            return false;
        }
        List<PublicationPage> pages = publicationPagesForPublicationId(publication.getPublicationID(), context);
        if (pages.isEmpty()) {
            return false;
        }
        // Only the first FIRST_PAGES pages by page number are checked. With pages 1 and 2
        // downloaded and 3 not, the result is true; a one-page publication needs only that page. A
        // null flag counts as not downloaded.
        for (int i = 0; i < pages.size() && i < FIRST_PAGES; i++) {
            Boolean downloaded = pages.get(i).getPDFDownloaded();
            if (downloaded == null || !downloaded) {
                return false;
            }
        }
        return true;
    }

    /**
     * A replica publication is viewable once it or some of its pages are downloaded; a tablet
     * optimized one when it is downloaded and its publication file is there.
     */
    public static boolean isPublicationViewable(ContentPackagePublication publication, Context context) {
        // The format is compared with the replica format ignoring case; every other format goes
        // through the tablet optimized rule below.
        if (publication.getPublicationTitleFormat().equalsIgnoreCase(TWAppManager.getReplicaPublicationTitleFormat(context))) {
            return publication.getDownloaded()
                    || !PublicationHelper.pagesDownloadedForPublicationID(publication.getPublicationID(), context).isEmpty();
        }
        // Tablet optimized needs both the downloaded flag and publication.json in the package's
        // content directory.
        return publication.getDownloaded()
                && publicationFileForContentPackageId((int) publication.getContentPackageID(), context, false) != null;
    }

    public static boolean isPublicationDownloaded(int contentPackageId, TWDownloadHelper.DownloadMode mode, Context context) {
        ContentPackagePublication publication = mainPublicationForContentPackage(contentPackageId, mode, context);
        return publication != null && publication.getDownloaded();
    }

    public static boolean mainPdfPublicationDownloaded(ContentPackage contentPackage, Context context) {
        return isPublicationDownloaded((int) contentPackage.getContentPackageID(),
                TWDownloadHelper.DownloadMode.DownloadModePDF, context);
    }

    public static boolean mainTOPublicationDownloaded(ContentPackage contentPackage, Context context) {
        return isPublicationDownloaded((int) contentPackage.getContentPackageID(),
                TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, context);
    }

    // the pages of the tablet optimized edition, read from its publication file
    public static List<PublicationPage> publicationPagesForTOContentPackageID(int contentPackageId, Context context,
                                                                             boolean retina) throws TWApiException {
        File file = publicationFileForContentPackageId(contentPackageId, context, retina);
        // A missing file and any read or parse failure both end as TWApiException; for the latter
        // only the message is carried over.
        if (file == null) {
            throw new TWApiException("no publication file for " + contentPackageId);
        }
        try {
            return new DownloadHelperParser(context).publicationPagesForContentpackageId(new JSONObject(TWUtils.loadFile(file.getPath(), true, context)));
        } catch (Exception e) {
            throw new TWApiException(e.getMessage());
        }
    }

    public static List<PublicationPage> publicationPagesForPublicationId(long publicationId, Context context) {
        // Database pages ordered by PageNumber. This ordering is what
        // firstPagesAreDownloadedForContentPackageId relies on to find the leading pages.
        return app(context).daoSession.getPublicationPageDao().queryBuilder()
                .where(PublicationPageDao.Properties.PublicationID.eq(publicationId))
                .orderAsc(PublicationPageDao.Properties.PageNumber).list();
    }

    // content/publication.json of the tablet optimized edition, null when missing
    public static File publicationFileForContentPackageId(int contentPackageId, Context context, boolean retina) {
        // The file is content/publication.json under the package's content directory. Returning
        // null when it is absent lets callers test existence and get the file in one call.
        File file = new File(TWDownloadFileManager.getContentDirectoryForContentPackageId(context, contentPackageId),
                "publication.json");
        return file.exists() ? file : null;
    }

    public static File advertiseFilePathForContentPackageID(int contentPackageId, int advertiseId, Context context) {
        // Gives advertise_<id> in the package's content directory, e.g. advertise_5; existence is
        // not checked.
        return new File(TWDownloadFileManager.getContentDirectoryForContentPackageId(context, contentPackageId),
                "advertise_" + advertiseId);
    }

    public static String getFormattedPubicationDateWithPattern(Date date, String pattern) {
        // Locale.US keeps month and day names in English whatever the device language. A new
        // formatter per call means no SimpleDateFormat is shared between threads.
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}
