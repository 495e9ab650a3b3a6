package com.norvarel.qu.open.web.qruntime.interfaces;

/**
 * The page's title and loading progress.
 */
public interface IWebChromeClientListener {

    void onTitleChanged(String title);

    /**
     * progress runs from 0 to 100.
     */
    void onProgressChanged(int progress);
}
