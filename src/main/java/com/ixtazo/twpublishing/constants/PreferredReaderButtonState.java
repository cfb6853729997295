package com.ixtazo.twpublishing.constants;

/**
 * Reader preference shown by the HTML reader's button; the lower-cased name is passed to
 * app.platform.setReaderPreference.
 */
public enum PreferredReaderButtonState {
    NEXTGEN,
    REPLICA
}
