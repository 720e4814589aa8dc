/*
 * Gives read and write access to school activities, their participants, comments, submitted works
 * and the judging of those works. The only shared state is the JDBI DBI built from the DataSource.
 * Each public method opens its own Handle in try-with-resources, attaches a DAO or runs raw SQL,
 * and closes the Handle before returning. Writes run between begin and commit, and they roll back
 * before returning a failure value or throwing. Paged reads turn a 1-based page number into a row
 * offset. Counter methods read the participant row inside the transaction and then write back the
 * incremented value.
 */
package com.ellator.enso.service.activity;

import com.ellator.enso.service.activity.dbi.ActivityParticipantDBI;
import com.ellator.enso.service.activity.dbi.ActivitySubmissionDBI;
import com.ellator.enso.service.activity.dbi.PaperJudgeDBI;
import com.ellator.enso.service.activity.dbi.ParticipantCommentDBI;
import com.ellator.enso.service.activity.dbi.QualifiedParticipantsDBI;
import com.ellator.enso.service.activity.dbi.SchoolActivityDBI;
import com.ellator.enso.service.activity.json.ActivityParticipant;
import com.ellator.enso.service.activity.json.ActivitySubmission;
import com.ellator.enso.service.activity.json.PaperJudge;
import com.ellator.enso.service.activity.json.ParticipantComment;
import com.ellator.enso.service.activity.json.QualifiedParticipant;
import com.ellator.enso.service.activity.json.SchoolActivity;
import com.ellator.enso.util.DateTimes;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.skife.jdbi.v2.DBI;
import org.skife.jdbi.v2.Handle;
import org.skife.jdbi.v2.TransactionIsolationLevel;
import org.skife.jdbi.v2.Update;

public class ActivityManagement
{
  /**
   * Each call opens its own connection from this DBI, so no Handle or transaction lasts beyond a
   * single method call.
   */
  private final DBI database;

  public ActivityManagement(DataSource source)
  {
    database = new DBI(source);
  }

  /**
   * Inserts the activity and returns whatever id the DAO's createActivity yields; both dates are
   * converted to SQL dates first.
   */
  public int registerActivity(String name, String description, String status,
    LocalDate startDate, LocalDate finishDate)
  {
    try (Handle handle = database.open()) {
      final SchoolActivityDBI.DAO dao =
        handle.attach(SchoolActivityDBI.DAO.class);

      // The insert runs inside an explicit transaction, so the row is kept only when commit is
      // reached; if createActivity throws, commit is skipped.
      handle.begin();
      int id = dao.createActivity(name, description, status,
        DateTimes.toSQLDate(startDate),
        DateTimes.toSQLDate(finishDate));
      handle.commit();
      return id;
    }
  }

  /**
   * Overwrites the status and both dates of the activity; name and description are not touched.
   */
  public void modifyActivity(int activityId, String status,
    LocalDate startDate, LocalDate finishDate)
  {
    try (Handle handle = database.open()) {
      handle.begin();
      handle.attach(SchoolActivityDBI.DAO.class)
        .updateActivity(activityId, status, DateTimes.toSQLDate(startDate),
          DateTimes.toSQLDate(finishDate));
      handle.commit();
    }
  }

  /**
   * Passes the whole organizer list to the DAO in one call, inside a single transaction, so the
   * list is stored together or not at all.
   */
  public void registerActivityOrganizers(int activityId,
    List<String> organizers)
  {
    try (Handle handle = database.open()) {
      handle.begin();
      handle.attach(SchoolActivityDBI.DAO.class)
        .createActivityOrganizers(activityId, organizers);
      handle.commit();
    }
  }

  public void registerActivitySponsors(int activityId, List<String> sponsors)
  {
    try (Handle handle = database.open()) {
      handle.begin();
      handle.attach(SchoolActivityDBI.DAO.class)
        .createActivitySponsors(activityId, sponsors);
      handle.commit();
    }
  }

  /**
   * Plain read with no explicit transaction; the result is whatever findActivityById returns for
   * the id.
   */
  public SchoolActivity getActivity(int activityId)
  {
    try (Handle handle = database.open()) {
      final SchoolActivityDBI.DAO dao =
        handle.attach(SchoolActivityDBI.DAO.class);
      return dao.findActivityById(activityId);
    }
  }

