package ch.garlevan.app.queuemetrics;

import it.garlevan.tpf.U;

/**
 * All of those flags below are meant to be just passed to the JVM in order
 * to alter the behaviour of the application.
 *
 */
public class JvmProps {

	private JvmProps() {
		
	}

	
	/**
	 * Check if team mode has to be enabled.
	 */
	public static boolean isTeamsMode() {
		return U.cint(System.getProperty("qm.teams", "0")) > 0;
	}
	
	
	public static int emailQuota() {
		return U.cint(System.getProperty("qm.emailDailyQuota", "0"));
	}
	
	
	public static boolean qmLiveNolicense() {
		// Only the exact value 1 enables this, unlike qm.teams where any positive value counts, so
		// 2 leaves it off.
		return U.cint(System.getProperty("qm.live.nolicense", "0")) == 1 ? true : false;
	}
	
	public static String qmlInstanceName() {
		return System.getProperty("qm.client", "");
	}
}
