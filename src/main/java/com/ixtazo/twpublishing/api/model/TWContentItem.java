/*
 * Holds one image for the viewer: where to load it from, whether it is online, and its caption
 * text. Because it is Serializable it can be passed as an Intent extra. Every field except the id
 * is set through setters after construction.
 */
package com.ixtazo.twpublishing.api.model;

import java.io.Serializable;

/**
 * A photo handed to TWImageViewerActivity: a local file (contentItemPath or fileName) or an
 * online image (contentItemUrl), with its caption in htmlText.
 */
public class TWContentItem implements Serializable {

	/**
	 * The fixed value keeps serialized instances readable as long as the field set stays
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private long contentItemId;
	private String contentType;
	private String contentItemUrl;
	private boolean onlineImage;
	private String contentItemPath;
	private String fileName;
	private String htmlText;

	/**
	 * The id is set once here and has no setter.
	 */
	public TWContentItem(long contentItemId) {
		this.contentItemId = contentItemId;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getContentItemUrl() {
		return contentItemUrl;
	}

	public void setContentItemUrl(String contentItemUrl) {
		this.contentItemUrl = contentItemUrl;
	}

	public boolean isOnlineImage() {
		return onlineImage;
	}

	public void setOnlineImage(boolean onlineImage) {
		this.onlineImage = onlineImage;
	}

	public String getContentItemPath() {
		return contentItemPath;
	}

	public void setContentItemPath(String contentItemPath) {
		this.contentItemPath = contentItemPath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getHtmlText() {
		return htmlText;
	}

	public void setHtmlText(String htmlText) {
		this.htmlText = htmlText;
	}
}
