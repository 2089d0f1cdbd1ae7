package it.garlevan.app.queuemetrics._tpf_staging;

import it.garlevan.tpf.Str;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;

/**
 * Relays an error to the vendor's error server on a thread of its own, so the caller never
 * waits for it nor sees it fail. The server's address is the JVM flag qm.errorTrackerUrl.
 */
public abstract class ErrorTrackerThread extends Thread {

	public static class ErrorMessage {
		public final String error;

		public ErrorMessage(String error) {
			this.error = error;
		}
	}

	private String error;

	public abstract String application();

	public abstract String version();

	public abstract Logger logger();

	public abstract String licensee();

	/**
	 * The text to relay for this error, or null to drop it.
	 */
	public String errorValve(ErrorMessage msg) {
		return msg.error;
	}

	/**
	 * Relays the error in the background unless the valve drops it.
	 */
	public void notify(String error) {
		try {
			this.error = errorValve(new ErrorMessage(error));
			if ( this.error != null ) {
				start();
			}
		} catch ( Throwable t ) {
			logger().error("Cannot relay error", t);
		}
	}

	@Override
	public void run() {
		String url = System.getProperty("qm.errorTrackerUrl", "https://licence.vendor.example/licence/notify-error/");
		try {
			byte[] body = Str.str(
					"D_A=", Str.urlencode(application()),
					"&D_V=", Str.urlencode(version()),
					"&D_L=", Str.urlencode(licensee()),
					"&D_E=", Str.urlencode(error)
					).getBytes(StandardCharsets.UTF_8);
			HttpURLConnection hUC = (HttpURLConnection) new URL(url).openConnection();
			hUC.setRequestMethod("POST");
			hUC.setDoOutput(true);
			hUC.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try ( OutputStream os = hUC.getOutputStream() ) {
				os.write(body);
			}
			logger().info("Error relayed to {}: HTTP {}", url, hUC.getResponseCode());
			hUC.disconnect();
		} catch ( Throwable t ) {
			logger().error("Cannot relay error to " + url, t);
		}
	}
}
