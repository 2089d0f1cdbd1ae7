/*
 * Servlet context listener that starts a supervisor task on the messaging console when the web
 * application starts and stops it when the application ends. The constructor registers the current
 * thread under "QM/QmTracker" and keeps that PID as the inbox for replies. On start, a
 * WatchdogThread bound to the servlet context is registered as "QM/SUPERVISOR", and one reply is
 * awaited and logged. On shutdown, stopThread sends MsgPleaseStop to that name and polls the inbox
 * until the process reports it has ended, the message cannot be delivered, or the deadline runs
 * out. currentState lists every console queue for diagnostics.
 */
package ch.garlevan.app.queuemetrics.backend;

import ch.garlevan.app.queuemetrics.backend.sbread.BaseTask;
import ch.garlevan.app.queuemetrics.backend.threads.WatchdogThread;
import ch.garlevan.oss.slicedbread.MessagingConsole;
import ch.garlevan.oss.slicedbread.SbTools;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.containers.QueueInfo;
import ch.garlevan.oss.slicedbread.messages.Msg;
import ch.garlevan.oss.slicedbread.messages.common.MsgPleaseStop;
import ch.garlevan.oss.slicedbread.messages.common.MsgProcessEnded;
import ch.garlevan.oss.slicedbread.messages.error.MsgErrUndeliverable;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QmTracker implements ServletContextListener {

	static Logger logger = LoggerFactory.getLogger(QmTracker.class);

	final MessagingConsole console;
	final PID qmTracker;
	
	
	public QmTracker() {
		console = MessagingConsole.getConsole();
		qmTracker = console.registerExistingThread("QM/QmTracker");
	}	
	
	
	
    public void contextInitialized(ServletContextEvent servletContextEvent) {
    	// A null event skips initialisation entirely; customInit can still be called directly with
    	// a context.
    	if ( servletContextEvent != null ) {
    		ServletContext servletContext = servletContextEvent.getServletContext();
    		logger.error("Initializing ContextPath: " + servletContext.getContextPath());
    		customInit(servletContext);
    	}
    }

    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        customDispose();
    }	

	
    
    
    
    public void customInit(ServletContext context) {
    	logger.error("QueueMetrics 26.01.1-29 - 2026.02.26-14:40 - b35a04fa2cf@bug7633 starting up.");
        	startWatchdog(context);
    }
    
    
    
    public void customDispose() {
    	logger.error("QueueMetrics 26.01.1-29 - 2026.02.26-14:40 - b35a04fa2cf@bug7633 shutting down.");
    	stopWatchdog();
    }	
    
    
    
    
    public void startWatchdog(ServletContext context) {
    	BaseTask task = new WatchdogThread();
    	task.setApplication(context);
    	console.register(qmTracker, "QM/SUPERVISOR", task );
    	
    	try {
	    	// Waits with a timeout of 5000 for a single message and only logs it; a null result is
	    	// ignored, and any failure is logged rather than thrown, so startup goes on.
	    	Msg msg = console.receive(qmTracker, 5000);
	    	if ( msg != null ) {
	    		logger.warn(msg.toString());
	    	}
        } catch ( Throwable t ) {
        	 logger.error("Cannot start Watchdog",t);        	 
        }    	
    	
    }
    
    public void stopWatchdog() {
    	try {
            stopThread(qmTracker,"QM/SUPERVISOR", 3000 ); 
        } catch ( Throwable t ) {
        	 logger.error("Cannot stop Watchdog", t);
        }    	
    }
    
    
    public static boolean doStopThread(final PID myself, final String threadToStop, long deadline) {
    	
    	final MessagingConsole console = MessagingConsole.getConsole();
    	// No thread registered under that name counts as already stopped, so the method returns
    	// true without sending anything.
    	final PID watchDog = console.registerExistingThreadByName(threadToStop);
    	
    	if ( watchDog == null ) {
    		return true;
    	} else {
    		MsgPleaseStop msgStop = MsgPleaseStop.build(myself, watchDog);
    		console.send(msgStop);
    		
        	// sync calls stopIfTrue repeatedly until it returns true or the deadline passes, and
        	// each call waits 50 for one message.
        	SbTools.BlockUntil synchronizer = new SbTools.BlockUntil() {
				public boolean stopIfTrue() {
					try {
						Msg response = console.receive(myself, 50);
						logger.error("When stopping " + threadToStop + " received msg: " + response);
						if ( response instanceof MsgProcessEnded ) {
							// This is because in a perfect world we have to track the source of the ended request
							// here we just assume:
							// - that we have just one onvocation per time
							// - that a PROCESS_ENDED is generated only for this onvocation
							// - that the only msg in the queue is a process ended from the one we are invoking
							return true;
						} else if  (response instanceof MsgErrUndeliverable ) {
							// The target of our request is not there anymore
							return true ;
						} else {
							// We expect that ONLY a ProcessEnded comes back:
							// we ignore everything else
						}
					} catch ( Throwable t ) {
						// Any failure while receiving ends the wait as though the thread had
						// stopped.
						return true;
					}
					// Any other message has already been taken from the inbox by receive, so it is
					// dropped and polling goes on.
					return false;
				}
			};
			
    		return synchronizer.sync(deadline);
    	}
    }
    
    
    
    
    
    
    /**
     * Adds timing logs around doStopThread; if it throws, the error is logged and false is
     * returned.
     */
    public static boolean stopThread(PID myself, String threadToStop, long deadline) {
    	
    	boolean ok = false;
    	
    	logger.error("Thread " + threadToStop + " being stopped.");
		try {
			long t0 = System.currentTimeMillis();
	    	ok = doStopThread(myself,threadToStop,deadline);
			long t1 = System.currentTimeMillis();
			
			logger.error("Thread " + threadToStop + " stopped in " + (t1-t0) + "ms");
		} catch ( Throwable t ) {
			logger.error("After stopthread" , t);
		}
    	return ok;
    } 
	
    
    
    
    public static List<String> currentState() {
    	ArrayList<String> lst = new ArrayList<String>();
    	
    	for ( QueueInfo q : MessagingConsole.getConsole().list()) {
    		lst.add(q.toString());
    	}
    	
    	return lst;
    }
    
}
