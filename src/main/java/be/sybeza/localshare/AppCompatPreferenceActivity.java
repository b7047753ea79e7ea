/*
 * Gives a PreferenceActivity the AppCompat action bar and widget styling by sending content-view,
 * menu, title and lifecycle calls to an AppCompatDelegate. Each override forwards to the single
 * delegate from getDelegate. The lifecycle overrides call the framework super first, except
 * onCreate, so subclasses can reach the support action bar through
 * getDelegate().getSupportActionBar().
 */
package be.sybeza.localshare;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class AppCompatPreferenceActivity extends PreferenceActivity
{
  private AppCompatDelegate delegate;

  /**
   * Created lazily on the first call and cached, so every forwarded call reaches the same
   * delegate; no AppCompatCallback is supplied.
   */
  final AppCompatDelegate getDelegate()
  {
    if (this.delegate == null)
      this.delegate = AppCompatDelegate.create(this, null);
    return this.delegate;
  }

  public void addContentView(View paramView, ViewGroup.LayoutParams paramLayoutParams)
  {
    getDelegate().addContentView(paramView, paramLayoutParams);
  }

  public MenuInflater getMenuInflater()
  {
    return getDelegate().getMenuInflater();
  }

  public void invalidateOptionsMenu()
  {
    getDelegate().invalidateOptionsMenu();
  }

  public void onConfigurationChanged(Configuration paramConfiguration)
  {
    super.onConfigurationChanged(paramConfiguration);
    getDelegate().onConfigurationChanged(paramConfiguration);
  }

  protected void onCreate(Bundle paramBundle)
  {
    // The theme must be set before any view is inflated, so the stored "darkmode" flag (false when
    // never saved) is read first. installViewFactory must also run before super.onCreate so
    // AppCompat can substitute its own widgets during inflation.
    setTheme(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("darkmode", false)
        ? R.style.DarkAppTheme : R.style.AppTheme);
    getDelegate().installViewFactory();
    getDelegate().onCreate(paramBundle);
    super.onCreate(paramBundle);
  }

  protected void onDestroy()
  {
    super.onDestroy();
    getDelegate().onDestroy();
  }

  protected void onPostCreate(Bundle paramBundle)
  {
    super.onPostCreate(paramBundle);
    getDelegate().onPostCreate(paramBundle);
  }

  protected void onPostResume()
  {
    super.onPostResume();
    getDelegate().onPostResume();
  }

  protected void onStop()
  {
    super.onStop();
    getDelegate().onStop();
  }

  protected void onTitleChanged(CharSequence paramCharSequence, int paramInt)
  {
    super.onTitleChanged(paramCharSequence, paramInt);
    getDelegate().setTitle(paramCharSequence);
  }

  public void setContentView(int paramInt)
  {
    getDelegate().setContentView(paramInt);
  }

  public void setContentView(View paramView)
  {
    getDelegate().setContentView(paramView);
  }

  public void setContentView(View paramView, ViewGroup.LayoutParams paramLayoutParams)
  {
    getDelegate().setContentView(paramView, paramLayoutParams);
  }
}
