/*
 * Tests the running webapp over HTTP. Before the class, it loads the queue_log schema into the
 * local MariaDB test database and inserts five rows under a partition unique to this run. It also
 * serves a random recording from a second Jetty and starts the webapp. Tests parse the inspector's
 * tables or compare streamed bytes. Afterwards, both servers stop and only this run's partition is
 * deleted.
 */
package ch.garlevan.app.queuemetrics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Random;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The inspector page over MariaDB and the playback proxy over a local upstream, over HTTP.
 */
public class WebappTest {

	/**
	 * The timestamp suffix keeps this run's rows apart in a shared table, so cleanup deletes just
	 * them.
	 */
	static final String PARTITION = "t" + System.currentTimeMillis();
	static final byte[] RECORDING = new byte[10000];
	static Server webapp, upstream;

	static Connection db() throws Exception {
		return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test", "root", "");
	}

	@BeforeClass
	public static void start() throws Exception {
		try ( Connection c = db() ) {
			// The script path is relative, so the tests must run from the project root.
			c.createStatement().execute(new String(Files.readAllBytes(Paths.get("src/main/sql/queue_log.sql")), StandardCharsets.UTF_8));
			PreparedStatement insert = c.prepareStatement(
					"INSERT INTO queue_log (`partition`, time_id, call_id, queue, agent, verb) VALUES (?, ?, ?, ?, ?, ?)");
			long now = System.currentTimeMillis() / 1000;
			String[][] rows = {
					{ "call-1", "q1", "NONE", "ENTERQUEUE" },
					{ "call-1", "q1", "Agent/1", "CONNECT" },
					{ "call-2", "q2", "NONE", "ABANDON" },
					{ "NONE", "NONE", "Agent/1", "ADDMEMBER" },
					{ "NONE", "NONE", "Agent/2", "PAUSEALL" } };
			for ( int i = 0; i < rows.length; i++ ) {
				insert.setString(1, PARTITION);
				// Rows are one minute apart: i = 0 is 600 s old and i = 4 is 360 s old, the
				// newest, shown as "6 min".
				insert.setLong(2, now - 600 + i * 60);
				for ( int col = 0; col < 4; col++ ) {
					// The four values fill parameters 3 to 6: call_id, queue, agent and verb.
					insert.setString(col + 3, rows[i][col]);
				}
				insert.executeUpdate();
			}
		}

		new Random(1).nextBytes(RECORDING);
		Path recordings = Files.createTempDirectory("recordings");
		Files.write(recordings.resolve("call-1.wav"), RECORDING);
		upstream = new Server(new InetSocketAddress("127.0.0.1", 0));
		ResourceHandler files = new ResourceHandler();
		files.setResourceBase(recordings.toString());
		upstream.setHandler(files);
		upstream.start();
		// The servlet reads this on each request, so a test can repoint it later.
		System.setProperty("qm.recordingsUrl", TestWebapp.url(upstream) + "/");

		webapp = TestWebapp.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		webapp.stop();
		upstream.stop();
		try ( Connection c = db(); PreparedStatement delete = c.prepareStatement("DELETE FROM queue_log WHERE `partition` = ?") ) {
			delete.setString(1, PARTITION);
			delete.executeUpdate();
		}
	}

	static HttpURLConnection get(String path, String... header) throws Exception {
		HttpURLConnection hUC = (HttpURLConnection) new URL(TestWebapp.url(webapp) + path).openConnection();
		if ( header.length > 0 ) hUC.setRequestProperty(header[0], header[1]);
		return hUC;
	}

	static byte[] body(HttpURLConnection hUC) throws Exception {
		try ( InputStream in = hUC.getInputStream() ) {
			// HttpURLConnection throws here for error statuses, so body is used only on successful
			// responses.
			return in.readAllBytes();
		}
	}

	static String inspector(String partition, String mode, String query) throws Exception {
		// Parameters are not encoded here, so callers pass already-encoded terms such as
		// Agent%2F1.
		return new String(body(get("/inspector?DBTEST_qry_part=" + partition + "&DBTEST_qry_mode=" + mode
				+ "&DBTEST_qry_query=" + query + "&DBTEST_qry_period_days=1")), StandardCharsets.UTF_8);
	}

	/** The rows of the table with that id, or null when the page has no such table. */
	static String[] rows(String page, String id) {
		int at = page.indexOf("<table id=\"" + id + "\"");
		if ( at < 0 ) return null;
		// Splitting on "<tr><td" skips the header row, which begins with <th. Piece 0 is the text
		// before the first data row, so three data rows give four pieces and three results.
		String[] rows = page.substring(at, page.indexOf("</table>", at)).split("<tr><td");
		return Arrays.copyOfRange(rows, 1, rows.length);
	}

