package com.soltator.junit.decorators;

import com.soltator.junit.framework.SetuppableDecorator;
import com.soltator.junit.framework.TestConvenienceUtils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import junit.framework.Assert;
import junit.framework.Test;

/**
 * Remembers which {@link Thread}s exist and how much memory is used before the test starts,
 * and once the test ends reports the threads and memory left behind by the test, (optionally)
 * trying to clean them up and failing the test if that was needed.
 * 
 * Memory is measured around calls to {@link System#gc()}.
 */
public class LeakDetectionTestDecorator extends SetuppableDecorator {

	public final static Logger DEFAULT_TEST_RESOURCE_LOG = Logger.getLogger("test.resource.usage");
	
	private final Settings settings;
	/**
	 * The Settings object is kept, not copied, so one Factory's settings are shared by every
	 * decorator it creates.
	 */
	public LeakDetectionTestDecorator(Test test, Settings s) {
		super(LeakDetectionTestDecorator.class.getSimpleName(), test);
		this.settings = s;
	}
	public LeakDetectionTestDecorator(Test test, Logger logger, boolean actOnMemory, boolean actOnThreads) {
		super(LeakDetectionTestDecorator.class.getSimpleName(), test);
		this.settings = new Settings(logger, actOnMemory, actOnThreads);
	}
	public Settings getSettings() {
		return settings;
	}
	
        
	ThreadUsageRegistry threads = null;
	long memUsedBeforeTest = -1;
	private int threadCountBeforeTest;
	private long memUsedAfterTestBeforeCleanup;
	
	protected void setUp() throws Exception {
		// setUp runs once per instance; the fields are not reset afterwards, so running the same
		// decorator twice trips this.
		assert threads==null && memUsedBeforeTest==-1 : "setup already invoked";
		threads = ThreadUsageRegistry.newPrivateInstance();
		// Threads alive now are marked and ignored, so only threads started during the test count
		// as new.
		threads.assignNewThreads("before");
		threads.ignoreCurrentThreads();
		threadCountBeforeTest = Thread.activeCount();
		memUsedBeforeTest = getMemoryUsed();
		if (getSettings().logger.isLoggable(Level.FINE) 
				&& (getSettings().isActOnMemory() || getSettings().isActOnThreads())) { 
			getSettings().logger.fine("resource usage before "+
					TestConvenienceUtils.getName(getTest())+": "+
					""+threadCountBeforeTest+" threads, "+
					"mem "+makeFileSizeString(memUsedBeforeTest));
		}
	}

	public static long getMemoryUsed() {
		// Heap in use, in bytes; it changes with any allocation, so numbers are only rough.
		return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
	}

	protected void cleanupMemory() { 
		// no guarantees. execution will continue even before gc finishes, but the 
		// hope is that finalisation will be done well before then.
		System.gc();
		// Called twice so that objects freed by finalizers during the first pass can be collected
		// by the second.
		System.gc();
	}

	/**
	 * If the call to gc does anything at all, then by all means take credit I guess.
	 * In particular "-Xnoclassgc" will make all this be irrelevant. See {@link Settings#getMemoryMaxLeakDeltaAllowed}
	 * for more details.
	 */
	protected String checkMemory() {
		if (getSettings().isActOnMemory()) {
			cleanupMemory();
		} else if (!getSettings().isActOnThreads()) {
			// If we didn't do any cleanup of the memory then there is no point bothering with either the "after cleanup" nor the "delta".
			long leak = memUsedAfterTestBeforeCleanup - memUsedBeforeTest;
			// With neither setting on, only the pre-cleanup figure and its change are reported,
			// e.g. "12M (+3.5M)".
			return makeFileSizeString(memUsedAfterTestBeforeCleanup)+" ("+
					(leak>=0 ? "+" : "-") +
					makeFileSizeString(Math.abs(leak))+
					")"
					;
		}
		long memUsedAfterCleanup = getMemoryUsed();
		long leak = memUsedAfterCleanup - memUsedBeforeTest;
		String result = makeFileSizeString(memUsedAfterCleanup)+" ("+
				(leak>=0 ? "+" : "-") +
				makeFileSizeString(Math.abs(leak))+
				"; "+
				makeFileSizeString(memUsedAfterTestBeforeCleanup - memUsedAfterCleanup)+" GC"+
				")"
				;
		// Fails only when acting on memory and a limit is set; -1 turns the check off.
		if (getSettings().isActOnMemory() && getSettings().getMemoryMaxLeakDeltaAllowed() != -1 
				&& leak > getSettings().getMemoryMaxLeakDeltaAllowed()) {
			fail("Too much leaked memory when running "+
					TestConvenienceUtils.getName(getTest())+
					" (leaked "+makeFileSizeString(leak)+
					"; "+"using "+result+")");
		}
		return result;
	}

