/*
 * Gives a WebView that reports itself as a text editor, so the input method treats it as an
 * editable target and can show the soft keyboard for web page fields. Every constructor passes its
 * arguments straight to WebView, so the view can be created in code or inflated from layouts.
 */
package ru.cynetra.chatvdvoem.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class LocalWebView extends WebView {
    public LocalWebView(Context context) {
        super(context);
    }

    public LocalWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocalWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LocalWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public LocalWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
    }

    /**
     * Returns true whatever the page content is, so the keyboard request does not depend on what
     * is focused inside the page.
     */
    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }
}
