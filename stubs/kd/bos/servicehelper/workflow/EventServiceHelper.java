// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

/** Raises business events; the stand-in records them so that a caller can read them back. */
public class EventServiceHelper {
	private static final List<String[]> RAISED = new ArrayList<>();

	/**
	 * This stub only records the event, so no subscriber runs; the platform passes the event on to
	 * its subscriptions.
	 */
	public static synchronized void triggerEventSubscribe(String eventNumber, String json) {
		RAISED.add(new String[] {eventNumber, json});
	}

	/** Stand-in only: the events raised, each {eventNumber, json}, oldest first. */
	public static synchronized List<String[]> getRaisedEvents() {
		return new ArrayList<>(RAISED);
	}

	/** Stand-in only. */
	public static synchronized void clearRaisedEvents() {
		RAISED.clear();
	}
}