  /**
   * pageNumber counts from 1: page 1 with size 10 gives offset 0, and page 3 gives offset 20, each
   * returning at most 10 rows.
   */
  public List<SchoolActivity> getActivityList(int pageNumber, int pageSize)
  {
    try (Handle handle = database.open()) {
      final int from = (pageNumber - 1) * pageSize;
      final int count = pageSize;
      final SchoolActivityDBI.DAO dao =
        handle.attach(SchoolActivityDBI.DAO.class);
      return dao.listPartialActivities(from, count);
    }
  }

  /**
   * Inserts the participant, then reads it back by the new id so the caller gets the stored row
   * rather than the input values.
   */
  public ActivityParticipant registerActivityParticipant(int activityId,
    String userNumber, String avatarUrl, String slogan, String instructor)
  {
    try (Handle handle = database.open()) {
      final ActivityParticipantDBI.DAO dao =
        handle.attach(ActivityParticipantDBI.DAO.class);

      handle.begin();
      final int id = dao.createParticipant(activityId, userNumber, avatarUrl,
        slogan, instructor);
      handle.commit();

      // The read happens after commit, on the same Handle, so the row it sees is already
      // committed.
      return dao.findParticipantById(id);
    }
  }

  /**
   * Looks up one participant by the pair of activity id and user number; the other overload uses
   * the participant id alone.
   */
  public ActivityParticipant getActivityParticipant(int activityId,
    String userNumber)
  {
    try (Handle handle = database.open()) {
      final ActivityParticipantDBI.DAO dao =
        handle.attach(ActivityParticipantDBI.DAO.class);

      return dao.findParticipantByUserIdentity(activityId, userNumber);
    }
  }

  public ActivityParticipant getActivityParticipant(int participantId)
  {
    try (Handle handle = database.open()) {
      final ActivityParticipantDBI.DAO dao =
        handle.attach(ActivityParticipantDBI.DAO.class);

      return dao.findParticipantById(participantId);
    }
  }

  public QualifiedParticipant getQualifiedParticipant(int participantId)
  {
    try (Handle handle = database.open()) {
      final QualifiedParticipantsDBI.DAO dao =
        handle.attach(QualifiedParticipantsDBI.DAO.class);

      return dao.findQualifiedParticipantById(participantId);
    }
  }

  /**
   * Links works to a participant: returns true after updating the linked submission or inserting
   * and linking a new one, and false (rolled back) when the participant or linked submission is
   * missing or a write does not touch exactly one row.
   */
  public boolean submitActivityWorks(int participantId, String title,
    String works)
  {
    try (Handle handle = database.open()) {
      // The transaction starts first so that the FOR UPDATE row locks below are held until commit
      // or rollback; two concurrent submits for one participant therefore run one after the other.
      handle.begin();

      // 查询是否已经提交过作品
      List<Map<String, Object>> rs =
        handle.select(
          "select submission_id from activity_participants where id = ? for update",
          participantId);
      if (rs.isEmpty()) {
        handle.rollback();
        return false;
      } else {
        // A submission_id of 0, or an absent key, is taken to mean that nothing is linked yet.
        int sid = (int) rs.get(0).getOrDefault("submission_id", 0);
        if (sid != 0) { // 已经提交过作品，直接更新
          // Locks the linked submission row; if the participant points to an id that has no row,
          // the call fails instead of creating a new one.
          rs = handle.select(
            "select * from activity_submissions where id = ? for update", sid);
          if (rs.isEmpty()) {
            handle.rollback();
            return false;
          }

          // Updates the title and works in place, keeping the same submission id, so the
          // participant's link stays valid.
          final int updates =
            handle.createStatement("update activity_submissions "
              + "set title = :title, works = :works where id = :id").bind("id",
                sid).bind("title", title).bind("works", works).execute();
          if (updates != 1) {
            handle.rollback();
            return false;
          } else {
            handle.commit();
            return true;
          }
        } else { // 首次提交作品

          // On a first submission a new row is inserted, and its generated key is then linked to
          // the participant.
          final Update update =
            handle.createStatement("insert into activity_submissions "
              + "(title, works) values (:title, :works)").bind("title", title)
                .bind("works", works);
          // first() returns the single row of generated keys; a null or empty map means no key
          // came back, so the insert is rolled back.
          final Map<String, Object> generatedKey =
            update.executeAndReturnGeneratedKeys().first();
          if (generatedKey == null || generatedKey.isEmpty()) {
            handle.rollback();
            return false;
          } else {
            // Takes the first column of the key map whatever its name; the cast expects the value
            // to come back as a Long, which is then narrowed to int.
            sid = (int) (long) generatedKey.values().iterator().next();
          }
          // the submission carries the school of the participant's student
          handle.update("update activity_submissions set school = (select school"
            + " from activity_participant_user_v where id = ?) where id = ?",
            participantId, sid);

          // Linking must hit exactly one participant row; otherwise the rollback also undoes the
          // submission inserted above.
          final int updates =
            handle.update(
              "update activity_participants set submission_id = ? where id = ?",
              sid, participantId);
          if (updates != 1) {
            handle.rollback();
            return false;
          } else {
            handle.commit();
            return true;
          }
        }
      }
    }
  }

