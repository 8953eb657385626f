/*
 * Runs a fixed set of worker threads that share one Vector of HostHandler objects as a work queue.
 * Workers take handlers from the head, call run on them, and put unfinished ones back at the tail,
 * so queued handlers take turns. The Vector's monitor is the only lock: workers wait on it when
 * the queue is empty, and each method here that reads or edits the queue synchronizes on it. The
 * pool-level methods reach handlers in two places to list, count, kill or reconfigure them: queued
 * entries under that lock, and each worker's current handler without it. closePool stops the
 * workers and clears their slots.
 */
package com.meldavex.traceplayer;

import java.io.IOException;
import java.util.Vector;

class ThreadPoolHandler {

	private HostHandlerThread m_ThreadPool[]; // the pool threads.
	private int m_ThreadPoolSize; // number of threads in the pool.
	private Vector m_WorkQueue; // the queue.

	/**
	 * Worker bound to one Java thread. m_objectToWorkOn holds the handler from the moment it is
	 * dequeued until it is finished or requeued, and the pool reads that field from other threads.
	 */
	class HostHandlerThread implements Runnable {
		private Thread m_myExecutionThread; // JavaThread running this object
		private boolean m_KeepRunning; // used to gracefully shutdown object
		private ThreadPoolHandler m_Parent; // owning pool
		private int m_ThreadNumber; // to help with tracing
		private Vector m_WorkQueue;

		private String m_ObjectStatus;

		private boolean m_Report; // flag to report active object status

		private boolean m_bTraceThreads = false;
		private boolean m_bTraceThreadsAll = false;

		protected HostHandler m_objectToWorkOn; // what we are currently working
		// on.

		public HostHandlerThread(ThreadPoolHandler p, int n, Vector q,
				String TraceParameters) {
			m_Report = false;
			m_ObjectStatus = "";
			// The search for THREADS also matches THREADSALL, so "THREADSALL" turns on both flags
			// while "THREADS" turns on only the first.
			m_bTraceThreads = -1 != TraceParameters.indexOf("THREADS");
			m_bTraceThreadsAll = -1 != TraceParameters.indexOf("THREADSALL");

			m_Parent = p;
			m_ThreadNumber = n;
			m_WorkQueue = q;
			if (m_bTraceThreadsAll)
				System.out.println("HostHandlerThread - initiate thread "
						+ n + " qhash is " + m_WorkQueue.hashCode());
		}

		// each of the state change functions should gracefully start/stop the
		// thread by waiting for protected atomic operations to finish
		protected void start() {
			if (m_bTraceThreads)
				System.out.println("HostHandlerThread - Start "
						+ m_ThreadNumber + "; qhash is " + m_WorkQueue.hashCode());
			m_KeepRunning = true;
			m_myExecutionThread = new Thread(this);
			m_myExecutionThread.start();
		}

		protected void stop() {
			if (m_bTraceThreads)
				System.out.println("HostHandlerThread - Stop " + m_ThreadNumber
						+ "; qhash is " + m_WorkQueue.hashCode());
			// The flag is cleared before the interrupt so the worker's wait handler sees the stop
			// and returns. An interrupt arriving while the flag is still true is treated as meant
			// for another thread, and the loop goes on.
			m_KeepRunning = false;
			Thread.yield();
			// stop returns without joining the thread, so the worker may still be running when
			// this returns.
			m_myExecutionThread.interrupt();
		}

