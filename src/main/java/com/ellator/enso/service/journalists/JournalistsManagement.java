/*
 * Manages journalist profiles, follower links and the report lifecycle on top of a JDBI DBI built
 * from a DataSource. Each public method opens its own Handle in try-with-resources and attaches
 * the DAOs it needs. Writes run between begin and commit, so a method's steps are committed
 * together; reads run without an explicit transaction. Most writes first call a select-for-update
 * on the target row before changing counters or status. A report moves from REPORT_STATUS_DRAFT
 * through the draft methods to REPORT_STATUS_WAITING_FOR_APPROVAL, and then to approved, rejected
 * or withdrawn, while listPublicReports only ever queries REPORT_STATUS_APPROVED.
 */
package com.ellator.enso.service.journalists;

import com.ellator.enso.service.journalists.dbi.JournalistDBI.Draft;
import com.ellator.enso.service.journalists.dbi.JournalistDBI.ProfileDAO;
import com.ellator.enso.service.journalists.dbi.JournalistDBI.QueryDAO;
import com.ellator.enso.service.journalists.dbi.JournalistDBI.Report;
import com.ellator.enso.service.journalists.dbi.JournalistDBI.ReportDAO;
import com.ellator.enso.service.journalists.json.DraftReport;
import com.ellator.enso.service.journalists.json.JournalistProfile;
import com.ellator.enso.service.journalists.json.PublicReport;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.sql.DataSource;

import org.skife.jdbi.v2.DBI;
import org.skife.jdbi.v2.Handle;

public class JournalistsManagement {
    ///////////////////////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////////////////////

    public static final String REPORT_STATUS_DRAFT = "草稿";

    /**
     * Status written by both submitDraft overloads and by createDraft when it pushes out an
     * earlier, already submitted draft.
     */
    public static final String REPORT_STATUS_WAITING_FOR_APPROVAL = "待审核";

    public static final String REPORT_STATUS_APPROVED = "通过审核";

    public static final String REPORT_STATUS_REJECTED = "未通过审核";

    public static final String REPORT_STATUS_WITHDRAWED = "已撤销";

    /**
     * The three order keys below are the only values listPublicReports accepts; each one maps to a
     * fixed column word passed to the query.
     */
    public static final String REPORT_ORDER_BY_VIEWS = "浏览量";

    public static final String REPORT_ORDER_BY_FOLLOWERS = "关注量";

    public static final String REPORT_ORDER_BY_MODIFIED_TIME = "修改时间";

    /**
     * Set by registerJournalist as the starting status of every new profile.
     */
    public static final String JOURNALIST_STATUS_REGISTERED = "注册";

    public static final String JOURNALIST_STATUS_UNREGISTERED = "注销";

    /**
     * Default decoration given to every profile in registerJournalist.
     */
    public static final String JOURNALIST_WORKS_DECORATION_1 = "地下室";

    public static final String JOURNALIST_WORKS_DECORATION_2 = "写字楼";

    public static final String JOURNALIST_WORKS_DECORATION_3 = "总部基地";

    /**
     * One DBI serves all methods; each call opens a fresh Handle from it, so no connection is held
     * between method calls.
     */
    private final DBI database;

    public JournalistsManagement(DataSource dataSource) {
        // Connections are taken from the DataSource only when a method opens a handle.
        this.database = new DBI(dataSource);
    }

    ///////////////////////////////////////////////////////////////
    // JournalistsManagement
    ///////////////////////////////////////////////////////////////
    //region

    public int registerJournalist(String userNumber,
                                              String worksName,
                                              String rank) {
        // Inserts the profile, then sets rank, works name, default decoration and registered
        // status in one transaction; if any step throws, commit is never reached. Unlike
        // updateJournalistRank, the initial rank is not added to the rank list. The id returned by
        // insertProfile is returned to the caller.
        try (Handle handle = this.database.open()) {
            ProfileDAO profileDao = handle.attach(ProfileDAO.class);

            handle.begin();

            // insert a new profile
            int profileId = profileDao.insertProfile(userNumber);

            // update profile with initial information
            profileDao.updateRank(profileId, rank);
            profileDao.updateWorksName(profileId, worksName);
            profileDao.updateWorksDecoration(profileId, JOURNALIST_WORKS_DECORATION_1);
            profileDao.updateStatus(profileId, JOURNALIST_STATUS_REGISTERED);

            handle.commit();

            return profileId;
        }
    }

