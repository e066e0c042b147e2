/*
 * Defers one call: when run, it passes its BankAccountItem to
 * OrdersPageFragment.BankAccountItem.runTask on whatever thread executes the runnable.
 */
package api.internal;

public final class ReleaseRunnable implements Runnable {

  public final OrdersPageFragment.BankAccountItem<?> call;

  public ReleaseRunnable(OrdersPageFragment.BankAccountItem<?> call) {
    this.call = call;
  }

  @Override
  public final void run() {
    OrdersPageFragment.BankAccountItem.runTask(this.call);
  }
}
