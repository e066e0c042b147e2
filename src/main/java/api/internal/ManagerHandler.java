/*
 * Runs posted ClientConnectionManager work on its looper: message 1 executes the carried
 * ConnectionStateTask against the manager, and message 2 rethrows the carried RuntimeException on
 * the looper thread. Other ids fall to default, which takes no action on the manager.
 */
package api.internal;

import android.os.Looper;
import android.os.Message;

import util.SafeHandler;

public final class ManagerHandler extends SafeHandler {
  public final ClientConnectionManager owner;

  public ManagerHandler(ClientConnectionManager cm, Looper looper) {
    super(looper);
    this.owner = cm;
  }

  @Override
  public final void handleMessage(Message msg) {
    switch(msg.what) {
      case 1:
    	((ConnectionStateTask)msg.obj).execute(this.owner);
        return;
      case 2:
    	throw (RuntimeException)msg.obj;
      default:
        int what = msg.what;
        StringBuilder sb = new StringBuilder(31);
        sb.append("Unknown message id: ").append(what);
    }
  }
}