  /**
   * Changes slogan, instructor and avatar of an existing participant; an unknown id rolls back and
   * throws IllegalArgumentException instead of returning a flag.
   */
  public void updateParticipantInfo(int participantId, String slogan,
    String instructor, String avatarUrl)
  {
    try (Handle handle = database.open()) {
      final ActivityParticipantDBI.DAO dao =
        handle.attach(ActivityParticipantDBI.DAO.class);

      handle.begin();
      // Read inside the open transaction; null means there is no participant with this id.
      final ActivityParticipant p = dao.lockParticipantById(participantId);
      if (p == null) {
        handle.rollback();
        throw new IllegalArgumentException(
          "invalid participant id: " + participantId);
      }
      dao.updateParticipantInfo(p.id, slogan, instructor, avatarUrl);
      handle.commit();
    }
  }

  /**
   * Same pattern as updateParticipantInfo, but writes only the status.
   */
  public void updateParticipantStatus(int participantId, String status)
  {
    try (Handle handle = database.open()) {
      final ActivityParticipantDBI.DAO dao =
        handle.attach(ActivityParticipantDBI.DAO.class);

      handle.begin();
      final ActivityParticipant p = dao.lockParticipantById(participantId);
      if (p == null) {
        handle.rollback();
        throw new IllegalArgumentException(
          "invalid participant id: " + participantId);
      }
      dao.updateParticipantStatus(p.id, status);
      handle.commit();
    }
  }

  /**
   * Always the first page: offset 0 and at most count rows, in whatever order the DAO query uses.
   */
  public List<QualifiedParticipant> listLatestQualifiedParticipants(
    String area, int count)
  {
    try (Handle handle = database.open()) {
      final QualifiedParticipantsDBI.DAO dao =
        handle.attach(QualifiedParticipantsDBI.DAO.class);

      return dao.listQualifiedParticipants(area, 0, count);
    }
  }

  /**
   * Page 2 of size 20 for an area gives offset 20.
   */
  public List<QualifiedParticipant> listQualifiedParticipants(String area,
    int pageNumber, int pageSize)
  {
    try (Handle handle = database.open()) {
      final int from = (pageNumber - 1) * pageSize;

      final QualifiedParticipantsDBI.DAO dao =
        handle.attach(QualifiedParticipantsDBI.DAO.class);

      return dao.listQualifiedParticipants(area, from, pageSize);
    }
  }

  public List<QualifiedParticipant> listQualifiedParticipantsBySchool(
    String school, int pageNumber, int pageSize)
  {
    try (Handle handle = database.open()) {
      final int from = (pageNumber - 1) * pageSize;

      final QualifiedParticipantsDBI.DAO dao =
        handle.attach(QualifiedParticipantsDBI.DAO.class);

      return dao.listQualifiedParticipantsBySchool(school, from, pageSize);
    }
  }

