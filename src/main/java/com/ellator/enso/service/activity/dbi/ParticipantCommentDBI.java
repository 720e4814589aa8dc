/*
 * Stores comments between participants and reads them back in pages. insertComment writes the
 * sender id, recipient id and text and returns the generated key. The list queries select by
 * recipient, by sender, or by a range of calendar days. Each row passes through
 * ParticipantCommentMapper.
 */
package com.ellator.enso.service.activity.dbi;

import com.ellator.enso.service.activity.json.ParticipantComment;
import com.ellator.enso.util.DateTimes;

import java.sql.Date;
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

public class ParticipantCommentDBI {
	public static class ParticipantCommentMapper implements ResultSetMapper<ParticipantComment> {
		@Override public ParticipantComment map( int index, ResultSet result, StatementContext ctx ) throws SQLException {
			ParticipantComment comment = new ParticipantComment();
			comment.id = result.getInt("id");
			comment.from = result.getInt("comment_from");
			comment.to = result.getInt("comment_to");
			// comment_time is never bound on insert, so the value formatted here is whatever the
			// table fills in when the row is created.
			comment.time = DateTimes.formatSQLTimestamp(result.getTimestamp("comment_time"), false);
			comment.content = result.getString("comment_content");
			return comment;
		}
	}
	
	public static interface DAO {
		@SqlUpdate("insert into participant_comments (comment_from, comment_to, comment_content)"
				+ " values (:from, :to, :content)")
		@GetGeneratedKeys
		int insertComment(@Bind("from") int from, @Bind("to") int to,
				@Bind("content") String content);
		
		/**
		 * Newest first: from = 0 with count = 20 returns the 20 latest comments, and from = 20
		 * returns the next 20.
		 */
		@SqlQuery("select * from participant_comments where comment_to = :id"
				+ " order by comment_time desc limit :from, :count")
		@Mapper(ParticipantCommentMapper.class)
		List<ParticipantComment> listLatestCommentsToParticipant(@Bind("id") int id,
				@Bind("from") int from, @Bind("count") int count);
		
		@SqlQuery("select * from participant_comments where comment_from = :id"
				+ " order by comment_time desc limit :from, :count")
		@Mapper(ParticipantCommentMapper.class)
		List<ParticipantComment> listLatestCommentsFromParticipant(@Bind("id") int id,
				@Bind("from") int from, @Bind("count") int count);
		
		/**
		 * date(comment_time) drops the time of day, so between includes every comment on both the
		 * begin and end dates; begin equal to end lists a single day.
		 */
		@SqlQuery("select * from participant_comments where date(comment_time) between :begin and :end"
				+ " limit :from, :count")
		@Mapper(ParticipantCommentMapper.class)
		List<ParticipantComment> listCommentsOfPeriod(@Bind("begin") Date begin,
				@Bind("end") Date end, @Bind("from") int from, @Bind("count") int count);
	}
}
