/*
 * Base for profile screens. It inflates the layout given to its constructor, sets fade enter, exit
 * and reenter transitions in onCreate, and keeps the host as listener in onAttach so subclasses
 * can report to it. When the context does not implement ProfileListener, listener stays null and
 * subclasses must check it before use.
 */
package co.dalvevel.ekyc.ui.register;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.transition.Fade;

import androidx.annotation.LayoutRes;
import androidx.fragment.app.Fragment;

import java.util.LinkedHashMap;

import co.dalvevel.ekyc.profile.ProfileListener;

/**
 * Base of the profile screens: sets fade transitions and keeps the hosting
 * {@link ProfileListener} when the context implements it.
 */
public abstract class ProfileFragment extends Fragment {
    public ProfileListener listener;
    public LinkedHashMap _$_findViewCache = new LinkedHashMap<>();

    public ProfileFragment(@LayoutRes int layoutRes) {
        super(layoutRes);
    }

    /**
     * Subclasses may override this; onDestroyView calls it after the view is torn down.
     */
    public void _$_clearFindViewByIdCache() {
        _$_findViewCache.clear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fade continuity;
        // Both branches build fades. On API 21 and above the modes are set explicitly, while the
        // no-argument Fade fades both in and out.
        if (Build.VERSION.SDK_INT >= 21) {
            setEnterTransition(new Fade(Fade.IN));
            setExitTransition(new Fade(Fade.OUT));
            continuity = new Fade(Fade.IN);
        } else {
            setEnterTransition(new Fade());
            setExitTransition(new Fade());
            continuity = new Fade();
        }
        setReenterTransition(continuity);
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ProfileListener) {
            this.listener = (ProfileListener) context;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        _$_clearFindViewByIdCache();
    }
}
