/*
 * A mutable holder for a report's id, title, summary, content and picture URL.
 */
package com.ellator.enso.service.journalists.json;

public class DraftReport {
    public int id;
    public String title;
    public String summary;
    public String content;
    public String pictureUrl;
}
