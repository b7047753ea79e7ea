package be.sybeza.localshare;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.List;

public class SettingsActivity extends AppCompatPreferenceActivity
{
  /**
   * For a list, the summary shows the entry label that matches the value. For a ringtone, it shows
   * its title, or the silent text when the value is empty. Any other preference shows the raw
   * string. It always returns true, so the new value is always stored.
   */
  private static Preference.OnPreferenceChangeListener summaryChangeListener = new Preference.OnPreferenceChangeListener()
  {
    public final boolean onPreferenceChange(Preference paramPreference, Object paramObject)
    {
      String str = paramObject.toString();
      boolean bool = paramPreference instanceof ListPreference;
      CharSequence summary = null;
      if (!bool)
      {
        if (!(paramPreference instanceof RingtonePreference))
        {
          paramPreference.setSummary(str);
          return true;
        }
        if (TextUtils.isEmpty(str))
        {
          paramPreference.setSummary(R.string.pref_ringtone_silent);
          return true;
        }
        Ringtone localRingtone = RingtoneManager.getRingtone(paramPreference.getContext(), Uri.parse(str));
        if (localRingtone != null)
        {
          str = localRingtone.getTitle(paramPreference.getContext());
          paramPreference.setSummary(str);
          return true;
        }
      }
      else
      {
        ListPreference localListPreference = (ListPreference)paramPreference;
        int i = localListPreference.findIndexOfValue(str);
        if (i >= 0)
          summary = localListPreference.getEntries()[i];
      }
      // Reached when a list value has no matching entry or a ringtone URI resolves to nothing. The
      // summary is then cleared.
      paramPreference.setSummary(summary);
      return true;
    }
  };
  private List<PreferenceActivity.Header> headers;

  // Keeps the preference summary in sync with its stored value
  private static void bindPreferenceSummaryToValue(Preference paramPreference)
  {
    paramPreference.setOnPreferenceChangeListener(summaryChangeListener);
    // Calls the listener once with the stored value so the summary is filled before any change. It
    // needs a string-valued preference, because getString throws on other stored types. Nothing
    // stored gives "".
    summaryChangeListener.onPreferenceChange(paramPreference, PreferenceManager.getDefaultSharedPreferences(paramPreference.getContext()).getString(paramPreference.getKey(), ""));
  }

  // Random alphanumeric password of 8 to 12 characters
  public static String generatePassword()
  {
    SecureRandom localRandom = new SecureRandom();
    StringBuilder localStringBuilder = new StringBuilder();
    // nextInt(5) gives 0 to 4, so a draw of 3 yields 11 characters.
    int j = localRandom.nextInt(5) + 8;
    // Each character is one of 62 chosen uniformly. That is about 5.95 bits each, or roughly 48
    // bits at 8 characters and 71 bits at 12.
    for (int i = 0; i < j; i++)
      localStringBuilder.append("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(localRandom.nextInt("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".length())));
    return localStringBuilder.toString();
  }

  protected boolean isValidFragment(String paramString)
  {
    // Only these five fragment classes may be opened by name. A new settings fragment has to be
    // added here or it is refused.
    return (PreferenceFragment.class.getName().equals(paramString)) || (GeneralPreferenceFragment.class.getName().equals(paramString)) || (SendingPreferenceFragment.class.getName().equals(paramString)) || (ReceivingPreferenceFragment.class.getName().equals(paramString)) || (CreditPreferenceFragment.class.getName().equals(paramString));
  }

  @TargetApi(11)
  public void onBuildHeaders(List<PreferenceActivity.Header> paramList)
  {
    System.out.println("headers");
    loadHeadersFromResource(R.xml.pref_headers, paramList);
    this.headers = paramList;
  }

  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    // The delegate may return no action bar, and the call is then skipped.
    ActionBar localActionBar = super.getDelegate().getSupportActionBar();
    if (localActionBar != null)
      localActionBar.setDisplayHomeAsUpEnabled(true);
    // Makes PreferenceActivity call onBuildHeaders again on every create.
    invalidateHeaders();
    System.out.println("recreating settings");
  }

