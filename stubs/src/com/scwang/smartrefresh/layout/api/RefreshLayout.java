// Stand-in for the SmartRefreshLayout library's RefreshLayout interface, written for this project.
package com.scwang.smartrefresh.layout.api;

/** The layout handed to the refresh and load-more listeners. */
public interface RefreshLayout {

    /** Ends a refresh: the spinner stops. */
    void finishRefresh();

    /** Ends a load-more: the next scroll to the end of the list loads again. */
    void finishLoadMore();
}
