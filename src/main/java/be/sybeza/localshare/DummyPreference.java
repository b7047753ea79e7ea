package be.sybeza.localshare;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class DummyPreference extends Preference
{
  public DummyPreference(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  /**
   * Ignores the recycled view and always returns a new view set to GONE, so the preference
   * shows nothing.
   */
  public View getView(View convertView, ViewGroup parent)
  {
    View view = new View(getContext());
    view.setVisibility(View.GONE);
    return view;
  }
}
