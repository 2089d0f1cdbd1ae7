package ch.garlevan.app.queuemetrics.platform.playback;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays a call recording: /playback?file=NAME streams NAME from the recordings server, whose base
 * URL is the JVM flag qm.recordingsUrl, honouring the client's Range requests.
 */
public class PlaybackServlet extends HttpServlet {

	private static final Logger logger = LoggerFactory.getLogger(PlaybackServlet.class);

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
		String file = req.getParameter("file");
		HttpRangeStreamerProxy proxy = HttpRangeStreamerProxy
				.build(System.getProperty("qm.recordingsUrl", "http://127.0.0.1:8090/") + file)
				.withFilename(file);
		proxy.stream(req, resp);
		logger.info(proxy.report());
	}
}
