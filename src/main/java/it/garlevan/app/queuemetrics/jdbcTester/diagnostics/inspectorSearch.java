/*
 * Searches the queue_log table for one partition and turns the results into HTML fragments stored
 * in the session's LContext. doRun reads the search parameters from the context. It clears the
 * output keys when no partition is chosen and otherwise calls computeTables, then records the
 * elapsed milliseconds. computeTables runs one or two row queries depending on the mode, plus a
 * per-partition summary and a recent-activity count, then renders each one and writes it under a
 * DBTEST_qry_* key. ltUpper and ltLower are instance fields that carry query results into
 * rendering, and only mode "S" assigns ltLower.
 */
package it.garlevan.app.queuemetrics.jdbcTester.diagnostics;

import it.garlevan.app.queuemetrics.FA;
import it.garlevan.app.queuemetrics.html.FlotSimpleLines;
import it.garlevan.app.queuemetrics.smartTableDecorators.timestampUnixDecor;
import it.garlevan.tpf.SQL;
import it.garlevan.tpf.Str;
import it.garlevan.tpf.common.containers.LContext;
import it.garlevan.tpf.common.containers.LDecoder;
import it.garlevan.tpf.common.containers.LTable;
import it.garlevan.tpf.common.exceptions.OptiLockException;
import it.garlevan.tpf.common.exceptions.TechException;
import it.garlevan.tpf.common.exceptions.UserException;
import it.garlevan.tpf.common.interfaces.TpfProcessorInterface;
import it.garlevan.tpf.presentation.html.SmartTable;
import it.garlevan.tpf.presentation.html.st.Cell;
import it.garlevan.tpf.presentation.html.st.DataColumn;