		public void run() {
			int ConsecutiveErrorCount = 0;
			if (m_bTraceThreads)
				System.out.println("HostHandlerThread - Run " + m_ThreadNumber
						+ "; qhash is " + m_WorkQueue.hashCode());
			while (true == m_KeepRunning) {

				m_objectToWorkOn = null;
				if (m_bTraceThreadsAll)
					System.out.println("HostHandlerThread - " + m_ThreadNumber
							+ "; going to sync with qhash "
							+ m_WorkQueue.hashCode());
				// The queue lock is held only while checking, waiting and removing the head. The
				// handler's run happens outside it, so other workers can dequeue in parallel.
				synchronized (m_WorkQueue) {
					if (m_bTraceThreadsAll)
						System.out.println("HostHandlerThread - "
								+ m_ThreadNumber
								+ "; synchronized with qhash "
								+ m_WorkQueue.hashCode());
					if (0 == m_WorkQueue.size()) {
						try {
							if (m_bTraceThreadsAll)
								System.out
										.println("HostHandlerThread - "
												+ m_ThreadNumber
												+ "; going to wait on workqueue "
												+ m_WorkQueue.hashCode());
							// This is a single wait with no loop around it. After waking, the size
							// is tested again below; if another worker already took the entry,
							// this thread finds nothing and goes round the outer loop.
							m_WorkQueue.wait();
						} catch (InterruptedException e) {
							if (false == m_KeepRunning) {
								if (m_bTraceThreads)
									System.out
											.println("HostHandlerThread - interrupt, not keep running "
													+ m_ThreadNumber);
								return;
							} else
								// this was an interrupt intended for someone
								// else.
								if (m_bTraceThreadsAll)
									System.out
											.println("HostHandlerThread - interrupt, keep running "
													+ m_ThreadNumber);
						}
						if (m_bTraceThreadsAll)
							System.out.println("HostHandlerThread - "
									+ m_ThreadNumber
									+ " after wait, looking at queue size "
									+ m_WorkQueue.size());
					}
					// Example with two workers and queue A, B, C: worker 0 takes A, worker 1 takes
					// B, and C stays queued.
					if ((m_WorkQueue.size() > 0)) {
						m_objectToWorkOn = (HostHandler) m_WorkQueue
								.elementAt(0);
						m_WorkQueue.removeElementAt(0);
						if (m_bTraceThreadsAll)
							System.out.println("HostHandlerThread - "
									+ "queueing to run "
									+ m_objectToWorkOn.hashCode() + " with "
									+ m_ThreadNumber);
					}
				}
				if (m_bTraceThreadsAll)
					System.out.println("HostHandlerThread - " + m_ThreadNumber
							+ " out of queue synchronize");
				while (null != m_objectToWorkOn) {
					if (false == m_KeepRunning)
						break;
					else {
						boolean more = false;
						if (m_bTraceThreads)
							System.out.println("HostHandlerThread - "
									+ m_ThreadNumber + " going to run "
									+ m_objectToWorkOn.hashCode());
						// more tells the handler whether others are waiting. This size read is
						// outside the lock, so it is only a snapshot.
						if (m_WorkQueue.size() > 0)
							more = true;
						m_objectToWorkOn.run(more);
						if (false == m_objectToWorkOn.stillNeedsWork()) {
							if (m_bTraceThreads)
								System.out
										.println("HostHandlerThread - "
												+ m_ThreadNumber
												+ " object no longer needs work "
												+ m_objectToWorkOn.hashCode());
							try {
								// finalize is called directly here as the handler's closing step
								// once stillNeedsWork returns false. The field is then cleared so
								// the pool no longer counts or reports this handler.
								m_objectToWorkOn.finalize();
							} catch (IOException e) {
								System.out
										.println("don't expect IOE on finalize");
							}
							m_objectToWorkOn = null;
						} else {
							// Continuing the example: A still needs work and C is queued, so A is
							// appended behind C and waiting workers are woken. This worker drops A
							// and next takes C, giving round-robin turns.
							if (m_WorkQueue.size() > 0) {
								// requeue myself on the work queue
								synchronized (m_WorkQueue) {
									if (m_bTraceThreadsAll)
										System.out
												.println("HostHandlerThread - "
														+ m_ThreadNumber
														+ " object still needs work "
														+ m_objectToWorkOn
																.hashCode());
									m_WorkQueue
											.addElement(m_objectToWorkOn);
									m_WorkQueue.notifyAll();
								}
								m_objectToWorkOn = null;
							} else {
								// don't spin while we are waiting
								try {
									// With nothing else queued, the worker keeps the same handler
									// and calls run again after this pause, so a lone unfinished
									// handler is polled every 50 ms rather than cycled through the
									// queue.
									Thread.sleep(50);
								} catch (Exception e) {
									// Problems sleeping
								}
							}
						}
					}
				}
				if (m_bTraceThreadsAll)
					System.out.println("HostHandlerThread - " + m_ThreadNumber
							+ " nothing to work on");

			}
		}// end run

		// ask a running object to report its internals
		protected String reportActiveObject() {
			m_Report = true;
			Thread.yield();
			// The field is copied to a local so the null check and the listHHInformation call use
			// the same handler even if the worker clears or replaces it meanwhile. An idle worker
			// yields an empty string.
			HostHandler curent = m_objectToWorkOn;
			if (null != curent) {
				m_ObjectStatus = curent.listHHInformation();
			} else {
				m_ObjectStatus = "";
			}

			return m_ObjectStatus;
		}
	}

	private boolean m_bTraceThreads = false;
	private boolean m_bTraceThreadsAll = false;