	/**
	 * Summarises the threads started by the test that are still around, first trying
	 * to clean them up if acting on threads.
	 */
	protected String checkThreads() throws InterruptedException {
		// some threads are started by the runtime itself; don't count those
		threads.ignoreCommonAcceptableLosses();
		Set<Thread> lost = threads.peekNewThreads();
		if (getSettings().isActOnThreads() && !lost.isEmpty()) {
			// attempt a cleanup
			cleanupThreads();
			lost = threads.peekNewThreads();
		}
		return makeLostThreadsSummary(lost);
	}
	
	/**
	 * Sometimes, a thread doesn't get destroyed quite as quickly as we get here. That should be ok.
	 * Try being decent before leaping up and down.
	 * @throws InterruptedException 
	 */
	protected void cleanupThreads() throws InterruptedException {
		Set<Thread> lost = threads.peekNewThreads();
		
		// be nice
		getSettings().logger.fine("cleaning up threads after "+
				TestConvenienceUtils.getName(getTest())+
				": "+
				makeLostThreadsSummary(lost));

		cleanupMemory(); // just in case the thread won't finalise while the heap is full (only reference being held !)
		// Waits up to 20 × 100 ms = 2 s for threads to end by themselves before anything stronger.
		for (int i=0; i<20 && !threads.peekNewThreads().isEmpty(); i++) {
			Thread.sleep(100L);
		}
		lost = threads.peekNewThreads();
		// Threads that end on their own in the grace period do not fail the test.
		if (lost.isEmpty()) return;

		// be grumpy
		getSettings().logger.warning("interrupting leaked threads after "+
				TestConvenienceUtils.getName(getTest())+
				": "+
				makeLostThreadsSummary(lost));
		for (Thread t : lost) {
			getSettings().logger.warning("  leaked thread: "+t.getName()+": "+Arrays.toString(t.getStackTrace()));
		}
		for (Thread t : lost) {
			t.interrupt();
		}
		cleanupMemory(); // just in case the thread won't finalise while the heap is full (only reference being held !)
		for (int i=0; i<20 && !threads.peekNewThreads().isEmpty(); i++) {
			Thread.sleep(100L);
		}
		Set<Thread> nonemptyLeaked = lost;
		lost = threads.peekNewThreads();
		// Threads that only end after interrupt still fail the test, with the list from before the
		// interrupt.
		if (lost.isEmpty()) {
			Assert.fail("Threads leaked in test "+
					TestConvenienceUtils.getName(getTest())+
					", only cleaned up after interrupt: "+
					makeLostThreadsSummary(nonemptyLeaked));
		}

		// be clumsy
		getSettings().logger.warning("stopping leaked threads after "+
				TestConvenienceUtils.getName(getTest())+
				": "+
				makeLostThreadsSummary(lost));
		for (Thread t : lost) {
			getSettings().logger.warning("  leaked thread: "+t.getName()+": "+Arrays.toString(t.getStackTrace()));
		}
		for (Thread t : lost) {
			// Thread.stop is the last resort.
			t.stop();
		}
		cleanupMemory(); // just in case the thread won't finalise while the heap is full (only reference being held !)
		for (int i=0; i<20 && !threads.peekNewThreads().isEmpty(); i++) {
			Thread.sleep(100L);
		}
		nonemptyLeaked = lost;
		lost = threads.peekNewThreads();
		// Ending only after stop still fails the test.
		if (lost.isEmpty()) {
			Assert.fail("Threads leaked in test "+
					TestConvenienceUtils.getName(getTest())+
					", only cleaned up after Thread.stop: "+
					makeLostThreadsSummary(nonemptyLeaked));
		}

		// be angry
		getSettings().logger.warning("unstoppable leaked threads after "+
				TestConvenienceUtils.getName(getTest())+
				": "+
				makeLostThreadsSummary(lost));
		for (Thread t : lost) {
			getSettings().logger.warning("  leaked thread: "+t.getName()+": "+Arrays.toString(t.getStackTrace()));
		}
		// Reports the threads that were present before the stop attempt.
		Assert.fail("Threads leaked in test "+
				TestConvenienceUtils.getName(getTest())+
				", could not be cleaned up at all: "+
				makeLostThreadsSummary(nonemptyLeaked));
	}

	protected String makeLostThreadsSummary(Set<Thread> lost) {
		int currentUsed = Thread.activeCount();
		StringBuilder result = new StringBuilder();
		result.append(""+currentUsed+" thread"+(currentUsed!=1 ? "s" : "")+" (");
		result.append(
				currentUsed==threadCountBeforeTest ? "no change" : 
					(currentUsed>threadCountBeforeTest ? "+" : "")+(currentUsed-threadCountBeforeTest)
					);
		if (!lost.isEmpty()) {
			result.append("; "+lost.size()+" leaked");
			int i=0;
			for (Thread lt : lost) {
				// At most three thread names are listed, e.g. 7 leaked gives three names and ",
				// and 4 more".
				if (i++>2) {
					result.append(", and "+(lost.size()-3)+" more");
					break;
				}
				result.append(", "+lt.getName());
			}
		} else if (currentUsed>threadCountBeforeTest) {
			// More threads than before but none counted as leaked means they all matched the
			// ignore rules.
			result.append("; all ignored");
		}
		result.append(")");
		return result.toString();
	}

