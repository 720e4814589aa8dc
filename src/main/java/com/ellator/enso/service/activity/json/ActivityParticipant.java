/*
 * Holds one activity participant as a JSON record: its ids, user number, status, slogan, avatar,
 * instructor, vote, like and dislike counts, and submission view and praise counts. Public fields
 * marked JsonProperty let Jackson read and write them directly under their own names. Its fields
 * have the same names and types as the first seventeen in QualifiedParticipant.
 */
package com.ellator.enso.service.activity.json;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ActivityParticipant {
    @JsonProperty
    public int id;

    @JsonProperty
    public int activityId;

    @JsonProperty
    public String userNumber;

    @JsonProperty
    public String status;

    @JsonProperty
    public String slogan;

    @JsonProperty
    public String avatarUrl;

    @JsonProperty
    public String instructor;

    @JsonProperty
    public int votes;

    @JsonProperty
    public int likes;

    @JsonProperty
    public int dislikes;

    @JsonProperty
    public int submissionId;

    @JsonProperty
    public int submissionViews;

    /**
     * The five praise counts are separate int fields, and each one is 0 when the JSON omits it.
     */
    @JsonProperty
    public int submissionPraiseCount1;

    @JsonProperty
    public int submissionPraiseCount2;

    @JsonProperty
    public int submissionPraiseCount3;

    @JsonProperty
    public int submissionPraiseCount4;

    @JsonProperty
    public int submissionPraiseCount5;
}
