/*
 * Tests JournalistsManagement with two journalists registered from students S1 (area A, school X)
 * and S2 (area B, school Y). report() takes a draft through creation, submission and approval, the
 * full path a report follows in these tests to reach approved status; other tests stop partway to
 * examine drafts and waiting, rejected or withdrawn reports. Follows, counters and tags are read
 * back through the profile and report views, and listPublicReports is checked for its filters,
 * orderings and paging.
 */
package com.ellator.enso.service.journalists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ellator.enso.DatabaseTest;
import com.ellator.enso.service.journalists.json.DraftReport;
import com.ellator.enso.service.journalists.json.JournalistProfile;
import com.ellator.enso.service.journalists.json.PublicReport;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.junit.Before;
import org.junit.Test;

public class JournalistsManagementTest extends DatabaseTest
{
    private JournalistsManagement journalists;
    private int j1;
    private int j2;

    @Before
    public void registerJournalists()
    {
        student("S1", "张三", "A", "X", "3");
        student("S2", "李四", "B", "Y", "4");
        journalists = new JournalistsManagement(dataSource);
        // registerJournalist returns the profile id that the other calls take.
        j1 = journalists.registerJournalist("S1", "晨报", "见习记者");
        j2 = journalists.registerJournalist("S2", "晚报", "见习记者");
    }

    private int report(int journalist, String title)
    {
        // The caller fills in the returned DraftReport and passes it back to submitDraft. Approval
        // then goes by the draft's id.
        DraftReport draft = journalists.createDraft(journalist);
        draft.title = title;
        draft.content = "正文";
        journalists.submitDraft(journalist, draft);
        journalists.approveReport(draft.id);
        return draft.id;
    }

    @Test
    public void registersJournalistFromStudent()
    {
        JournalistProfile profile = journalists.getJournalistProfile(j2);
        assertEquals("S2", profile.userNumber);
        assertEquals("李四", profile.userRealname);
        assertEquals("Y", profile.userSchool);
        assertEquals("B", profile.userArea);
        assertEquals("晚报", profile.worksName);
        assertEquals("见习记者", profile.rank);
        // A new profile starts with works decoration 1 and registered status. The user number,
        // real name, school and area come from the student row.
        assertEquals(JournalistsManagement.JOURNALIST_WORKS_DECORATION_1, profile.worksDecoration);
        assertEquals(JournalistsManagement.JOURNALIST_STATUS_REGISTERED, profile.status);
        // Profiles can also be looked up by user number.
        assertEquals(j1, journalists.getJournalistProfile("S1").id);
    }

    @Test
    public void updatesRankAvatarWorksNameAndDecoration()
    {
        journalists.updateJournalistRank(j1, "记者");
        journalists.updateJournalistAvatar(j1, "me.png");
        journalists.updateJournalistWorksName(j1, "早报");
        // Each change touches only j1. The rank change also leaves a row in t_jour_ranks.
        journalists.updateJournalistWorksDecoration(j1, JournalistsManagement.JOURNALIST_WORKS_DECORATION_2);

        JournalistProfile profile = journalists.getJournalistProfile(j1);
        assertEquals("记者", profile.rank);
        assertEquals("me.png", profile.avatarUrl);
        assertEquals("早报", profile.worksName);
        assertEquals(JournalistsManagement.JOURNALIST_WORKS_DECORATION_2, profile.worksDecoration);
        assertEquals(1, count("select count(*) from t_jour_ranks where profile_id = ? and rank = '记者'", j1));
        assertEquals("晚报", journalists.getJournalistProfile(j2).worksName);
    }

    @Test
    public void followsAndUnfollowsJournalist()
    {
        // S2 is j2's user, so one follow raises both j1's followers and j2's follows. Unfollowing
        // returns both counters to 0.
        journalists.addJournalistFollower(j1, "S2");

        assertEquals(1, journalists.getJournalistProfile(j1).followers);
        assertEquals(1, journalists.getJournalistProfile(j2).follows);
        assertEquals(Arrays.asList(j1), journalists.getFollowedJournalists("S2"));

        journalists.removeJournalistFollower(j1, "S2");

        assertEquals(0, journalists.getJournalistProfile(j1).followers);
        assertEquals(0, journalists.getJournalistProfile(j2).follows);
        assertEquals(Collections.emptyList(), journalists.getFollowedJournalists("S2"));

        // S3 has no journalist profile, yet following still counts on j1's side.
        student("S3", "王五", "A", "X", "3");
        journalists.addJournalistFollower(j1, "S3");
        assertEquals(1, journalists.getJournalistProfile(j1).followers);
        journalists.removeJournalistFollower(j1, "S3");
        assertEquals(0, journalists.getJournalistProfile(j1).followers);
    }