	// create and start the pool of HostHandlerThread objects
	public ThreadPoolHandler(Vector q, int PoolSize, String TraceParameters) {
		m_WorkQueue = q;
		setTracing(TraceParameters);
		// Each thread starts as soon as it is built, and m_ThreadPoolSize is set only after the
		// loop, so loops bounded by it see the full pool only once the constructor returns.
		m_ThreadPool = new HostHandlerThread[PoolSize];
		if (m_bTraceThreads) {
			System.out
					.println("ThreadPoolHandler - constructor for threads "
							+ PoolSize);
		}
		for (int i = 0; i < PoolSize; i++) {
			m_ThreadPool[i] = new HostHandlerThread(this, i, m_WorkQueue,
					TraceParameters);
			m_ThreadPool[i].start();
		}
		m_ThreadPoolSize = PoolSize;
	} // end constructor

	/**
	 * Sets only the pool's own trace flags; each worker keeps the flags it parsed when it was
	 * constructed.
	 */
	public void setTracing(String TraceParameters) {
		m_bTraceThreads = -1 != TraceParameters.indexOf("THREADS");
		m_bTraceThreadsAll = -1 != TraceParameters.indexOf("THREADSALL");
	}

	// all threads must stop and return. be polite with work pending.
	public void closePool() {
		if (m_bTraceThreads)
			System.out.println("ThreadPoolHandler - closePool");
		// Each worker is told to stop and its slot is then set to null.
		for (int i = 0; i < m_ThreadPoolSize; i++) {
			// their must be a mechanism to break out of the server work loop
			m_ThreadPool[i].stop();
			m_ThreadPool[i] = null;
		}
		if (m_bTraceThreads)
			System.out.println("ThreadPoolHandler - pool should be closed");
	} // closePool

	protected void listClientQueue() {

		// Holding the queue lock for the whole listing keeps workers from taking or requeueing
		// handlers while both sections print.
		synchronized (m_WorkQueue) {
			String Header = "";
			System.out
					.println("---------------- Client Listing : QUEUE ----------------");
			Header = HostHandler.HHInformationHeader();
			System.out.println(Header);
			if (m_WorkQueue.size() > 0) {
				for (int i = 0; i < (m_WorkQueue.size()); i++) {
					System.out
							.println(((HostHandler) m_WorkQueue.elementAt(i))
									.listHHInformation());
				}
			} else {
				System.out.println(" no clients in queue");
			}
			System.out.println("--------- " + m_WorkQueue.size()
					+ " objects.");

			System.out
					.println("---------------- Client Listing : ACTIVE ----------------");
			System.out.println(HostHandler.HHInformationHeader());
			reportActiveObjects();
			System.out
					.println("================ end of listing =========================");
		}
	}

	public void reportActiveObjects() {
		String Status = "";
		// A worker with no current handler reports an empty string, which is skipped, so only busy
		// workers print a line.
		for (int i = 0; i < m_ThreadPoolSize; i++) {
			Status = m_ThreadPool[i].reportActiveObject();
			if (Status.length() > 0) {
				System.out.println(Status);
			}
		}

	}

	// return the number of objects actually attached to the threads
	public int getActiveObjectCount() {
		int count = 0;
		for (int i = 0; i < m_ThreadPoolSize; i++) {
			// Each worker's field is read without the queue lock, so the count is a snapshot that
			// can change as soon as it is returned.
			if (null != m_ThreadPool[i].m_objectToWorkOn)
				count = count + 1;

		}
		return count;

	}

