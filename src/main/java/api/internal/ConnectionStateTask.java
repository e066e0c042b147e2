/*
 * Work tied to one connection state: execute takes the manager's lock and runs perform only if
 * that state is still current, so a task queued before a state switch is dropped.
 */
package api.internal;

public abstract class ConnectionStateTask {
  public final ConnectionController expectedState;

  public ConnectionStateTask(ConnectionController state) {
    this.expectedState = state;
  }

  public final void execute(ClientConnectionManager cm) {
    ClientConnectionManager.getLock(cm).lock();

    try {
      if(ClientConnectionManager.getState(cm) == this.expectedState) {
	      this.perform();
      }
    } finally {
      ClientConnectionManager.getLock(cm).unlock();
    }
  }

  /**
   * Called with the manager's lock held.
   */
  public abstract void perform();
}
