// Stand-in for jwenfeng PullToRefresh (com.jwenfeng.library.pulltorefresh): pull callbacks.
package com.jwenfeng.library.pulltorefresh;

public interface BaseRefreshListener {
    void refresh();

    void loadMore();
}
