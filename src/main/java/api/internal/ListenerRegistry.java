/*
 * Tracks holders in a weakly keyed set, so collected holders drop out; clearAll empties each
 * holder's listener and then forgets every holder.
 */
package api.internal;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class ListenerRegistry {
  public final Set<ListenerHolder<?>> listenerHolders = Collections.newSetFromMap(new WeakHashMap<>());

  public final void clearAll()
  {
    for (ListenerHolder<?> holder : listenerHolders) {
      holder.clear();
    }
    listenerHolders.clear();
  }
}
