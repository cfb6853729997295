package com.ixtazo.twpublishing.model;

/**
 * The publisher's sharing template (GetSharingTemplate); its texts hold the placeholders
 * %title%, %introduction% and %url%.
 */
public class SharingTemplate {

    public String title;
    public String description;
    public String url;
    public String image;

    /**
     * The template filled with one article, as SharingManager shares it.
     */
    public static class ReturnMessage {
        public String title;
        public String description;
        public String url;
        public String image;
    }

    public ReturnMessage getReturnMessage(ShareAlert shareAlert) {
        ShareAlert.ShareArticle article = shareAlert.shareArticle;

        ReturnMessage message = new ReturnMessage();
        message.title = fill(title, article);
        message.description = fill(description, article);
        message.url = fill(url, article);
        message.image = fill(image, article);
        return message;
    }

    private static String fill(String text, ShareAlert.ShareArticle article) {
        return text.replace("%title%", valueOf(article.title))
                .replace("%introduction%", valueOf(article.introduction))
                .replace("%url%", valueOf(article.url));
    }

    // an article without a share URL (TWPhoneArticleFragment) leaves url null
    private static String valueOf(String value) {
        return value == null ? "" : value;
    }
}