    protected void tearDown() throws Exception {
		super.tearDown();
		// The first precondition assumes some heap was in use when setUp ran.
		assert memUsedBeforeTest > 0 && threads != null : "setup not yet called";
		
		// Do this before measuring the current number of threads; that way we don't count finalizers and other cleanups required.
		memUsedAfterTestBeforeCleanup = getMemoryUsed();

		if (getSettings().logger.isLoggable(Level.FINE) 
				&& (getSettings().isActOnMemory() || getSettings().isActOnThreads())) { 
			getSettings().logger.fine("cleaning up after "+
					TestConvenienceUtils.getName(getTest())+": "+
					""+Thread.activeCount()+" threads, "+
					"mem "+makeFileSizeString(memUsedAfterTestBeforeCleanup));
		}
		// wan't the memory cleanup to consume threads, if necessary - so worry about checking
		// memory AFTER threads!
		String newThreads = checkThreads();
		String memoryUsage = checkMemory();
		
		getSettings().logger.info("resource usage after "+
				TestConvenienceUtils.getName(getTest())+": "+
				newThreads+", "+
				"mem "+memoryUsage);

		Set<Thread> lost = threads.peekNewThreads();
		for (Thread t : lost) {
			getSettings().logger.info("  leaked thread: "+t.getName()+": "+Arrays.toString(t.getStackTrace()));
		}
	}
	
	private static final String[] FILESIZE_SUFFIXES_LOWERCASE_SHORT = new String[] { "b", "k", "M", "G", "T", "E"};
	public static String makeFileSizeString(long size) { return makeFileSizeString(size, FILESIZE_SUFFIXES_LOWERCASE_SHORT); }

    private static String makeFileSizeString(long size, String[] suffixes) {
		String result = "";
		if (size<0) { result = "-"+makeFileSizeString(-size, suffixes); }
		else if (size==0) { result = "0"; }
		else {
			double s = size;
			int exponent = 0;
			// Divides by 1024 per step, e.g. 1,572,864 bytes → 1536 → 1.5 with exponent 2, giving
			// "1.5M".
			while (s>1024) {
				s /= 1024;
				exponent++;
			}
			// Above 10 the value is rounded to a whole number, otherwise to one decimal, e.g. 9.96
			// → 10.0.
			if (s>10) {
				result=""+(int)Math.round(s);
			} else {
				result=""+(int)Math.round(s*10)/10.0;
			}
			switch(exponent) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4: result += suffixes[exponent]; break; 
			// Past terabytes the suffix gets 3×exponent appended, e.g. exponent 5 gives "E15".
			default: result += suffixes[5]+(3*exponent);
			}
		}
		return result;
	}
	
    /**
     * One Factory serves as the shared Settings for every decorator it creates.
     */
    public static class Factory extends Settings implements DecoratorFactory {
		public Factory(Logger logger, boolean actOnMemory, boolean actOnThreads) {
			super(logger, actOnMemory, actOnThreads);
		}
		@Override public Test newDecorator(Test target) {
		    return new LeakDetectionTestDecorator(target, this);
		}
		@Override public Test newDecorator(Test t, Method testMethod) { 
			return newDecorator(t); 
		}
	}
    
	public static class Settings {
		protected final Logger logger;
		protected final boolean actOnThreads;
		protected final boolean actOnMemory;
		
		public Settings(Logger logger, boolean actOnMemory, boolean actOnThreads) {
			// A null logger falls back to the "test.resource.usage" logger.
			this.logger = (logger == null) ? DEFAULT_TEST_RESOURCE_LOG : logger;
			this.actOnMemory = actOnMemory;
			this.actOnThreads = actOnThreads;
		}

		/**
		 * If memoryMaxLeakDeltaAllowed is set to a number other than -1 (and acting on memory)
		 * then any test that leaks more memory than this will be declared insufficiently clean.
		 * For example, {@code 128K} would mean that each test must leave no more than that
		 * much outstanding allocations.
		 * <p> 
		 * This is unlikely to have any effect if you are using -Xnoclassgc as this option prevents
		 * the gc() calls from having any effect. Setting it to -1 voids this check.
		 */
		protected long memoryMaxLeakDeltaAllowed = -1;
		public long getMemoryMaxLeakDeltaAllowed() { return memoryMaxLeakDeltaAllowed; }
		/**
		 * Changing it on a shared Settings affects every decorator already created from it.
		 */
		public void setMemoryMaxLeakDeltaAllowed(long memoryMaxLeakDeltaAllowed) { this.memoryMaxLeakDeltaAllowed = memoryMaxLeakDeltaAllowed; }
        public boolean isActOnMemory() { return actOnMemory; }
        public boolean isActOnThreads() { return actOnThreads; }
        public Logger getLogger() { return logger; }
	}
}
