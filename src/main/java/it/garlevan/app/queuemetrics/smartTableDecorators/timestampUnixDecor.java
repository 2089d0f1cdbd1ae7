package it.garlevan.app.queuemetrics.smartTableDecorators;

import it.garlevan.tpf.U;
import it.garlevan.tpf.presentation.html.st.Decorator;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows a Unix timestamp in seconds as a local date and time.
 */
public class timestampUnixDecor implements Decorator {

	@Override
	public String decorate(String value) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(U.cint(value) * 1000L));
	}
}
