package be.sybeza.localshare;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Routes content views, menu inflation and lifecycle calls to a delegate instead of the plain
 * PreferenceActivity handling.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity
{
  private android.support.v7.app.b delegate;

  /**
   * Created lazily, because any of the overrides below may be the first call that needs it.
   */
  final android.support.v7.app.b getDelegate()
  {
    if (this.delegate == null)
      this.delegate = android.support.v7.app.b.a(this, null);
    return this.delegate;
  }

  public void addContentView(View paramView, ViewGroup.LayoutParams paramLayoutParams)
  {
    getDelegate().b(paramView, paramLayoutParams);
  }

  public MenuInflater getMenuInflater()
  {
    return getDelegate().b();
  }

  public void invalidateOptionsMenu()
  {
    getDelegate().g();
  }

  public void onConfigurationChanged(Configuration paramConfiguration)
  {
    super.onConfigurationChanged(paramConfiguration);
    getDelegate().d();
  }

  protected void onCreate(Bundle paramBundle)
  {
    // The theme must be set before the delegate and super.onCreate run, or views are built with
    // the previous theme. "darkmode" defaults to false.
    setTheme(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("darkmode", false)
        ? R.style.DarkAppTheme : R.style.AppTheme);
    getDelegate().i();
    getDelegate().a(paramBundle);
    super.onCreate(paramBundle);
  }

  protected void onDestroy()
  {
    super.onDestroy();
    getDelegate().h();
  }

  protected void onPostCreate(Bundle paramBundle)
  {
    super.onPostCreate(paramBundle);
    getDelegate().c();
  }

  protected void onPostResume()
  {
    super.onPostResume();
    getDelegate().f();
  }

  protected void onStop()
  {
    super.onStop();
    getDelegate().e();
  }

  protected void onTitleChanged(CharSequence paramCharSequence, int paramInt)
  {
    super.onTitleChanged(paramCharSequence, paramInt);
    getDelegate().a(paramCharSequence);
  }

  public void setContentView(int paramInt)
  {
    getDelegate().a(paramInt);
  }

  public void setContentView(View paramView)
  {
    getDelegate().a(paramView);
  }

  public void setContentView(View paramView, ViewGroup.LayoutParams paramLayoutParams)
  {
    getDelegate().a(paramView, paramLayoutParams);
  }
}
