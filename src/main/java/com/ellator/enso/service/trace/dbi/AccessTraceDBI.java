/*
 * Maps access_traces rows to AccessTrace objects and declares JDBI SQL-object statements over that
 * table: one insert, two paged listings and four counts. JDBI builds the DAO implementation when
 * it is attached to a handle, binding each @Bind name to the matching :name placeholder. The four
 * count overloads differ only in whether context and source are filtered and whether one day or an
 * inclusive range of days is matched. Every count compares date(access_time), so the time of day
 * never affects the result.
 */
package com.ellator.enso.service.trace.dbi;

import com.ellator.enso.service.trace.json.AccessTrace;
import com.ellator.enso.util.DateTimes;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class AccessTraceDBI
{
    /**
     * Copies one result row into an AccessTrace by column name; access_context is not read, so the
     * context written by the insert never appears on mapped objects.
     */
    public static class AccessTraceMapper implements ResultSetMapper<AccessTrace>
    {
        @Override
        public AccessTrace map(int idx, ResultSet rs, StatementContext ctx) throws SQLException
        {
            AccessTrace trace = new AccessTrace();
            
            trace.id            = rs.getLong("id");
            trace.userId        = rs.getString("user_id");
            trace.userAddress   = rs.getString("user_addr");
            trace.userAgent     = rs.getString("user_agent");
            // The timestamp becomes formatted text here, so the JSON object carries a string
            // rather than a time value.
            trace.accessTime    = DateTimes.formatSQLTimestamp(rs.getTimestamp("access_time"), true);
            trace.accessUri     = rs.getString("access_uri");
            trace.accessStatus  = rs.getString("access_status");
            trace.accessSource  = rs.getString("access_source");
               
            return trace;
        }

    }
    
    /**
     * Every parameter is bound by name, so the Java parameter order need not follow the
     * placeholder order in the SQL.
     */
    public static interface DAO
    {
        /**
         * id and access_time are not supplied, so their values come from the table definition.
         */
        @SqlUpdate(
            "insert into access_traces ("
            + "user_id, "
            + "user_addr, "
            + "user_agent, "
            + "access_uri, "
            + "access_context, "
            + "access_status, "
            + "access_source"
            + ") values ("
            + ":user_id, "
            + ":user_addr, "
            + ":user_agent, "
            + ":access_uri, "
            + ":access_context, "
            + ":access_status, "
            + ":access_source"
            + ")"
        )
        void insertAccessTrace(
            @Bind("user_id") String userIdentity,
            @Bind("user_addr") String userAddress,
            @Bind("user_agent") String userAgent,
            @Bind("access_uri") String accessUri,
            @Bind("access_context") String accessContext,
            @Bind("access_status") String accessStatus,
            @Bind("access_source") String accessSource
        );

        /**
         * Uses the two-argument limit of offset and count: from 20 with count 10 skips 20 rows and
         * returns the next 10, in the order the database yields them.
         */
        @SqlQuery(
            "select * from access_traces "
            + "where user_id = :user_id "
            + "limit :from, :count"
        )
        List<AccessTrace> listAccessTraces(
            @Bind("user_id") String userIdentity,
            @Bind("from") int offset,
            @Bind("count") int size
        );

        /**
         * between is inclusive at both ends, so a trace stamped exactly at :end is returned.
         */
        @SqlQuery(
            "select * from access_traces "
            + "where access_time between :begin and :end "
            + "limit :from, :count"
        )
        List<AccessTrace> listAccessTraces(
            @Bind("begin") Timestamp fromTime,
            @Bind("end") Timestamp toTime,
            @Bind("from") int offset,
            @Bind("count") int size
        );
        
        /**
         * Each filter is an equality test, so a null argument matches no row, since comparing with
         * null in SQL is never true.
         */
        @SqlQuery(
            "select count(*) as count from access_traces "
            + "where user_id = :id "
            + "and access_uri = :uri "
            + "and access_status = :status "
            + "and access_context = :context "
            + "and access_source = :source "
            + "and date(access_time) between :begin and :end"
        )
    	int countAcessTraces(
		    @Bind("id") String userIdentity,
		    @Bind("uri") String accessUri,
            @Bind("status") String accessStatus,
            @Bind("context") String accessContext, 
            @Bind("source") String accessSource,
	        @Bind("begin") Date fromDate, 
            @Bind("end") Date toDate
        );
        
        /**
         * Single-day form of the full filter: every trace on that calendar day matches, whatever
         * its time.
         */
        @SqlQuery(
            "select count(*) as count from access_traces "
            + "where user_id = :id "
            + "and access_uri = :uri "
            + "and access_status = :status "
            + "and access_context = :context "
            + "and access_source = :source "
            + "and date(access_time) = :date"
        )
    	int countAcessTraces(
		    @Bind("id") String userIdentity, 
		    @Bind("uri") String accessUri,
            @Bind("status") String accessStatus,
            @Bind("context") String accessContext, 
            @Bind("source") String accessSource,
	        @Bind("date") Date accessDate
        );
        
        /**
         * Same as the full range count without the context and source filters; the DAO picks an
         * overload by the Java argument types.
         */
        @SqlQuery(
            "select count(*) as count from access_traces "
            + "where user_id = :id "
            + "and access_uri = :uri "
            + "and access_status = :status "
            + "and date(access_time) between :begin and :end"
        )
    	int countAcessTraces(
		    @Bind("id") String userIdentity,
		    @Bind("uri") String accessUri,
            @Bind("status") String accessStatus,
	        @Bind("begin") Date fromDate, 
            @Bind("end") Date toDate
        );
        
        /**
         * Narrowest count: user, URI and status on one calendar day.
         */
        @SqlQuery(
            "select count(*) as count from access_traces "
            + "where user_id = :id "
            + "and access_uri = :uri "
            + "and access_status = :status "
            + "and date(access_time) = :date"
        )
    	int countAcessTraces(
		    @Bind("id") String userIdentity, 
		    @Bind("uri") String accessUri,
            @Bind("status") String accessStatus,
	        @Bind("date") Date accessDate
        );
    }
}
