// Small stand-in for a library drop-down widget DispatchTask case 6 runs; only these members are used.
package widget;

import android.widget.AutoCompleteTextView;

public abstract class PopupSpinner {

    public AutoCompleteTextView autoCompleteView;
    public boolean popupShowing;

    public abstract void updatePopupState(boolean showing);
}
