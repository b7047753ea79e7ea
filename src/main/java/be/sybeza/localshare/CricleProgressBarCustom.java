/*
 * A ProgressBar subclass whose only constructor passes the context and XML attributes straight to
 * ProgressBar, so it can be inflated from layouts.
 */
package be.sybeza.localshare;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

// The loading spinner of a list item
public class CricleProgressBarCustom extends ProgressBar {
    public CricleProgressBarCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
