/*
 * Holds a listener in a volatile field, so clear is seen by other threads. ListenerKey matches its
 * key by identity and its tag by equals, and hashCode uses identityHashCode to agree with that;
 * tag must be non-null, or equals and hashCode throw.
 */
package api.internal;

public final class ListenerHolder<L> {
  public volatile L value;

  public final void clear() {
    this.value = null;
  }

  public static final class ListenerKey<L> {
    public L key;
    public String tag;

    @Override
    public final boolean equals(Object other) {
      if(this != other) {
        if(!(other instanceof ListenerKey)) {
          return false;
        } else {
          ListenerKey otherKey = (ListenerKey)other;
          return this.key == otherKey.key && this.tag.equals(otherKey.tag);
        }
      } else {
        return true;
      }
    }

    @Override
    public final int hashCode() {
      return System.identityHashCode(this.key) * 31 + this.tag.hashCode();
    }
  }
}
