package it.garlevan.app.queuemetrics;

/**
 * Formatting helpers of the application.
 */
public class FA {

	private FA() {

	}

	/**
	 * A short human form of an age in seconds, such as "45 sec", "12 min", "5 h 2 min" or "3 days".
	 */
	public static String timeToUnderstandableDifference(int seconds) {
		if ( seconds < 60 ) return seconds + " sec";
		if ( seconds < 3600 ) return (seconds / 60) + " min";
		if ( seconds < 86400 ) return (seconds / 3600) + " h " + (seconds % 3600 / 60) + " min";
		return (seconds / 86400) + " days";
	}
}
