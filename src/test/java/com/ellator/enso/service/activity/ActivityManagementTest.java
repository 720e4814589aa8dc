package com.ellator.enso.service.activity;

import static org.junit.Assert.assertEquals;

import com.ellator.enso.DatabaseTest;
import com.ellator.enso.service.activity.json.ActivityParticipant;
import com.ellator.enso.service.activity.json.ActivitySubmission;
import com.ellator.enso.service.activity.json.PaperJudge;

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
    student("S1", "张三", "A", "X", "3");
    student("S2", "李四", "A", "Y", "3");
    student("S3", "王五", "B", "X", "5");
    activities = new ActivityManagement(dataSource);
    activity = activities.registerActivity("征文", "描述", "进行中",
      LocalDate.of(2026, 9, 1), LocalDate.of(2026, 12, 31));
  }

  private int participant(String user)
  {
    return activities.registerActivityParticipant(activity, user, "a.png",
      "口号", "老师").id;
  }

  private PaperJudge judge()
  {
    db.execute("insert into paper_judges (user_name, user_password, display_name,"
      + " school, identity, min_grade, max_grade)"
      + " values ('judge1', 'pw', '评委', 'X', 'teacher', 1, 4)");
    return activities.lookupJudge("judge1").get(0);
  }

  @Test
  public void registersOrganizersAndSponsorsOfTheirActivity()
  {
    int other = activities.registerActivity("演讲", "描述", "进行中",
      LocalDate.of(2026, 9, 1), LocalDate.of(2026, 12, 31));
    activities.registerActivityOrganizers(activity, Arrays.asList("校团委", "教务处"));
    activities.registerActivityOrganizers(other, Arrays.asList("学生会"));
    activities.registerActivitySponsors(activity, Arrays.asList("书店"));

    assertEquals(Arrays.asList("教务处", "校团委"), db.createQuery("select organizer"
      + " from activity_organizers where activity_id = :a order by organizer")
      .bind("a", activity).mapTo(String.class).list());
    assertEquals(Arrays.asList("书店"), db.createQuery("select sponsor"
      + " from activity_sponsors where activity_id = :a").bind("a", activity)
      .mapTo(String.class).list());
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

    assertEquals(1, activities.fetchPapers(Optional.empty(), Optional.empty(),
      Optional.empty(), Optional.empty()).size());
    assertEquals(paper.id, activities.fetchPapers(Optional.empty(),
      Optional.empty(), Optional.of("X"), Optional.empty()).get(0).id);
    assertEquals(0, activities.fetchPapers(Optional.empty(), Optional.empty(),
      Optional.of("Y"), Optional.empty()).size());
  }

  @Test
  public void listsParticipantsWithSubmissionWhenQualified()
  {
    int p1 = participant("S1");
    participant("S2");
    activities.submitActivityWorks(p1, "题目", "正文");

    List<ActivityParticipant> qualified = activities.listActivityParticipants(activity, true, 1, 10);
    assertEquals(1, qualified.size());
    assertEquals(p1, qualified.get(0).id);
    assertEquals(2, activities.listActivityParticipants(activity, false, 1, 10).size());
  }
}