    public JournalistProfile getJournalistProfile(int journalistId) {
        // Plain read by profile id, with no lock or transaction; the DAO's mapped result is
        // returned unchanged.
        try (Handle handle = this.database.open()) {
            QueryDAO queryDao = handle.attach(QueryDAO.class);

            return queryDao.selectJournalistProfileById(journalistId);
        }
    }

    public JournalistProfile getJournalistProfile(String userNumber) {
        // Same read as the id overload, keyed by user number instead.
        try (Handle handle = this.database.open()) {
            QueryDAO queryDao = handle.attach(QueryDAO.class);

            return queryDao.selectJournalistProfileByUserNumber(userNumber);
        }
    }

    public void updateJournalistRank(int journalistId, String newRank) {
        // Sets the current rank and adds the same value to the rank list under a single lock and
        // commit, so the current rank and the list change together.
        try (Handle handle = this.database.open()) {
            ProfileDAO profileDao = handle.attach(ProfileDAO.class);

            handle.begin();

            // lock profile
            profileDao.selectProfileForUpdate(journalistId);

            // update rank
            profileDao.updateRank(journalistId, newRank);

            // append to rank list
            profileDao.appendRank(journalistId, newRank);

            handle.commit();
        }
    }

    public void updateJournalistAvatar(int journalistId, String newAvatarUrl) {
        // The lock from selectProfileForUpdate is held until commit, so two concurrent updates to
        // the same profile run one after the other.
        try (Handle handle = this.database.open()) {
            ProfileDAO profileDao = handle.attach(ProfileDAO.class);

            handle.begin();

            // lock profile
            profileDao.selectProfileForUpdate(journalistId);

            // update avatar
            profileDao.updateAvatar(journalistId, newAvatarUrl);

            handle.commit();
        }
    }

    public void updateJournalistWorksName(int journalistId, String newWorksName) {
        // Same lock-then-update pattern as the avatar update, applied to the works name.
        try (Handle handle = this.database.open()) {
            ProfileDAO profileDao = handle.attach(ProfileDAO.class);

            handle.begin();

            // lock profile
            profileDao.selectProfileForUpdate(journalistId);

            // update works name
            profileDao.updateWorksName(journalistId, newWorksName);

            handle.commit();
        }
    }

    public void updateJournalistWorksDecoration(int journalistId, String newWorksDecoration) {
        // Same lock-then-update pattern, applied to the works decoration.
        try (Handle handle = this.database.open()) {
            ProfileDAO profileDao = handle.attach(ProfileDAO.class);

            handle.begin();

            // lock profile
            profileDao.selectProfileForUpdate(journalistId);

            // update works decoration
            profileDao.updateWorksDecoration(journalistId, newWorksDecoration);

            handle.commit();
        }
    }

    public void addJournalistFollower(int journalistId, String followerUserNumber) {
        try (Handle handle = this.database.open()) {
            ProfileDAO profileDao = handle.attach(ProfileDAO.class);
            // Both DAOs are attached to the same handle, so the lookup and the writes share one
            // transaction.
            QueryDAO queryDao = handle.attach(QueryDAO.class);

            handle.begin();

            // append to follower list; a follower already on it is not counted again
            boolean added = profileDao.appendFollower(journalistId, followerUserNumber) > 0;

            // lookup ids
            int userId = journalistId;
            // The followed profile's id is journalistId itself; only the follower's profile id has
            // to be looked up from its user number.
            int followerId = queryDao.lookupProfileIdByUserNumber(followerUserNumber);

            // This check runs after appendFollower but before any counter changes; throwing here
            // means commit is never called.
            if (userId == followerId)
                throw new IllegalArgumentException("self-following is a loop");

            // Counters move only when appendFollower reports a new row. Following twice therefore
            // leaves the follower count at 1, not 2.
            if (added) {
                // update follower count
                profileDao.selectProfileForUpdate(userId);
                // Each profile is locked just before its own counter changes: the followed profile
                // gains a follower and the follower gains one followed.
                profileDao.increaseFollowerCount(userId);

                // update follow count
                profileDao.selectProfileForUpdate(followerId);
                profileDao.increaseFollowCount(followerId);
            }

            handle.commit();
        }
    }