	@Test
	public void inspectorSplitsCallEventsFromTheOthers() throws Exception {
		String page = inspector(PARTITION, "S", "");

		String[] a = rows(page, "a");
		// The call rows come newest first: ABANDON at 480 s, CONNECT at 540 s, ENTERQUEUE at 600
		// s.
		assertEquals(3, a.length);
		assertTrue(a[0].contains("ABANDON") && a[1].contains("CONNECT") && a[2].contains("ENTERQUEUE"));
		String[] b = rows(page, "b");
		assertEquals(2, b.length);
		assertTrue(b[0].contains("PAUSEALL") && b[1].contains("ADDMEMBER"));
		// the newest row is 6 minutes old
		assertTrue(page.contains(">" + PARTITION + "</td><td style=\"text-align:right\">5</td><td style=\"text-align:right\">6 min</td>"));
		assertTrue(page.contains("$.plot($(\"#flot"));
		// the chart runs in time order, so its oldest bucket, before the rows, comes first and is empty
		assertTrue(page.contains("data:[[0,0],"));
	}

	@Test
	public void inspectorSearchNarrowsOtherModesShowAllAndNoPartitionShowsNothing() throws Exception {
		String page = inspector(PARTITION, "S", "Agent%2F1");
		// Agent%2F1 decodes to Agent/1, matching CONNECT in a and ADDMEMBER in b.
		assertEquals(1, rows(page, "a").length);
		assertEquals(1, rows(page, "b").length);
		// a quote in the search term is escaped, so the query runs and finds nothing
		assertEquals(0, rows(inspector(PARTITION, "S", "it%27s"), "a").length);

		page = inspector(PARTITION, "A", "");
		// Mode A puts all five rows in a, and no table b is rendered.
		assertEquals(5, rows(page, "a").length);
		assertEquals(null, rows(page, "b"));

		assertFalse(inspector("", "S", "").contains("<table"));
	}

	@Test
	public void inspectorReportsASearchThatFails() throws Exception {
		// a database without the queue_log table
		System.setProperty("qm.jdbcUrl", "jdbc:mariadb://127.0.0.1:3306/information_schema");
		try {
			// The search fails there, and the resulting ServletException is answered with 500.
			assertEquals(500, get("/inspector?DBTEST_qry_part=" + PARTITION + "&DBTEST_qry_mode=S").getResponseCode());
		} finally {
			// Clearing restores the servlet's default URL, the same database db() uses.
			System.clearProperty("qm.jdbcUrl");
		}
	}

	@Test
	public void playbackStreamsTheWholeRecordingOrTheAskedBytes() throws Exception {
		HttpURLConnection whole = get("/playback?file=call-1.wav");
		assertEquals(200, whole.getResponseCode());
		assertArrayEquals(RECORDING, body(whole));

		HttpURLConnection part = get("/playback?file=call-1.wav", "Range", "bytes=100-199");
		assertEquals(206, part.getResponseCode());
		// The range 100-199 is inclusive: 100 bytes, matching copyOfRange(100, 200).
		assertEquals("bytes 100-199/10000", part.getHeaderField("Content-Range"));
		assertEquals("inline; filename=\"call-1.wav\"", part.getHeaderField("Content-Disposition"));
		assertArrayEquals(Arrays.copyOfRange(RECORDING, 100, 200), body(part));
	}

	@Test
	public void playbackOfAMissingRecordingIsTheUpstreams404AndAnUnreachableUpstreamABadGateway() throws Exception {
		assertEquals(404, get("/playback?file=missing.wav").getResponseCode());

		String recordingsUrl = System.getProperty("qm.recordingsUrl");
		int closedPort;
		// Binding port 0 and then closing the socket leaves a port with no listener, so the
		// proxy's connection is refused and it answers 502.
		try ( ServerSocket socket = new ServerSocket(0) ) {
			closedPort = socket.getLocalPort();
		}
		System.setProperty("qm.recordingsUrl", "http://127.0.0.1:" + closedPort + "/");
		try {
			assertEquals(502, get("/playback?file=call-1.wav").getResponseCode());
		} finally {
			// Restored so that later tests still reach the upstream.
			System.setProperty("qm.recordingsUrl", recordingsUrl);
		}
	}
}