  /**
   * Returns the new like count, or -1 when the participant is missing or the update does not hit
   * exactly one row; for example, a stored 7 is written back as 8 and 8 is returned.
   */
  public int addParticipantLikes(int participantId)
  {
    try (Handle handle = database.open()) {
      handle.begin();

      // FOR UPDATE inside the transaction keeps concurrent callers from both reading the same
      // value, so no increment is lost.
      final List<Map<String, Object>> rs =
        handle.select("select * from activity_participants "
          + "where id = ? for update", participantId);
      if (rs.isEmpty()) {
        handle.rollback();
        return -1;
      }
      // The cast expects the likes column to arrive as an Integer.
      final int likes = (int) rs.get(0).get("likes") + 1;

      final int updates =
        handle.update("update activity_participants set likes = ? "
          + "where id = ?", likes, participantId);
      if (updates != 1) {
        handle.rollback();
        return -1;
      }

      handle.commit();
      return likes;
    }
  }

  /**
   * Same read-lock-increment pattern as addParticipantLikes, applied to the votes column.
   */
  public int addParticipantVotes(int participantId)
  {
    try (Handle handle = database.open()) {
      handle.begin();

      final List<Map<String, Object>> rs =
        handle.select("select * from activity_participants "
          + "where id = ? for update", participantId);
      if (rs.isEmpty()) {
        handle.rollback();
        return -1;
      }
      final int votes = (int) rs.get(0).get("votes") + 1;

      final int updates =
        handle.update("update activity_participants set votes = ? "
          + "where id = ?", votes, participantId);
      if (updates != 1) {
        handle.rollback();
        return -1;
      }

      handle.commit();
      return votes;
    }
  }

  /**
   * Same increment pattern, but done through the DAO: it reads the participant, adds one to
   * submissionViews and writes it back.
   */
  public int addParticipantSubmissionViews(int participantId)
  {
    try (Handle handle = database.open()) {
      final ActivityParticipantDBI.DAO dao =
        handle.attach(ActivityParticipantDBI.DAO.class);

      handle.begin();
      final ActivityParticipant p = dao.lockParticipantById(participantId);
      if (p == null) {
        handle.rollback();
        return -1;
      }

      final int views = p.submissionViews + 1;
      final int updates = dao.updateSubmissionViewCount(p.id, views);
      if (updates != 1) {
        handle.rollback();
        return -1;
      }

      handle.commit();
      return views;
    }
  }

  /**
   * praiseType 1 to 5 selects one of five separate praise counters; any other value rolls back and
   * returns -1. For example, type 3 with a stored count of 4 writes and returns 5.
   */
  public int addParticipantPraise(int participantId, int praiseType)
  {
    try (Handle handle = database.open()) {
      final ActivityParticipantDBI.DAO dao =
        handle.attach(ActivityParticipantDBI.DAO.class);

      handle.begin();
      final ActivityParticipant p = dao.lockParticipantById(participantId);
      if (p == null) {
        handle.rollback();
        return -1;
      }

      // count and rows are set in every non-default branch, and the default branch returns, so
      // both are assigned before use.
      int count, rows;
      switch (praiseType) {
        case 1:
          count = p.submissionPraiseCount1 + 1;
          rows = dao.updateSubmissionPraiseCount1(p.id, count);
          break;
        case 2:
          count = p.submissionPraiseCount2 + 1;
          rows = dao.updateSubmissionPraiseCount2(p.id, count);
          break;
        case 3:
          count = p.submissionPraiseCount3 + 1;
          rows = dao.updateSubmissionPraiseCount3(p.id, count);
          break;
        case 4:
          count = p.submissionPraiseCount4 + 1;
          rows = dao.updateSubmissionPraiseCount4(p.id, count);
          break;
        case 5:
          count = p.submissionPraiseCount5 + 1;
          rows = dao.updateSubmissionPraiseCount5(p.id, count);
          break;
        default:
          handle.rollback();
          return -1;
      }

      if (rows != 1) {
        handle.rollback();
        return -1;
      }

      handle.commit();
      return count;
    }
  }

  /**
   * Stores one comment from one participant to another in its own transaction.
   */
  public void createParticipantComment(int fromParticipant, int toParticipant,
    String comment)
  {
    try (Handle handle = database.open()) {
      handle.begin();

      handle.attach(ParticipantCommentDBI.DAO.class)
        .insertComment(fromParticipant, toParticipant, comment);

      handle.commit();
    }
  }

