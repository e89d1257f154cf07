package app.textview;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.activity.l_2;
import androidx.appcompat.widget.g0_2;

import lt.Garvavo.EchoWaveA.R;

import app.attrs.ThemeFlags;
import app.theme.ThemeContexts;

/**
 * TextView that applies a line height taken from its attributes or, failing that, from its
 * text appearance, when the theme enables {@code textAppearanceLineHeightEnabled}.
 */
public final class LineHeightTextView extends g0_2 {

    // ---------------------------------------------------------------
    // Constructor
    // ---------------------------------------------------------------

    public LineHeightTextView(Context context, AttributeSet attrs) {
        // Wrap the incoming context through ThemeContexts before calling super.
        super(ThemeContexts.wrap(context, attrs, android.R.attr.textViewStyle, 0),
                attrs, android.R.attr.textViewStyle);

        // getContext() returns the context wrapped by ThemeContexts, so the flag and theme below
        // come from the wrapper rather than from the caller's context.
        Context effectiveContext = getContext();

        // Only attempt line-height resolution when the theme enables it.
        if (ThemeFlags.getBoolean(effectiveContext, R.attr.textAppearanceLineHeightEnabled, true)) {
            Resources.Theme theme = effectiveContext.getTheme();

            // Step 1: try to read a line height from the view's own attributes.
            TypedArray lineHeightAttrs =
                    theme.obtainStyledAttributes(attrs, l_2.V, android.R.attr.textViewStyle, 0);
            // Indices 1 and 2 are tried in that order, and the first non-negative pixel size wins.
            // -1 means neither index resolved.
            int lineHeight = resolveDimension(
                    effectiveContext,
                    lineHeightAttrs,
                    1,
                    2
            );
            // The size is already copied into lineHeight, so the array can be recycled before the
            // second obtainStyledAttributes call.
            lineHeightAttrs.recycle();

            // Step 2: if none was found, apply the line height of the text appearance
            // resource referenced by the view.
            if ((lineHeight == -1 ? 0 : 1) == 0) {
                TypedArray fallbackAttrs =
                        theme.obtainStyledAttributes(attrs, l_2.V, android.R.attr.textViewStyle, 0);
                // Index 0 holds a resource id, not a dimension. It is -1 when the view sets no
                // such attribute, and then nothing is applied.
                int lineHeightAttrId = fallbackAttrs.getResourceId(0, -1);
                fallbackAttrs.recycle();

                if (lineHeightAttrId != -1) {
                    applyLineHeight(lineHeightAttrId, theme);
                }
            }
        }
    }

    // ---------------------------------------------------------------
    // Public overrides
    // ---------------------------------------------------------------

    @Override
    public final void setTextAppearance(Context context, int resId) {
        // This runs first, so the line height applied below is the last one set.
        super.setTextAppearance(context, resId);

        // The flag is read from the context passed in, not from the view's own context.
        if (ThemeFlags.getBoolean(context, R.attr.textAppearanceLineHeightEnabled, true)) {
            Resources.Theme theme = context.getTheme();
            applyLineHeight(resId, theme);
        }
    }

    // ---------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------

    /**
     * Tries each attribute index in order and returns the first dimension that resolves
     * to a non-negative pixel value. If none does, the last value read is returned
     * (-1 when the attribute is absent).
     */
    public static int resolveDimension(Context context, TypedArray attrs, int... attrIndices) {
        int result = -1;

        // The loop stops at the first non-negative result. A negative size from an earlier index
        // lets the next index be tried.
        for (int i = 0; i < attrIndices.length && result < 0; ++i) {
            int attrIndex = attrIndices[i];
            TypedValue typedValue = new TypedValue();

            // Type 2 is TypedValue.TYPE_ATTRIBUTE, and data then holds the attribute id to look up
            // in the theme.
            if (attrs.getValue(attrIndex, typedValue) && typedValue.type == 2) {
                // The attribute is a theme reference — resolve through the current theme.
                TypedArray resolved =
                        context.getTheme().obtainStyledAttributes(new int[]{typedValue.data});
                // This is -1 if the theme does not define the referenced attribute as a dimension.
                result = resolved.getDimensionPixelSize(0, -1);
                resolved.recycle();
            } else {
                result = attrs.getDimensionPixelSize(attrIndex, -1);
            }
        }

        return result;
    }

    /**
     * Reads the line height from the text appearance {@code resId} and applies it via
     * {@link #setLineHeight(int)} when it is non-negative.
     */
    public final void applyLineHeight(int resId, Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(resId, l_2.U);
        int lineHeight = resolveDimension(getContext(), a, 1, 2);
        a.recycle();

        // A height of zero is still applied; only the -1 "not found" result is skipped.
        if (lineHeight >= 0) {
            setLineHeight(lineHeight);
        }
    }
}
