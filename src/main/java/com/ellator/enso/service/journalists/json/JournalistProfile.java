/*
 * A mutable holder for a journalist's identity, school placement, registration time, avatar,
 * works, status and rank, plus counts of reports, follows and followers.
 */
package com.ellator.enso.service.journalists.json;

public class JournalistProfile {
    public int id;
    public String userNumber;
    public String userRealname;
    public String userSchool;
    public String userGrade;
    public String userClass;
    public String userArea;
    public String registerTime;
    public String avatarUrl;
    public String worksName;
    public String worksDecoration;
    public String status;
    public String rank;    
    public int reports;
    public int follows;
    public int followers;
}
