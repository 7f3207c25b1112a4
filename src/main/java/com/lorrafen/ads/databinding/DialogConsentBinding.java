/*
 * Binds the consent dialog layout to typed view fields, so callers reach its title, message,
 * background image, guidelines and two text buttons without view lookups. A static table maps each
 * view id to a slot in the array that mapBindings fills, and the constructor casts each slot into
 * its field. No variables or observable fields are bound, so the dirty flag only marks whether a
 * rebind is pending, and executeBindings just clears it. Callers enter through inflate or bind,
 * and bind refuses any view whose tag does not name this layout.
 */
package com.lorrafen.ads.databinding;

import android.support.annotation.Nullable;
import android.view.View;

import com.lorrafen.ads.R;

public class DialogConsentBinding extends android.databinding.ViewDataBinding  {

    /**
     * There are no included layouts, so mapBindings receives null here.
     */
    @android.support.annotation.Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @android.support.annotation.Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Keys are view ids and values are slots in the bindings array; slot 0 is kept for the
        // root, so the eight ids take slots 1 to 8.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.bg, 1);
        sViewsWithIds.put(R.id.guidelineLeft, 2);
        sViewsWithIds.put(R.id.guidelineRight, 3);
        sViewsWithIds.put(R.id.glTitle, 4);
        sViewsWithIds.put(R.id.tvTitle, 5);
        sViewsWithIds.put(com.lorrafen.pixel.art.build.R.id.btnAccept, 6);
        sViewsWithIds.put(com.lorrafen.pixel.art.build.R.id.btnMore, 7);
        sViewsWithIds.put(R.id.tvMessage, 8);
    }
    // views
    @android.support.annotation.NonNull
    public final android.widget.ImageView bg;
    @android.support.annotation.NonNull
    public final android.widget.TextView btnAccept;
    @android.support.annotation.NonNull
    public final android.widget.TextView btnMore;
    @android.support.annotation.NonNull
    public final android.support.constraint.Guideline glTitle;
    @android.support.annotation.NonNull
    public final android.support.constraint.Guideline guidelineLeft;
    @android.support.annotation.NonNull
    public final android.support.constraint.Guideline guidelineRight;
    @android.support.annotation.NonNull
    public final android.widget.TextView tvMessage;
    @android.support.annotation.NonNull
    public final android.widget.TextView tvTitle;

    @android.support.annotation.NonNull
    private final android.support.constraint.ConstraintLayout mboundView0;
    // Control all dirty flags and notify
    private long mDirtyFlags = -1L;
    public DialogConsentBinding(@android.support.annotation.NonNull android.databinding.DataBindingComponent bindingComponent, @android.support.annotation.NonNull View root) {
        super(bindingComponent, root, 0);
        // The size 9 must be one more than the highest slot in sViewsWithIds; tvMessage sits at
        // slot 8, so a smaller array would have no slot for it.
        final Object[] bindings = mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds);
        this.bg = (android.widget.ImageView) bindings[1];
        this.btnAccept = (android.widget.TextView) bindings[6];
        this.btnMore = (android.widget.TextView) bindings[7];
        this.glTitle = (android.support.constraint.Guideline) bindings[4];
        this.guidelineLeft = (android.support.constraint.Guideline) bindings[2];
        this.guidelineRight = (android.support.constraint.Guideline) bindings[3];
        this.mboundView0 = (android.support.constraint.ConstraintLayout) bindings[0];
        // Clears the layout tag that bind matched on, so a later bind on this same root fails the
        // tag check.
        this.mboundView0.setTag(null);
        this.tvMessage = (android.widget.TextView) bindings[8];
        this.tvTitle = (android.widget.TextView) bindings[5];
        // Links the root view to this binding before the first rebind is requested.
        setRootTag(root);
        // Moves the flag from its initial value to 1 and requests a rebind, so hasPendingBindings
        // stays true until executeBindings runs.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // Flag updates lock on the binding because invalidations and rebinds can happen on
        // different threads.
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        // Schedules executeBindings instead of running it here.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any nonzero value counts as pending, including the initial all-bits value.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so every change notification returns false and
        // triggers nothing.
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Accepts any variable id and stores nothing, because the layout declares no variables.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Reads and resets the flags under one lock, so an invalidation that arrives after the
        // reset sets the flag again for the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // batch finished
    }
    @android.support.annotation.NonNull
    public static DialogConsentBinding inflate(@android.support.annotation.NonNull android.view.LayoutInflater inflater, @android.support.annotation.Nullable android.view.ViewGroup root, boolean attachToRoot) {
        // Uses the process-wide default component from DataBindingUtil.
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @android.support.annotation.NonNull
    public static DialogConsentBinding inflate(@android.support.annotation.NonNull android.view.LayoutInflater inflater, @android.support.annotation.Nullable android.view.ViewGroup root, boolean attachToRoot, @android.support.annotation.Nullable android.databinding.DataBindingComponent bindingComponent) {
        // DataBindingUtil inflates against the given parent, and attachToRoot decides whether the
        // view is added to it.
        return android.databinding.DataBindingUtil.<DialogConsentBinding>inflate(inflater, R.layout.dialog_consent, root, attachToRoot, bindingComponent);
    }
    @android.support.annotation.NonNull
    public static DialogConsentBinding inflate(@android.support.annotation.NonNull android.view.LayoutInflater inflater) {
        return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @android.support.annotation.NonNull
    public static DialogConsentBinding inflate(@android.support.annotation.NonNull android.view.LayoutInflater inflater, @android.support.annotation.Nullable android.databinding.DataBindingComponent bindingComponent) {
        // Inflates with no parent and then goes through bind, so the same tag check applies.
        return bind(inflater.inflate(R.layout.dialog_consent, null, false), bindingComponent);
    }
    @android.support.annotation.NonNull
    public static DialogConsentBinding bind(@android.support.annotation.NonNull View view) {
        return bind(view, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @android.support.annotation.NonNull
    public static DialogConsentBinding bind(@android.support.annotation.NonNull View view, @android.support.annotation.Nullable android.databinding.DataBindingComponent bindingComponent) {
        // The tag comes from the layout file; any other view, or a root already bound once, ends
        // in a RuntimeException that shows the tag it found.
        if (!"layout/dialog_consent_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new DialogConsentBinding(bindingComponent, view);
    }

}
