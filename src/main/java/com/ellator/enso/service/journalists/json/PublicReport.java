/*
 * A mutable holder for a report's text and picture, its author's id, number, name and works, its
 * status and modification time, and its engagement counters.
 */
package com.ellator.enso.service.journalists.json;

public class PublicReport {
    public int id;
    public int journalistId;
    public String journalistUserNumber;
    public String journalistName;
    public String journalistWorks;
    public String status;
    public String modifiedTime;
    public String title;
    public String summary;
    public String content;
    public String pictureUrl;
    public int likes;
    public int dislikes;
    public int views;
    public int comments;
    public int followers;
}
