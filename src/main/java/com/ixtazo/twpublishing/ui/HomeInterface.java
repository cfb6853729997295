package com.ixtazo.twpublishing.ui;

/**
 * Download progress hooks of the home screens (TWHomeBaseActivity and its subclasses).
 */
public interface HomeInterface {

    void resetDownloadProgressStatus();

    void updateProgress(float progress, int totalToDownload);

    void updateForStartDownload();
}
