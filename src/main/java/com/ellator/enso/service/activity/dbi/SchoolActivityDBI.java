/*
 * Reads and writes school activities through a JDBI v2 SQL-object interface: lookups by id or
 * name, a list of names, paged listing, insert and update of an activity, and batch inserts of its
 * organizers and sponsors. Each row read with select * goes through SchoolActivityMapper. The
 * organizer and sponsor batches take an activity id, such as the key that createActivity returns.
 */
package com.ellator.enso.service.activity.dbi;

import com.ellator.enso.service.activity.json.SchoolActivity;
import com.ellator.enso.util.DateTimes;

import java.sql.Date;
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

public class SchoolActivityDBI {
    public interface DAO {

        @SqlQuery("select id from school_activities where name = :name")
        int findActivityIdByName(@Bind("name") String name);

        @SqlQuery("select * from school_activities where id = :id")
        @Mapper(SchoolActivityMapper.class)
        SchoolActivity findActivityById(@Bind("id") int id);

        @SqlQuery("select * from school_activities where name = :name")
        @Mapper(SchoolActivityMapper.class)
        SchoolActivity findActivityByName(@Bind("name") String name);

        @SqlQuery("select name from school_activities")
        List<String> listActivityNames();

        /**
         * from is the row offset and count is the most rows returned, as in the other paged
         * queries.
         */
        @SqlQuery("select * from school_activities limit :from, :count")
        @Mapper(SchoolActivityMapper.class)
        List<SchoolActivity> listPartialActivities(@Bind("from") int from, @Bind("count") int count);

        /**
         * With GetGeneratedKeys the result is the key the database generated for the new row, not
         * a row count; conditions, memos and the two posters are not set by this insert.
         */
        @SqlUpdate("insert into school_activities" +
                   " (name, description, status, start_date, finish_date)" +
                   " values" +
                   " (:name, :desc, :status, :start, :finish)")
        @GetGeneratedKeys
        int createActivity(@Bind("name") String name, @Bind("desc") String desc, @Bind("status") String status, @Bind("start") Date start, @Bind("finish") Date finish);

        /**
         * Returns the number of rows changed, which is 0 when no activity has this id; name and
         * description keep their stored values.
         */
        @SqlUpdate("update school_activities set status = :status, start_date = :start, finish_date = :finish where id = :id")
        int updateActivity(@Bind("id") int id, @Bind("status") String status, @Bind("start") Date start, @Bind("finish") Date finish);

        /**
         * Runs the insert once for each organizer and binds the same activity id every time,
         * returning one update count per list element; for example, three names give three rows
         * and an array of length three.
         */
        @SqlBatch("insert into activity_organizers (activity_id, organizer) values (:activity, :organizer)")
        int[] createActivityOrganizers(@Bind("activity") int activity, @Bind("organizer") List<String> organizers);

        @SqlBatch("insert into activity_sponsors (activity_id, sponsor) values (:activity, :sponsor)")
        int[] createActivitySponsors(@Bind("activity") int activity, @Bind("sponsor") List<String> sponsors);

    }

    public static class SchoolActivityMapper implements ResultSetMapper<SchoolActivity> {
        @Override
        public SchoolActivity map(int index, ResultSet r, StatementContext ctx) throws SQLException {
            SchoolActivity entry = new SchoolActivity();

            entry.id = r.getInt("id");
            entry.name = r.getString("name");
            entry.description = r.getString("description");
            entry.status = r.getString("status");
            // Dates leave the mapper as strings from DateTimes.formatSQLDate, matching the String
            // date fields of SchoolActivity.
            entry.startDate = DateTimes.formatSQLDate(r.getDate("start_date"));
            entry.finishDate = DateTimes.formatSQLDate(r.getDate("finish_date"));

            entry.conditions = r.getString("conditions");
            entry.memos = r.getString("memos");
            entry.posterWeb = r.getString("poster_web");
            entry.posterMobile = r.getString("poster_mobile");

            return entry;
        }
    }

}