    public void removeJournalistFollower(int journalistId, String followerUserNumber) {
        try (Handle handle = this.database.open()) {
            ProfileDAO profileDao = handle.attach(ProfileDAO.class);
            // Mirrors addJournalistFollower: the row is deleted first, then the ids are looked up
            // and self-links are rejected.
            QueryDAO queryDao = handle.attach(QueryDAO.class);

            handle.begin();

            // delete from follower list; one who was not on it changes no count
            boolean deleted = profileDao.deleteFollower(journalistId, followerUserNumber) > 0;

            // lookup ids
            int userId = journalistId;
            int followerId = queryDao.lookupProfileIdByUserNumber(followerUserNumber);

            if (userId == followerId)
                throw new IllegalArgumentException("self-following is a loop");

            // Counters drop only when a row was actually deleted, so removing a link that does not
            // exist leaves both counts unchanged.
            if (deleted) {
                // update follower count
                profileDao.selectProfileForUpdate(userId);
                profileDao.decreaseFollowerCount(userId);

                // update follow count
                profileDao.selectProfileForUpdate(followerId);
                profileDao.decreaseFollowCount(followerId);
            }

            handle.commit();
        }
    }

    public void increaseJournalistReportCount(int journalistId) {
        // Runs in its own transaction. No draft or approval method in this class calls it, so
        // callers must keep the report count in step themselves.
        try (Handle handle = this.database.open()) {
            ProfileDAO profileDao = handle.attach(ProfileDAO.class);

            handle.begin();

            // lock profile
            profileDao.selectProfileForUpdate(journalistId);

            // increase report count
            profileDao.increaseReportCount(journalistId);

            handle.commit();
        }
    }

    public void decreaseJournalistReportCount(int journalistId) {
        // Counterpart of increaseJournalistReportCount, using the same lock before the change.
        try (Handle handle = this.database.open()) {
            ProfileDAO profileDao = handle.attach(ProfileDAO.class);

            handle.begin();

            // lock profile
            profileDao.selectProfileForUpdate(journalistId);

            // decrease report count
            profileDao.decreaseReportCount(journalistId);

            handle.commit();
        }
    }

    //endregion

    //region JournalistOperations

    public DraftReport fetchDraft(int journalistId) {
        // Reads the journalist's current draft without locking it.
        try (Handle handle = this.database.open()) {
            QueryDAO queryDAO = handle.attach(QueryDAO.class);

            return queryDAO.getDraftReport(journalistId);
        }
    }

