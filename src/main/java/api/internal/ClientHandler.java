/*
 * Dispatches messages for a ClientManager on the given looper: what 1 runs processRequest and what
 * 2 runs processPending. Any other id only builds a text in default and calls nothing on the
 * owner.
 */
package api.internal;

import android.os.Looper;
import android.os.Message;

import util.SafeHandler;

public final class ClientHandler extends SafeHandler {
  public final ClientManager owner;

  public ClientHandler(ClientManager manager, Looper looper) {
    super(looper);
    this.owner = manager;
  }

  @Override
  public final void handleMessage(Message message) {
    switch(message.what) {
      case 1:
        ClientManager.processRequest(this.owner);
        return;
      case 2:
        ClientManager.processPending(this.owner);
        return;
      default:
        int what = message.what;
        StringBuilder builder = new StringBuilder(31);
        builder.append("Unknown message id: ").append(what);
    }
  }
}
