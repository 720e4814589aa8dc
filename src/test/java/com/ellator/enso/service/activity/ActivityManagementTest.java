/*
 * Tests ActivityManagement on a freshly loaded schema. Before each test, three students and one
 * activity are registered; participant() and judge() then add rows that each test drives through
 * the service. Results are checked through the service's read methods and also by querying tables
 * directly through count and db. Several tests push create_time or upload_time back by id hours,
 * so that rows with larger ids get earlier times and time-sorted lists have a known order.
 */
package com.ellator.enso.service.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ellator.enso.DatabaseTest;
import com.ellator.enso.service.activity.json.ActivityParticipant;
import com.ellator.enso.service.activity.json.ActivitySubmission;
import com.ellator.enso.service.activity.json.PaperJudge;
import com.ellator.enso.service.activity.json.ParticipantComment;
import com.ellator.enso.service.activity.json.QualifiedParticipant;
import com.ellator.enso.service.activity.json.SchoolActivity;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.junit.Before;
import org.junit.Test;

public class ActivityManagementTest extends DatabaseTest
{
  private ActivityManagement activities;
  private int activity;

  @Before
  public void registerStudentsAndActivity()
  {
    // S1 and S2 share area A but are in different schools. S1 and S3 share school X but differ in
    // area and grade. The area, school and grade filters below depend on this layout.
    student("S1", "张三", "A", "X", "3");
    student("S2", "李四", "A", "Y", "3");
    student("S3", "王五", "B", "X", "5");
    activities = new ActivityManagement(dataSource);
    activity = activities.registerActivity("征文", "描述", "进行中",
      LocalDate.of(2026, 9, 1), LocalDate.of(2026, 12, 31));
  }

  /**
   * Registers the user in this test's activity and returns only the new participant id.
   */
  private int participant(String user)
  {
    return activities.registerActivityParticipant(activity, user, "a.png",
      "口号", "老师").id;
  }

  private PaperJudge judge()
  {
    // The judge row is inserted directly with school X and grades 1 to 4. Of the three students,
    // only S1 (school X, grade 3) fits both; S3 is grade 5 and S2 is in school Y.
    db.execute("insert into paper_judges (user_name, user_password, display_name,"
      + " school, identity, min_grade, max_grade)"
      + " values ('judge1', 'pw', '评委', 'X', 'teacher', 1, 4)");
    return activities.lookupJudge("judge1").get(0);
  }

  @Test
  public void registersModifiesReadsAndListsActivities()
  {
    // A second activity gives the paging checks two rows.
    int other = activities.registerActivity("演讲", "说明", "筹备",
      LocalDate.of(2027, 3, 1), LocalDate.of(2027, 4, 30));
    // Only the status and dates change. The name check below shows that the name stays as
    // registered.
    activities.modifyActivity(activity, "已结束", LocalDate.of(2026, 9, 2),
      LocalDate.of(2026, 11, 30));

    SchoolActivity read = activities.getActivity(activity);
    assertEquals("征文", read.name);
    assertEquals("已结束", read.status);
    // Dates come back as ISO-formatted strings.
    assertEquals("2026-09-02", read.startDate);
    assertEquals("2026-11-30", read.finishDate);
    assertEquals("筹备", activities.getActivity(other).status);
    assertEquals(2, activities.getActivityList(1, 10).size());
    // With a page size of 1, page 2 holds the second activity. This shows the arguments are the
    // page number followed by the page size.
    assertEquals(other, activities.getActivityList(2, 1).get(0).id);
  }

  @Test
  public void registersReadsAndUpdatesParticipants()
  {
    int p1 = participant("S1");
    int p2 = participant("S2");
    activities.updateParticipantInfo(p1, "新口号", "新老师", "b.png");
    activities.updateParticipantStatus(p1, "已审核");

    ActivityParticipant read = activities.getActivityParticipant(p1);
    assertEquals(activity, read.activityId);
    assertEquals("S1", read.userNumber);
    assertEquals("新口号", read.slogan);
    assertEquals("新老师", read.instructor);
    assertEquals("b.png", read.avatarUrl);
    assertEquals("已审核", read.status);
    // The overload that takes an activity and a user number finds p2. Its unchanged slogan shows
    // that the updates to p1 left p2 alone.
    assertEquals(p2, activities.getActivityParticipant(activity, "S2").id);
    assertEquals("口号", activities.getActivityParticipant(p2).slogan);
  }

