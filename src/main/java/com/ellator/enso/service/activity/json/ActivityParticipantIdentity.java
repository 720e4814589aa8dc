/*
 * Links a participant id to a real name, class, grade and school; the keys are lowercase realname
 * and classname, unlike the camelCase keys in QualifiedParticipant.
 */
package com.ellator.enso.service.activity.json;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ActivityParticipantIdentity {
    @JsonProperty
    public int participantId;

    @JsonProperty
    public String realname;

    @JsonProperty
    public String classname;

    @JsonProperty
    public String grade;

    @JsonProperty
    public String school;
}
