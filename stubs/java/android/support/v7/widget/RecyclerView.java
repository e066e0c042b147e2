// Stand-in for android.support.v7.widget.RecyclerView (recyclerview-v7 26.1.0 is not served).
// The sliding panel library (SlidingUpPanelLayout, order ticket send panel) only tests its
// scrollable child against this class; the app uses androidx RecyclerView, so no instance exists.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * This class is abstract here, while the support library's RecyclerView is concrete.
 */
public abstract class RecyclerView extends ViewGroup {
    public RecyclerView(Context context) {
        super(context);
    }

    public abstract Adapter getAdapter();

    public abstract LayoutManager getLayoutManager();

    public abstract int getChildLayoutPosition(View child);

    public abstract static class Adapter {
        public abstract int getItemCount();
    }

    public abstract static class LayoutManager {
        public abstract int getDecoratedTop(View child);

        public abstract int getDecoratedBottom(View child);

        public abstract int getDecoratedMeasuredHeight(View child);
    }
}
