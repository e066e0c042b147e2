/*
 * Forwards each connectivity change to the OrdersPageFragment handler as message 1 carrying the
 * boxed flag, so the change is handled on that handler's thread rather than the caller's.
 */
package api.internal;

public final class ConnectivityListener implements ConnectivityMonitor.Callback {
  public final OrdersPageFragment owner;

  public ConnectivityListener(OrdersPageFragment owner) {
    this.owner = owner;
  }

  @Override
  public final void onConnectivityChanged(boolean isConnected) {
    OrdersPageFragment.getHandler(this.owner).sendMessage(OrdersPageFragment.getHandler(this.owner).obtainMessage(1, Boolean.valueOf(isConnected)));
  }
}
