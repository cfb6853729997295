package com.ixtazo.twpublishing.ui;

/**
 * Home style 1: the same screen as TWHomeActivity.
 */
public class TWHomeNewsPaperActivity extends TWHomeActivity {
}
