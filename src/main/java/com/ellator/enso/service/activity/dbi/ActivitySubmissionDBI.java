/*
 * Maps submission rows and declares the Jdbi SQL object statements behind a judging workflow for
 * activity submissions. selectUnjudgedPapers picks rows in the status that
 * withdrawSubmissionJudgement writes. The reserve methods bind a judge and set the status that
 * selectAssignedPapers reads. updateSubmissionJudgement stores the scores and sets the status read
 * by the processed and excellent queries. ActivitySubmissionMapper reads plain
 * activity_submissions columns, while ActivitySubmissionViewMapper reads the submission_-prefixed
 * columns of activity_submission_user_info_v; both produce the same ActivitySubmission shape.
 */
package com.ellator.enso.service.activity.dbi;

import com.ellator.enso.service.activity.json.ActivitySubmission;
import com.ellator.enso.util.DateTimes;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.GetGeneratedKeys;
import org.skife.jdbi.v2.sqlobject.SqlBatch;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.Mapper;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class ActivitySubmissionDBI {
	/**
	 * DateTimes.formatSQLTimestamp turns upload_time into a string. judge_id reads as 0 when no
	 * judge is set, because getInt maps NULL to 0. Scores stay strings exactly as stored.
	 */
	public static class ActivitySubmissionMapper implements ResultSetMapper<ActivitySubmission> {
		@Override public ActivitySubmission map( int index, ResultSet result, StatementContext ctx ) throws SQLException {
			ActivitySubmission submission = new ActivitySubmission();
			submission.id = result.getInt("id");
			submission.title = result.getString("title");
			submission.works = result.getString("works");
			submission.uploadTime = DateTimes.formatSQLTimestamp(result.getTimestamp("upload_time"), false);
			submission.status = result.getString("status");
			submission.judgeId = result.getInt("judge_id");

			submission.cheat = result.getBoolean("cheat");
			submission.typos = result.getBoolean("typos");
			submission.excellent = result.getBoolean("excellent");

			submission.score1 = result.getString("score1");
			submission.score2 = result.getString("score2");
			submission.score3 = result.getString("score3");
			submission.score4 = result.getString("score4");
			submission.score5 = result.getString("score5");
			submission.finalScore = result.getString("final_score");

			submission.judgement = result.getString("judgement");

			return submission;
		}
	}

	/**
	 * Fills the same fields from the view's prefixed column names, so any column renamed in the
	 * view must be renamed here too. Only selectUnjudgedPapers uses this mapper.
	 */
	public static class ActivitySubmissionViewMapper implements ResultSetMapper<ActivitySubmission> {
		@Override public ActivitySubmission map( int index, ResultSet result, StatementContext ctx ) throws SQLException {
			ActivitySubmission submission = new ActivitySubmission();
			submission.id = result.getInt("submission_id");
			submission.title = result.getString("submission_title");
			submission.works = result.getString("submission_works");
			submission.uploadTime = DateTimes.formatSQLTimestamp(result.getTimestamp("submission_upload_time"), false);
			submission.status = result.getString("submission_status");
			submission.judgeId = result.getInt("submission_judge_id");

			submission.cheat = result.getBoolean("submission_cheat");
			submission.typos = result.getBoolean("submission_typos");
			submission.excellent = result.getBoolean("submission_excellent");

			submission.score1 = result.getString("submission_score1");
			submission.score2 = result.getString("submission_score2");
			submission.score3 = result.getString("submission_score3");
			submission.score4 = result.getString("submission_score4");
			submission.score5 = result.getString("submission_score5");
			submission.finalScore = result.getString("submission_final_score");

			submission.judgement = result.getString("submission_judgement");

			return submission;
		}
	}

	public interface DAO {

		@SqlUpdate("insert into activity_submissions (title, works) values (:title, :works)")
		@GetGeneratedKeys
		int createSubmission(@Bind("title") String title, @Bind("works") String works);

		/**
		 * Replaces title and works and resets upload_time to the database's current time. Returns
		 * 0 when no row has that id.
		 */
		@SqlUpdate("update activity_submissions set title = :title, works = :works, upload_time = current_timestamp()"
				+ " where id = :id")
		int updateSubmission(@Bind("id") int id, @Bind("title") String title, @Bind("works") String works);

		@SqlQuery("select * from activity_submissions where id = :id")
		@Mapper(ActivitySubmissionMapper.class)
		ActivitySubmission findSubmissionById(@Bind("id") int id);

		/**
		 * The filters are optional in two styles. For judge and school, a null parameter matches
		 * every row, including rows where that column is NULL. For status and excellent, coalesce
		 * makes a null parameter match only rows whose column is not NULL.
		 */
		@SqlQuery("select * from activity_submissions where (:judge is null or judge_id = :judge)"
				+ " and status = coalesce(:status, status)"
				+ " and (:school is null or school = :school)"
				+ " and excellent = coalesce(:excellent, excellent)")
		@Mapper(ActivitySubmissionMapper.class)
		List<ActivitySubmission> selectSubmissions(@Bind("judge") Integer judge,
				@Bind("status") String status, @Bind("school") String school, @Bind("excellent") Boolean excellent);

		@SqlQuery("select * from activity_submissions where judge_id = :judge and status = '评审中'")
		@Mapper(ActivitySubmissionMapper.class)
		List<ActivitySubmission> selectAssignedPapers(@Bind("judge") int judge);

		@SqlQuery("select * from activity_submissions where judge_id = :judge and status = '已评审'")
		@Mapper(ActivitySubmissionMapper.class)
		List<ActivitySubmission> selectProcessedPapers(@Bind("judge") int judge);

		@SqlQuery("select * from activity_submissions where judge_id = :judge and status = '已评审' and excellent = true")
		@Mapper(ActivitySubmissionMapper.class)
		List<ActivitySubmission> selectExcellentPapers(@Bind("judge") int judge);

		/**
		 * Overload keyed by school instead of judge; a null school matches every judged, excellent
		 * submission whose school is not NULL.
		 */
		@SqlQuery("select * from activity_submissions where school = coalesce(:school, school)"
				+ " and status = '已评审' and excellent = true")
		@Mapper(ActivitySubmissionMapper.class)
		List<ActivitySubmission> selectExcellentPapers(@Bind("school") String school);

		/**
		 * Returns up to count waiting submissions for one school whose grade lies between
		 * min_grade and max_grade inclusive, so 3 and 5 admit grades 3, 4 and 5. This query
		 * reserves nothing; the reserve methods do that in a separate statement.
		 */
		@SqlQuery("select * from activity_submission_user_info_v where submission_status = '待评审'"
				+ " and school = :school and grade between :min_grade and :max_grade limit :count")
		@Mapper(ActivitySubmissionViewMapper.class)
		List<ActivitySubmission> selectUnjudgedPapers(@Bind("school") String school,
				@Bind("min_grade") int min_grade, @Bind("max_grade") int max_grade,
				@Bind("count") int count);

		/**
		 * The where clause tests only the id, not the current status or judge. Returns 1 when the
		 * id exists, else 0.
		 */
		@SqlUpdate("update activity_submissions set status = '评审中', judge_id = :judge where id = :id")
		int reserveSubmissionForJudgement(@Bind("id") int id, @Bind("judge") int judgeId);

		/**
		 * Runs the update once per id in the list, binding the same judge to every entry. Returns
		 * one affected-row count per id, in list order.
		 */
		@SqlBatch("update activity_submissions set status = '评审中', judge_id = :judge where id = :id")
		int[] reserveSubmissionsForJudgement(@Bind("id") List<Integer> id, @Bind("judge") int judgeId);

		/**
		 * Only the judge holding the submission can release it: a different judge id matches
		 * nothing and gets 0. Release clears judge_id and restores the status that
		 * selectUnjudgedPapers looks for.
		 */
		@SqlUpdate("update activity_submissions set status = '待评审', judge_id = null where id = :id and judge_id = :judge")
		int withdrawSubmissionJudgement(@Bind("id") int id, @Bind("judge") int judgeId);

		/**
		 * Writes every score and flag in one statement, sets the judged status and matches on id
		 * alone.
		 */
		@SqlUpdate("update activity_submissions set"
				+ " judge_id = :judge, status = '已评审',"
				+ " cheat = :cheat, typos = :typos, excellent = :excellent,"
				+ " score1 = :score1, score2 = :score2, score3 = :score3,"
				+ " score4 = :score4, score5 = :score5, final_score = :score,"
				+ " judgement = :judgement where id = :id")
		int updateSubmissionJudgement(@Bind("id") int id, @Bind("judge") int judgeId,
				@Bind("cheat") boolean cheat, @Bind("typos") boolean typos,
				@Bind("excellent") boolean excellent,
				@Bind("score1") String score1, @Bind("score2") String score2,
				@Bind("score3") String score3, @Bind("score4") String score4,
				@Bind("score5") String score5, @Bind("score") String score, @Bind("judgement") String judgement);

		/**
		 * Sets the flag only for a judged submission held by this judge; in any other case nothing
		 * changes and 0 is returned. withdrawExcellentPaper applies the same guard.
		 */
		@SqlUpdate("update activity_submissions set excellent = true where id = :id and judge_id = :judge and status = '已评审'")
		int recommandExcellentPaper(@Bind("id") int id, @Bind("judge") int judge);

		@SqlUpdate("update activity_submissions set excellent = false where id = :id and judge_id = :judge and status = '已评审'")
		int withdrawExcellentPaper(@Bind("id") int id, @Bind("judge") int judge);
	}
}