    @Test
    public void refusesSelfFollowWithCountersUnchanged()
    {
        try {
            // A journalist following themselves throws IllegalArgumentException and changes
            // neither counter nor the followed list.
            journalists.addJournalistFollower(j1, "S1");
            throw new AssertionError("self-follow accepted");
        } catch (IllegalArgumentException expected) {
        }

        JournalistProfile profile = journalists.getJournalistProfile(j1);
        assertEquals(0, profile.followers);
        assertEquals(0, profile.follows);
        assertEquals(Collections.emptyList(), journalists.getFollowedJournalists("S1"));
    }

    @Test
    public void countsReportsUpAndDown()
    {
        // Two increments and one decrement leave a count of 1.
        journalists.increaseJournalistReportCount(j1);
        journalists.increaseJournalistReportCount(j1);
        journalists.decreaseJournalistReportCount(j1);

        assertEquals(1, journalists.getJournalistProfile(j1).reports);
        assertEquals(0, journalists.getJournalistProfile(j2).reports);
    }

    @Test
    public void createsSavesSubmitsAndWithdrawsDrafts()
    {
        DraftReport first = journalists.createDraft(j1);
        first.title = "运动会";
        first.summary = "摘要";
        // saveDraft keeps this as the current draft. submitDraft with the DraftReport takes it out
        // of draft status, after which fetchDraft returns null.
        journalists.saveDraft(j1, first);
        assertEquals("运动会", journalists.fetchDraft(j1).title);
        journalists.submitDraft(j1, first);
        assertNull(journalists.fetchDraft(j1));

        DraftReport second = journalists.createDraft(j1);
        second.title = "春游";
        journalists.saveDraft(j1, second);
        // The one-argument submitDraft submits the saved current draft.
        journalists.submitDraft(j1);

        int third = journalists.createDraft(j1).id;
        // Withdrawing a draft deletes its row, as the count of zero for the third id shows.
        journalists.withdrawDraft(j1);

        List<PublicReport> waiting = journalists.getJournalistReports(j1,
            JournalistsManagement.REPORT_STATUS_WAITING_FOR_APPROVAL);
        // Waiting reports come back in submission order, each with the title it was saved or
        // submitted with.
        assertEquals(Arrays.asList(first.id, second.id), ids(waiting, r -> r.id));
        assertEquals("运动会", waiting.get(0).title);
        assertEquals("春游", waiting.get(1).title);
        assertNull(journalists.fetchDraft(j1));
        assertEquals(0, count("select count(*) from t_jour_reports where id = ?", third));
    }

    @Test
    public void reusesDraftStillInDraftStatus()
    {
        DraftReport draft = journalists.createDraft(j1);
        draft.title = "运动会";
        journalists.saveDraft(j1, draft);

        // While a draft is still in draft status, createDraft returns the same id instead of
        // adding a row. fetchDraft then shows the title cleared.
        DraftReport again = journalists.createDraft(j1);

        assertEquals(draft.id, again.id);
        assertNull(journalists.fetchDraft(j1).title);
        assertEquals(1, count("select count(*) from t_jour_reports"));
    }

    @Test
    public void reviewsAndListsReportsByStatus()
    {
        int approved = report(j1, "运动会");
        DraftReport draft = journalists.createDraft(j1);
        // A draft submitted without a title or content can still be rejected.
        journalists.submitDraft(j1, draft);
        journalists.rejectReport(draft.id);
        int withdrawn = report(j1, "春游");
        journalists.withdrawReport(withdrawn);
        report(j2, "秋游");

        PublicReport read = journalists.getJournalistReport(approved);
        assertEquals("运动会", read.title);
        // A public report includes the journalist's user number, real name and works name.
        assertEquals("S1", read.journalistUserNumber);
        assertEquals("张三", read.journalistName);
        assertEquals("晨报", read.journalistWorks);
        assertEquals(Arrays.asList(approved), ids(journalists.getJournalistReports(j1,
            JournalistsManagement.REPORT_STATUS_APPROVED), r -> r.id));
        // Report lists can be fetched by profile id or by user number, filtered by status.
        assertEquals(Arrays.asList(draft.id), ids(journalists.getJournalistReports("S1",
            JournalistsManagement.REPORT_STATUS_REJECTED), r -> r.id));
        assertEquals(Arrays.asList(withdrawn), ids(journalists.getJournalistReports("S1",
            JournalistsManagement.REPORT_STATUS_WITHDRAWED), r -> r.id));
    }

