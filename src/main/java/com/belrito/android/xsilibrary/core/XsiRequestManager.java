/*
 * Runs directory searches on one background thread and reports results or failures to the caller's
 * listener on that thread. searchDirectory debounces: each call cancels the previous scheduled
 * search if it has not yet started, then schedules a new one after the delay.
 * searchCachedDirectory instead fetches each directory type once with the search "*" and then
 * filters its kept copy locally. Both use the same single-thread executor, so tasks run one at a
 * time, and the cache map is only touched from that thread.
 */
package com.belrito.android.xsilibrary.core;

import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.contact.DirectoryContactsSearchListener;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xsi.XsiServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Directory searches on the Xsi server, on a worker thread.
 */
public class XsiRequestManager {

    private final XsiServer server = XsiServer.getInstance();
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Filled per directory type on first use and never cleared here, so later changes on the
     * server do not reach cached searches.
     */
    private final Map<SubDirectoryTypes, List<ContactInfo>> cachedDirectory = new HashMap<SubDirectoryTypes, List<ContactInfo>>();
    /**
     * Guarded by this object's lock. It holds the last scheduled search, which may already have
     * run.
     */
    private Future<?> pendingSearch;

    /**
     * Searches the directories after the delay; a newer search replaces one still pending.
     */
    public synchronized void searchDirectory(final String searchString, final DirectoryContactsSearchListener listener,
            int delayMs, final List<SubDirectoryTypes> types) {
        if (pendingSearch != null) {
            // cancel(false) only stops a search that has not started. One already running finishes
            // and still calls its listener.
            pendingSearch.cancel(false);
        }
        pendingSearch = worker.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    // The listener runs on the worker thread, so a slow listener delays every
                    // queued search.
                    listener.onSearchCompleted(server.searchDirectory(searchString, types), searchString);
                } catch (XsiException e) {
                    listener.onSearchFailed(e);
                }
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Fetches each directory once and searches the kept copy.
     */
    public void searchCachedDirectory(final String searchString, final DirectoryContactsSearchListener listener,
            final List<SubDirectoryTypes> types) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<ContactInfo> result = new ArrayList<ContactInfo>();
                    for (SubDirectoryTypes type : types) {
                        List<ContactInfo> directory = cachedDirectory.get(type);
                        if (directory == null) {
                            // On a miss, only this one type is fetched with the search "*", and
                            // whatever list comes back is kept.
                            directory = server.searchDirectory("*", Collections.singletonList(type));
                            // If the fetch throws, nothing is stored for this type, so the next
                            // search tries again. Types fetched earlier in the same loop stay
                            // cached.
                            cachedDirectory.put(type, directory);
                        }
                        for (ContactInfo entry : directory) {
                            // Filtering is local: "ann" keeps a name like "Joanna", "555" keeps
                            // numbers containing 555, and "*" keeps every entry.
                            if (entry.matches(searchString)) {
                                result.add(entry);
                            }
                        }
                    }
                    // Results follow the order of types and then each directory's own order, so a
                    // contact present under two types appears twice.
                    listener.onSearchCompleted(result, searchString);
                } catch (XsiException e) {
                    listener.onSearchFailed(e);
                }
            }
        });
    }
}
