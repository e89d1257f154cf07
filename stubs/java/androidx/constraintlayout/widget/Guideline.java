// Small stand-in for constraintlayout's Guideline: an empty view in a LinearLayout that splits it by weight.
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Place it between two siblings of a LinearLayout; the sibling before it gets percent of the
 * space, the one after it the rest.
 */
public class Guideline extends View {

    public Guideline(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGuidelinePercent(float percent) {
        ViewGroup parent = (ViewGroup) getParent();
        int index = parent.indexOfChild(this);
        setWeight(parent.getChildAt(index - 1), percent);
        setWeight(parent.getChildAt(index + 1), 1f - percent);
        parent.requestLayout();
    }

    private static void setWeight(View view, float weight) {
        if (view != null) {
            ((LinearLayout.LayoutParams) view.getLayoutParams()).weight = weight;
        }
    }
}
