/*
 * Runs a connection state machine for a set of API clients: connection callbacks and requests are
 * forwarded to the current ConnectionController, which starts as DisconnectedState and is replaced
 * by ConnectingState, Portfolio or DisconnectedState through the switch methods. Each switch
 * happens under lock, calls onConnecting on the new state and then signals stateCondition so
 * threads waiting on that condition can check the state again. Deferred work goes through
 * ManagerHandler as message 1, a ConnectionStateTask, or message 2, a RuntimeException that is
 * rethrown on the looper thread. isConnected is true only while the state is Portfolio.
 */
package api.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.google.android.gms.common.ConnectionResult;

import api.Result;
import common.ClientSettings;
import parcel.SettingsCache;
import signin.SignInClient;
import signin.SignInOptions;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import javax.annotation.concurrent.GuardedBy;

public final class ClientConnectionManager implements ConnectionLifecycle, Dumpable {
  public final Lock lock;
  public final ClientManager owner;
  public final Context context;
  public final ClientSettings clientSettings;
  public final Map<com.google.android.gms.common.api.a_2.c_2<?>, com.google.android.gms.common.api.a_2.f_2> clientMap;
  public final SettingsCache clientSettingsCache;
  public final Map<com.google.android.gms.common.api.a_2<?>, Boolean> requestedApis;
  public final com.google.android.gms.common.api.a_2.a_3<? extends SignInClient, SignInOptions> builder;
  public int pendingCount;
  public final Condition stateCondition;
  public final ManagerHandler handler;
  /**
   * Volatile so that isConnected and getState see the latest controller without locking; after
   * construction it is only reassigned while lock is held.
   */
  public volatile ConnectionController state;
  /**
   * Cleared by disconnect when the current state's disconnect returns true.
   */
  public final Map<com.google.android.gms.common.api.a_2.c_2<?>, ConnectionResult> failedConnections = new HashMap();
  /**
   * Set by switchToDisconnected to the result that ended the connection; it stays null until then.
   */
  public ConnectionResult connectionResult = null;
  public final ConnectionChangeListener listener;

  public ClientConnectionManager(Context context, ClientManager mgr, Lock lock2, Looper looper, ClientSettings clientSettings2, Map<com.google.android.gms.common.api.a_2.c_2<?>, com.google.android.gms.common.api.a_2.f_2> clientMap2, SettingsCache clientSettingsCache2, Map<com.google.android.gms.common.api.a_2<?>, Boolean> apis, com.google.android.gms.common.api.a_2.a_3<? extends SignInClient, SignInOptions> builderIn, ArrayList<ConnectionAware> connections, ConnectionChangeListener connectionChangeListener) {
      this.context = context;
      this.lock = lock2;
      this.clientSettings = clientSettings2;
      this.clientMap = clientMap2;
      this.clientSettingsCache = clientSettingsCache2;
      this.requestedApis = apis;
      this.builder = builderIn;
      this.owner = mgr;
      this.listener = connectionChangeListener;
      // Each ConnectionAware is attached before handler, stateCondition and state are assigned, so
      // attach must not call back into this manager's state.
      int count = connections.size();

      for(int index = 0; index < count; ++index) {
          ConnectionAware cb = (ConnectionAware)connections.get(index);
          cb.attach(this);
      }

      this.handler = new ManagerHandler(this, looper);
      // The condition belongs to the shared lock, so a waiter must hold lock, and it is woken by
      // the signalAll in each switch method.
      this.stateCondition = lock2.newCondition();
      // The manager starts disconnected, so isConnected is false until switchToConnected runs.
      this.state = new DisconnectedState(this);
  }


  @Override
  public final void onConnectionSuspended(int cause) {
    // Holding lock keeps a concurrent switch from replacing the controller while it handles the
    // callback.
    this.lock.lock();

    try {
      this.state.onConnectionSuspended(cause);
    } finally {
      this.lock.unlock();
    }
  }

