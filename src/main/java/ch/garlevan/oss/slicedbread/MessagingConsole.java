package ch.garlevan.oss.slicedbread;

import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.containers.QueueInfo;
import ch.garlevan.oss.slicedbread.messages.Msg;
import ch.garlevan.oss.slicedbread.messages.common.MsgProcessEnded;
import ch.garlevan.oss.slicedbread.messages.error.MsgErrUndeliverable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The in-process message console: each registered PID has a queue of its own.
 */
public class MessagingConsole {

	private static final MessagingConsole console = new MessagingConsole();

	private final AtomicInteger lastId = new AtomicInteger();
	private final Map<PID, BlockingQueue<Msg>> queues = new ConcurrentHashMap<>();

	public static MessagingConsole getConsole() {
		return console;
	}

	/**
	 * Gives the calling thread a PID with a message queue of its own.
	 */
	public PID registerExistingThread(String name) {
		PID pid = new PID(lastId.incrementAndGet(), name);
		queues.put(pid, new LinkedBlockingQueue<>());
		return pid;
	}

	/**
	 * The PID last registered under that name, or null.
	 */
	public PID registerExistingThreadByName(String name) {
		PID found = null;
		for ( PID pid: queues.keySet() ) {
			if ( pid.name.equals(name) && (found == null || pid.id > found.id) ) found = pid;
		}
		return found;
	}

	/**
	 * Registers the task and runs it on a new thread; when it ends, it is unregistered and its
	 * parent gets a MsgProcessEnded.
	 */
	public PID register(PID parentPid, String name, SbTask task) {
		PID pid = registerExistingThread(name);
		task.myPid = pid;
		new Thread(() -> {
			try {
				task.run();
			} finally {
				queues.remove(pid);
				send(new MsgProcessEnded(pid, parentPid));
			}
		}, name).start();
		return pid;
	}

	/**
	 * Queues the message for its destination; when that is gone, the sender gets a
	 * MsgErrUndeliverable.
	 */
	public void send(Msg msg) {
		BlockingQueue<Msg> queue = queues.get(msg.to);
		if ( queue != null ) {
			queue.add(msg);
		} else if ( !(msg instanceof MsgErrUndeliverable) && queues.containsKey(msg.from) ) {
			send(new MsgErrUndeliverable(msg.to, msg.from));
		}
	}

	/**
	 * The next message for pid, or null when none comes within timeoutMs.
	 */
	public Msg receive(PID pid, long timeoutMs) throws InterruptedException {
		return queues.get(pid).poll(timeoutMs, TimeUnit.MILLISECONDS);
	}

	public List<QueueInfo> list() {
		List<QueueInfo> lst = new ArrayList<>();
		for ( Map.Entry<PID, BlockingQueue<Msg>> e: queues.entrySet() ) {
			lst.add(new QueueInfo(e.getKey(), e.getValue().size()));
		}
		return lst;
	}
}
