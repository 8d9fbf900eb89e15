// Stand-in for the Umeng share SDK's SHARE_MEDIA, written for this project.
package com.umeng.socialize.bean;

/** The platforms a ShareAction lists. */
public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE, QQ, QZONE
}
