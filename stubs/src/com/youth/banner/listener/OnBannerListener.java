// Stand-in for the Banner library's OnBannerListener, written for this project.
package com.youth.banner.listener;

public interface OnBannerListener {
    /** position is the index of the image shown when the banner was tapped. */
    void OnBannerClick(int position);
}
