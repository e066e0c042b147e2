/*
 * Tracks pending results in a synchronized, weakly keyed set. addPendingResult adds a result and
 * passes a PendingResultRemover to its l, so removing the result also takes it out of the set.
 * checkPendingResults clears that callback on each result, drops results with a null e() when o()
 * is true, and for the others attaches a BinderDeathListener for the binder of the client under
 * the result's s() key before removing them from the set. cancelAll passes connectionLostStatus to
 * n on every tracked result.
 */
package api.internal;

import android.os.IBinder;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import api.Result;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class PendingResultManager {
  /**
   * A zero-length array that only gives toArray its element type.
   */
  public static final BasePendingResult<?>[] EMPTY_RESULTS = new BasePendingResult[0];
  public static final Status connectionLostStatus = new Status(8, "The connection to Google Play services was lost");
  public final Map<com.google.android.gms.common.api.a_2.c_2<?>, com.google.android.gms.common.api.a_2.f_2> clients;
  /**
   * Weak keys let collected results leave the set without being removed explicitly.
   */
  public final Set<BasePendingResult<?>> pendingResults = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap()));
  public final PendingResultCallback removeCallback = new PendingResultRemover(this);

  public PendingResultManager(Map<com.google.android.gms.common.api.a_2.c_2<?>, com.google.android.gms.common.api.a_2.f_2> clients) {
    this.clients = clients;
  }

  public final void checkPendingResults() {
    // Walking a snapshot array keeps the loop from conflicting with removals made through the
    // callback or by other threads.
    BasePendingResult[] results = pendingResults.toArray(EMPTY_RESULTS);
    int count = results.length;

    for(int index = 0; index < count; ++index) {
      BasePendingResult result = results[index];
      result.l(null);
      if(result.e() == null) {
        if(result.o()) {
          pendingResults.remove(result);
        }
      } else {
        result.d(null);
        IBinder binder = this.clients.get(((com.google.android.gms.common.api.internal.a_2)result).s()).r();
        // When h() is true, the listener is attached to the result without linking it to the
        // binder.
        if(result.h()) {
          result.l(new BinderDeathListener(result, null, binder, null));
        } else {
          if(binder == null || !binder.isBinderAlive()) {
            result.l(null);
            result.b();
            result.e().intValue();
            throw null;
          }
          BinderDeathListener listener = new BinderDeathListener(result, null, binder, null);
          result.l(listener);
          // linkToDeath throws RemoteException if the binder's process has already died.
          try {
            binder.linkToDeath(listener, 0);
          } catch (RemoteException e) {
            result.b();
            result.e().intValue();
            throw null;
          }
        }
        // Results with a non-null e() leave the set on both branches once handled.
        pendingResults.remove(result);
      }
    }

  }

  public final void addPendingResult(BasePendingResult<? extends Result> result) {
    pendingResults.add(result);
    result.l(this.removeCallback);
  }

  public final void cancelAll() {
    BasePendingResult[] results = pendingResults.toArray(EMPTY_RESULTS);
    int count = results.length;

    for(int index = 0; index < count; ++index) {
      BasePendingResult result = results[index];
      result.n(connectionLostStatus);
    }

  }
}
