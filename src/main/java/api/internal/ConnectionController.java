/*
 * One connection state. ClientConnectionManager forwards its lifecycle callbacks and queued calls
 * to the current implementation. disconnect returns whether the manager should clear its recorded
 * failures, and onConnecting runs right after a state becomes current.
 */
package api.internal;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import api.Result;

public interface ConnectionController {
  void connect();

  boolean disconnect();

  void onConnected(Bundle bundle);

  void onConnectionSuspended(int cause);

  void onConnecting();

  <A extends com.google.android.gms.common.api.a_2.b_2, T extends com.google.android.gms.common.api.internal.a_2<? extends Result, A>> T enqueue(T call);

  void reportFailure(ConnectionResult result, com.google.android.gms.common.api.a_2<?> api, boolean optional);
}
