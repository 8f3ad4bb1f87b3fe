package com.soltator.junit.decorators;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tracks threads created since a baseline snapshot, so threads left running by tests can be
 * attributed to an owner.
 */
public class ThreadUsageRegistry {

    private static volatile ThreadUsageRegistry singleton = null;

    public static ThreadUsageRegistry getSharedInstance() {
        // Double-checked lazy init; volatile, so a reader outside the lock sees a fully constructed
        // instance.
        if (singleton != null) return singleton;
        synchronized (ThreadUsageRegistry.class) {
            if (singleton != null) return singleton;
            singleton = new ThreadUsageRegistry();
            return singleton;
        }
    }

    public static ThreadUsageRegistry newPrivateInstance() {
        return new ThreadUsageRegistry();
    }
    
    private ThreadUsageRegistry() {
    }
    
    public static Thread[] getCurrentThreads() {
        // search up through thread groups to find highest
        ThreadGroup tg = Thread.currentThread().getThreadGroup();
        while (tg.getParent()!=null) tg = tg.getParent();
        
        // enumerate silently drops threads that don't fit, so retry with a bigger array until there is spare room
        int count = tg.activeCount();
        Thread[] threads;
        int n;
        do {
            count+= 5;
            threads = new Thread[(int) (count*1.1 + 5)];
            n = tg.enumerate(threads, true);
        } while (n>=count);
        
        Thread[] copy = new Thread[n];
        System.arraycopy(threads, 0, copy, 0, n);
        return copy;
    }
    
    /** put threads into a map, so can be assigned to particular test methods, etc
     * returns false if there were no new ones */
    public synchronized boolean assignNewThreads(String owner) {
        Set<Thread> ts = peekNewThreads(true);
        if (ts.isEmpty()) return false;
        Set<Thread> ots = getLostThreadsByOwner().get(owner);
        // Threads already assigned to an owner are not removed from later peeks, because only
        // ignoredThreads are subtracted.
        if (ots==null) getLostThreadsByOwner().put(owner, ts);
        else ots.addAll(ts);
        return true;
    }
    
    public Set<Thread> peekNewThreads() {
        return peekNewThreads(false);
    }
    
    public Set<Thread> peekNewThreads(boolean onlyShowAssignableThreads) {
        Set<Thread> ts = peekNewThreadsIncludingIgnoreRegex();
        if (ts.isEmpty()) return ts;
        
        Iterator<Thread> tsi = ts.iterator();
        next_t:
        while (tsi.hasNext()) {
            Thread t = tsi.next();
            // Threads with an empty stack trace, such as those already terminated, are dropped.
            if (t.getStackTrace().length<1) {
                tsi.remove();
                continue;
            }

            // When not in assignable mode, threads matching patterns registered with allowPeeking
            // are kept here, and every other ignore pattern is then applied.
            if (!onlyShowAssignableThreads) {
                for (String regex : ignoreNamesRegexButIncludeInPeek)
                    if (t.getName().matches(regex) || t.getClass().getName().matches(regex)) {
                        continue next_t;
                    }
            }

            for (String regex : ignoreNamesRegex) {
                if (t.getName().matches(regex) || t.getClass().getName().matches(regex)) {
                    tsi.remove();
                    break;
                }
            }
        }
        return ts;
    }

    public Set<Thread> peekNewThreadsIncludingIgnoreRegex() {
        Thread[] currentThreads = getCurrentThreads();
        Set<Thread> ts = new LinkedHashSet<Thread>();
        for (Thread t : currentThreads) ts.add(t);
        // Threads that were present at the last ignoreCurrentThreads snapshot are excluded.
        for (Thread t : ignoredThreads) ts.remove(t);
        return ts;
    }

    Thread[] ignoredThreads = new Thread[0];
    public synchronized void ignoreCurrentThreads() {
        ignoredThreads = getCurrentThreads();
    }

    private Map<String, Set<Thread>> lostThreadsByOwner = new LinkedHashMap<String, Set<Thread>>();
    public Map<String, Set<Thread>> getLostThreadsByOwner() {
        return lostThreadsByOwner;
    }

    List<String> ignoreNamesRegex = new ArrayList<String>();
    List<String> ignoreNamesRegexButIncludeInPeek = new ArrayList<String>();
    
    public void ignoreThreadNameRegex(String pattern) {
        ignoreThreadNameRegex(pattern, false);
    }
    public void ignoreThreadNameRegex(String pattern, boolean allowPeeking) {
        ignoreNamesRegex.add(pattern);
        if (allowPeeking) ignoreNamesRegexButIncludeInPeek.add(pattern);
    }

    /** tries to exclude many threads that are very common but should/must be over-looked */
    public void ignoreCommonAcceptableLosses() {
        ignoreThreadNameRegex(".*ActiveTicketCache.*", true);
        ignoreThreadNameRegex("Worker-.*");
        ignoreThreadNameRegex("Java.*");
        ignoreThreadNameRegex("AWT.*");
        ignoreThreadNameRegex("Image.*");
        ignoreThreadNameRegex("File Reaper.*");
        ignoreThreadNameRegex("Keep-Alive-Timer");
        ignoreThreadNameRegex("GC Daemon.*");
        ignoreThreadNameRegex("RMI.*");
        ignoreThreadNameRegex(".*resource-usage-dumper");
        ignoreThreadNameRegex(".*resource-usage-logger");
        ignoreThreadNameRegex(".*Attach Listener.*");
        ignoreThreadNameRegex(".*SunPKCS11.*");
    }

}
