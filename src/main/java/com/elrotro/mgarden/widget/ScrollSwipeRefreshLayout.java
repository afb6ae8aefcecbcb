/*
 * Pull-to-refresh layout whose gesture can be gated by the scroll position of a view chosen with
 * setViewGroup.
 */
package com.elrotro.mgarden.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * 只有内容滚动到顶部时才允许下拉刷新
 */
public class ScrollSwipeRefreshLayout extends SwipeRefreshLayout {
    private View viewGroup;

    public ScrollSwipeRefreshLayout(Context context) {
        super(context);
    }

    public ScrollSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewGroup(View viewGroup) {
        this.viewGroup = viewGroup;
    }

    @Override
    public boolean canChildScrollUp() {
        if (viewGroup != null) {
            // With a scrollY of 120 this returns true, so a downward drag scrolls the content
            // instead of refreshing; only a scrollY of 0 lets the refresh start. Without a view,
            // the default child check decides.
            return viewGroup.getScrollY() > 0;
        }
        return super.canChildScrollUp();
    }
}