import java.sql.Connection;
import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class inspectorSearch implements TpfProcessorInterface {

    private final Logger logger = LoggerFactory.getLogger(inspectorSearch.class);

    LTable ltUpper = new LTable();
    LTable ltLower = new LTable();

    /**
     * The column order fixes the indices used by renderQlogTable: 0 is time_id, 1 is call_id, and
     * so on up to 9 for data5.
     */
    final String fields = "time_id, call_id, queue, agent, verb, data1, data2, data3, data4, data5";
    /**
     * Already-quoted literals spliced into IN and NOT IN clauses, so mode "S" can split call
     * events from all other rows.
     */
    final String callVerbs = "'enterqueue', 'agentattempt', 'ringnoanswer',"
            + "'connect', 'completeagent', 'completecaller',"
            + "'transfer', 'exitwithkey', 'exitwithtimeout',"
            + "'exitempty', 'syscompat', 'abandon', 'agentdump',"
            + "'callstatus', 'calloutbound', 'info'";

    @Override
    public void doRun(HttpServletRequest req, ServletContext sctx, Connection connection) throws UserException, OptiLockException, TechException {

        final HttpSession session = req.getSession();

        LContext contesto = (LContext) session.getAttribute("TPF_CONTESTO");
        LDecoder decoder = (LDecoder) session.getAttribute("TPF_DECODER");

        final String mode = contesto.getS("DBTEST_qry_mode");
        final String query = contesto.getS("DBTEST_qry_query");
        final String partition = contesto.getS("DBTEST_qry_part");
        // Lookback window in days, turned into a negative interval in computeTables.
        final int days = contesto.getI("DBTEST_qry_period_days");

        logger.info("Inspector partition: {} - mode: {} - query: '{}' - lookback {} days",
                partition, mode, query, days);

        long start = System.currentTimeMillis();
        // Any failure while building the tables is logged and passed on, so the page reports it
        // instead of the results of an earlier search.
        try{
        // Without a partition, all four output strings are blanked so the page shows no stale
        // tables or chart.
        if (Str.isEmpty(partition)) {
            contesto.putS("DBTEST_qry_general", "");
            contesto.putS("DBTEST_qry_A", "");
            contesto.putS("DBTEST_qry_B", "");
            contesto.putS("DBTEST_qry_img", "");
        } else {
            computeTables(partition, mode, query, days, contesto, decoder, connection);
        }
        } catch(Exception e) {
           logger.error("Exception raised running inspector", e);
           throw new TechException(e);
        }
        // Only reached when no exception was thrown, so a failed run leaves the previous timing in
        // place.
        contesto.putI("DBTEST_qry_time", (int) (System.currentTimeMillis() - start));
    }

    public void computeTables(String partition, String mode, String query, final int lookbackDays, LContext ctx, LDecoder ldc, Connection connection) throws TechException {
        // Newest first; unique_row_count breaks ties between rows sharing the same second.
        final String order_by = " ORDER BY time_id DESC, unique_row_count DESC  ";
        // The lookback is negated for date_add, so with 7 days the filter becomes time_id >=
        // unix_timestamp of now minus 7 days.
        final String whereA = " `partition` = " + SQL.qq(partition)
                + " AND time_id >= unix_timestamp( date_add(now(), interval " + (-1 * lookbackDays) + " day)) ";
        String filterQuery = getFilterQuery(query);
        // Mode "S" produces two tables of up to 50 rows each, call verbs and everything else. Any
        // other mode produces one mixed table of up to 100 rows.
        if (mode.equalsIgnoreCase("S")) {
            final String q_upper = "SELECT " + fields
                    + " FROM queue_log "
                    + " WHERE " + whereA
                    + "   AND verb IN ( " + callVerbs + ") "
                    + filterQuery
                    + order_by
                    + " LIMIT 0,50";
            final String q_lower = "SELECT " + fields
                    + " FROM queue_log "
                    + " WHERE " + whereA
                    + "   AND verb NOT IN ( " + callVerbs + ") "
                    + filterQuery
                    + order_by
                    + " LIMIT 0,50";

            ltUpper = SQL.selectLt(connection, q_upper);
            ltLower = SQL.selectLt(connection, q_lower);
        } else {
            final String q_upper = "SELECT " + fields
                    + " FROM queue_log "
                    + " WHERE " + whereA
                    + filterQuery
                    + order_by
                    + " LIMIT 0,100";

            logger.info("SQL generated: {}", q_upper);

            ltUpper = SQL.selectLt(connection, q_upper);
        }

        String imageUrl = recentActivity(connection, partition);

        // The summary spans every partition and ignores the lookback. deltaHumans is an empty
        // placeholder in column 3, filled in below.
        LTable part = SQL.selectLt(connection,
                "SELECT `partition`, COUNT( * ) as N, "
                + "   max(time_id) as maxtst , '' as deltaHumans "
                + "  FROM queue_log "
                + " GROUP BY `partition` "
                + " ORDER BY `partition` ");

        int serverNow = nowAsServerTimestamp();
        for (int i = 0; i < part.numRows(); i++) {
            // Column 2 holds maxtst, so a newest row from 90 seconds ago passes 90 seconds to FA
            // for the readable text in column 3.
            part.putS(i, 3, FA.timeToUnderstandableDifference(serverNow - part.getI(i, 2)));
        }

        String q_part = renderPartitionTable(part, ldc);
        String q_upperR = renderQlogTable("a", ltUpper, ldc);

        ctx.putS("DBTEST_qry_general", q_part);
        ctx.putS("DBTEST_qry_A", q_upperR);
        // Table B becomes an empty string when ltLower has no rows, for example outside mode "S"
        // on a fresh instance.
        ctx.putS("DBTEST_qry_B", renderQlogTableOrEmpty("b", ltLower, ldc));
        ctx.putS("DBTEST_qry_img", imageUrl);
    }

    private static String getFilterQuery(String query) {
        String filterQuery = "";
        if (Str.notEmpty(query)) {
            // The search text is escaped and wrapped in '%...%', so it matches as a substring of
            // any of the ten columns, including time_id.
            String queryAsLiteral = SQL.quoteString(query);
            filterQuery = "  AND ("
                    + "  call_id LIKE '%" + queryAsLiteral + "%' OR "
                    + "  queue   LIKE '%" + queryAsLiteral + "%' OR "
                    + "  agent   LIKE '%" + queryAsLiteral + "%' OR "
                    + "  verb    LIKE '%" + queryAsLiteral + "%' OR "
                    + "  time_id LIKE '%" + queryAsLiteral + "%' OR "
                    + "  data1   LIKE '%" + queryAsLiteral + "%' OR "
                    + "  data2   LIKE '%" + queryAsLiteral + "%' OR "
                    + "  data3   LIKE '%" + queryAsLiteral + "%' OR "
                    + "  data4   LIKE '%" + queryAsLiteral + "%' OR "
                    + "  data5   LIKE '%" + queryAsLiteral + "%' "
                    + ")  ";
        }
        return filterQuery;
    }

    public String recentActivity(Connection conn, String partition) throws TechException {
        final long now = new Date().getTime() / 1000;
        // The chart covers 20 buckets of 150 seconds each, which is 3000 seconds or 50 minutes.
        final int window = 20;
        final int deltaTime = 150;
        final long fromTime = now - deltaTime * window;
        // Bucket index of the window start. With now = 1,000,000, fromTime = 997,000 and fromVal =
        // 6646, so the loop below fills buckets 6646 to 6665.
        final long fromVal = (fromTime / deltaTime);
        // row counts per time bucket of deltaTime seconds
        final String util = "SELECT (time_id DIV "+deltaTime+"), count(*) as C "
                + " FROM queue_log "
                + " WHERE `partition`='" + SQL.quoteString(partition) + "' "
                + "   AND time_id >=  " + fromTime + ""
                + " GROUP BY (time_id DIV "+deltaTime+") "
                + " ORDER BY (time_id DIV "+deltaTime+") ";
        // Column 0 is the bucket index and column 1 its row count. The bucket holding the current
        // second, 6666 in the example, can also come back from the query.
        LTable rows = SQL.selectLt(conn, util);
        // buckets without rows get a zero count
        for (long i = fromVal; i < fromVal + window; i++) {
            // Lookup is by the bucket index as text, so only indices absent from the query result
            // get a zero row.
            if (rows.find(0, "" + i) < 0) {
                int j = rows.numRows();
                rows.putS(j, 0, "" + i);
                rows.putI(j, 1, 0);
            }
        }
        // Zero rows were appended at the end, so sorting by bucket index restores time order
        // before plotting.
        rows.sortByInt(0);
        int totN = 0;
        // The plot is a single row: column 0 holds the partition as its label, and columns 1..n
        // hold the bucket counts in time order.
        LTable plot = new LTable();
        plot.putS(0, 0, partition);
        for (int i = 0; i < rows.numRows(); i++) {
            int val = rows.getI(i, 1);
            plot.putI(0, i + 1, val);
            totN += val;
        }
        // A window with no rows at all yields an empty string instead of a flat chart.
        if (totN > 0) {
            FlotSimpleLines fl = new FlotSimpleLines();
            fl.setSize(300, 120);
            fl.setDataTable(plot, 0, 1, 0);

            return fl.getHtml();
        }
        return "";
    }

    private int nowAsServerTimestamp() {
        // Seconds since the epoch, matching the unit of time_id and maxtst.
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Lets the caller omit the second table entirely instead of rendering an empty grid.
     */
    public String renderQlogTableOrEmpty(String uid, LTable lt, LDecoder dec) {
        if (lt.numRows() == 0) {
            return "";
        } else {
            return renderQlogTable(uid, lt, dec);
        }
    }

    public String renderQlogTable(String uid, LTable lt, LDecoder dec) {
        SmartTable t = new SmartTable(uid, lt);
        t.setDecoder(dec);
        // Column 0 is shown twice, once formatted by timestampUnixDecor as a date and once as the
        // raw Unix timestamp.
        t.addColumn("When", 0, "100", new timestampUnixDecor());
        t.addColumn("Tst", 0, "50");
        t.addColumn("Uid", 1, "50");
        t.addColumn("Q", 2, "50");
        t.addColumn("Agent", 3, "50");
        t.addColumn("Verb", 4, "50");
        t.addColumn("#1", 5, "50");
        t.addColumn("#2", 6, "50");
        t.addColumn("#3", 7, "50");
        t.addColumn("#4", 8, "50");
        t.addColumn("#5", 9, "50");
        String cls = "inspector-table qm-table Q-table L-width-100 qm-table-withborder";
        t.withTableClass(cls);
        return t.render();
    }

    public String renderPartitionTable(LTable lt, LDecoder dec) {
        // Three column styles: right-aligned numbers, right-aligned text for the time delta, and
        // left-aligned text for names.
        DataColumn number = DataColumn.as(Cell.Contents.NUMBER).align(Cell.Alignment.RIGHT);
        DataColumn hours = DataColumn.as(Cell.Contents.TEXT).align(Cell.Alignment.RIGHT);
        DataColumn text = DataColumn.as(Cell.Contents.TEXT).align(Cell.Alignment.LEFT);
        SmartTable t = new SmartTable("part", lt);
        t.setDecoder(dec);
        t.withCol("0", "Partition", 0, "50", text, null);
        t.withCol("1", "N. Records", 1, "50", number, null);
        // Shows column 3, the readable delta, and skips the raw maxtst in column 2.
        t.withCol("2", "Time delta", 3, "50", hours, null);
        String cls = "qm-table Q-table L-width-100 qm-table-withborder";
        t.withTableClass(cls);
        return t.render();
    }

}
