/*
 * Checks that TraceManagement stores an access trace with every field, and that it counts one
 * user's traces for a URI and status on a single day or over a date range, optionally narrowed by
 * context and source. Rows are backdated with SQL after creation so the counts can span several
 * days.
 */
package com.ellator.enso.service.trace;

import static org.junit.Assert.assertEquals;

import com.ellator.enso.DatabaseTest;

import java.time.LocalDate;

import org.junit.Test;

public class TraceManagementTest extends DatabaseTest
{
    /**
     * The reference day for every expected count below.
     */
    private final LocalDate today = LocalDate.now();

    /**
     * Adds a trace, then moves only the newest row back by daysAgo days; ordering by id descending
     * with limit 1 picks the row just created.
     */
    private void trace(TraceManagement traces, String context, String source, int daysAgo)
    {
        traces.createAccessTrace("U1", "10.0.0.1", "agent", "/news", context, "200", source);
        db.execute("update access_traces set access_time = access_time - interval ? day order by id desc limit 1", daysAgo);
    }

    @Test
    public void recordsAccessTrace()
    {
        new TraceManagement(dataSource).createAccessTrace("U1", "10.0.0.1", "agent", "/news", "home", "200", "web");

        assertEquals(1, count("select count(*) from access_traces where user_id = 'U1' and user_addr = '10.0.0.1'"
            + " and user_agent = 'agent' and access_uri = '/news' and access_context = 'home'"
            + " and access_status = '200' and access_source = 'web' and date(access_time) = current_date"));
    }

    @Test
    public void countsDailyTracesWithAndWithoutContextAndSource()
    {
        TraceManagement traces = new TraceManagement(dataSource);
        trace(traces, "home", "web", 0);
        trace(traces, "home", "app", 0);
        trace(traces, "list", "web", 0);
        trace(traces, "home", "web", 1);
        traces.createAccessTrace("U2", "10.0.0.2", "agent", "/news", "home", "200", "web");
        traces.createAccessTrace("U1", "10.0.0.1", "agent", "/news", "home", "404", "web");

        // Three of today's U1 rows for /news have status 200; the day-old row, U2's row and the
        // 404 row are excluded. Adding home and web leaves one row, and one more lies a day
        // earlier.
        assertEquals(3, traces.getDailyAccessTraceCount("U1", "/news", "200", today));
        assertEquals(1, traces.getDailyAccessTraceCount("U1", "/news", "200", "home", "web", today));
        assertEquals(1, traces.getDailyAccessTraceCount("U1", "/news", "200", "home", "web", today.minusDays(1)));
    }

    @Test
    public void countsPeriodTracesWithBothEndsInclusive()
    {
        TraceManagement traces = new TraceManagement(dataSource);
        trace(traces, "home", "web", 0);
        trace(traces, "home", "web", 2);
        trace(traces, "home", "app", 2);
        trace(traces, "home", "web", 3);

        // Both end days count: the three-day-old row falls outside the range, giving 3. Home and
        // web leave the rows from today and two days ago, and starting a day later leaves only
        // today's row.
        assertEquals(3, traces.getPeriodAccessTraceCount("U1", "/news", "200", today.minusDays(2), today));
        assertEquals(2, traces.getPeriodAccessTraceCount("U1", "/news", "200", "home", "web", today.minusDays(2), today));
        assertEquals(1, traces.getPeriodAccessTraceCount("U1", "/news", "200", "home", "web", today.minusDays(1), today));
    }
}
