/*
 * Holds a comment as a JSON record: an int id in from, an int id in to, the time as a string, and
 * the text.
 */
package com.ellator.enso.service.activity.json;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ParticipantComment {
    @JsonProperty
    public int id;

    @JsonProperty
    public int from;

    @JsonProperty
    public int to;

    @JsonProperty
    public String time;

    @JsonProperty
    public String content;
}
