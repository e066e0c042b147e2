/*
 * Handles completion of the availability check task for a ConnectionCoordinator, holding the
 * coordinator's lock throughout. It builds a map of ConnectionResults per ApiKey from the task's
 * outcome, merges in any pending results and computes an overall failure. With no failure it
 * completes the connection and releases queued calls; otherwise it stops connecting and passes the
 * failure to the failure listener. Waiters on the coordinator's condition are signalled in both
 * cases, and nothing happens if the coordinator is no longer connecting.
 */
package api.internal;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.AvailabilityException;

import collections.ArrayMap;
import tasks.ResultCallback;
import tasks.Task;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

public final class ConnectionStatusCallback implements ResultCallback<Map<ApiKey<?>, String>> {
  public final ConnectionCoordinator coordinator;

  public ConnectionStatusCallback(ConnectionCoordinator coordinator) {
    this.coordinator = coordinator;
  }

  @Override
  public final void onResult(Task<Map<ApiKey<?>, String>> task) {
    ConnectionCoordinator.ConnectionStatus(this.coordinator).lock();

    try {
      // A result that arrives after connecting has stopped is ignored; the finally block still
      // releases the lock.
      if(!ConnectionCoordinator.isConnecting(this.coordinator)) {
        return;
      }

      if(task.isSuccessful()) {
        // On success each client's i() key maps to ConnectionResult.s, in a map sized to the
        // number of clients.
        ConnectionCoordinator.setResultMap(this.coordinator, new ArrayMap(ConnectionCoordinator.ConnectionsMap(this.coordinator).size()));
        Iterator iterator = ConnectionCoordinator.ConnectionsMap(this.coordinator).values().iterator();

        while(iterator.hasNext()) {
          com.google.android.gms.common.api.b_2 client = (Instrument)iterator.next();
          ConnectionCoordinator.getResultMap(this.coordinator).put(client.i(), ConnectionResult.s);
        }
      } else if(task.getException() instanceof AvailabilityException) {
        AvailabilityException exception = (AvailabilityException)task.getException();
        // When results are resolved per client, each one is read from the exception for that
        // client; otherwise the exception's b() map is used as it is.
        if(ConnectionCoordinator.resolvesPerClient(this.coordinator)) {
          ConnectionCoordinator.setResultMap(this.coordinator, new ArrayMap(ConnectionCoordinator.ConnectionsMap(this.coordinator).size()));

          for(Instrument instrument : (Collection<Instrument>)ConnectionCoordinator.ConnectionsMap(this.coordinator).values()) {
            ApiKey key = instrument.i();
            ConnectionResult result = exception.a(instrument);
            // If shouldReplaceResult accepts the client's result, a new ConnectionResult with code
            // 16 is stored in its place.
            if(ConnectionCoordinator.shouldReplaceResult(this.coordinator, instrument, result)) {
              ConnectionCoordinator.getResultMap(this.coordinator).put(key, new ConnectionResult(16));
              continue;
            }
            ConnectionCoordinator.getResultMap(this.coordinator).put(key, result);
          }
        } else {
          ConnectionCoordinator.setResultMap(this.coordinator, exception.b());
        }

        ConnectionCoordinator.setFailure(this.coordinator, ConnectionCoordinator.computeFailure(this.coordinator));
      } else {
        // Any other exception leaves an empty result map and a failure with code 8.
        task.getException();
        ConnectionCoordinator.setResultMap(this.coordinator, new ArrayMap(0));
        ConnectionCoordinator.setFailure(this.coordinator, new ConnectionResult(8));
      }

      if(ConnectionCoordinator.PendingMap(this.coordinator) != null) {
        // putAll overwrites entries with the same key, so pending results take precedence, and the
        // failure is computed again over the merged map.
        ConnectionCoordinator.getResultMap(this.coordinator).putAll(ConnectionCoordinator.PendingMap(this.coordinator));
        ConnectionCoordinator.setFailure(this.coordinator, ConnectionCoordinator.computeFailure(this.coordinator));
      }

      if(ConnectionCoordinator.getFailure(this.coordinator) == null) {
        ConnectionCoordinator.completeConnection(this.coordinator);
        ConnectionCoordinator.releaseQueued(this.coordinator);
      } else {
        ConnectionCoordinator.setConnecting(this.coordinator, false);
        ConnectionCoordinator.getFailureListener(this.coordinator).onFailure(ConnectionCoordinator.getFailure(this.coordinator));
      }

      ConnectionCoordinator.getCondition(this.coordinator).signalAll();
    } finally {
      ConnectionCoordinator.ConnectionStatus(this.coordinator).unlock();
    }
  }

  /**
   * The access argument is ignored.
   */
  public ConnectionStatusCallback(ConnectionCoordinator coordinator, CoordinatorAccess access) {
    this(coordinator);
  }
}