  @Override
  public final boolean isConnected() {
    return this.state instanceof Portfolio;
  }

  @Override
  public final void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] pargs) {
      // Each client's dump is indented two spaces deeper than its API header line.
      String text = String.valueOf(prefix).concat("  ");
      writer.append(prefix).append("mState=").println(this.state);
      Iterator iterator = this.requestedApis.keySet().iterator();

      while(iterator.hasNext()) {
          com.google.android.gms.common.api.a_2 api = (com.google.android.gms.common.api.a_2)iterator.next();
          writer.append(prefix).append(api.b()).println(":");
          // Every requested API must have a client in clientMap under its a() key; otherwise
          // client is null and the call to b throws NullPointerException.
          com.google.android.gms.common.api.a_2.f_2 client = (com.google.android.gms.common.api.a_2.f_2)this.clientMap.get(api.a());
          client.b(text, fd, writer, pargs);
      }

  }

  @Override
  public final void onConnected(Bundle bundle) {
    this.lock.lock();

    try {
      this.state.onConnected(bundle);
    } finally {
      this.lock.unlock();
    }
  }

  @Override
  @GuardedBy("mLock")
  public final void connect() {
    this.state.connect();
  }

  @Override
  @GuardedBy("mLock")
  public final void disconnect() {
    // The state reports through its return value whether it disconnected, and only then are stored
    // failures dropped.
    if(this.state.disconnect()) {
      this.failedConnections.clear();
    }
  }

  public final void postStateTask(ConnectionStateTask task) {
    // ManagerHandler runs the task's execute on its looper thread, and execute takes lock and
    // checks the state again.
    Message msg = this.handler.obtainMessage(1, task);
    this.handler.sendMessage(msg);
  }

  public final void postError(RuntimeException error) {
    // ManagerHandler rethrows this error on its looper thread, so it surfaces there rather than on
    // the caller's thread.
    Message msg = this.handler.obtainMessage(2, error);
    this.handler.sendMessage(msg);
  }

  @Override
  public final void reportFailure(ConnectionResult result, com.google.android.gms.common.api.a_2<?> api, boolean optional) {
    this.lock.lock();

    try {
      this.state.reportFailure(result, api, optional);
    } finally {
      this.lock.unlock();
    }
  }

  @Override
  @GuardedBy("mLock")
  public final <A extends com.google.android.gms.common.api.a_2.b_2, T extends com.google.android.gms.common.api.internal.a_2<? extends Result, A>> T enqueue(T call) {
    // p() runs on the call before any state sees it, whatever the current state is.
    call.p();
    return this.state.enqueue(call);
  }

  public final void startSharedConnection() {
    this.lock.lock();

    try {
      // ConnectingState is given the settings, APIs, sign-in builder, lock and context it needs to
      // drive the connection.
      this.state = new ConnectingState(this, this.clientSettingsCache, this.requestedApis, this.clientSettings, this.builder, this.lock, this.context);
      this.state.onConnecting();
      this.stateCondition.signalAll();
    } finally {
      this.lock.unlock();
    }
  }

  public final void switchToConnected() {
    this.lock.lock();

    try {
      // The owner is notified before the state is replaced, while lock is still held.
      this.owner.notifyConnected();
      this.state = new Portfolio(this);
      this.state.onConnecting();
      this.stateCondition.signalAll();
    } finally {
      this.lock.unlock();
    }

  }

  public final void switchToDisconnected(ConnectionResult result) {
    this.lock.lock();

    try {
    	this.connectionResult = result;
    	this.state = new DisconnectedState(this);
    	this.state.onConnecting();
    	this.stateCondition.signalAll();
    } finally {
        this.lock.unlock();
    }

  }

  /**
   * Static accessors that ConnectionStateTask uses to lock the manager and compare its current
   * state.
   */
  public static Lock getLock(ClientConnectionManager manager) {
    return manager.lock;
  }

  public static ConnectionController getState(ClientConnectionManager manager) {
    return manager.state;
  }
}
