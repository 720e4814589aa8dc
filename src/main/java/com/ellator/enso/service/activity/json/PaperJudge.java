/*
 * Holds a paper-grading account as a JSON record, with its login name, password and display name,
 * the school it applies to, an identity string and int grade bounds. Jackson reads and writes
 * every field, including userPassword.
 */
package com.ellator.enso.service.activity.json;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PaperJudge {
    @JsonProperty
    public int id;

    /** 评卷用户名 */
    @JsonProperty
    public String userName;

    /** 评卷用户密码 */
    @JsonProperty
    public String userPassword;

    /** 评卷用户显示名 */
    @JsonProperty
    public String displayName;

    /** 适用于学校 */
    @JsonProperty
    public String school;

    @JsonProperty
    public String identity;

    /** 评卷适用于年级：最小 */
    @JsonProperty
    public int minGrade;

    /** 评卷适用于年级：最大 */
    @JsonProperty
    public int maxGrade;
}
