package com.ixtazo.twpublishing.model;

/**
 * The article to share, as the HTML reader sends it:
 * {"shareArticle":{"title":"…","introduction":"…","url":"…"}}
 */
public class ShareAlert {

    public ShareArticle shareArticle;

    public static class ShareArticle {
        public String title;
        public String introduction;
        public String url;
    }
}
