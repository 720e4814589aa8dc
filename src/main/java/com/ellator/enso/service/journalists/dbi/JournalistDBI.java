/*
 * Moves journalist profiles, reports, drafts, tags and followers between MySQL-style tables and
 * Java objects using JDBI v2 SQL objects. Row mappers turn result-set columns into the nested
 * Profile, Report and Draft holders, or into the JSON types JournalistProfile, DraftReport and
 * PublicReport. ProfileDAO and ReportDAO hold the writes and the select ... for update reads.
 * Those reads lock the matched rows only until the surrounding transaction ends, so they belong in
 * the same transaction as the writes that follow them. QueryDAO holds unlocked reads, including
 * paged and filtered listings over the v_jour_reports view with a sort column and order spliced
 * into the SQL text.
 */
package com.ellator.enso.service.journalists.dbi;

import com.ellator.enso.service.journalists.json.DraftReport;
import com.ellator.enso.service.journalists.json.JournalistProfile;
import com.ellator.enso.service.journalists.json.PublicReport;
import com.ellator.enso.util.DateTimes;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.GetGeneratedKeys;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.Define;
import org.skife.jdbi.v2.sqlobject.customizers.Mapper;
import org.skife.jdbi.v2.sqlobject.stringtemplate.UseStringTemplate3StatementLocator;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class JournalistDBI {

  /**
   * Internal row image of t_jour_profiles filled by ProfileMapper; it has the same columns as
   * JournalistProfile and is what the locking selects and the selectProfileBy reads return.
   */
  public static class Profile {

    public int id;
    public String userNumber;
    public String userRealname;
    public String userSchool;
    public String userGrade;
    public String userClass;
    public String userArea;
    /**
     * Holds register_time already rendered to text by DateTimes.formatSQLTimestamp with its flag
     * false, not a timestamp object.
     */
    public String registerTime;
    public String avatarUrl;
    public String worksName;
    public String worksDecoration;
    public String status;
    public String rank;
    /**
     * Counters stored on the profile row; ProfileDAO adjusts them by one per statement instead of
     * recounting report or follower rows, so they stay right only if each insert or delete is
     * paired with its counter call.
     */
    public int reports;
    public int follows;
    public int followers;
  }

  /**
   * Maps a t_jour_profiles row to the JSON-facing JournalistProfile; its column list must stay in
   * step with ProfileMapper, which reads the same columns into Profile.
   */
  public static class JournalistProfileMapper implements ResultSetMapper<JournalistProfile> {

    @Override
    public JournalistProfile map(int idx, ResultSet rs, StatementContext ctx)
        throws SQLException {
      JournalistProfile p = new JournalistProfile();

      // Lookups are by column label, so a result without one of these columns throws SQLException,
      // and an int column that is SQL NULL comes back from getInt as 0.
      p.id = rs.getInt("id");
      p.userNumber = rs.getString("user_number");
      p.userRealname = rs.getString("user_realname");
      p.userSchool = rs.getString("user_school");
      p.userGrade = rs.getString("user_grade");
      p.userClass = rs.getString("user_class");
      p.userArea = rs.getString("user_area");
      // register_time goes through getTimestamp before formatting, so the text form comes from
      // DateTimes rather than from the driver's own rendering of the column.
      p.registerTime = DateTimes.formatSQLTimestamp(rs.getTimestamp("register_time"), false);
      p.worksName = rs.getString("works_name");
      p.worksDecoration = rs.getString("works_decoration");
      p.avatarUrl = rs.getString("avatar_url");
      p.status = rs.getString("status");
      p.rank = rs.getString("rank");
      p.reports = rs.getInt("reports");
      p.follows = rs.getInt("follows");
      p.followers = rs.getInt("followers");

      return p;
    }
  }

  /**
   * Same column-to-field mapping as JournalistProfileMapper but producing the nested Profile used
   * by the write-side DAO.
   */
  public static class ProfileMapper implements ResultSetMapper<Profile> {

    @Override
    public Profile map(int idx, ResultSet rs, StatementContext ctx)
        throws SQLException {
      Profile p = new Profile();

      p.id = rs.getInt("id");
      p.userNumber = rs.getString("user_number");
      p.userRealname = rs.getString("user_realname");
      p.userSchool = rs.getString("user_school");
      p.userGrade = rs.getString("user_grade");
      p.userClass = rs.getString("user_class");
      p.userArea = rs.getString("user_area");
      p.registerTime = DateTimes.formatSQLTimestamp(rs.getTimestamp("register_time"), false);
      p.worksName = rs.getString("works_name");
      p.worksDecoration = rs.getString("works_decoration");
      p.avatarUrl = rs.getString("avatar_url");
      p.status = rs.getString("status");
      p.rank = rs.getString("rank");
      p.reports = rs.getInt("reports");
      p.follows = rs.getInt("follows");
      p.followers = rs.getInt("followers");

      return p;
    }
  }

  /**
   * Row image of t_jour_reports without the journalist columns that v_jour_reports adds; profileId
   * holds the owning profile's id as written by the report inserts.
   */
  public static class Report {

    public int id;
    public int profileId;
    public String status;
    /**
     * Rendered by DateTimes.formatSQLDatetime, a different formatter from the one used for profile
     * register times.
     */
    public String modifiedTime;
    public String title;
    public String summary;
    public String content;
    public String pictureUrl;
    /**
     * Popularity counters raised one at a time by the ReportDAO popularity statements or
     * overwritten all together by updatePopularity.
     */
    public int likes;
    public int dislikes;
    public int views;
    public int comments;
    public int followers;
  }

  /**
   * Reads a t_jour_reports row for selectReportForUpdate; every column named here must exist in
   * that table or mapping throws.
   */
  public static class ReportMapper implements ResultSetMapper<Report> {

    @Override
    public Report map(int idx, ResultSet rs, StatementContext ctx)
        throws SQLException {
      Report r = new Report();

      r.id = rs.getInt("id");
      r.profileId = rs.getInt("profile_id");
      r.status = rs.getString("status");
      r.modifiedTime = DateTimes.formatSQLDatetime(rs.getTimestamp("modified_time"));
      r.title = rs.getString("title");
      r.summary = rs.getString("summary");
      r.content = rs.getString("content");
      r.pictureUrl = rs.getString("picture_url");
      r.likes = rs.getInt("likes");
      r.dislikes = rs.getInt("dislikes");
      r.views = rs.getInt("views");
      r.comments = rs.getInt("comments");
      r.followers = rs.getInt("followers");

      return r;
    }
  }

  /**
   * Draft row from t_jr_drafts, which every query here keys by profileId; reportId points at the
   * t_jour_reports row the draft belongs to.
   */
  public static class Draft {

    public int profileId;
    public int reportId;
    public String title;
    public String summary;
    public String content;
    public String pictureUrl;
  }

  /**
   * Serves both selectDraftForUpdate and selectDraft, so the locking and plain reads return the
   * same shape.
   */
  public static class DraftMapper implements ResultSetMapper<Draft> {

    @Override
    public Draft map(int idx, ResultSet rs, StatementContext ctx)
        throws SQLException {
      Draft d = new Draft();

      d.profileId = rs.getInt("profile_id");
      d.reportId = rs.getInt("report_id");
      d.title = rs.getString("title");
      d.summary = rs.getString("summary");
      d.content = rs.getString("content");
      d.pictureUrl = rs.getString("picture_url");

      return d;
    }
  }

  /**
   * Reads the same t_jr_drafts row as DraftMapper but yields a DraftReport and drops profile_id.
   */
  public static class DraftReportMapper implements ResultSetMapper<DraftReport> {

    @Override
    public DraftReport map(int index, ResultSet rs, StatementContext ctx)
        throws SQLException {
      DraftReport dr = new DraftReport();

      // The DraftReport id is the draft's report_id, so the caller gets the id of the
      // t_jour_reports row, not the profile id.
      dr.id = rs.getInt("report_id");
      dr.title = rs.getString("title");
      dr.summary = rs.getString("summary");
      dr.content = rs.getString("content");
      dr.pictureUrl = rs.getString("picture_url");

      return dr;
    }
  }

  /**
   * Maps rows of the v_jour_reports view for every QueryDAO public-report query, including the
   * filtered listings.
   */
  public static class PublicReportMapper implements ResultSetMapper<PublicReport> {

    @Override
    public PublicReport map(int idx, ResultSet rs, StatementContext ctx)
        throws SQLException {
      PublicReport r = new PublicReport();

      r.id = rs.getInt("id");
      // profile_id becomes journalistId, and the view's journalist_user, journalist_name and
      // journalist_works columns fill the author fields, so the view must keep those labels.
      r.journalistId = rs.getInt("profile_id");
      r.journalistUserNumber = rs.getString("journalist_user");
      r.journalistName = rs.getString("journalist_name");
      r.journalistWorks = rs.getString("journalist_works");
      r.status = rs.getString("status");
      r.modifiedTime = DateTimes.formatSQLDatetime(rs.getTimestamp("modified_time"));
      r.title = rs.getString("title");
      r.summary = rs.getString("summary");
      r.content = rs.getString("content");
      r.pictureUrl = rs.getString("picture_url");
      r.likes = rs.getInt("likes");
      r.dislikes = rs.getInt("dislikes");
      r.views = rs.getInt("views");
      r.comments = rs.getInt("comments");
      r.followers = rs.getInt("followers");

      return r;
    }
  }

  /**
   * Write-side statements for profiles, ranks, profile followers and profile counters; a caller
   * that reads with a for update select and then writes should keep both in one transaction so the
   * lock covers the write.
   */
  public static interface ProfileDAO {

    // [ profiles

    @SqlQuery("select * from t_jour_profiles where id = :id for update")
    @Mapper(ProfileMapper.class)
    public Profile selectProfileForUpdate(@Bind("id") int id);

    /**
     * Overloaded on the parameter type: the int version locks by id and this String version locks
     * by user_number.
     */
    @SqlQuery("select * from t_jour_profiles where user_number = :user for update")
    @Mapper(ProfileMapper.class)
    public Profile selectProfileForUpdate(@Bind("user") String user);

    /**
     * Creates the profile by copying name, school, grade, class and area from the t_student row
     * with this usernumber and returns the generated id; when no student row matches, the select
     * yields nothing to insert.
     */
    @SqlUpdate("insert into t_jour_profiles (user_number, user_realname,"
        + " user_school, user_grade, user_class, user_area) select usernumber,"
        + " realname, school, grade, class, area from t_student where usernumber = :user")
    @GetGeneratedKeys
    public int insertProfile(@Bind("user") String user);

    /**
     * This setter and the single-column setters below change only the named column and affect
     * nothing when the id has no row.
     */
    @SqlUpdate("update t_jour_profiles set status = :status where id = :id")
    public void updateStatus(@Bind("id") int id, @Bind("status") String status);

    @SqlUpdate("update t_jour_profiles set avatar_url = :url where id = :id")
    public void updateAvatar(@Bind("id") int id, @Bind("url") String url);

    @SqlUpdate("update t_jour_profiles set works_name = :name where id = :id")
    public void updateWorksName(@Bind("id") int id, @Bind("name") String name);

    @SqlUpdate("update t_jour_profiles set works_decoration = :decoration where id = :id")
    public void updateWorksDecoration(@Bind("id") int id,
        @Bind("decoration") String decoration);

    /**
     * Overwrites the current rank on the profile, while appendRank below adds a row to
     * t_jour_ranks, so the profile holds the latest rank and t_jour_ranks collects each appended
     * one.
     */
    @SqlUpdate("update t_jour_profiles set rank = :rank where id = :id")
    public void updateRank(@Bind("id") int id, @Bind("rank") String rank);

    // ]

    // [ ranks

    @SqlUpdate("insert into t_jour_ranks (profile_id, rank) values (:id, :rank)")
    public void appendRank(@Bind("id") int id, @Bind("rank") String rank);

    // ]

    // [ followers

    @SqlUpdate("insert ignore into t_jour_followers (profile_id, user_number) values (:id, :user)")
    public int appendFollower(@Bind("id") int id, @Bind("user") String follower);

    /**
     * appendFollower above uses insert ignore, so a repeated follow returns 0 affected rows
     * instead of failing, and this delete returns 0 when the user was not following; for example,
     * following twice returns 1 then 0, which lets a caller move the followers counter only when a
     * row really changed.
     */
    @SqlUpdate("delete from t_jour_followers where profile_id = :id and user_number = :user")
    public int deleteFollower(@Bind("id") int id, @Bind("user") String follower);

    // ]

    // [ counters

    @SqlUpdate("update t_jour_profiles set reports = reports + 1 where id = :id")
    public void increaseReportCount(@Bind("id") int id);

    /**
     * Counters change inside SQL as column plus or minus one, so the database applies concurrent
     * calls in turn and no read-modify-write happens in Java.
     */
    @SqlUpdate("update t_jour_profiles set reports = reports - 1 where id = :id")
    public void decreaseReportCount(@Bind("id") int id);

    @SqlUpdate("update t_jour_profiles set follows = follows + 1 where id = :id")
    public void increaseFollowCount(@Bind("id") int id);

    @SqlUpdate("update t_jour_profiles set follows = follows - 1 where id = :id")
    public void decreaseFollowCount(@Bind("id") int id);

    /**
     * The followers counter is separate from the t_jour_followers rows that appendFollower and
     * deleteFollower change.
     */
    @SqlUpdate("update t_jour_profiles set followers = followers + 1 where id = :id")
    public void increaseFollowerCount(@Bind("id") int id);

    @SqlUpdate("update t_jour_profiles set followers = followers - 1 where id = :id")
    public void decreaseFollowerCount(@Bind("id") int id);

    // ]
  }

  /**
   * Write-side statements for reports, drafts, tags and report followers, plus locking reads of a
   * draft and of a report.
   */
  public static interface ReportDAO {

    // [ drafts

    @SqlQuery("select * from t_jr_drafts where profile_id = :profile for update")
    @Mapper(DraftMapper.class)
    public Draft selectDraftForUpdate(@Bind("profile") int profile);

    /**
     * Creates a report row holding only its profile and status and returns the generated id; the
     * other columns take the table defaults until updateContent or the draft statements fill them.
     */
    @GetGeneratedKeys
    @SqlUpdate("insert into t_jour_reports (profile_id, status) values (:profile, :status)")
    public int insertEmptyReport(@Bind("profile") int id,
                                 @Bind("status") String status);

    // ]

    // [ reports

    @GetGeneratedKeys
    @SqlUpdate("insert into t_jour_reports (profile_id, status, title, summary,"
        + " content, picture_url) values (:profile, :status, :title, :summary,"
        + " :content, :picture)")
    public int insertFullReport(@Bind("profile") int id,
                                @Bind("status") String status,
                                @Bind("title") String title,
                                @Bind("summary") String summary,
                                @Bind("content") String content,
                                @Bind("picture") String picture);

    /**
     * Replaces all four content columns at once; passing null for one sets that column to NULL
     * rather than keeping the old value.
     */
    @SqlUpdate("update t_jour_reports set title = :title, summary = :summary,"
        + " content = :content, picture_url = :picture where id = :id")
    public void updateContent(@Bind("id") int reportId,
                              @Bind("title") String title,
                              @Bind("summary") String summary,
                              @Bind("content") String content,
                              @Bind("picture") String picture);

    /**
     * Sets the status of a t_jour_reports row, unlike ProfileDAO.updateStatus, which writes
     * t_jour_profiles.
     */
    @SqlUpdate("update t_jour_reports set status = :status where id = :id")
    public void updateStatus(@Bind("id") int reportId,
        @Bind("status") String status);

    /**
     * Writes absolute values for all five counters, unlike the one-step increases below, so any
     * increase committed between a caller's read and this write is replaced by the supplied
     * values.
     */
    @SqlUpdate("update t_jour_reports set likes = :likes, dislikes = :dislikes,"
        + " views = :views, comments = :comments, followers = :followers"
        + " where id = :id")
    public void updatePopularity(@Bind("id") int reportId,
        @Bind("likes") int likeCount,
        @Bind("dislikes") int dislikeCount,
        @Bind("views") int viewCount,
        @Bind("comments") int commentCount,
        @Bind("followers") int followerCount);

    /**
     * Locks the report row until the transaction ends, so checks made on this result, such as its
     * status or profileId, still hold when the following update runs.
     */
    @SqlQuery("select * from t_jour_reports where id = :id for update")
    @Mapper(ReportMapper.class)
    public Report selectReportForUpdate(@Bind("id") int id);

    /**
     * Names only t_jour_reports, so tags, followers, drafts and the profile's reports counter are
     * left to other calls or to the schema.
     */
    @SqlUpdate("delete from t_jour_reports where id = :id")
    public void deleteReport(@Bind("id") int id);

    // ]

    // [ popularity

    @SqlUpdate("update t_jour_reports set likes = likes + 1 where id = :id")
    public void increaseLikeCount(@Bind("id") int id);

    @SqlUpdate("update t_jour_reports set dislikes = dislikes + 1 where id = :id")
    public void increaseDislikeCount(@Bind("id") int id);

    /**
     * Each popularity counter rises by one per call inside SQL, so concurrent calls add up instead
     * of overwriting each other.
     */
    @SqlUpdate("update t_jour_reports set views = views + 1 where id = :id")
    public void increaseViewCount(@Bind("id") int id);

    @SqlUpdate("update t_jour_reports set comments = comments + 1 where id = :id")
    public void increaseCommentCount(@Bind("id") int id);

    @SqlUpdate("update t_jour_reports set comments = comments - 1 where id = :id")
    public void decreaseCommentCount(@Bind("id") int id);

    /**
     * This counter is separate from the t_jr_followers rows, which appendFollower and
     * deleteFollower below change without touching it.
     */
    @SqlUpdate("update t_jour_reports set followers = followers + 1 where id = :id")
    public void increaseFollowerCount(@Bind("id") int id);

    @SqlUpdate("update t_jour_reports set followers = followers - 1 where id = :id")
    public void decreaseFollowerCount(@Bind("id") int id);

    // ]

    // [ tags

    @SqlUpdate("insert into t_jr_tags (report_id, tag) value (:id, :tag)")
    public void appendTag(@Bind("id") int id, @Bind("tag") String tag);

    /**
     * Deletes the rows matching both report and tag; a tag not on the report changes nothing.
     */
    @SqlUpdate("delete from t_jr_tags where report_id = :id and tag = :tag")
    public void deleteTag(@Bind("id") int id, @Bind("tag") String tag);

    // ]

    // [ followers

    @SqlUpdate("insert ignore into t_jr_followers (report_id, user_number) value (:id, :user)")
    public int appendFollower(@Bind("id") int id, @Bind("user") String follower);

    /**
     * Returns the affected row count, 0 when the user was not following; appendFollower above uses
     * insert ignore and likewise returns 0 for an existing follower.
     */
    @SqlUpdate("delete from t_jr_followers where report_id = :id and user_number = :user")
    public int deleteFollower(@Bind("id") int id, @Bind("user") String follower);

    // ]

    // [ draft metadata

    @SqlUpdate("insert into t_jr_drafts (profile_id, report_id, title,"
        + " summary, content, picture_url) values (:profile, :report, :title,"
        + " :summary, :content, :picture) on duplicate key update"
        + " report_id = values(report_id), title = values(title),"
        + " summary = values(summary), content = values(content),"
        + " picture_url = values(picture_url)")
    public void updateDraft(@Bind("profile") int profile,
        @Bind("report") int report,
        @Bind("title") String title,
        @Bind("summary") String summary,
        @Bind("content") String content,
        @Bind("picture") String picture);

    /**
     * Removes the profile's draft; updateDraft above either inserts it or, on a duplicate key,
     * overwrites report_id and all content columns with the new values, so the same call serves
     * the first save and later ones.
     */
    @SqlUpdate("delete from t_jr_drafts where profile_id = :profile")
    public void deleteDraft(@Bind("profile") int profile);

    // ]
  }

  @UseStringTemplate3StatementLocator
  public static interface QueryDAO {

    // [ profiles

    @SqlQuery("select id from t_jour_profiles where user_number = :user")
    public int lookupProfileIdByUserNumber(@Bind("user") String user);

    /**
     * Unlike the for update selects in ProfileDAO these reads take no row lock, so the row can
     * change before the caller acts on the result.
     */
    @SqlQuery("select * from t_jour_profiles where id = :id")
    @Mapper(ProfileMapper.class)
    public Profile selectProfileById(@Bind("id") int id);

    @SqlQuery("select * from t_jour_profiles where user_number = :user")
    @Mapper(ProfileMapper.class)
    public Profile selectProfileByUserNumber(@Bind("user") String user);

    /**
     * Lists the profile ids in t_jour_followers that have this user as follower; the list is empty
     * when there are none.
     */
    @SqlQuery("select profile_id from t_jour_followers where user_number = :user")
    public List<Integer> selectProfileIdsWithFollower(@Bind("user") String followerUserNumber);

    /**
     * Same row as selectProfileById, mapped to JournalistProfile instead of Profile.
     */
    @SqlQuery("select * from t_jour_profiles where id = :id")
    @Mapper(JournalistProfileMapper.class)
    public JournalistProfile selectJournalistProfileById(@Bind("id") int id);

    @SqlQuery("select * from t_jour_profiles where user_number = :user")
    @Mapper(JournalistProfileMapper.class)
    public JournalistProfile selectJournalistProfileByUserNumber(@Bind("user") String user);

    /**
     * A null filter becomes coalesce(null, column) = column, which matches any row whose column is
     * not NULL, so rows with NULL in that column never match even when the filter is null. limit
     * from, count skips from rows and returns at most count: from 20 and count 10 give rows 21 to
     * 30, in no fixed order since there is no order by.
     */
    @SqlQuery("select * from t_jour_profiles where user_area = coalesce(:area, user_area)"
        + " and user_school = coalesce(:school, user_school)"
        + " and user_grade = coalesce(:grade, user_grade)"
        + " and user_class = coalesce(:class, user_class)"
        + " limit :from, :count")
    @Mapper(JournalistProfileMapper.class)
    public List<JournalistProfile> selectJournalistProfiles(@Bind("area") String area,
        @Bind("school") String school,
        @Bind("grade") String grade,
        @Bind("class") String klass,
        @Bind("from") int from,
        @Bind("count") int count);

    // ]

    // [ drafts

    @SqlQuery("select * from t_jr_drafts where profile_id = :profile")
    @Mapper(DraftMapper.class)
    public Draft selectDraft(@Bind("profile") int id);

    /**
     * Same draft row as selectDraft, mapped to DraftReport whose id is the draft's report_id.
     */
    @SqlQuery("select * from t_jr_drafts where profile_id = :profile")
    @Mapper(DraftReportMapper.class)
    public DraftReport getDraftReport(@Bind("profile") int id);

    // ]

    // [ reports

    @SqlQuery("select report_id from t_jr_followers where user_number = :user")
    public List<Integer> selectReportIdsWithFollower(@Bind("user") String followerUserNumber);

    // ]

    // [ public reports

    @SqlQuery("select * from v_jour_reports where id = :id")
    @Mapper(PublicReportMapper.class)
    public PublicReport selectPublicReportById(@Bind("id") int id);

    /**
     * Both conditions are plain equality, so a null status matches no row and the list comes back
     * empty.
     */
    @SqlQuery("select * from v_jour_reports where profile_id = :profile"
        + " and status = :status")
    @Mapper(PublicReportMapper.class)
    public List<PublicReport> selectPublicReportsByProfileId(@Bind("profile") int id,
        @Bind("status") String status);

    /**
     * Looks up by the view's journalist_user column instead of profile id, with the same null
     * status rule as above.
     */
    @SqlQuery("select * from v_jour_reports where journalist_user = :user"
        + " and status = :status")
    @Mapper(PublicReportMapper.class)
    public List<PublicReport> selectPublicReportsByUserNumber(@Bind("user") String userNumber,
        @Bind("status") String status);

    /**
     * <column> and <order> are pasted into the SQL text, so sortColumn must name a view column and
     * sortOrder must be asc, desc or empty, or the statement fails. Status, area and school follow
     * the coalesce rule, where null matches any non-NULL value. Example: a given status, area and
     * school null, column modified_time, order desc, from 0, count 20 return the 20 most recently
     * modified reports with that status.
     */
    @SqlQuery("select * from v_jour_reports where"
        + " status = coalesce(:status, status) and"
        + " journalist_area = coalesce(:area, journalist_area) and"
        + " journalist_school = coalesce(:school, journalist_school)"
        + " order by <column> <order> limit :from, :count")
    @Mapper(PublicReportMapper.class)
    public List<PublicReport> filterPublicReports(@Bind("status") String status,
        @Bind("area") String area,
        @Bind("school") String school,
        @Define("column") String sortColumn,
        @Define("order") String sortOrder,
        @Bind("from") int from,
        @Bind("count") int count);

    /**
     * The tag filter is a subquery on t_jr_tags matched against the view's report_id: a given tag
     * keeps reports carrying it, while a null tag keeps every report with at least one tag, so
     * untagged reports never appear here. The other filters, the sort and the paging work as in
     * filterPublicReports.
     */
    @SqlQuery("select * from v_jour_reports where"
        + " report_id in (select distinct report_id from t_jr_tags"
        + " where tag = coalesce(:tag, tag)) and"
        + " status = coalesce(:status, status) and"
        + " journalist_area = coalesce(:area, journalist_area) and"
        + " journalist_school = coalesce(:school, journalist_school)"
        + " order by <column> <order> limit :from, :count")
    @Mapper(PublicReportMapper.class)
    public List<PublicReport> filterPublicReportsWithTag(@Bind("tag") String tag,
        @Bind("status") String status,
        @Bind("area") String area,
        @Bind("school") String school,
        @Define("column") String sortColumn,
        @Define("order") String sortOrder,
        @Bind("from") int from,
        @Bind("count") int count);

    // ]
  }
}