    public DraftReport createDraft(int journalistId) {
        // Keeps one working draft per journalist. With no stored draft, it inserts an empty DRAFT
        // report and records it as the draft. If the stored draft's report is still DRAFT, its
        // fields are reset to null and the same report id is returned, with no new row. Otherwise
        // the draft's content is copied into its report, that report is set to waiting for
        // approval, and a new empty draft is then created.
        try (Handle handle = this.database.open()) {
            ReportDAO reportDAO = handle.attach(ReportDAO.class);

            handle.begin();

            // check previous draft
            Draft oldDraft = reportDAO.selectDraftForUpdate(journalistId);
            if (oldDraft != null) {
                // Both the draft and its report are locked before the status is read, so the
                // branch taken cannot go stale before commit.
                Report oldReport = reportDAO.selectReportForUpdate(oldDraft.reportId);

                if (Objects.equals(oldReport.status, REPORT_STATUS_DRAFT)) {
                    // overwrite
                    reportDAO.updateDraft(journalistId, oldReport.id, null,
                            null, null, null);

                    handle.commit();

                    // Only the id is filled in; the other fields keep their defaults, matching the
                    // nulls just stored.
                    DraftReport report = new DraftReport();
                    report.id = oldReport.id;

                    return report;
                } else {
                    // use content from draft
                    reportDAO.updateContent(oldDraft.reportId,
                            oldDraft.title,
                            oldDraft.summary,
                            oldDraft.content,
                            oldDraft.pictureUrl);

                    // submit previous report for approval
                    reportDAO.updateStatus(oldDraft.reportId, REPORT_STATUS_WAITING_FOR_APPROVAL);

                    reportDAO.updateStatus(oldReport.id, REPORT_STATUS_WAITING_FOR_APPROVAL);
                }
            }

            // create new
            DraftReport newReport = new DraftReport();
            // Fields other than id stay at their defaults, and those defaults are what updateDraft
            // stores for the new draft.
            newReport.id = reportDAO.insertEmptyReport(journalistId, REPORT_STATUS_DRAFT);

            // set as draft
            reportDAO.updateDraft(journalistId, newReport.id, newReport.title,
                    newReport.summary, newReport.content, newReport.pictureUrl);

            handle.commit();

            return newReport;
        }
    }

    public void saveDraft(int journalistId, DraftReport draft) {
        // Writes the caller's fields to the journalist's draft under draft.id, with no lock and no
        // status check on the report.
        try (Handle handle = this.database.open()) {
            ReportDAO reportDAO = handle.attach(ReportDAO.class);

            handle.begin();

            // save
            reportDAO.updateDraft(journalistId, draft.id, draft.title,
                    draft.summary, draft.content, draft.pictureUrl);

            handle.commit();
        }
    }

    public void submitDraft(int journalistId, DraftReport draft) {
        // Takes the content from the caller rather than from the stored draft. The report is
        // locked and its content copied before the status changes, and the draft record is then
        // removed, all in one commit.
        try (Handle handle = this.database.open()) {
            ReportDAO reportDAO = handle.attach(ReportDAO.class);

            handle.begin();

            // check
            reportDAO.selectReportForUpdate(draft.id);

            // create real report
            reportDAO.updateContent(draft.id, draft.title,
                    draft.summary, draft.content, draft.pictureUrl);

            // start verification
            reportDAO.updateStatus(draft.id, REPORT_STATUS_WAITING_FOR_APPROVAL);

            //clear current draft
            reportDAO.deleteDraft(journalistId);

            handle.commit();
        }
    }

    public void submitDraft(int journalistId) {
        // Same steps as the other overload, but the content comes from the stored draft, read
        // under a lock.
        try (Handle handle = this.database.open()) {
            ReportDAO reportDAO = handle.attach(ReportDAO.class);

            handle.begin();

            // get draft
            Draft draft = reportDAO.selectDraftForUpdate(journalistId);

            // check
            reportDAO.selectReportForUpdate(draft.reportId);

            // create real report
            reportDAO.updateContent(draft.reportId, draft.title,
                    draft.summary, draft.content, draft.pictureUrl);

            // start verification
            reportDAO.updateStatus(draft.reportId, REPORT_STATUS_WAITING_FOR_APPROVAL);

            //clear current draft
            reportDAO.deleteDraft(journalistId);

            handle.commit();
        }
    }

    public void withdrawDraft(int journalistId) {
        // The report is deleted only while it is still DRAFT; a report whose status has moved on
        // is kept. The draft record is removed either way.
        try (Handle handle = this.database.open()) {
            ReportDAO reportDAO = handle.attach(ReportDAO.class);

            handle.begin();

            // check
            Draft draft = reportDAO.selectDraftForUpdate(journalistId);
            Report oldReport = reportDAO.selectReportForUpdate(draft.reportId);

            // drop
            if (Objects.equals(oldReport.status, REPORT_STATUS_DRAFT)) {
                reportDAO.deleteReport(oldReport.id);
            }

            // clear
            reportDAO.deleteDraft(journalistId);

            handle.commit();
        }
    }

