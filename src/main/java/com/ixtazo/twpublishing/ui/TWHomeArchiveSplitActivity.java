package com.ixtazo.twpublishing.ui;

/**
 * Home style 2: the same screen as TWHomeActivity.
 */
public class TWHomeArchiveSplitActivity extends TWHomeActivity {
}
