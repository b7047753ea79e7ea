/*
 * Upper-cases a view's text for display with the locale captured in the constructor, and does
 * nothing when focus changes. The result is a plain String, so any spans on the source text are
 * dropped.
 */
package android.support.v7.internal.text;

import android.content.Context;
import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import java.util.Locale;

/**
 * Text transformation that upper-cases the source with a locale fixed at construction.
 */
public final class AllCapsTransformationMethod
  implements TransformationMethod
{
  private Locale locale;

  public AllCapsTransformationMethod(Context paramContext)
  {
    // The locale is read once here, so a locale change afterwards does not affect this instance.
    this.locale = paramContext.getResources().getConfiguration().locale;
  }

  public final CharSequence getTransformation(CharSequence paramCharSequence, View paramView)
  {
    // A null source gives null, not an empty string.
    if (paramCharSequence != null)
      return paramCharSequence.toString().toUpperCase(this.locale);
    return null;
  }

  /**
   * Focus changes leave the transformation as it is, so there is nothing to do here.
   */
  public final void onFocusChanged(View paramView, CharSequence paramCharSequence, boolean paramBoolean, int paramInt, Rect paramRect)
  {
  }
}