  @Test
  public void refusesUpdatesOfUnknownParticipant()
  {
    int p1 = participant("S1");
    try {
      // Only one participant exists here, so p1 + 1 names none. Both update methods are expected
      // to throw IllegalArgumentException.
      activities.updateParticipantInfo(p1 + 1, "口号", "老师", "a.png");
      throw new AssertionError("unknown participant accepted");
    } catch (IllegalArgumentException expected) {
    }
    try {
      activities.updateParticipantStatus(p1 + 1, "已审核");
      throw new AssertionError("unknown participant accepted");
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void submitsWorksFirstTimeAndAgain()
  {
    int p1 = participant("S1");
    int p2 = participant("S2");

    // A second submission overwrites the first in place: the submission id stays the same, only
    // one row exists, and it holds the second title and works with status 待评审. An unknown
    // participant gets false instead of an exception.
    assertTrue(activities.submitActivityWorks(p1, "初稿", "正文一"));
    int submission = activities.getActivityParticipant(p1).submissionId;
    assertTrue(activities.submitActivityWorks(p1, "定稿", "正文二"));
    assertFalse(activities.submitActivityWorks(p2 + 1, "题目", "正文"));

    assertEquals(submission, activities.getActivityParticipant(p1).submissionId);
    // A participant who never submitted reads back a submission id of 0.
    assertEquals(0, activities.getActivityParticipant(p2).submissionId);
    assertEquals(1, count("select count(*) from activity_submissions"));
    assertEquals(1, count("select count(*) from activity_submissions where id = ?"
      + " and title = '定稿' and works = '正文二' and status = '待评审'", submission));
  }

  @Test
  public void countsLikesVotesViewsAndPraises()
  {
    int p1 = participant("S1");
    int p2 = participant("S2");

    // Each add method returns the counter's new value, so two likes return 1 and then 2.
    assertEquals(1, activities.addParticipantLikes(p1));
    assertEquals(2, activities.addParticipantLikes(p1));
    assertEquals(1, activities.addParticipantVotes(p1));
    assertEquals(1, activities.addParticipantSubmissionViews(p1));
    // Praise types 1 to 5 each keep their own counter. Type 3, raised twice, reaches 2 while type
    // 5 stays at 1.
    for (int type = 1; type <= 5; type++)
      assertEquals(1, activities.addParticipantPraise(p1, type));
    assertEquals(2, activities.addParticipantPraise(p1, 3));

    ActivityParticipant read = activities.getActivityParticipant(p1);
    assertEquals(2, read.likes);
    assertEquals(1, read.votes);
    assertEquals(1, read.submissionViews);
    assertEquals(1, read.submissionPraiseCount5);
    assertEquals(2, read.submissionPraiseCount3);
    assertEquals(0, activities.getActivityParticipant(p2).likes);
  }

  @Test
  public void givesMinusOneForUnknownParticipantOrPraiseType()
  {
    int p1 = participant("S1");

    assertEquals(-1, activities.addParticipantLikes(p1 + 1));
    assertEquals(-1, activities.addParticipantVotes(p1 + 1));
    assertEquals(-1, activities.addParticipantSubmissionViews(p1 + 1));
    assertEquals(-1, activities.addParticipantPraise(p1 + 1, 1));
    // Types 0 and 6 lie just outside the range 1 to 5 and return -1. The final count shows that
    // the refused calls left praise1s and praise5s at zero.
    assertEquals(-1, activities.addParticipantPraise(p1, 0));
    assertEquals(-1, activities.addParticipantPraise(p1, 6));
    assertEquals(0, count("select praise1s + praise5s from activity_participants"));
  }

  @Test
  public void listsQualifiedParticipantsByAreaAndSchool()
  {
    int p1 = participant("S1");
    participant("S2");
    int p3 = participant("S3");
    activities.submitActivityWorks(p1, "题目一", "正文");
    activities.submitActivityWorks(p3, "题目三", "正文");
    // Shifting each upload back by its id in hours makes p3's later submission older than p1's. A
    // newest-first list for school X therefore reads p1, then p3.
    db.execute("update activity_submissions set upload_time = upload_time - interval id hour");

    QualifiedParticipant read = activities.getQualifiedParticipant(p1);
    assertEquals("张三", read.realName);
    assertEquals("X", read.school);
    assertEquals("题目一", read.submissionTitle);
    // p2 never submitted and appears in none of the qualified lists. A lookup by p1 + 1 finds no
    // qualified participant and gives null.
    assertNull(activities.getQualifiedParticipant(p1 + 1));
    assertEquals(Arrays.asList(p1), ids(activities.listLatestQualifiedParticipants("A", 10), r -> r.id));
    assertEquals(Arrays.asList(p3), ids(activities.listQualifiedParticipants("B", 1, 10), r -> r.id));
    assertEquals(Arrays.asList(p1, p3), ids(activities.listQualifiedParticipantsBySchool("X", 1, 10), r -> r.id));
    // Page 2 with a page size of 1 holds the second row, p3.
    assertEquals(Arrays.asList(p3), ids(activities.listQualifiedParticipantsBySchool("X", 2, 1), r -> r.id));
  }

  @Test
  public void listsParticipantsBySchoolAndSearchOrderedByLikesVotesOrTime()
  {
    int p1 = participant("S1");
    int p2 = participant("S2");
    int p3 = participant("S3");
    // After the shift, p1 has the newest creation time, then p2, then p3. p3 then gets the only
    // like and p2 the only vote.
    db.execute("update activity_participants set create_time = create_time - interval id hour");
    activities.addParticipantLikes(p3);
    activities.addParticipantVotes(p2);
    Optional<String> any = Optional.empty();

    // The short overload filters on school X, which leaves p1 and p3, newest first. In the long
    // overload, each empty Optional drops its filter, and the seventh argument picks the ordering:
    // the tests expect 1 to put the liked p3 first, 2 the voted p2 first, and 0 the newest
    // creation first.
    assertEquals(Arrays.asList(p1, p3), ids(activities.listActivityParticipants(activity, "X", 10, 1), r -> r.id));
    assertEquals(Arrays.asList(p3, p1), ids(activities.listActivityParticipants(activity, any,
      Optional.of("X"), any, any, any, 1, 10, 1), r -> r.id));
    assertEquals(p2, ids(activities.listActivityParticipants(activity, any, any, any, any, any,
      2, 10, 1), r -> r.id).get(0).intValue());
    assertEquals(Arrays.asList(p1, p2), ids(activities.listActivityParticipants(activity, any,
      any, Optional.of("3"), any, any, 0, 10, 1), r -> r.id));
    // The fifth filter is given '1', the class that student() stores for every student. Combined
    // with area A and the real name, only p2 matches.
    assertEquals(Arrays.asList(p2), ids(activities.listActivityParticipants(activity,
      Optional.of("A"), any, any, Optional.of("1"), Optional.of("李四"), 0, 10, 1), r -> r.id));
  }

  @Test
  public void writesAndListsCommentsBetweenParticipants()
  {
    int p1 = participant("S1");
    int p2 = participant("S2");
    int p3 = participant("S3");
    // Each comment goes from the first participant to the second. p1 writes to p2 and to p3, so p1
    // has two outgoing comments and p2 has one incoming.
    activities.createParticipantComment(p1, p2, "写得好");
    activities.createParticipantComment(p2, p1, "谢谢");
    activities.createParticipantComment(p1, p3, "加油");

    List<ParticipantComment> toP2 = activities.getCommentsOfParticipant(p2, 1, 10);
    assertEquals(1, toP2.size());
    assertEquals("写得好", toP2.get(0).content);
    assertEquals(p1, toP2.get(0).from);
    assertEquals(2, activities.getCommentsFromParticipant(p1, 1, 10).size());
    assertEquals("谢谢", activities.getCommentsFromParticipant(p2, 1, 10).get(0).content);
  }

  @Test
  public void judgesPapersFromAssignmentToExcellence()
  {
    int p1 = participant("S1");
    int p2 = participant("S2");
    int p3 = participant("S3");
    for (int p : new int[] { p1, p2, p3 })
      activities.submitActivityWorks(p, "题目", "正文");
    PaperJudge judge = judge();
    // The two-argument lookup also matches on school, and the judge's school is X.
    assertEquals(1, activities.lookupJudge("judge1", "X").size());
    assertEquals(0, activities.lookupJudge("judge1", "Y").size());

    // Of the three papers, only S1's fits the judge, so one is assigned. The second call finds
    // nothing left and returns 0.
    assertEquals(1, activities.assignPapersToJudge(judge, 10));
    assertEquals(0, activities.assignPapersToJudge(judge, 10));
    ActivitySubmission paper = activities.fetchAssignedPapers(judge).get(0);
    assertEquals(activities.getActivityParticipant(p1).submissionId, paper.id);
    // Scores are strings. Finishing the judgement moves the paper from the assigned list to the
    // processed list.
    paper.score1 = "90";
    paper.finalScore = "88";
    paper.judgement = "好";
    activities.finishPaperJudgement(paper);
    assertEquals(0, activities.fetchAssignedPapers(judge).size());
    assertEquals("88", activities.fetchProcessedPapers(judge).get(0).finalScore);

    // Once recommended, the paper is found when fetchPapers gets true as its fourth filter,
    // together with this judge, status 已评审 and school X. After the recommendation is withdrawn,
    // that filter finds nothing.
    activities.recommandExcellentPaper(paper);
    Optional<Integer> byJudge = Optional.of(judge.id);
    assertEquals(Arrays.asList(paper.id), ids(activities.fetchPapers(byJudge,
      Optional.of("已评审"), Optional.of("X"), Optional.of(true)), r -> r.id));
    activities.withdrawExcellentPaper(paper);
    assertEquals(0, activities.fetchPapers(byJudge, Optional.empty(),
      Optional.empty(), Optional.of(true)).size());
    // Withdrawing the judgement takes the paper out of the processed list and makes it assignable
    // again, so the next assignment returns 1.
    activities.withdrawPaperJudgement(paper);
    assertEquals(0, activities.fetchProcessedPapers(judge).size());
    assertEquals(1, activities.assignPapersToJudge(judge, 10));
  }

  @Test
  public void registersOrganizersAndSponsorsOfTheirActivity()
  {
    int other = activities.registerActivity("演讲", "描述", "进行中",
      LocalDate.of(2026, 9, 1), LocalDate.of(2026, 12, 31));
    activities.registerActivityOrganizers(activity, Arrays.asList("校团委", "教务处"));
    activities.registerActivityOrganizers(other, Arrays.asList("学生会"));
    activities.registerActivitySponsors(activity, Arrays.asList("书店"));

    // The query sorts the names so the list comparison does not depend on insertion order.
    assertEquals(Arrays.asList("教务处", "校团委"), db.createQuery("select organizer"
      + " from activity_organizers where activity_id = :a order by organizer")
      .bind("a", activity).mapTo(String.class).list());
    assertEquals(Arrays.asList("书店"), db.createQuery("select sponsor"
      + " from activity_sponsors where activity_id = :a").bind("a", activity)
      .mapTo(String.class).list());
    // The other activity got organizers but no sponsors, so sponsors are shown to be stored per
    // activity.
    assertEquals(0, count("select count(*) from activity_sponsors where activity_id = ?", other));
  }

  @Test
  public void fetchesJudgedPaperBySchoolOfItsParticipant()
  {
    int p1 = participant("S1");
    activities.submitActivityWorks(p1, "我的学校", "正文");
    PaperJudge judge = judge();
    activities.assignPapersToJudge(judge, 10);
    ActivitySubmission paper = activities.fetchAssignedPapers(judge).get(0);
    activities.finishPaperJudgement(paper);

    // With every filter empty, fetchPapers returns the judged paper. The school filter follows the
    // participant's school: X matches and Y does not.
    assertEquals(1, activities.fetchPapers(Optional.empty(), Optional.empty(),
      Optional.empty(), Optional.empty()).size());
    assertEquals(paper.id, activities.fetchPapers(Optional.empty(),
      Optional.empty(), Optional.of("X"), Optional.empty()).get(0).id);
    assertEquals(0, activities.fetchPapers(Optional.empty(), Optional.empty(),
      Optional.of("Y"), Optional.empty()).size());

    // S4 has no school. The count of 3 below expects the unfiltered fetch to include S2's
    // unassigned paper and S4's paper as well.
    student("S4", "赵六", "A", null, "3");
    activities.submitActivityWorks(participant("S2"), "未分配", "正文");
    activities.submitActivityWorks(participant("S4"), "无校", "正文");
    assertEquals(3, activities.fetchPapers(Optional.empty(), Optional.empty(),
      Optional.empty(), Optional.empty()).size());
  }

  @Test
  public void listsParticipantsWithSubmissionWhenQualified()
  {
    int p1 = participant("S1");
    participant("S2");
    activities.submitActivityWorks(p1, "题目", "正文");

    // true lists only participants who have a submission; false lists all of them.
    List<ActivityParticipant> qualified = activities.listActivityParticipants(activity, true, 1, 10);
    assertEquals(1, qualified.size());
    assertEquals(p1, qualified.get(0).id);
    assertEquals(2, activities.listActivityParticipants(activity, false, 1, 10).size());
  }
}
