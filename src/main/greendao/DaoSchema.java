/*
 * Builds a greenDAO schema of version 1 with seven entities and passes it to DaoGenerator, which
 * writes the generated classes into the directory named by the first program argument. Each
 * entity's columns follow the order of the property calls, and every entity has a not-null long
 * primary key. Only one relation is declared: a content package's publications, sorted by
 * position. The other id columns, such as PublicationID on pages and contents or ContentID on
 * items, are plain columns that the app's code matches itself.
 */
import de.greenrobot.daogenerator.DaoGenerator;
import de.greenrobot.daogenerator.Entity;
import de.greenrobot.daogenerator.Property;
import de.greenrobot.daogenerator.Schema;

/**
 * The app's database schema. Run at build time (see pom.xml): it writes the entities, Daos,
 * DaoMaster and DaoSession of com.ixtazo.twpublishing.dao into the directory given as argument.
 */
public class DaoSchema {

    public static void main(String[] args) throws Exception {
        // The version number becomes the database version of the generated DaoMaster; greenDAO's
        // DevOpenHelper, used in TWApplication, drops and recreates every table when this version
        // is raised.
        Schema schema = new Schema(1, "com.ixtazo.twpublishing.dao");

        Entity contentPackage = schema.addEntity("ContentPackage");
        contentPackage.addLongProperty("ContentPackageID").primaryKey().notNull();
        contentPackage.addStringProperty("ContentPackageTitle");
        contentPackage.addDateProperty("ContentPackagePublicationDate");
        contentPackage.addBooleanProperty("ContentPackageDownloaded");
        contentPackage.addStringProperty("ContentPackageiTunesID");
        contentPackage.addStringProperty("DownloadToken");
        contentPackage.addStringProperty("ContentPackagePrice");
        contentPackage.addStringProperty("ContentPackageFormat");
        // A not-null property is generated as a primitive, so getContentPackageFree returns a
        // plain boolean that TWDownloadHelper uses directly in a condition.
        contentPackage.addBooleanProperty("ContentPackageFree").notNull();

        Entity publication = schema.addEntity("ContentPackagePublication");
        // An active entity is generated with a reference to its DaoSession, so loaded instances
        // can update, delete and refresh themselves.
        publication.setActive(true);
        publication.addLongProperty("PublicationID").primaryKey().notNull();
        // getProperty keeps the Property object because the to-many relation below needs it as its
        // foreign key; position is kept the same way for the sort order.
        Property packageId = publication.addLongProperty("ContentPackageID").notNull().getProperty();
        publication.addStringProperty("PublicationName");
        publication.addStringProperty("PublicationTitleFormat");
        publication.addStringProperty("PublicationType");
        Property position = publication.addIntProperty("PublicationPosition").notNull().getProperty();
        publication.addIntProperty("NumberOfPages").notNull();
        publication.addIntProperty("PublicationThumbnail").notNull();
        publication.addBooleanProperty("Downloaded").notNull();
        publication.addBooleanProperty("Read").notNull();
        publication.addBooleanProperty("Optional").notNull();
        // The package's generated Publications getter loads the publications whose
        // ContentPackageID equals the package's id, in ascending PublicationPosition order.
        contentPackage.addToMany(publication, packageId, "Publications").orderAsc(position);

        Entity page = schema.addEntity("PublicationPage");
        page.addLongProperty("PublicationPageID").primaryKey().notNull();
        // Nullable and not tied to any relation: pages are linked to publications only by matching
        // this value in queries.
        page.addLongProperty("PublicationID");
        page.addIntProperty("PageNumber").notNull();
        page.addStringProperty("PageLabel");
        page.addStringProperty("PageCategory");
        page.addStringProperty("PagePositionType");
        page.addBooleanProperty("PDFDownloaded");

        Entity advertise = schema.addEntity("Advertise");
        advertise.addLongProperty("AdvertiseID").primaryKey().notNull();
        advertise.addIntProperty("Duration").notNull();
        advertise.addStringProperty("UrlLandscape");
        advertise.addStringProperty("UrlPortrait");
        advertise.addStringProperty("BodyXhtml");
        advertise.addStringProperty("Url");
        advertise.addStringProperty("BodyXhtmlPortrait");
        advertise.addStringProperty("CampaignName");
        advertise.addStringProperty("Type");
        advertise.addStringProperty("TrackerUrl");
        advertise.addStringProperty("TrackingUrl");

        Entity content = schema.addEntity("Content");
        content.addLongProperty("ContentID").primaryKey().notNull();
        content.addLongProperty("PublicationID");
        content.addLongProperty("PublicationPageID");
        content.addStringProperty("Category");

        Entity contentItem = schema.addEntity("ContentItem");
        contentItem.addLongProperty("ContentItemId").primaryKey().notNull();
        contentItem.addLongProperty("ContentID");
        // TWDownloadHelper fills this column only for items that belong to a page content item;
        // items under a Content get null here.
        contentItem.addLongProperty("PublicationPageContentItemID");
        contentItem.addStringProperty("ContentType");
        contentItem.addStringProperty("Title");
        contentItem.addStringProperty("IntroText");
        contentItem.addStringProperty("ShortText");
        contentItem.addStringProperty("Author");
        contentItem.addStringProperty("HtmlText");
        contentItem.addStringProperty("ContentItemUrl");

        Entity pageContentItem = schema.addEntity("PublicationPageContentItem");
        pageContentItem.addLongProperty("PublicationPageContentItemID").primaryKey().notNull();
        pageContentItem.addLongProperty("PublicationPageID");
        pageContentItem.addLongProperty("ContentID");
        pageContentItem.addStringProperty("ContentType");

        // Needs at least one argument: args[0] is the output directory.
        new DaoGenerator().generateAll(schema, args[0]);
    }
}
