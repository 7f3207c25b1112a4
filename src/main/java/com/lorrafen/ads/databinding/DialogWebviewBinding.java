/*
 * Binds the web view dialog layout and exposes its WebView and close image as typed fields.
 * mapBindings finds the views through the id-to-slot table, and the constructor casts them into
 * fields. There are no variables to bind, so the dirty flag only marks a pending rebind. Callers
 * create the binding through inflate or bind, and bind checks that the view tag names this layout.
 */
package com.lorrafen.ads.databinding;

import android.support.annotation.Nullable;
import android.view.View;

import com.lorrafen.ads.R;

public class DialogWebviewBinding extends android.databinding.ViewDataBinding  {

    @android.support.annotation.Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @android.support.annotation.Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Slot 0 is the root, so webview and btnCloseCross take slots 1 and 2.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.webview, 1);
        sViewsWithIds.put(com.lorrafen.pixel.art.build.R.id.btnCloseCross, 2);
    }
    // views
    @android.support.annotation.NonNull
    public final android.widget.ImageView btnCloseCross;
    @android.support.annotation.NonNull
    public final android.webkit.WebView webview;

    @android.support.annotation.NonNull
    private final android.support.constraint.ConstraintLayout mboundView0;
    // Control all dirty flags and notify
    private long mDirtyFlags = -1L;
    public DialogWebviewBinding(@android.support.annotation.NonNull android.databinding.DataBindingComponent bindingComponent, @android.support.annotation.NonNull View root) {
        super(bindingComponent, root, 0);
        // The size 3 covers the root at slot 0 plus the two mapped views; it must be greater than
        // the highest slot in sViewsWithIds.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.btnCloseCross = (android.widget.ImageView) bindings[2];
        this.mboundView0 = (android.support.constraint.ConstraintLayout) bindings[0];
        // Drops the layout tag once the views are mapped, so a second bind on this root fails the
        // tag check.
        this.mboundView0.setTag(null);
        this.webview = (android.webkit.WebView) bindings[1];
        // Links the root view to this binding.
        setRootTag(root);
        // Sets the flag to 1 and queues the first executeBindings, so hasPendingBindings stays
        // true until that runs.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Locked because a rebind may run on a different thread than the caller.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing observable is registered, so no field change can trigger a rebind.
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Always reports success for any id and does not keep the value.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The copy and the clear happen under one lock; an invalidation after this point sets
            // the flag again for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // batch finished
    }
    @android.support.annotation.NonNull
    public static DialogWebviewBinding inflate(@android.support.annotation.NonNull android.view.LayoutInflater inflater, @android.support.annotation.Nullable android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @android.support.annotation.NonNull
    public static DialogWebviewBinding inflate(@android.support.annotation.NonNull android.view.LayoutInflater inflater, @android.support.annotation.Nullable android.view.ViewGroup root, boolean attachToRoot, @android.support.annotation.Nullable android.databinding.DataBindingComponent bindingComponent) {
        // When a parent is given, DataBindingUtil inflates and binds in one step and may attach
        // the view to root.
        return android.databinding.DataBindingUtil.<DialogWebviewBinding>inflate(inflater, R.layout.dialog_webview, root, attachToRoot, bindingComponent);
    }
    @android.support.annotation.NonNull
    public static DialogWebviewBinding inflate(@android.support.annotation.NonNull android.view.LayoutInflater inflater) {
        return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @android.support.annotation.NonNull
    public static DialogWebviewBinding inflate(@android.support.annotation.NonNull android.view.LayoutInflater inflater, @android.support.annotation.Nullable android.databinding.DataBindingComponent bindingComponent) {
        // Inflates with no parent, then goes through bind and its tag check.
        return bind(inflater.inflate(R.layout.dialog_webview, null, false), bindingComponent);
    }
    @android.support.annotation.NonNull
    public static DialogWebviewBinding bind(@android.support.annotation.NonNull View view) {
        return bind(view, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @android.support.annotation.NonNull
    public static DialogWebviewBinding bind(@android.support.annotation.NonNull View view, @android.support.annotation.Nullable android.databinding.DataBindingComponent bindingComponent) {
        // A view from another layout, or one already bound once, ends in a RuntimeException that
        // names the tag it found.
        if (!"layout/dialog_webview_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new DialogWebviewBinding(bindingComponent, view);
    }

}
