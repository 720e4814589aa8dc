/*
 * Holds one school_activities row as a JSON record filled by SchoolActivityMapper; startDate and
 * finishDate are strings from DateTimes.formatSQLDate, and every field maps to a JSON key of the
 * same name.
 */
package com.ellator.enso.service.activity.json;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SchoolActivity {
    @JsonProperty
    public int id;

    @JsonProperty
    public String name;

    @JsonProperty
    public String description;

    @JsonProperty
    public String status;

    @JsonProperty
    public String startDate;

    @JsonProperty
    public String finishDate;

    @JsonProperty
    public String conditions;

    @JsonProperty
    public String memos;

    @JsonProperty
    public String posterWeb;

    @JsonProperty
    public String posterMobile;
}
