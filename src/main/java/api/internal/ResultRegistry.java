/*
 * Keeps weakly keyed, synchronized maps of pending results and of task sources, each with a flag,
 * and fails them on cancellation. addPending also attaches a ResultRemovalListener, so a result
 * removes its own entry when it is removed. cancelPending passes the status to n for results and
 * sets an ApiException on task sources. For example, with {r1:true, r2:false}, cancelNonForced
 * fails only r1 with CANCEL_STATUS, while cancelForced fails both with connectionLostStatus.
 */
package api.internal;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import api.Result;
import tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.WeakHashMap;

public final class ResultRegistry {
  public final Map<BasePendingResult<?>, Boolean> resultsToNotify = Collections.synchronizedMap(new WeakHashMap());
  public final Map<TaskCompletionSource<?>, Boolean> clientsToNotify = Collections.synchronizedMap(new WeakHashMap());

  public final void addPending(BasePendingResult<? extends Result> br, boolean flag) {
    // A result added twice keeps only the later flag.
    this.resultsToNotify.put(br, Boolean.valueOf(flag));
    br.a(new ResultRemovalListener(this, br));
  }

  public final boolean hasPending() {
    return !this.resultsToNotify.isEmpty() || !this.clientsToNotify.isEmpty();
  }

  public final void cancelPending(boolean flag, Status status) {
    HashMap results;
    // The copy is made under the map's own lock; n can trigger ResultRemovalListener, which
    // removes entries, so iterating the live map could fail with concurrent modification.
    synchronized(this.resultsToNotify) {
      results = new HashMap(this.resultsToNotify);
    }

    HashMap clients;
    synchronized(this.clientsToNotify) {
      clients = new HashMap(this.clientsToNotify);
    }

    Entry entry;
    Iterator iterator = results.entrySet().iterator();
    while(iterator.hasNext()) {
      entry = (Entry)iterator.next();
      // An entry is cancelled when the call is forced or when its own flag is true.
      if(flag || ((Boolean)entry.getValue()).booleanValue()) {
        ((BasePendingResult)entry.getKey()).n(status);
      }
    }

    iterator = clients.entrySet().iterator();
    while(iterator.hasNext()) {
      entry = (Entry)iterator.next();
      if(flag || ((Boolean)entry.getValue()).booleanValue()) {
	((TaskCompletionSource)entry.getKey()).setException(new ApiException(status));
      }
    }
  }

  public static Map getResults(ResultRegistry registry) {
    return registry.resultsToNotify;
  }

  public final void cancelNonForced() {
    this.cancelPending(false, OrdersPageFragment.CANCEL_STATUS);
  }

  public final void cancelForced() {
    this.cancelPending(true, PendingResultManager.connectionLostStatus);
  }
}
