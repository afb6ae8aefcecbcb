/*
 * Mutable holder for one share request passed to HostBridge.shareContent: a type code, a link, a
 * title, a text and an image list. Fields start as 0 or null and setters store values unchecked.
 * getImgs returns the stored list itself, so changes made to it show through.
 */
package com.elrotro.mgarden.utils.netutils;

import java.util.List;

public class ShareResult {
    private int shareType;
    private String shareUrl;
    private String title;
    private String content;
    private List<String> imgs;

    public int getShareType() {
        return shareType;
    }

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<String> getImgs() {
        return imgs;
    }

    public void setImgs(List<String> imgs) {
        this.imgs = imgs;
    }
}
