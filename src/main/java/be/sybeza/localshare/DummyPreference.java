package be.sybeza.localshare;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class DummyPreference extends Preference
{
  public DummyPreference(Context paramContext, AttributeSet paramAttributeSet)
  {
    super(paramContext, paramAttributeSet);
  }

  /**
   * Ignores the recycled view and always returns a new view set to GONE (8), so the preference
   * shows nothing.
   */
  public View getView(View paramView, ViewGroup paramViewGroup)
  {
    paramView = new View(getContext());
    paramView.setVisibility(8);
    return paramView;
  }
}
