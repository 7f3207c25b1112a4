// Stand-in for the data binding runtime's base class of the generated bindings in
// com.lorrafen.ads.databinding: holds the root view, finds the views with ids and reruns
// executeBindings on the main looper.
package android.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

public abstract class ViewDataBinding {
    private final View root;

    protected ViewDataBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        // bindingComponent and localFieldCount are ignored here. The library keeps the component
        // and sets up one observer slot per local field.
        this.root = root;
    }

    public View getRoot() {
        return root;
    }

    public abstract void invalidateAll();

    public abstract boolean hasPendingBindings();

    protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

    public abstract boolean setVariable(int variableId, Object variable);

    protected abstract void executeBindings();

    protected void setRootTag(View view) {
        // This replaces the view's plain tag. The library stores the binding under its own tag id,
        // leaving the plain tag alone.
        view.setTag(this);
    }

    protected void requestRebind() {
        // Every call posts another run of executeBindings. The library skips a request while one
        // is pending and runs it on the next frame.
        new Handler(Looper.getMainLooper()).post(this::executeBindings);
    }

    /** Slot 0 holds the root; each descendant whose id viewsWithIds maps goes to its slot. */
    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root, int numBindings,
            IncludedLayouts includes, SparseIntArray viewsWithIds) {
        // includes is ignored and only view ids are looked up. The library also fills slots from
        // binding_ tags and included layouts.
        Object[] bindings = new Object[numBindings];
        bindings[0] = root;
        mapChildren(root, bindings, viewsWithIds);
        return bindings;
    }

    private static void mapChildren(View view, Object[] bindings, SparseIntArray viewsWithIds) {
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            int index = viewsWithIds == null ? -1 : viewsWithIds.get(child.getId(), -1);
            if (index >= 0 && bindings[index] == null) {
                bindings[index] = child;
            }
            mapChildren(child, bindings, viewsWithIds);
        }
    }

    protected static class IncludedLayouts {
    }
}
