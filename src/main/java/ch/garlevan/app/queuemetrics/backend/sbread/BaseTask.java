package ch.garlevan.app.queuemetrics.backend.sbread;

import ch.garlevan.oss.slicedbread.SbTask;

import javax.servlet.ServletContext;

/**
 * A task of the back end: it knows the webapp it runs in.
 */
public abstract class BaseTask extends SbTask {

	protected ServletContext application;

	public void setApplication(ServletContext application) {
		this.application = application;
	}
}