    public List<PublicReport> getJournalistReports(int journalistId, String status) {
        // The status argument is passed straight through as the query filter.
        try (Handle handle = this.database.open()) {
            QueryDAO queryDAO = handle.attach(QueryDAO.class);

            return queryDAO.selectPublicReportsByProfileId(journalistId, status);
        }
    }

    public List<PublicReport> getJournalistReports(String userNumber, String status) {
        try (Handle handle = this.database.open()) {
            QueryDAO queryDAO = handle.attach(QueryDAO.class);

            return queryDAO.selectPublicReportsByUserNumber(userNumber, status);
        }
    }

    //endregion

    //region ReportOperations

    public PublicReport getJournalistReport(int reportId) {
        // Single report read by id, with no transaction.
        try (Handle handle = this.database.open()) {
            QueryDAO queryDAO = handle.attach(QueryDAO.class);

            return queryDAO.selectPublicReportById(reportId);
        }
    }

    public void increaseReportLikes(int reportId) {
        // Locks the report, then adds one to its like count; the lock serializes concurrent
        // increments.
        try (Handle handle = this.database.open()) {
            ReportDAO reportDAO = handle.attach(ReportDAO.class);

            handle.begin();

            // lock
            reportDAO.selectReportForUpdate(reportId);

            // increase
            reportDAO.increaseLikeCount(reportId);

            handle.commit();
        }
    }

    public void increaseReportDislikes(int reportId) {
        // Same lock-then-increment pattern, applied to dislikes.
        try (Handle handle = this.database.open()) {
            ReportDAO reportDAO = handle.attach(ReportDAO.class);

            handle.begin();

            // lock
            reportDAO.selectReportForUpdate(reportId);

            // increase
            reportDAO.increaseDislikeCount(reportId);

            handle.commit();
        }
    }

    public void increaseReportViews(int reportId) {
        // Same lock-then-increment pattern, applied to views.
        try (Handle handle = this.database.open()) {
            ReportDAO reportDAO = handle.attach(ReportDAO.class);

            handle.begin();

            // lock
            reportDAO.selectReportForUpdate(reportId);

            // increase
            reportDAO.increaseViewCount(reportId);

            handle.commit();
        }
    }

    public void addReportFollower(int reportId,
                                             String followerUserNumber) {
        // The follower count rises only when appendFollower inserts a row, so a repeated follow is
        // not counted twice.
        try (Handle handle = this.database.open()) {
            ReportDAO reportDAO = handle.attach(ReportDAO.class);

            handle.begin();

            // check
            reportDAO.selectReportForUpdate(reportId);

            // append follower; one already there is not counted again
            if (reportDAO.appendFollower(reportId, followerUserNumber) > 0) {
                // increase count
                reportDAO.increaseFollowerCount(reportId);
            }

            handle.commit();
        }
    }

    public void removeReportFollower(int reportId,
                                                String followerUserNumber) {
        // The follower count drops only when a follower row was actually deleted.
        try (Handle handle = this.database.open()) {
            ReportDAO reportDAO = handle.attach(ReportDAO.class);

            handle.begin();

            // check
            reportDAO.selectReportForUpdate(reportId);

            // delete follower; one who was not there changes no count
            if (reportDAO.deleteFollower(reportId, followerUserNumber) > 0) {
                // decrease count
                reportDAO.decreaseFollowerCount(reportId);
            }

            handle.commit();
        }
    }

    public void rejectReport(int reportId) {
        // The row lock is the only check; the status becomes rejected whatever it was before.
        try (Handle handle = this.database.open()) {
            ReportDAO reportDAO = handle.attach(ReportDAO.class);

            handle.begin();

            // check
            reportDAO.selectReportForUpdate(reportId);

            // reject
            reportDAO.updateStatus(reportId, REPORT_STATUS_REJECTED);

            handle.commit();
        }
    }

