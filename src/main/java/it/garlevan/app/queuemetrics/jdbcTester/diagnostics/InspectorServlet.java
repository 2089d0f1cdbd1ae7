/*
 * Serves the inspector page: it copies the four form fields from the request into the session's
 * LContext, runs inspectorSearch on a new JDBC connection, then builds the page from the echoed
 * form and the values the search left in the context. The context and decoder are created together
 * on a session's first request and kept under TPF_CONTESTO and TPF_DECODER, so values persist
 * between requests. A failure to connect or search becomes a ServletException.
 */
package it.garlevan.app.queuemetrics.jdbcTester.diagnostics;

import it.garlevan.tpf.Str;
import it.garlevan.tpf.common.containers.LContext;
import it.garlevan.tpf.common.containers.LDecoder;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The queue_log inspector page: runs inspectorSearch over MariaDB the way the framework runs a
 * processor, and shows its form and results. The database is set by the JVM flags qm.jdbcUrl,
 * qm.jdbcUser and qm.jdbcPassword.
 */
public class InspectorServlet extends HttpServlet {

	/**
	 * Each pair is the request parameter and context key, then the label shown beside its input.
	 */
	static final String[][] FIELDS = {
			{ "DBTEST_qry_part", "Partition" },
			{ "DBTEST_qry_mode", "Mode (S splits call events from the others)" },
			{ "DBTEST_qry_query", "Search" },
			{ "DBTEST_qry_period_days", "Days back" } };

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		HttpSession session = req.getSession();
		if ( session.getAttribute("TPF_CONTESTO") == null ) {
			session.setAttribute("TPF_CONTESTO", new LContext());
			session.setAttribute("TPF_DECODER", new LDecoder());
		}
		LContext ctx = (LContext) session.getAttribute("TPF_CONTESTO");
		for ( String[] field: FIELDS ) {
			String value = req.getParameter(field[0]);
			// An absent parameter is stored as "", so no value from an earlier request lingers in
			// the context.
			ctx.putS(field[0], value == null ? "" : value);
		}

		// try-with-resources closes the connection whether the search succeeds or throws.
		try ( Connection connection = DriverManager.getConnection(
				System.getProperty("qm.jdbcUrl", "jdbc:mariadb://127.0.0.1:3306/test"),
				System.getProperty("qm.jdbcUser", "root"),
				System.getProperty("qm.jdbcPassword", "")) ) {
			new inspectorSearch().doRun(req, getServletContext(), connection);
		} catch ( Exception e ) {
			// The tests expect this to reach the client as HTTP 500.
			throw new ServletException(e);
		}

		String webjars = req.getContextPath() + "/webjars/";
		StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html><head><title>queue_log inspector</title>\n")
				.append("<script src=\"").append(webjars).append("jquery/1.11.1/jquery.min.js\"></script>\n")
				.append("<script src=\"").append(webjars).append("flot/0.8.3/jquery.flot.min.js\"></script>\n")
				.append("</head><body>\n<form method=\"get\">\n");
		for ( String[] field: FIELDS ) {
			// Values are HTML-encoded because they echo user input into attribute values.
			page.append("<label>").append(field[1]).append(" <input name=\"").append(field[0])
				.append("\" value=\"").append(Str.htmlEncode(ctx.getS(field[0]))).append("\"></label>\n");
		}
		// The result fragments are appended unencoded, as markup the search produced.
		page.append("<input type=\"submit\" value=\"Search\"></form>\n")
			.append(ctx.getS("DBTEST_qry_general"))
			.append(ctx.getS("DBTEST_qry_img"))
			.append(ctx.getS("DBTEST_qry_A"))
			.append(ctx.getS("DBTEST_qry_B"))
			.append("<p>").append(ctx.getI("DBTEST_qry_time")).append(" ms</p>\n</body></html>\n");
		resp.setContentType("text/html;charset=UTF-8");
		resp.getWriter().write(page.toString());
	}
}
