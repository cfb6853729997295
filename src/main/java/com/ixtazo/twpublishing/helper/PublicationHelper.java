/*
 * Static helpers that find, filter and step through the publications and pages of a content
 * package. Some methods filter a package's loaded publication list in memory. Others build
 * greenDAO queries through the shared DAO session, reached by casting the context's application
 * context to TWApplication. Replica queries match the title format against the pattern from
 * TWAppManager and sort by publication position, and next/previous navigation walks that sorted
 * list. The page helpers split a publication's pages by their PDF-downloaded flag.
 */
package com.ixtazo.twpublishing.helper;

import android.content.Context;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.ContentPackagePublicationDao;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageDao;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PublicationHelper {

	private static final String TAG = "PublicationHelper";

	/**
	 * Builds the folder path under the base directory from FileLocationHelper; for ID 42 the name
	 * is "publication_42". Nothing is created on disk here.
	 */
	public static File publicationFilePathForPublicationID(int publicationID, Context context) {

		File baseDirectory = FileLocationHelper.twipeBaseDirectory(context);
		return new File(baseDirectory, "publication_" + publicationID);
	}

	/**
	 * Filters in memory and keeps the list order. It drops publications whose title format is
	 * exactly "TabletOptimized" (case-sensitive) or whose name is null. On tablets three fixed
	 * names are also excluded. On phones "DS2" and any publication of type "main" (ignoring case)
	 * are excluded. The title format, and on phones the type, must be non-null or this throws.
	 */
	public static ArrayList<ContentPackagePublication> supplementPublicationsForContentPackage(ContentPackage contentPackage, boolean tablet) {
		List<ContentPackagePublication> publications = contentPackage.getPublications();
		ArrayList<ContentPackagePublication> supplements = new ArrayList<ContentPackagePublication>();

        for (ContentPackagePublication publication : publications) {
			if (!publication.getPublicationTitleFormat().equals("TabletOptimized")) {
				if(publication.getPublicationName()!=null) {
					if (tablet) {
						if (publication.getPublicationName().equals("DS2") || publication.getPublicationName().equals("De Standaard") || publication.getPublicationName().equals("Regionaal")) {
							continue;
						}
						supplements.add(publication);
					} else {
						if (publication.getPublicationName().equals("DS2") || publication.getPublicationType().equalsIgnoreCase("main")) {
							continue;
						}
						supplements.add(publication);
					}
				}
			}

		}

		return supplements;

	}

	/**
	 * Same query as getAllPdfPublicationsForContentPackageId with one more condition: position is
	 * not 1, so the position-1 publication is left out. Returns null rather than an empty list
	 * when context is null.
	 */
	public static List<ContentPackagePublication> getAllPdfSupplementsForContentPackageId(long contentPackageId, Context context) {
		List<ContentPackagePublication> pdfSupplements = null;

		if (context != null) {
			TWApplication application = ((TWApplication) context.getApplicationContext());

			pdfSupplements = application.daoSession.getContentPackagePublicationDao().queryBuilder()
					.where(
							ContentPackagePublicationDao.Properties.ContentPackageID.eq(contentPackageId),
							ContentPackagePublicationDao.Properties.PublicationTitleFormat.like(TWAppManager.getReplicaPublicationTitleFormat(context)),
                            ContentPackagePublicationDao.Properties.PublicationPosition.notEq(1)
                    )
					.orderAsc(ContentPackagePublicationDao.Properties.PublicationPosition).list();
		}

		return pdfSupplements;
	}

	/**
	 * Unlike the supplements query, this one does not check context for null. The where conditions
	 * are ANDed, and the result is sorted by ascending position.
	 */
	public static List<ContentPackagePublication> getAllPdfPublicationsForContentPackageId(long contentPackageId, Context context) {

		TWApplication application = ((TWApplication) context.getApplicationContext());

		List<ContentPackagePublication> pdfPublications =
				application
						.daoSession
						.getContentPackagePublicationDao()
						.queryBuilder()
						.where(
								ContentPackagePublicationDao.Properties.ContentPackageID.eq(contentPackageId),
								ContentPackagePublicationDao.Properties.PublicationTitleFormat.like(TWAppManager.getReplicaPublicationTitleFormat(context))
						)
						.orderAsc(ContentPackagePublicationDao.Properties.PublicationPosition).list();


		return pdfPublications;
	}

    /**
     * Counts the package's replica publications that are neither optional nor read, and returns 0
     * when context is null. The ordering has no effect on the count.
     */
    public static int getUnreadAndNonOptionalSupplementsForContentPackageId(long contentPackageId, Context context){

        int result = 0;

        if (context != null) {
            TWApplication application = ((TWApplication) context.getApplicationContext());

            List<ContentPackagePublication> pdfSupplements = application.daoSession.getContentPackagePublicationDao().queryBuilder()
                    .where(
                            ContentPackagePublicationDao.Properties.ContentPackageID.eq(contentPackageId),
                            ContentPackagePublicationDao.Properties.Optional.eq(false),
                            ContentPackagePublicationDao.Properties.Read.eq(false),
                            ContentPackagePublicationDao.Properties.PublicationTitleFormat.like(TWAppManager.getReplicaPublicationTitleFormat(context))
                    )
                    .orderAsc(ContentPackagePublicationDao.Properties.PublicationPosition).list();
            result = pdfSupplements.size();
        }

        return result;
    }

	/**
	 * True only when context was non-null, so the query ran, and it found at least one row.
	 */
	public static boolean supplementsAvailable(long contentPackageId, Context context) {

		List<ContentPackagePublication> pdfSupplements =
				getAllPdfSupplementsForContentPackageId(contentPackageId, context);

		return pdfSupplements != null && pdfSupplements.size() > 0;
	}

	/**
	 * Returns the first publication in list order whose name equals name exactly, or null if none
	 * does. A publication with a null name makes this throw.
	 */
	public static ContentPackagePublication publicationWithName(ContentPackage contentPackage, String name) {

		List<ContentPackagePublication> publications = contentPackage.getPublications();

		for (ContentPackagePublication publication : publications) {

			if (publication.getPublicationName().equals(name)) {
				return publication;
			}
		}

		return null;
	}

	/**
	 * Only the publication at currentPosition + 1 is considered; for current 3 that is position 4.
	 * If it exists but is not downloaded, null is returned even when later ones are downloaded.
	 */
	public static ContentPackagePublication nextPublication(long contentPackageId, int currentPosition, Context context) {

		List<ContentPackagePublication> pdfPublications =
				PublicationHelper.getAllPdfPublicationsForContentPackageId(contentPackageId, context);


		for (ContentPackagePublication publication : pdfPublications) {
			if (publication.getPublicationPosition() == currentPosition + 1) {
				if (publication.getDownloaded()) {
					return publication;
				}
			}
		}

		return null;
	}

	/**
	 * Mirror of nextPublication, looking only at currentPosition - 1.
	 */
	public static ContentPackagePublication previousPublication(long contentPackageId, int currentPosition, Context context) {

		List<ContentPackagePublication> pdfPublications =
				PublicationHelper.getAllPdfPublicationsForContentPackageId(contentPackageId, context);


		for (ContentPackagePublication publication : pdfPublications) {
			if (publication.getPublicationPosition() == currentPosition - 1) {
				if (publication.getDownloaded()) {
					return publication;
				}
			}
		}

		return null;

	}

	/**
	 * Uses LIKE without wildcards, so this is a whole-value match that SQLite treats
	 * case-insensitively for ASCII. Returns false when no row matches; greenDAO's unique() throws
	 * if several rows do.
	 */
	public static boolean toHomePublicationDownloaded(Context context, int publicationId) {

		TWApplication application = ((TWApplication) context.getApplicationContext());
		ContentPackagePublication publication = application.daoSession.getContentPackagePublicationDao().queryBuilder()
				.where(
						ContentPackagePublicationDao.Properties.PublicationTitleFormat.like("hometo"),
						ContentPackagePublicationDao.Properties.PublicationID.eq(publicationId)
				).unique();

		boolean value = false;

		if (publication != null) {
			value = publication.getDownloaded();
		}

		return value;
	}

	/**
	 * Loads every page and filters in memory so that a null flag counts as not downloaded, which a
	 * query on PDFDownloaded = false would miss.
	 */
	public static List<PublicationPage> pagesNotDownloadedForPublicationID(long publicationID,
																		   Context context) {

		TWApplication application = ((TWApplication) context.getApplicationContext());

		PublicationPageDao pagesDao = application.daoSession.getPublicationPageDao();
		QueryBuilder<PublicationPage> qb = pagesDao.queryBuilder();
		List<PublicationPage> pages = qb.where(
				PublicationPageDao.Properties.PublicationID.eq(publicationID)).list();

		ArrayList<PublicationPage> notDownloadedPages = new ArrayList<PublicationPage>();

		for (PublicationPage page : pages) {
			if (page.getPDFDownloaded() == null || !page.getPDFDownloaded()) {
				notDownloadedPages.add(page);
			}
		}

		return notDownloadedPages;

	}

	/**
	 * Matches only rows whose flag is true. Together with the method above, each page lands in
	 * exactly one of the two lists.
	 */
	public static List<PublicationPage> pagesDownloadedForPublicationID(long publicationID, Context context) {

		TWApplication application = ((TWApplication) context.getApplicationContext());

		PublicationPageDao pagesDao = application.daoSession.getPublicationPageDao();
		QueryBuilder<PublicationPage> qb = pagesDao.queryBuilder();
		List<PublicationPage> pages = qb.where(
				PublicationPageDao.Properties.PublicationID.eq(publicationID),
				PublicationPageDao.Properties.PDFDownloaded.eq(true)
		).list();


		return pages;

	}

	/**
	 * Walks the package's publications by ascending position and returns the ID of the first one
	 * whose type is "main" and whose title format is "tabletoptimized", both ignoring case.
	 * Returns 0 when none matches. The ID is narrowed to int by the cast.
	 */
	public static int getTabletOptimizedPublicationIdForContentPackage(Context context, int contentPackageId)
	{

		int publicationID=0;

		TWApplication application = ((TWApplication) context.getApplicationContext());
		List<ContentPackagePublication> publications = application.daoSession.getContentPackagePublicationDao().queryBuilder()
				.where(
						ContentPackagePublicationDao.Properties.ContentPackageID.eq(contentPackageId)
				)
				.orderAsc(ContentPackagePublicationDao.Properties.PublicationPosition).list();
		for (ContentPackagePublication publication : publications) {
			boolean isMain=publication.getPublicationType().equalsIgnoreCase("main");
			boolean isTO=publication.getPublicationTitleFormat().equalsIgnoreCase("tabletoptimized");
			if (isMain && isTO) {
				publicationID= (int)publication.getPublicationID();
				break;
			}
		}
		return publicationID;

	}
}
