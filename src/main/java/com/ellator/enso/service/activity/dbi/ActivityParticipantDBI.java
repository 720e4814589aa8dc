/*
 * Maps rows about activity participants into ActivityParticipant objects and declares the Jdbi SQL
 * object statements that read and write them. Reads go to the activity_participant_user_v view,
 * which also supplies the filter columns realname, area, school, grade, class and create_time.
 * Writes and the row lock go to the activity_participants table. Every participant query routes
 * its rows through ActivityParticipantMapper, so both sources must expose each column it reads.
 * Counter updates write absolute values, so callers compute the new number themselves;
 * lockParticipantById lets them read the current row under a row lock first.
 */
package com.ellator.enso.service.activity.dbi;

import com.ellator.enso.service.activity.json.ActivityParticipant;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.GetGeneratedKeys;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.Mapper;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class ActivityParticipantDBI {
	/**
	 * Builds one participant per result row by column name and ignores the index and context
	 * arguments. Integer columns holding SQL NULL come back as 0 and string columns as null, as
	 * JDBC getInt and getString do.
	 */
	public static class ActivityParticipantMapper implements ResultSetMapper<ActivityParticipant> {
		@Override public ActivityParticipant map( int index, ResultSet result, StatementContext ctx ) throws SQLException {
			ActivityParticipant participant = new ActivityParticipant();
			participant.id = result.getInt("id");
			participant.activityId = result.getInt("activity_id");
			participant.userNumber = result.getString("usernumber");
			participant.status = result.getString("status");
			participant.avatarUrl = result.getString("avatar_url");
			participant.votes = result.getInt("votes");
			participant.likes = result.getInt("likes");
			participant.dislikes = result.getInt("dislikes");
			participant.slogan = result.getString("slogan");
			participant.instructor = result.getString("instructor");
			// A participant without a submission reads as 0 here whether the column holds 0 or
			// NULL, and listPartialParticipantsOfActivityWithSubmission leaves such rows out.
			participant.submissionId = result.getInt("submission_id");

			participant.submissionViews = result.getInt("submission_views");
			participant.submissionPraiseCount1 = result.getInt("praise1s");
			participant.submissionPraiseCount2 = result.getInt("praise2s");
			participant.submissionPraiseCount3 = result.getInt("praise3s");
			participant.submissionPraiseCount4 = result.getInt("praise4s");
			participant.submissionPraiseCount5 = result.getInt("praise5s");

			return participant;
		}
	}

	/**
	 * Jdbi builds this interface's implementation at runtime from the annotations. Single-row
	 * queries return null when no row matches, and list queries return an empty list.
	 */
	public interface DAO {

		/**
		 * Reads the base table with for update, so the row stays locked against other writers
		 * until the surrounding transaction ends. Under autocommit the lock is released as soon as
		 * this statement finishes.
		 */
		@SqlQuery("select * from activity_participants where id = :id for update")
		@Mapper(ActivityParticipantMapper.class)
		ActivityParticipant lockParticipantById(@Bind("id") int participant);

		@SqlQuery("select * from activity_participant_user_v where id = :id")
		@Mapper(ActivityParticipantMapper.class)
		ActivityParticipant findParticipantById(@Bind("id") int id);

		/**
		 * Finds the entry a user has in one activity; if several rows match, only the first mapped
		 * row is returned.
		 */
		@SqlQuery("select * from activity_participant_user_v where activity_id = :id and usernumber = :user")
		@Mapper(ActivityParticipantMapper.class)
		ActivityParticipant findParticipantByUserIdentity(@Bind("id") int activity, @Bind("user") String user);

		@SqlQuery("select * from activity_participant_user_v where activity_id = :activity")
		@Mapper(ActivityParticipantMapper.class)
		List<ActivityParticipant> listParticipantsOfActivity(@Bind("activity") int id);

		@SqlQuery("select * from activity_participant_user_v where usernumber = :user")
		@Mapper(ActivityParticipantMapper.class)
		List<ActivityParticipant> listParticipantsOfUser(@Bind("user") String user);

		/**
		 * Uses MySQL limit offset, count paging across all activities: from = 20 and count = 10
		 * skip 20 rows and return up to the next 10.
		 */
		@SqlQuery("select * from activity_participant_user_v limit :from, :count")
		@Mapper(ActivityParticipantMapper.class)
		List<ActivityParticipant> listPartialParticipants(@Bind("from") int from, @Bind("count") int count);

		/**
		 * Newest first by create_time; successive pages use from = 0, 10, 20 when count = 10.
		 */
		@SqlQuery("select * from activity_participant_user_v where activity_id = :activity order by create_time desc limit :from, :count")
		@Mapper(ActivityParticipantMapper.class)
		List<ActivityParticipant> listPartialParticipantsOfActivity(@Bind("activity") int id,
				@Bind("from") int from, @Bind("count") int count);

		/**
		 * Keeps only rows whose submission_id is non-zero; a NULL submission_id also fails the <>
		 * 0 test, so those rows are dropped too.
		 */
		@SqlQuery("select * from activity_participant_user_v where activity_id = :activity and submission_id <> 0 order by create_time desc limit :from, :count")
		@Mapper(ActivityParticipantMapper.class)
		List<ActivityParticipant> listPartialParticipantsOfActivityWithSubmission(@Bind("activity") int id,
				@Bind("from") int from, @Bind("count") int count);

		@SqlQuery("select * from activity_participant_user_v where activity_id = :activity and school = :school order by create_time desc limit :from, :count")
		@Mapper(ActivityParticipantMapper.class)
		List<ActivityParticipant> listPartialParticipantsOfActivityFromSchool(@Bind("activity") int id,
				@Bind("school") String school, @Bind("from") int from, @Bind("count") int count);

		/**
		 * Sets only these five columns and leaves status, votes, likes, submission and the other
		 * counters to table defaults. Returns the generated id of the new row.
		 */
		@SqlUpdate("insert into activity_participants (activity_id, usernumber, avatar_url, slogan, instructor)"
				+ " values (:activity, :user, :avatar, :slogan, :instructor)")
		@GetGeneratedKeys
		int createParticipant(@Bind("activity") int activity, @Bind("user") String user,
				@Bind("avatar") String avatar, @Bind("slogan") String slogan, @Bind("instructor") String instructor);

		/**
		 * Overwrites votes with the given value rather than adding to it, and returns 0 when no
		 * row has that id. The likes, view and praise updates below behave the same way.
		 */
		@SqlUpdate("update activity_participants set votes = :votes where id = :id")
		int updateParticipantVotes(@Bind("id") int participant, @Bind("votes") int votes);

		@SqlUpdate("update activity_participants set likes = :likes where id = :id")
		int updateParticipantLikes(@Bind("id") int participant, @Bind("likes") int likes);

		@SqlUpdate("update activity_participants set submission_views = :count where id = :id")
		int updateSubmissionViewCount(@Bind("id") int participant, @Bind("count") int views);

		@SqlUpdate("update activity_participants set praise1s = :count where id = :id")
		int updateSubmissionPraiseCount1(@Bind("id") int participant, @Bind("count") int praises);

		@SqlUpdate("update activity_participants set praise2s = :count where id = :id")
		int updateSubmissionPraiseCount2(@Bind("id") int participant, @Bind("count") int praises);

		@SqlUpdate("update activity_participants set praise3s = :count where id = :id")
		int updateSubmissionPraiseCount3(@Bind("id") int participant, @Bind("count") int praises);

		@SqlUpdate("update activity_participants set praise4s = :count where id = :id")
		int updateSubmissionPraiseCount4(@Bind("id") int participant, @Bind("count") int praises);

		@SqlUpdate("update activity_participants set praise5s = :count where id = :id")
		int updateSubmissionPraiseCount5(@Bind("id") int participant, @Bind("count") int praises);

		@SqlUpdate("update activity_participants set avatar_url = :avatar where id = :id")
		int updateParticipantAvatar(@Bind("id") int participant, @Bind("avatar") String avatar);

		/**
		 * Writing 0 here removes the participant from
		 * listPartialParticipantsOfActivityWithSubmission.
		 */
		@SqlUpdate("update activity_participants set submission_id = :submission where id = :id")
		int updateParticipantSubmission(@Bind("id") int participant, @Bind("submission") int submission);

		/**
		 * Sets all three fields at once, so a caller changing one must pass the current values of
		 * the other two or they are overwritten.
		 */
		@SqlUpdate("update activity_participants set slogan = :slogan, instructor = :instructor, avatar_url = :avatar"
				+ " where id = :id")
		int updateParticipantInfo(@Bind("id") int participant, @Bind("slogan") String slogan,
				@Bind("instructor") String instructor, @Bind("avatar") String avatar);

		@SqlUpdate("update activity_participants set status = :status where id = :id")
		int updateParticipantStatus(@Bind("id") int participant, @Bind("status") String status);

		/**
		 * Each filter has the form column = coalesce(:param, column). A null parameter reduces it
		 * to column = column, which matches every row whose column is not NULL, while a value
		 * demands an exact match. For example, realname = null and school = 'X' return rows at
		 * school X whose realname, area, grade and class are all non-NULL. Results are newest
		 * first and paged by from and count.
		 */
		@SqlQuery("select * from activity_participant_user_v where activity_id = :activity "
				+ "and realname = coalesce(:realname, realname) "
				+ "and area = coalesce(:area, area) "
				+ "and school = coalesce(:school, school) "
				+ "and grade = coalesce(:grade, grade) "
				+ "and class = coalesce(:class, class)"
				+ " order by create_time desc limit :from, :count")
		@Mapper(ActivityParticipantMapper.class)
		List<ActivityParticipant> searchParticipantsOrderByCreateTime(
				@Bind("activity") int activity,
				@Bind("realname") String realname, @Bind("area") String area,
				@Bind("school") String school, @Bind("grade") String grade,
				@Bind("class") String className,
				@Bind("from") int from, @Bind("count") int count);

		/**
		 * Same filters and paging as the create_time search, ranked by likes with the highest
		 * first.
		 */
		@SqlQuery("select * from activity_participant_user_v where activity_id = :activity "
				+ "and realname = coalesce(:realname, realname) "
				+ "and area = coalesce(:area, area) "
				+ "and school = coalesce(:school, school) "
				+ "and grade = coalesce(:grade, grade) "
				+ "and class = coalesce(:class, class)"
				+ " order by likes desc limit :from, :count")
		@Mapper(ActivityParticipantMapper.class)
		List<ActivityParticipant> searchParticipantsOrderByLikes(
				@Bind("activity") int activity,
				@Bind("realname") String realname, @Bind("area") String area,
				@Bind("school") String school, @Bind("grade") String grade,
				@Bind("class") String className,
				@Bind("from") int from, @Bind("count") int count);

		/**
		 * Same filters and paging again, ranked by votes with the highest first.
		 */
		@SqlQuery("select * from activity_participant_user_v where activity_id = :activity "
				+ "and realname = coalesce(:realname, realname) "
				+ "and area = coalesce(:area, area) "
				+ "and school = coalesce(:school, school) "
				+ "and grade = coalesce(:grade, grade) "
				+ "and class = coalesce(:class, class)"
				+ " order by votes desc limit :from, :count")
		@Mapper(ActivityParticipantMapper.class)
		List<ActivityParticipant> searchParticipantsOrderByVotes(
				@Bind("activity") int activity,
				@Bind("realname") String realname, @Bind("area") String area,
				@Bind("school") String school, @Bind("grade") String grade,
				@Bind("class") String className,
				@Bind("from") int from, @Bind("count") int count);
	}
}