    public void approveReport(int reportId) {
        // The status becomes approved whatever it was before, which makes the report visible to
        // listPublicReports.
        try (Handle handle = this.database.open()) {
            ReportDAO reportDAO = handle.attach(ReportDAO.class);

            handle.begin();

            // check
            reportDAO.selectReportForUpdate(reportId);

            // approve
            reportDAO.updateStatus(reportId, REPORT_STATUS_APPROVED);

            handle.commit();
        }
    }

    public void withdrawReport(int reportId) {
        // The status becomes withdrawn whatever it was before, which removes the report from
        // listPublicReports results.
        try (Handle handle = this.database.open()) {
            ReportDAO reportDAO = handle.attach(ReportDAO.class);

            handle.begin();

            // lock
            reportDAO.selectReportForUpdate(reportId);

            // set withdrawn status
            reportDAO.updateStatus(reportId, REPORT_STATUS_WITHDRAWED);

            handle.commit();
        }
    }

    public void addReportTag(int reportId, String tag) {
        // Unlike the counter methods, the report row is not locked here; the DAO is attached
        // inline for this single call.
        try (Handle handle = this.database.open()) {
            handle.begin();

            handle.attach(ReportDAO.class).appendTag(reportId, tag);

            handle.commit();
        }
    }

    public void removeReportTag(int reportId, String tag) {
        // Same as addReportTag, but deletes the tag; no lock is taken on the report.
        try (Handle handle = this.database.open()) {
            handle.begin();

            handle.attach(ReportDAO.class).deleteTag(reportId, tag);

            handle.commit();
        }
    }

    public List<PublicReport> listPublicReports(Optional<String> filterByArea,
                                                Optional<String> filterBySchool,
                                                Optional<String> filterByTag,
                                                Optional<String> orderBy,
                                                boolean isOrderDescent,
                                                int pageSize,
                                                int pageNum) {
        // Only approved reports are ever listed.
        String status = REPORT_STATUS_APPROVED;
        String area = filterByArea.orElse(null);
        String school = filterBySchool.orElse(null);
        String orderby;
        String order = isOrderDescent ? "desc" : "asc";
        // pageNum is 1-based: pageNum 3 with pageSize 20 gives offset (3 - 1) * 20 = 40, so the
        // page starts at the 41st row.
        int offset = (pageNum - 1) * pageSize;

        // A missing orderBy defaults to modified time. Any other string throws before a handle is
        // opened, so only the three fixed column words reach the query.
        switch (orderBy.orElse(REPORT_ORDER_BY_MODIFIED_TIME)) {
            case REPORT_ORDER_BY_VIEWS:
                orderby = "views";
                break;
            case REPORT_ORDER_BY_FOLLOWERS:
                orderby = "followers";
                break;
            case REPORT_ORDER_BY_MODIFIED_TIME:
                orderby = "modified_time";
                break;
            default:
                throw new IllegalArgumentException("invalid order: " + orderBy.orElse(REPORT_ORDER_BY_MODIFIED_TIME));
        }

        try (Handle handle = this.database.open()) {
            QueryDAO queryDAO = handle.attach(QueryDAO.class);

            // A tag filter switches to a separate query; area and school are passed as null when
            // absent.
            if (!filterByTag.isPresent())
                return queryDAO.filterPublicReports(status, area,
                        school, orderby, order, offset, pageSize);
            else
                return queryDAO.filterPublicReportsWithTag(filterByTag.get(), status, area,
                        school, orderby, order, offset, pageSize);
        }
    }

    public List<Integer> getFollowedJournalists(String followerUserNumber) {
        // Returns the ids of profiles whose follower list holds this user number.
        try (Handle handle = this.database.open()) {
            QueryDAO queryDAO = handle.attach(QueryDAO.class);

            return queryDAO.selectProfileIdsWithFollower(followerUserNumber);
        }
    }

    public List<Integer> getUserFollowedReports(String followerUserNumber) {
        // Returns the ids of reports whose follower list holds this user number.
        try (Handle handle = this.database.open()) {
            QueryDAO queryDAO = handle.attach(QueryDAO.class);

            return queryDAO.selectReportIdsWithFollower(followerUserNumber);
        }
    }

    //endregion
}
