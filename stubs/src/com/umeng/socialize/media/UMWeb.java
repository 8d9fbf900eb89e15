// Stand-in for the Umeng share SDK's UMWeb, written for this project.
package com.umeng.socialize.media;

/** A web page to share: its URL, title and description. */
public class UMWeb {

    private final String url;
    private String title;
    private String description;

    public UMWeb(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** The share sheet sends plain text, which has no thumbnail. */
    public void setThumb(UMImage thumb) {
    }
}
