/*
 * A TimeoutCallback that holds its ClientManager weakly; on timeout it runs
 * ClientManager.processPending if the manager still exists, and does nothing once the manager has
 * been collected.
 */
package api.internal;

import java.lang.ref.WeakReference;

public final class WeakCallback extends TimeoutCallback {
  public WeakReference<ClientManager> managerRef;

  public WeakCallback(ClientManager manager) {
    this.managerRef = new WeakReference(manager);
  }

  @Override
  public final void onTimeout() {
    ClientManager manager = (ClientManager)this.managerRef.get();
    if(manager == null) {
      return;
    }

    ClientManager.processPending(manager);
  }
}
