// Stand-in for the data-binding runtime (androidx.databinding, not served here): the base of the
// binding classes that build/android_build.py generates from the layouts.
package androidx.databinding;

import android.view.View;
import android.view.ViewGroup;
import androidx.lifecycle.LifecycleOwner;

public abstract class ViewDataBinding {
    private final View root;
    private LifecycleOwner lifecycleOwner;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }

    public LifecycleOwner getLifecycleOwner() {
        return lifecycleOwner;
    }

    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        // Only stores the owner; the library also observes its lifecycle to rerun pending bindings
        // on start.
        this.lifecycleOwner = lifecycleOwner;
    }

    /** The view at the given child indexes below root, as the layout nests it. */
    @SuppressWarnings("unchecked")
    protected static <T extends View> T child(View root, int... path) {
        View view = root;
        for (int index : path) {
            view = ((ViewGroup) view).getChildAt(index);
        }
        return (T) view;
    }
}
