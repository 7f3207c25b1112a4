// Stand-in for the data binding runtime's entry point: inflates a layout and hands its root to the
// generated binding that its root tag names.
package android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrafen.ads.databinding.DialogConsentBinding;
import com.lorrafen.ads.databinding.DialogWebviewBinding;

public class DataBindingUtil {

    /** No default component is set in this app. */
    public static DataBindingComponent getDefaultComponent() {
        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
            boolean attachToParent, DataBindingComponent bindingComponent) {
        View view = inflater.inflate(layoutId, parent, false);
        if (attachToParent && parent != null) {
            parent.addView(view);
        }
        Object tag = view.getTag();
        // The binding is picked from the root tag alone, and any other tag throws. The data
        // binding library instead first looks the layout id up and gives null for a layout it has
        // no binding for.
        if ("layout/dialog_consent_0".equals(tag)) {
            return (T) DialogConsentBinding.bind(view, bindingComponent);
        }
        if ("layout/dialog_webview_0".equals(tag)) {
            return (T) DialogWebviewBinding.bind(view, bindingComponent);
        }
        throw new IllegalArgumentException("No binding for layout tag " + tag);
    }
}