    @Test
    public void countsPopularityAndFollowsReports()
    {
        int r1 = report(j1, "运动会");
        int r2 = report(j1, "春游");
        journalists.increaseReportLikes(r1);
        journalists.increaseReportLikes(r1);
        journalists.increaseReportDislikes(r1);
        journalists.increaseReportViews(r1);
        journalists.addReportFollower(r1, "S2");
        journalists.addReportFollower(r2, "S2");
        // Following and then unfollowing r2 leaves r1 as the only report S2 follows.
        journalists.removeReportFollower(r2, "S2");

        PublicReport report = journalists.getJournalistReport(r1);
        assertEquals(2, report.likes);
        assertEquals(1, report.dislikes);
        assertEquals(1, report.views);
        assertEquals(1, report.followers);
        assertEquals(0, journalists.getJournalistReport(r2).followers);
        assertEquals(Arrays.asList(r1), journalists.getUserFollowedReports("S2"));
    }

    @Test
    public void addsAndRemovesReportTags()
    {
        int r1 = report(j1, "运动会");
        journalists.addReportTag(r1, "体育");
        journalists.addReportTag(r1, "校园");
        // Removing one tag leaves the other in place.
        journalists.removeReportTag(r1, "体育");

        assertEquals(Arrays.asList("校园"), db.createQuery("select tag from t_jr_tags where report_id = :id")
            .bind("id", r1).mapTo(String.class).list());
    }

    @Test
    public void listsApprovedReportsByAreaSchoolTagOrderingAndPage()
    {
        int r1 = report(j1, "运动会");
        int r2 = report(j1, "春游");
        int r3 = report(j2, "秋游");
        DraftReport waiting = journalists.createDraft(j1);
        // This report is only waiting for approval and is expected to stay out of every public
        // list below.
        journalists.submitDraft(j1, waiting);
        journalists.increaseReportViews(r2);
        journalists.addReportFollower(r1, "S2");
        journalists.addReportTag(r1, "校园");
        journalists.addReportTag(r3, "校园");
        // Shifting modified times back by id hours makes r1 the newest, then r2, then r3.
        db.execute("update t_jour_reports set modified_time = modified_time - interval id hour");
        Optional<String> none = Optional.empty();

        // The last three arguments are a descending flag, the page size and the page number. With
        // no ordering named and true given, results run newest modified first.
        assertEquals(Arrays.asList(r1, r2), ids(journalists.listPublicReports(Optional.of("A"), none, none,
            none, true, 10, 1), r -> r.id));
        assertEquals(Arrays.asList(r3), ids(journalists.listPublicReports(none, Optional.of("Y"), none,
            none, true, 10, 1), r -> r.id));
        // false reverses the order: the oldest modified comes first, so r3 precedes r1 among the
        // reports tagged 校园.
        assertEquals(Arrays.asList(r3, r1), ids(journalists.listPublicReports(none, none, Optional.of("校园"),
            Optional.of(JournalistsManagement.REPORT_ORDER_BY_MODIFIED_TIME), false, 10, 1), r -> r.id));
        // r2 has the only view and r1 the only follower, so each leads its own ordering.
        assertEquals(r2, journalists.listPublicReports(none, none, none,
            Optional.of(JournalistsManagement.REPORT_ORDER_BY_VIEWS), true, 10, 1).get(0).id);
        assertEquals(r1, journalists.listPublicReports(none, none, none,
            Optional.of(JournalistsManagement.REPORT_ORDER_BY_FOLLOWERS), true, 10, 1).get(0).id);
        // Page 2 with a size of 1 of the newest-first list r1, r2, r3 is r2.
        assertEquals(Arrays.asList(r2), ids(journalists.listPublicReports(none, none, none,
            none, true, 1, 2), r -> r.id));
        try {
            // The ordering string "likes" is refused with IllegalArgumentException.
            journalists.listPublicReports(none, none, none, Optional.of("likes"), true, 10, 1);
            throw new AssertionError("unknown ordering accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
