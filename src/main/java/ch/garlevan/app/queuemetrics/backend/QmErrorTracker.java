/*
 * Relays service errors to the error-tracking base thread, tagging each report with a licensee
 * string taken from the configuration context. The Throwable overload of notifyError stringifies
 * and logs the exception, then hands the text to the String overload. That overload builds a new
 * tracker for each report and sets its licensee before calling notify. errorValve drops any
 * message whose error text mentions UserException and passes the rest to the base valve.
 * licenseeCode is shared by notifyError and the URL builders, so the qm.client instance prefix
 * shows up in both.
 */
package ch.garlevan.app.queuemetrics.backend;

import ch.garlevan.app.queuemetrics.JvmProps;

import it.garlevan.app.queuemetrics._tpf_staging.ErrorTrackerThread;
import it.garlevan.tpf.Str;
import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.LContext;
import it.garlevan.tpf.common.containers.LDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QmErrorTracker extends ErrorTrackerThread {

	private static final Logger logger = LoggerFactory.getLogger(QmErrorTracker.class);
	
	private String licensee;
	
	public QmErrorTracker() {
		licensee = "?";
	}
	
	@Override
	public String application() {
		return "QueueMetrics/Svc";
	}

	@Override
	public String version() {
		return Str.str("26.01.1", " ", "29 - 2026.02.26-14:40 - b35a04fa2cf@bug7633");
	}

	@Override
	public Logger logger() {
		return logger;
	}

	@Override
	public String licensee() {
		return licensee;
	}

	@Override
	public String errorValve(ErrorMessage msg) {
		// Is this an expected exception?
		if ( msg.error.contains("UserException")) {
			return null;
		}
		return super.errorValve(msg);
	}
	
	
	public static void notifyError(Throwable throwable, LContext oC) {
		
		notifyError(throwable, "", oC);

	}
	
	
	public static void notifyError(Throwable throwable, String context, LContext oCfg) {
		
		// Stringify the error
		String strError = U.stringifyException(throwable);
		
		if ( Str.isEmpty(context )) {
			logger.error("Error raised in svc - will relay.", throwable);
		} else {
			logger.error("Error raised in svc for '{}' - will relay.", context, throwable);
		}
		
		// Call the notifier
		notifyError(strError, oCfg);
		
	}
	
	
	public static void notifyError(String strError, LContext oCfg) {
		
		String licensee =  oCfg.getS("SYS_LIC_user");
		// The licensee becomes code/keys/scad, read from SYS_LIC_keys and SYS_LIC_scad; for
		// example user "u1" with qm.client set to "east" gives "east@u1/<keys>/<scad>".
		String sLicensee = Str.str(
				licenseeCode(licensee), 
				"/", 
				oCfg.getS("SYS_LIC_keys"),
				"/",
				oCfg.getS("SYS_LIC_scad")
				);
		
		// A fresh tracker is made for each report, so the licensee field is never shared between
		// concurrent notifications.
		QmErrorTracker errorTracker = new QmErrorTracker();
		errorTracker.licensee = sLicensee;
		
		errorTracker.notify(strError);
		
	}
	
	
	
	
	private static String licenseeCode(String licensee) {
		
		String instance = JvmProps.qmlInstanceName();
		
		if ( licensee.isEmpty()) {
			logger.error("Licensee must be present in oC - cannot notify correctly the error to server");
			// An empty licensee falls back to "?", the same placeholder the constructor uses.
			licensee = "?";
		}
		
		if ( Str.notEmpty( instance)) {
			licensee = Str.str( instance, "@", licensee);
		}

		return licensee;
		
	}

	/**
	 * The licensee goes through licenseeCode, so the instance prefix applies here too, and every
	 * parameter value is URL-encoded before it is appended.
	 */
	public static String urlErrorNotification( String licensee , String plexist , String error ) {
		return Str.str(
				"https://licence.vendor.example/licence/notify-error/",
				"?D_A=", Str.urlencode("QueueMetrics"),
				"&D_V=",Str.urlencode("26.01.1"),
				"&D_L=",Str.urlencode(licenseeCode(licensee)),
				"&D_P=",Str.urlencode(plexist),
				"&D_E=",Str.urlencode(error)
				);
	}
	
	
	public static String jspErrorNotification(LContext oC, String error) {
		
		// With no context there is no licensee to report, so an empty string is returned instead
		// of a URL.
		if ( oC == null ) return "";

		String plex = oC.getS("SYS_LIC_plex");
		return urlErrorNotification( oC.getS("SYS_LIC_user"), plex, error );
	}
	
	
	public static String errorAsMessage( LDecoder decoder, String msg, Exception e ) {
		
		String error = e.getMessage();
		if ( error == null ) error = e.toString();
		
		// A leading '#' marks the message as a decoder key: the text from position 1 on is
		// translated, so "#err.x" becomes decoder.k("err.x").
		if ( error.startsWith("#")) {
			error = decoder.k(Str.sub(error, 1, 9999));
		}
		
		// Translate the error by prepending it with the message
		return decoder.k(msg)+": " + error;
	}
	
	
}