	// kill currently running and queued object(s) matching the given
	// hash, port or client id
	public void killObject(String HashToDrop, String PortToDrop,
			String ClientIDToDrop) {
		// match is reset for each entry; matched records any mark across both searches and decides
		// the failure message; foundobject ends both loops.
		boolean match = false;
		boolean matched = false;
		boolean foundobject = false;
		HostHandler curent = null;
		synchronized (m_WorkQueue) {
			if (m_WorkQueue.size() > 0) {
				// a hash or port match stops the search; client id matches continue
				for (int i = 0; (i < (m_WorkQueue.size())) && (!foundobject); i++) {
					match = false;
					curent = (HostHandler) (m_WorkQueue.elementAt(i));
					// String.matches treats the handler's field as the regular expression and the
					// given text as the input, which must match it in full. A hash or port hit
					// sets foundobject, ending this loop and skipping the pool search. A client id
					// hit marks the entry and scanning continues, so two queued entries sharing a
					// client id are both marked.
					if (HashToDrop.matches(curent.m_HashCode)) {
						match = true;
						foundobject = true;
						System.out.println("Object found in queue.");
					} else if (PortToDrop.matches(curent.m_Port)) {
						match = true;
						foundobject = true;
						System.out.println("Port found in queue.");
					} else if (ClientIDToDrop.matches(curent.m_ClientID)) {
						match = true;
						System.out.println("ClientIP found in queue.");
					}
					if (match) {
						// mark run complete and tell the handler to die
						matched = true;
						curent.m_RunState = 1;
						curent.m_ActionMode = 11;
					}
				}

			}
		}
		// Active handlers are searched only when the queue gave no hash or port hit, and this
		// search runs without the queue lock.
		if (!foundobject) {
			curent = null;
			for (int i = 0; (i < m_ThreadPoolSize) && (!foundobject); i++) {
				match = false;
				curent = m_ThreadPool[i].m_objectToWorkOn;
				if (null != curent) {
					if (HashToDrop.matches(curent.m_HashCode)) {
						match = true;
						foundobject = true;
						System.out.println("Object found in thread pool.");
					} else if (PortToDrop.matches(curent.m_Port)) {
						match = true;
						foundobject = true;
						System.out.println("Port found in thread pool.");
					} else if (ClientIDToDrop.matches(curent.m_ClientID)) {
						match = true;
						System.out.println("ClientIP found in thread pool.");
					}
					if (match) {
						// mark run complete and tell the handler to die
						matched = true;
						curent.m_RunState = 1;
						curent.m_ActionMode = 11;
					}
				}
			}
		}
		if (!matched) {
			System.out
					.println("Kill operation failed. Unable to locate O("
							+ HashToDrop + ") P(" + PortToDrop + ") IP("
							+ ClientIDToDrop + ")");
		}

	}

	// /////// dynamic data checks ///////////////

	protected String m_ConsoleTracing = "";

	protected int m_ConsoleLagPercent = 100;

	/**
	 * These console fields keep the last value passed to the matching method below.
	 */
	protected String m_ConsoleSnifferOperation = "";

	// Tracing can use the same pattern that tracing set up uses
	// basically we're just setting the member variables in
	// any running HostHandler
	public void resetTracing(String Tracing) {
		m_ConsoleTracing = Tracing;
		// Refreshes the pool's own flags; the workers' flags are left as they were.
		setTracing(Tracing);
		synchronized (m_WorkQueue) {
			if (m_WorkQueue.size() > 0) {
				for (int i = 0; (i < (m_WorkQueue.size())); i++) {
					((HostHandler) (m_WorkQueue.elementAt(i)))
							.setTraceParameters(Tracing);
				}
			}
		}
		HostHandler curent = null;
		for (int i = 0; i < m_ThreadPoolSize; i++) {
			// Active handlers are updated after the queued ones and outside the queue lock.
			curent = m_ThreadPool[i].m_objectToWorkOn;
			if (null != curent)
				curent.setTraceParameters(Tracing);
		}
	}

	// Similar to tracing: pass the lag percentage to every queued
	// and active HostHandler. Defaults to 100.
	public void resetLagPercentage(int percent) {
		m_ConsoleLagPercent = percent;
		synchronized (m_WorkQueue) {
			if (m_WorkQueue.size() > 0) {
				for (int i = 0; (i < (m_WorkQueue.size())); i++) {
					((HostHandler) (m_WorkQueue.elementAt(i)))
							.setLagPercentage(percent);
				}
			}
		}
		HostHandler curent = null;
		for (int i = 0; i < m_ThreadPoolSize; i++) {
			curent = m_ThreadPool[i].m_objectToWorkOn;
			if (null != curent)
				curent.setLagPercentage(percent);
		}
	}

	protected void snifferOperation(String operation) {
		// Uses the same two-step pass as the reset methods: queued handlers under the lock, then
		// each worker's current handler.
		m_ConsoleSnifferOperation = operation;
		synchronized (m_WorkQueue) {
			if (m_WorkQueue.size() > 0) {
				for (int i = 0; (i < (m_WorkQueue.size())); i++) {
					((HostHandler) (m_WorkQueue.elementAt(i)))
							.snifferOperation(operation);
				}
			}
		}
		HostHandler curent = null;
		for (int i = 0; i < m_ThreadPoolSize; i++) {
			curent = m_ThreadPool[i].m_objectToWorkOn;
			if (null != curent)
				curent.snifferOperation(operation);
		}
	}

}
