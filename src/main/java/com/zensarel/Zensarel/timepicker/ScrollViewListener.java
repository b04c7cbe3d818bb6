/*
 * Callback that receives a LockableScrollView's new and previous scroll offsets.
 */
package com.zensarel.Zensarel.timepicker;

import com.zensarel.Zensarel.utils.LockableScrollView;

public interface ScrollViewListener {
    void onScrollChanged(LockableScrollView scrollView, int x, int y, int old_x, int old_y);
}
