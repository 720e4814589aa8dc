/*
 * Holds a submitted work and how it was judged: title, works, upload time and status, judge id,
 * three boolean flags, five scores and a final score, and a judgement text.
 */
package com.ellator.enso.service.activity.json;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ActivitySubmission {

    @JsonProperty
    public int id;

    @JsonProperty
    public String title;

    @JsonProperty
    public String works;

    @JsonProperty
    public String uploadTime;

    @JsonProperty
    public String status;

    @JsonProperty
    public int judgeId;

    @JsonProperty
    public boolean cheat;

    @JsonProperty
    public boolean typos;

    @JsonProperty
    public boolean excellent;

    /**
     * The scores are Strings, so Jackson writes them as JSON strings rather than numbers, and
     * absent booleans default to false.
     */
    @JsonProperty
    public String score1;

    @JsonProperty
    public String score2;

    @JsonProperty
    public String score3;

    @JsonProperty
    public String score4;

    @JsonProperty
    public String score5;

    @JsonProperty
    public String finalScore;

    @JsonProperty
    public String judgement;
}
