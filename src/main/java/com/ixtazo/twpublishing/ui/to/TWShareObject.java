package com.ixtazo.twpublishing.ui.to;

/**
 * Parameter type of onHtmlFragmentListener.shareArticle; nothing is read from it.
 */
public class TWShareObject {
}
