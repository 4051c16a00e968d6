/*
 * Supplies the concrete binding for the weather layout. A static table gives each view with an id
 * an index, mapBindings walks the inflated tree once to fill a twelve-slot array, and the
 * constructor passes the cast slots up to the parent's fields. The layout has no variables or
 * observed fields, so the dirty-flag cycle of invalidateAll, requestRebind and executeBindings
 * only sets and clears a single bit.
 */
package com.lanreno.app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.lanreno.app.R;

public class LayoutWeatherBindingImpl extends LayoutWeatherBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Indices 1 to 11 are fixed here and slot 0 is kept for the root FrameLayout, which is why
        // mapBindings is asked for 12 slots.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.weatherBackground, 1);
        sViewsWithIds.put(R.id.progressIndicator, 2);
        sViewsWithIds.put(R.id.weatherContent, 3);
        sViewsWithIds.put(R.id.weatherContentBlock, 4);
        sViewsWithIds.put(R.id.weatherDate, 5);
        sViewsWithIds.put(R.id.weatherTemperatureBlock, 6);
        sViewsWithIds.put(R.id.weatherSign, 7);
        sViewsWithIds.put(R.id.weatherTemperature, 8);
        sViewsWithIds.put(R.id.weatherDegree, 9);
        sViewsWithIds.put(R.id.weatherDescr, 10);
        sViewsWithIds.put(R.id.weatherCity, 11);
    }
    // views
    @NonNull
    private final android.widget.FrameLayout mboundView0;

    /**
     * Starts at -1 so every bit counts as dirty until the constructor's invalidateAll narrows it
     * to 0x1; all reads and writes happen under this object's lock.
     */
    private long mDirtyFlags = -1L;

    public LayoutWeatherBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private LayoutWeatherBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of zero means no observable objects are tracked, which matches
        // onFieldChange returning false.
        super(bindingComponent, root, 0
            , (android.widget.ProgressBar) bindings[2]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.TextView) bindings[11]
            , (android.widget.FrameLayout) bindings[3]
            , (android.widget.LinearLayout) bindings[4]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[10]
            , (android.widget.TextView) bindings[7]
            , (android.widget.TextView) bindings[8]
            , (android.widget.LinearLayout) bindings[6]
            );
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        // The root's tag is cleared after mapBindings has read it, then setRootTag stores this
        // binding on the root view so a later bind on the same view can find it.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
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
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // The layout declares no variables, so any id is reported as set and nothing is stored.
        boolean variableSet = true;
        return variableSet;
    }


    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void executeBindings() {
        synchronized(this) {
            // Nothing is written to the views; clearing the flags is all that makes
            // hasPendingBindings return false afterwards.
            mDirtyFlags = 0;
        }
    }
}