  public boolean onIsMultiPane()
  {
    // The low four bits are the screen size class. Only 4 (xlarge) and above get the two-pane
    // layout, so a large screen (3) stays single-pane.
    return (0xF & getResources().getConfiguration().screenLayout) >= 4;
  }

  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    // Home finishes the activity only while the title is exactly "Settings". The superclass still
    // handles the item in every case.
    if ((getTitle().equals("Settings")) && (paramMenuItem.getItemId() == android.R.id.home))
      finish();
    return super.onOptionsItemSelected(paramMenuItem);
  }

  @TargetApi(11)
  public static class CreditPreferenceFragment extends PreferenceFragment
  {
    /**
     * Each key looked up below must exist in pref_credits, or findPreference returns null and
     * setIntent throws.
     */
    public void onCreate(Bundle paramBundle)
    {
      super.onCreate(paramBundle);
      addPreferencesFromResource(R.xml.pref_credits);
      setHasOptionsMenu(true);
      Intent localIntent = new Intent("android.intent.action.VIEW");
      localIntent.setData(Uri.parse("https://examplestudio.example"));
      findPreference("website").setIntent(localIntent);
      localIntent = new Intent("android.intent.action.VIEW");
      localIntent.setData(Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID"));
      findPreference("youtube").setIntent(localIntent);
      localIntent = new Intent("android.intent.action.VIEW");
      localIntent.setData(Uri.parse("https://www.facebook.com/ExampleStudio"));
      findPreference("facebook").setIntent(localIntent);
      localIntent = new Intent("android.intent.action.VIEW");
      localIntent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=ExampleStudio"));
      findPreference("playstore").setIntent(localIntent);
      localIntent = new Intent("android.intent.action.VIEW");
      localIntent.setData(Uri.parse("https://examplestudio.example/localshare.html"));
      findPreference("desktop").setIntent(localIntent);
    }

    public boolean onOptionsItemSelected(MenuItem paramMenuItem)
    {
      return super.onOptionsItemSelected(paramMenuItem);
    }

    public void onStart()
    {
      // MainActivity.closeMode moves from 3 to 0 and from 0 to 1. Other values stay as they are.
      if (MainActivity.closeMode == 3)
        MainActivity.closeMode = 0;
      else if (MainActivity.closeMode == 0)
        MainActivity.closeMode = 1;
      super.onStart();
    }

    public void onStop()
    {
      super.onStop();
    }
  }

  @TargetApi(11)
  public static class ReceivingPreferenceFragment extends PreferenceFragment
  {
    /**
     * 123 is the request code used by both directory-picker launches in this fragment.
     */
    public void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
    {
      super.onActivityResult(paramInt1, paramInt2, paramIntent);
      // 123: directory picker request
      if (paramInt1 == 123)
      {
        // Any failure in this block, including a missing result intent, is only logged and leaves
        // the stored location unchanged.
        try
        {
          // Flag 2 asks for persisted write access to the chosen tree.
          getActivity().getApplicationContext().getContentResolver().takePersistableUriPermission(paramIntent.getData(), 2);
          DocumentFile directory = DocumentFile.fromTreeUri(getActivity().getApplicationContext(), paramIntent.getData());
          DocumentFile[] files = directory.listFiles();
          // An empty directory skips the check and is stored directly.
          if ((files != null) && (files.length > 0))
          {
            for (DocumentFile file : files)
            {
              // If any entry returns null from getName(), the user is asked to pick again and nothing is
              // saved.
              if (file.getName() == null)
              {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Local Share can't use this directory, please select another one.").setTitle("Sorry");
                builder.setPositiveButton("Select", new DialogInterface.OnClickListener()
                {
                  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
                  {
                    // OPEN_DOCUMENT_TREE exists only from API 21.
                    if (Build.VERSION.SDK_INT >= 21)
                    {
                      Intent localIntent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                      localIntent.setFlags(2);
                      localIntent.addFlags(1);
                      localIntent.addFlags(64);
                      // Uses the same request code 123, so the new choice comes back to
                      // onActivityResult.
                      startActivityForResult(localIntent, 123);
                      return;
                    }
                    Toast.makeText(getActivity(), "Android version too low to select a directory", 1).show();
                  }
                });
                builder.setNegativeButton("Return", new DialogInterface.OnClickListener()
                {
                  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
                  {
                  }
                });
                builder.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                  public final void onDismiss(DialogInterface paramDialogInterface)
                  {
                  }
                });
                builder.show();
                return;
              }
            }
          }
          // commit() writes synchronously, so the values are on disk before the summary is
          // updated.
          SharedPreferences.Editor localEditor = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit();
          localEditor.putString("download_location", directory.getName());
          localEditor.putString("download_path", paramIntent.getData().toString());
          localEditor.commit();
          findPreference("download_location").setSummary(directory.getName());
        }
        catch (Exception localException)
        {
          localException.printStackTrace();
        }
      }
    }

    public void onCreate(Bundle paramBundle)
    {
      super.onCreate(paramBundle);
      addPreferencesFromResource(R.xml.pref_receiving);
      setHasOptionsMenu(true);
      SettingsActivity.bindPreferenceSummaryToValue(findPreference("open_id"));
      SettingsActivity.bindPreferenceSummaryToValue(findPreference("open_sender"));
      SettingsActivity.bindPreferenceSummaryToValue(findPreference("download_location"));
      // An unset value or the "Coming soon" placeholder is shown as "Default: Download".
      if ((findPreference("download_location").getSummary() == null) || (findPreference("download_location").getSummary().equals("Coming soon")))
        findPreference("download_location").setSummary("Default: Download");
      findPreference("download_location").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
      {
        public final boolean onPreferenceClick(Preference paramPreference)
        {
          if (Build.VERSION.SDK_INT >= 21)
          {
            Intent localIntent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
            localIntent.setFlags(2);
            localIntent.addFlags(1);
            localIntent.addFlags(64);
            startActivityForResult(localIntent, 123);
          }
          else
          {
            Toast.makeText(getActivity(), "Android version too low to select a directory", 1).show();
          }
          // Returning false keeps the default click handling.
          return false;
        }
      });
      findPreference("direct_store").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
      {
        public final boolean onPreferenceClick(Preference paramPreference)
        {
          // The switch has already stored its new state when this runs, so the warning appears
          // only after it is turned on.
          if (SettingsActivity.ReceivingPreferenceFragment.this.findPreference("direct_store").getSharedPreferences().getBoolean("direct_store", false))
          {
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.ReceivingPreferenceFragment.this.getActivity());
            builder.setMessage("By enabling this, you'll need less space on your device to download files, but when a download gets interrupted, the incomplete file can be in your download folder!").setTitle("Warning");
            builder.setPositiveButton("Continue", new DialogInterface.OnClickListener()
            {
              public final void onClick(DialogInterface paramDialogInterface, int paramInt)
              {
              }
            });
            builder.setNegativeButton("Undo", new DialogInterface.OnClickListener()
            {
              public final void onClick(DialogInterface paramDialogInterface, int paramInt)
              {
                ((SwitchPreference)SettingsActivity.ReceivingPreferenceFragment.this.findPreference("direct_store")).setChecked(false);
                SettingsActivity.ReceivingPreferenceFragment.this.findPreference("direct_store").getEditor().putBoolean("direct_store", false);
                SettingsActivity.ReceivingPreferenceFragment.this.findPreference("direct_store").getEditor().commit();
              }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
              public final void onDismiss(DialogInterface paramDialogInterface)
              {
              }
            });
            builder.show();
          }
          return false;
        }
      });
    }

    public boolean onOptionsItemSelected(MenuItem paramMenuItem)
    {
      return super.onOptionsItemSelected(paramMenuItem);
    }
  }

  @TargetApi(11)
  public static class SendingPreferenceFragment extends PreferenceFragment
  {
    public void onCreate(Bundle paramBundle)
    {
      super.onCreate(paramBundle);
      addPreferencesFromResource(R.xml.pref_sending);
      setHasOptionsMenu(true);
      SettingsActivity.bindPreferenceSummaryToValue(findPreference("send_id"));
      SettingsActivity.bindPreferenceSummaryToValue(findPreference("security"));
      SettingsActivity.bindPreferenceSummaryToValue(findPreference("password"));
      // A stored password equal to "SGD123" is replaced by a generated one and committed, so that
      // value is never kept.
      if (findPreference("password").getSummary().toString().equals("SGD123"))
      {
        System.out.println("getting random password");
        String str = SettingsActivity.generatePassword();
        findPreference("password").setSummary(str);
        SharedPreferences.Editor localEditor = PreferenceManager.getDefaultSharedPreferences(findPreference("password").getContext()).edit();
        localEditor.putString(findPreference("password").getKey(), str);
        localEditor.commit();
        SettingsActivity.bindPreferenceSummaryToValue(findPreference("password"));
      }
      SettingsActivity.bindPreferenceSummaryToValue(findPreference("password"));
      findPreference("security").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
      {
        public final boolean onPreferenceClick(Preference paramPreference)
        {
          // Flags MainActivity for recreation. The false return still lets the editor open.
          MainActivity.recreateRequested = true;
          System.out.println("change");
          return false;
        }
      });
      findPreference("password").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
      {
        public final boolean onPreferenceClick(Preference paramPreference)
        {
          MainActivity.recreateRequested = true;
          System.out.println("Change");
          return false;
        }
      });
    }

    public boolean onOptionsItemSelected(MenuItem paramMenuItem)
    {
      return super.onOptionsItemSelected(paramMenuItem);
    }
  }

  @TargetApi(11)
  public static class GeneralPreferenceFragment extends PreferenceFragment
  {
    public void onCreate(Bundle paramBundle)
    {
      super.onCreate(paramBundle);
      addPreferencesFromResource(R.xml.pref_general);
      setHasOptionsMenu(true);
      SettingsActivity.bindPreferenceSummaryToValue(findPreference("display_name"));
      findPreference("delete_cache").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
      {
        public final boolean onPreferenceClick(Preference paramPreference)
        {
          final Activity activity = getActivity(); // the thread may outlast the fragment's attachment
          // Clearing runs off the UI thread. The toast is posted back to it because Toast must be
          // shown from the UI thread.
          new Thread(new Runnable()
          {
            public final void run()
            {
              MainActivity.clearCache(activity.getApplicationContext());
              activity.runOnUiThread(new Runnable()
              {
                public final void run()
                {
                  Toast.makeText(activity, "Cache deleted", 0).show();
                }
              });
            }
          }).start();
          return false;
        }
      });
      findPreference("darkmode").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
      {
        public final boolean onPreferenceClick(Preference paramPreference)
        {
          // Recreating reruns AppCompatPreferenceActivity.onCreate, which picks the theme from the
          // "darkmode" value just saved.
          SettingsActivity.GeneralPreferenceFragment.this.getActivity().recreate();
          return false;
        }
      });
      // A display name still equal to "Name" is replaced by the Bluetooth adapter name, where there is one, and
      // committed.
      if (findPreference("display_name").getSummary().toString().equals("Name") && BluetoothAdapter.getDefaultAdapter() != null)
      {
        System.out.println("null");
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        findPreference("display_name").setSummary(defaultAdapter.getName());
        SharedPreferences.Editor localEditor = PreferenceManager.getDefaultSharedPreferences(findPreference("display_name").getContext()).edit();
        localEditor.putString(findPreference("display_name").getKey(), defaultAdapter.getName());
        localEditor.commit();
        SettingsActivity.bindPreferenceSummaryToValue(findPreference("display_name"));
      }
    }

    public boolean onOptionsItemSelected(MenuItem paramMenuItem)
    {
      return super.onOptionsItemSelected(paramMenuItem);
    }
  }
}
