/*
 * Records and counts access traces through a JDBI DBI built from the supplied DataSource. Each
 * method opens its own Handle in try-with-resources, attaches AccessTraceDBI.DAO, runs one
 * statement and closes the handle on exit. Only the insert runs inside an explicit transaction.
 * The count methods convert LocalDate with DateTimes.toSQLDate and choose a DAO overload by their
 * arguments: with or without context and source filters, over one day or over an inclusive range
 * of days.
 */
package com.ellator.enso.service.trace;

import com.ellator.enso.service.trace.dbi.AccessTraceDBI;
import com.ellator.enso.util.DateTimes;

import java.time.LocalDate;

import javax.sql.DataSource;

import org.skife.jdbi.v2.DBI;
import org.skife.jdbi.v2.Handle;

public class TraceManagement
{
    /**
     * Shared by every method; no connection is held between calls, because each call opens and
     * closes its own handle.
     */
    private final DBI database;
    
    public TraceManagement(DataSource dataSource)
    {
        database = new DBI(dataSource);
    }
    
    public void createAccessTrace(String userIdentity, String userAddress, String userAgent, String accessUri, String accessContext, String accessStatus, String accessSource)
    {
        try (Handle handle = database.open())
        {
            // The insert runs between begin and commit, so if the insert throws, commit is never
            // reached.
            handle.begin();
            
            AccessTraceDBI.DAO dao = handle.attach(AccessTraceDBI.DAO.class);
    		dao.insertAccessTrace(userIdentity, userAddress, userAgent, accessUri, accessContext, accessStatus, accessSource);
            
            handle.commit();
        }
    }
    
    /**
     * Counts one calendar day's rows matching user, URI and status, whatever their context or
     * source; the query compares date(access_time), so the time of day is ignored.
     */
    public int getDailyAccessTraceCount(String userIdentity, String accessUri, String accessStatus, LocalDate accessDate)
    {
        try (Handle handle = database.open())
        {
            AccessTraceDBI.DAO dao = handle.attach(AccessTraceDBI.DAO.class);
    		return dao.countAcessTraces(userIdentity, accessUri, accessStatus, DateTimes.toSQLDate(accessDate));            
        }
    }
    
    public int getDailyAccessTraceCount(String userIdentity, String accessUri, String accessStatus, String accessContext, String accessSource, LocalDate accessDate)
    {
        try (Handle handle = database.open())
        {
            AccessTraceDBI.DAO dao = handle.attach(AccessTraceDBI.DAO.class);
    		return dao.countAcessTraces(userIdentity, accessUri, accessStatus, accessContext, accessSource, DateTimes.toSQLDate(accessDate));            
        }
    }
    
    /**
     * Both ends are included because the query uses between on dates: the 1st to the 3rd of a
     * month covers three days.
     */
    public int getPeriodAccessTraceCount(String userIdentity, String accessUri, String accessStatus, LocalDate fromDate, LocalDate toDate)
    {
        try (Handle handle = database.open())
        {
            AccessTraceDBI.DAO dao = handle.attach(AccessTraceDBI.DAO.class);
    		return dao.countAcessTraces(userIdentity, accessUri, accessStatus, DateTimes.toSQLDate(fromDate), DateTimes.toSQLDate(toDate));            
        }
    }
    
    public int getPeriodAccessTraceCount(String userIdentity, String accessUri, String accessStatus, String accessContext, String accessSource, LocalDate fromDate, LocalDate toDate)
    {
        try (Handle handle = database.open())
        {
            AccessTraceDBI.DAO dao = handle.attach(AccessTraceDBI.DAO.class);
    		return dao.countAcessTraces(userIdentity, accessUri, accessStatus, accessContext, accessSource, DateTimes.toSQLDate(fromDate), DateTimes.toSQLDate(toDate));            
        }
    }
}
