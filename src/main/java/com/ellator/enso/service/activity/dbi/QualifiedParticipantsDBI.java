/*
 * Reads participant rows from the activity_submission_user_info_v view through a JDBI v2
 * SQL-object interface, and turns each row into a QualifiedParticipant with the nested mapper that
 * every query names. One query fetches a single row by id, and two return pages of rows filtered
 * by area or by school, newest submission upload first. The pages use MySQL-style limit syntax,
 * where from is the row offset and count is the most rows returned.
 */
package com.ellator.enso.service.activity.dbi;

import com.ellator.enso.service.activity.json.QualifiedParticipant;
import com.ellator.enso.util.DateTimes;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.customizers.Mapper;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class QualifiedParticipantsDBI {
    public interface DAO {

        /**
         * JDBI returns the first matching row, or null when no row has this id.
         */
        @SqlQuery("select * from activity_submission_user_info_v where id = :id")
        @Mapper(QualifiedParticipantMapper.class)
        QualifiedParticipant findQualifiedParticipantById(@Bind("id") int id);

        /**
         * Example: from 20 and count 10 skip the twenty newest uploads in the area and return at
         * most the next ten; a from past the last row yields an empty list.
         */
        @SqlQuery("select * from activity_submission_user_info_v where area = :area" +
                " order by submission_upload_time desc" +
                " limit :from, :count")
        @Mapper(QualifiedParticipantMapper.class)
        List<QualifiedParticipant> listQualifiedParticipants(@Bind("area") String area, @Bind("from") int from, @Bind("count") int count);

        @SqlQuery("select * from activity_submission_user_info_v where school = :school" +
                " order by submission_upload_time desc" +
                " limit :from, :count")
        @Mapper(QualifiedParticipantMapper.class)
        List<QualifiedParticipant> listQualifiedParticipantsBySchool(@Bind("school") String school, @Bind("from") int from, @Bind("count") int count);
    }

    /**
     * Reads columns by name, so the view must expose every column named here or getInt and
     * getString throw SQLException; SQL NULL becomes 0 in int fields and null in String fields.
     */
    public static class QualifiedParticipantMapper implements ResultSetMapper<QualifiedParticipant> {

        @Override
        public QualifiedParticipant map(int index, ResultSet r, StatementContext ctx) throws SQLException {
            QualifiedParticipant entry = new QualifiedParticipant();

            entry.id = r.getInt("id");
            entry.activityId = r.getInt("activity_id");
            entry.userNumber = r.getString("usernumber");
            entry.status = r.getString("status");
            entry.avatarUrl = r.getString("avatar_url");
            entry.votes = r.getInt("votes");
            entry.likes = r.getInt("likes");
            entry.dislikes = r.getInt("dislikes");
            entry.slogan = r.getString("slogan");
            entry.instructor = r.getString("instructor");
            entry.realName = r.getString("realname");
            entry.className = r.getString("class");
            entry.grade = r.getString("grade");
            entry.school = r.getString("school");
            entry.area = r.getString("area");
            entry.submissionId = r.getInt("submission_id");
            entry.submissionViews = r.getInt("submission_views");
            entry.submissionTitle = r.getString("submission_title");
            entry.submissionWorks = r.getString("submission_works");
            entry.submissionStatus = r.getString("submission_status");
            // The upload timestamp is kept as a string produced by DateTimes.formatSQLTimestamp,
            // not as a time value, so callers receive it already formatted.
            entry.submissionUploadTime = DateTimes.formatSQLTimestamp(r.getTimestamp("submission_upload_time"), false);

            entry.submissionPraiseCount1 = r.getInt("praise1s");
            entry.submissionPraiseCount2 = r.getInt("praise2s");
            entry.submissionPraiseCount3 = r.getInt("praise3s");
            entry.submissionPraiseCount4 = r.getInt("praise4s");
            entry.submissionPraiseCount5 = r.getInt("praise5s");

            return entry;
        }
    }
}