  /**
   * Comments received by the participant; the next method lists comments written by the
   * participant. Both use the same 1-based paging.
   */
  public List<ParticipantComment> getCommentsOfParticipant(int participantId,
    int pageNumber, int pageSize)
  {
    try (Handle handle = database.open()) {
      final int from = (pageNumber - 1) * pageSize;
      final int count = pageSize;

      return handle.attach(ParticipantCommentDBI.DAO.class)
        .listLatestCommentsToParticipant(participantId, from, count);
    }
  }

  public List<ParticipantComment> getCommentsFromParticipant(int participantId,
    int pageNumber, int pageSize)
  {
    try (Handle handle = database.open()) {
      final int from = (pageNumber - 1) * pageSize;
      final int count = pageSize;

      return handle.attach(ParticipantCommentDBI.DAO.class)
        .listLatestCommentsFromParticipant(participantId, from, count);
    }
  }

  /**
   * qualified picks between two DAO queries: one for participants of the activity that have a
   * submission, and one for all of them.
   */
  public List<ActivityParticipant> listActivityParticipants(int activityId,
    boolean qualified, int pageNumber, int pageSize)
  {
    try (Handle handle = database.open()) {
      final ActivityParticipantDBI.DAO dao =
        handle.attach(ActivityParticipantDBI.DAO.class);
      final int from = (pageNumber - 1) * pageSize;
      final int count = pageSize;

      return qualified
        ? dao.listPartialParticipantsOfActivityWithSubmission(activityId, from,
          count)
        : dao.listPartialParticipantsOfActivity(activityId, from, count);
    }
  }

  /**
   * pageSize comes before pageNumber here, the reverse of the overload above, so callers must
   * check the argument order.
   */
  public List<ActivityParticipant> listActivityParticipants(int activityId,
    String school, int pageSize, int pageNumber)
  {
    try (Handle handle = database.open()) {
      final ActivityParticipantDBI.DAO dao =
        handle.attach(ActivityParticipantDBI.DAO.class);
      final int from = (pageNumber - 1) * pageSize;
      final int count = pageSize;

      return dao.listPartialParticipantsOfActivityFromSchool(activityId, school,
        from, count);
    }
  }

  /**
   * Each filter that is empty is passed to the DAO as null; pageSize again comes before
   * pageNumber.
   */
  public List<ActivityParticipant> listActivityParticipants(int activityId,
    Optional<String> area, Optional<String> school, Optional<String> grade,
    Optional<String> klass, Optional<String> student, int orderingType,
    int pageSize, int pageNumber)
  {
    try (Handle handle = database.open()) {
      final ActivityParticipantDBI.DAO dao =
        handle.attach(ActivityParticipantDBI.DAO.class);
      final int from = (pageNumber - 1) * pageSize;
      final int count = pageSize;

      // orderingType 1 sorts by likes and 2 by votes; any other value, including 0, falls back to
      // ordering by creation time.
      switch (orderingType) {
        case 1:
          return dao.searchParticipantsOrderByLikes(activityId,
            student.orElse(null), area.orElse(null), school.orElse(null),
            grade.orElse(null), klass.orElse(null), from, count);
        case 2:
          return dao.searchParticipantsOrderByVotes(activityId,
            student.orElse(null), area.orElse(null), school.orElse(null),
            grade.orElse(null), klass.orElse(null), from, count);
        default:
          return dao.searchParticipantsOrderByCreateTime(activityId,
            student.orElse(null), area.orElse(null), school.orElse(null),
            grade.orElse(null), klass.orElse(null), from, count);
      }
    }
  }

  /**
   * Returns every judge record for the username; the overload below also filters by school.
   */
  public List<PaperJudge> lookupJudge(String username)
  {
    try (Handle handle = database.open()) {
      final PaperJudgeDBI.DAO dao =
        handle.attach(PaperJudgeDBI.DAO.class);

      return dao.findPaperJudge(username);
    }
  }

  public List<PaperJudge> lookupJudge(String username, String school)
  {
    try (Handle handle = database.open()) {
      final PaperJudgeDBI.DAO dao =
        handle.attach(PaperJudgeDBI.DAO.class);

      return dao.findPaperJudge(username, school);
    }
  }

