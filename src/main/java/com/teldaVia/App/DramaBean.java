/*
 * A plain mutable holder with one getter and setter per field. Every field stays null until it is
 * set, and nothing here checks the strings it is given.
 */
package com.teldaVia.App;

/**
 * The track that the page plays: shown as the notification's title, text and cover.
 */
public class DramaBean {
    private String title;
    private String desc;
    private String cover;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }
}
