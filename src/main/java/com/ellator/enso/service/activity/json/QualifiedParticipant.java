/*
 * Holds one row of activity_submission_user_info_v as a flat JSON record, filled by
 * QualifiedParticipantMapper. It combines participant counters, submission details, and the
 * person's name, class, grade, school and area. Its first seventeen fields have the same names and
 * types as those in ActivityParticipant.
 */
package com.ellator.enso.service.activity.json;

import com.fasterxml.jackson.annotation.JsonProperty;

public class QualifiedParticipant {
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

    /**
     * submissionTitle through submissionStatus come from the submission_* columns, and
     * submissionUploadTime arrives already formatted as a string.
     */
    @JsonProperty
    public String submissionTitle;

    @JsonProperty
    public String submissionWorks;

    @JsonProperty
    public String submissionUploadTime;

    @JsonProperty
    public String submissionStatus;

    /**
     * Here grade is a String, while PaperJudge keeps its grade bounds as ints.
     */
    @JsonProperty
    public String realName;

    @JsonProperty
    public String className;

    @JsonProperty
    public String grade;

    @JsonProperty
    public String school;

    @JsonProperty
    public String area;
}