  /**
   * Reserves up to count unjudged papers for the judge's school and grade range, and returns 0
   * without writing anything when none match.
   */
  public int assignPapersToJudge(PaperJudge judge, int count)
  {
    try (Handle handle = database.open()) {
      final ActivitySubmissionDBI.DAO dao =
        handle.attach(ActivitySubmissionDBI.DAO.class);

      // 预留待查询的论文
      handle.setTransactionIsolation(TransactionIsolationLevel.SERIALIZABLE);
      handle.begin();
      List<ActivitySubmission> list = dao.selectUnjudgedPapers(judge.school,
        judge.minGrade, judge.maxGrade, count);
      if (list.isEmpty()) {
        handle.rollback();
        return 0;
      }
      final List<Integer> ids =
        list.stream().map(s -> s.id).collect(Collectors.toList());
      // Only the ids of the selected papers are sent to be reserved under the judge's id; the
      // returned array's length is the method's result.
      int[] reserved = dao.reserveSubmissionsForJudgement(ids, judge.id);

      handle.commit();
      return reserved.length;
    }
  }

  /**
   * Lists the papers currently reserved for this judge; fetchProcessedPapers lists the ones
   * already judged, both keyed on judge.id.
   */
  public List<ActivitySubmission> fetchAssignedPapers(PaperJudge judge)
  {
    try (Handle handle = database.open()) {
      final ActivitySubmissionDBI.DAO dao =
        handle.attach(ActivitySubmissionDBI.DAO.class);

      return dao.selectAssignedPapers(judge.id);
    }
  }

  public List<ActivitySubmission> fetchProcessedPapers(PaperJudge judge)
  {
    try (Handle handle = database.open()) {
      final ActivitySubmissionDBI.DAO dao =
        handle.attach(ActivitySubmissionDBI.DAO.class);

      return dao.selectProcessedPapers(judge.id);
    }
  }

  /**
   * Passes both the paper id and its judgeId to the DAO, so the paper's judgeId must already be
   * set by the caller.
   */
  public void withdrawPaperJudgement(ActivitySubmission paper)
  {
    try (Handle handle = database.open()) {
      final ActivitySubmissionDBI.DAO dao =
        handle.attach(ActivitySubmissionDBI.DAO.class);

      handle.begin();
      dao.withdrawSubmissionJudgement(paper.id, paper.judgeId);
      handle.commit();
    }
  }

  /**
   * Marks the paper as excellent under its id and judgeId, in a single transaction.
   */
  public void recommandExcellentPaper(ActivitySubmission paper)
  {
    try (Handle handle = database.open()) {
      final ActivitySubmissionDBI.DAO dao =
        handle.attach(ActivitySubmissionDBI.DAO.class);

      handle.begin();
      dao.recommandExcellentPaper(paper.id, paper.judgeId);
      handle.commit();
    }
  }

  public void withdrawExcellentPaper(ActivitySubmission paper)
  {
    try (Handle handle = database.open()) {
      final ActivitySubmissionDBI.DAO dao =
        handle.attach(ActivitySubmissionDBI.DAO.class);

      handle.begin();
      dao.withdrawExcellentPaper(paper.id, paper.judgeId);
      handle.commit();
    }
  }

  /**
   * Any empty filter is passed to the DAO as null.
   */
  public List<ActivitySubmission> fetchPapers(Optional<Integer> judge,
    Optional<String> status, Optional<String> school,
    Optional<Boolean> excellent)
  {
    try (Handle handle = database.open()) {
      final ActivitySubmissionDBI.DAO dao =
        handle.attach(ActivitySubmissionDBI.DAO.class);

      return dao.selectSubmissions(judge.orElse(null), status.orElse(null),
        school.orElse(null), excellent.orElse(null));
    }
  }

  /**
   * Writes every judging field of the paper object (cheat flag, typos, excellent flag, five
   * scores, final score and judgement) in one update, so all fields must be filled in before the
   * call.
   */
  public void finishPaperJudgement(ActivitySubmission paper)
  {
    try (Handle handle = database.open()) {
      final ActivitySubmissionDBI.DAO dao =
        handle.attach(ActivitySubmissionDBI.DAO.class);

      handle.begin();
      dao.updateSubmissionJudgement(paper.id, paper.judgeId, paper.cheat,
        paper.typos, paper.excellent, paper.score1, paper.score2,
        paper.score3, paper.score4, paper.score5, paper.finalScore,
        paper.judgement);
      handle.commit();
    }
  }
}
