package com.ixtazo.twpublishing.model;

/**
 * Links the HTML reader sends with sendLinksToClient (read with Gson); no field is used yet.
 */
public class HtmlLinks {
}
