/*
 * A header-based settings activity whose nested fragments each load one preference XML and tie
 * selected preferences to one shared listener that rewrites each summary from its stored value.
 * The receiving fragment runs the system directory picker under request code 123 and stores the
 * chosen tree's name and URI. The sending and general fragments fill in a random password and the
 * Bluetooth adapter name when these still hold their initial values. The fragments also share
 * static state with MainActivity: they step closeMode, set recreateRequested and call clearCache.
 */
package be.sybeza.localshare;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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
   * Returns true in every branch, so the new value is always stored and only the summary varies. A
   * ListPreference shows the entry label matching the value. A RingtonePreference shows the silent
   * label for an empty value, or else the ringtone title. Any other preference shows the raw
   * string.
   */
  private static Preference.OnPreferenceChangeListener summaryChangeListener = new Preference.OnPreferenceChangeListener()
  {
    public final boolean onPreferenceChange(Preference preference, Object newValue)
    {
      String value = newValue.toString();
      CharSequence summary = null;
      if (!(preference instanceof ListPreference))
      {
        if (!(preference instanceof RingtonePreference))
        {
          preference.setSummary(value);
          return true;
        }
        if (TextUtils.isEmpty(value))
        {
          preference.setSummary(R.string.pref_ringtone_silent);
          return true;
        }
        // When RingtoneManager cannot resolve the URI, ringtone is null and control falls through
        // both branches to setSummary(null), which leaves the summary blank.
        Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(value));
        if (ringtone != null)
        {
          value = ringtone.getTitle(preference.getContext());
          preference.setSummary(value);
          return true;
        }
      }
      else
      {
        ListPreference listPreference = (ListPreference)preference;
        // findIndexOfValue returns -1 when the value matches none of the entry values, for example
        // the "" default supplied by bindPreferenceSummaryToValue, and the summary is then set to
        // null.
        int index = listPreference.findIndexOfValue(value);
        if (index >= 0)
          summary = listPreference.getEntries()[index];
      }
      preference.setSummary(summary);
      return true;
    }
  };
  /**
   * Holds the list passed to the most recent onBuildHeaders call.
   */
  private List<PreferenceActivity.Header> headers;

  // Keeps the preference summary in sync with its stored value
  private static void bindPreferenceSummaryToValue(Preference preference)
  {
    preference.setOnPreferenceChangeListener(summaryChangeListener);
    // Fires the listener once right away with the saved string, or with "" when the key was never
    // stored, so the summary is correct before the user changes anything. The key must hold a
    // string value for getString to succeed.
    summaryChangeListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
  }

  // Random alphanumeric password of 8 to 12 characters
  public static String generatePassword()
  {
    SecureRandom random = new SecureRandom();
    StringBuilder builder = new StringBuilder();
    // nextInt(5) yields 0 to 4, so a draw of 3 gives 11 characters. Each character is picked by an
    // index from 0 to 61 into the 62-symbol alphabet, drawn from the same SecureRandom.
    int length = random.nextInt(5) + 8;
    for (int i = 0; i < length; i++)
      builder.append("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(random.nextInt("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".length())));
    return builder.toString();
  }

  protected boolean isValidFragment(String fragmentName)
  {
    // PreferenceActivity consults this before instantiating a fragment named by a header or an
    // intent. Only the plain PreferenceFragment and the four nested classes pass; any other name
    // is refused.
    return (PreferenceFragment.class.getName().equals(fragmentName)) || (GeneralPreferenceFragment.class.getName().equals(fragmentName)) || (SendingPreferenceFragment.class.getName().equals(fragmentName)) || (ReceivingPreferenceFragment.class.getName().equals(fragmentName)) || (CreditPreferenceFragment.class.getName().equals(fragmentName));
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public void onBuildHeaders(List<PreferenceActivity.Header> target)
  {
    System.out.println("headers");
    loadHeadersFromResource(R.xml.pref_headers, target);
    // loadHeadersFromResource appends into target, the framework's own list, and the activity
    // keeps a reference to that same list object.
    this.headers = target;
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The superclass onCreate has already applied the theme and created the delegate, so the
    // support action bar can be fetched here; it is null under a theme without one, hence the
    // check.
    ActionBar actionBar = super.getDelegate().getSupportActionBar();
    if (actionBar != null)
      actionBar.setDisplayHomeAsUpEnabled(true);
    // Asks the framework to call onBuildHeaders again.
    invalidateHeaders();
    System.out.println("recreating settings");
  }

  public boolean onIsMultiPane()
  {
    // Masks the size bits out of screenLayout and compares them with the extra-large size. A large
    // screen (size value 3) stays single-pane, and only an extra-large screen (4) shows headers
    // and fragments side by side.
    return (Configuration.SCREENLAYOUT_SIZE_MASK & getResources().getConfiguration().screenLayout) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
  }

  public boolean onOptionsItemSelected(MenuItem item)
  {
    // The home button finishes the activity only while the title equals "Settings"; under any
    // other title the press goes to the superclass alone. The superclass is called in both cases.
    if ((getTitle().equals("Settings")) && (item.getItemId() == android.R.id.home))
      finish();
    return super.onOptionsItemSelected(item);
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static class CreditPreferenceFragment extends PreferenceFragment
  {
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.pref_credits);
      setHasOptionsMenu(true);
      // Each of the five preferences looked up below gets its own ACTION_VIEW intent, which the
      // framework starts when that preference is clicked. Every key must exist in pref_credits, or
      // findPreference returns null.
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse("https://examplestudio.example"));
      findPreference("website").setIntent(intent);
      intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID"));
      findPreference("youtube").setIntent(intent);
      intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse("https://www.facebook.com/ExampleStudio"));
      findPreference("facebook").setIntent(intent);
      intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=ExampleStudio"));
      findPreference("playstore").setIntent(intent);
      intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse("https://examplestudio.example/localshare.html"));
      findPreference("desktop").setIntent(intent);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
      return super.onOptionsItemSelected(item);
    }

    public void onStart()
    {
      // Steps MainActivity.closeMode on each start: 3 becomes 0, 0 becomes 1, and any other value
      // is left unchanged.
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

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static class ReceivingPreferenceFragment extends PreferenceFragment
  {
    /**
     * Handles the directory picker result. It keeps write access to the chosen tree, rejects trees
     * that have an entry without a name, and otherwise saves the tree's name and URI. Other
     * request codes go only to the superclass.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
      super.onActivityResult(requestCode, resultCode, data);
      // 123: directory picker request
      if (requestCode == 123)
      {
        // Any exception from the steps below is caught and printed, and the stored location stays
        // as it was.
        try
        {
          // Asks for persisted write access to the chosen tree.
          getActivity().getApplicationContext().getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
          // listFiles returns the tree's direct children. An empty tree skips the name check and
          // is saved straight away.
          DocumentFile directory = DocumentFile.fromTreeUri(getActivity().getApplicationContext(), data.getData());
          DocumentFile[] files = directory.listFiles();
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
                  public final void onClick(DialogInterface dialog, int which)
                  {
                    // Retrying sends a fresh picker with the same request code, so its result
                    // returns to this method and is checked again.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                      intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                      intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                      startActivityForResult(intent, 123);
                      return;
                    }
                    Toast.makeText(getActivity(), "Android version too low to select a directory", Toast.LENGTH_LONG).show();
                  }
                });
                builder.setNegativeButton("Return", new DialogInterface.OnClickListener()
                {
                  public final void onClick(DialogInterface dialog, int which)
                  {
                  }
                });
                builder.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                  public final void onDismiss(DialogInterface dialog)
                  {
                  }
                });
                builder.show();
                // Returning here leaves download_location and download_path unchanged, even though
                // write access to this tree has already been persisted above.
                return;
              }
            }
          }
          // download_location receives the tree's display name and download_path the full tree URI
          // string; commit writes both synchronously.
          SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit();
          editor.putString("download_location", directory.getName());
          editor.putString("download_path", data.getData().toString());
          editor.commit();
          // Writing through an editor does not fire the preference's change listener, so the
          // summary is updated by hand.
          findPreference("download_location").setSummary(directory.getName());
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }

    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.pref_receiving);
      setHasOptionsMenu(true);
      SettingsActivity.bindPreferenceSummaryToValue(findPreference("open_id"));
      SettingsActivity.bindPreferenceSummaryToValue(findPreference("open_sender"));
      SettingsActivity.bindPreferenceSummaryToValue(findPreference("download_location"));
      // If the bound summary is null or the text "Coming soon", a default label is shown instead.
      // This is only display text and is not written to storage.
      if ((findPreference("download_location").getSummary() == null) || (findPreference("download_location").getSummary().equals("Coming soon")))
        findPreference("download_location").setSummary("Default: Download");
      findPreference("download_location").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
      {
        public final boolean onPreferenceClick(Preference preference)
        {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
          {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            startActivityForResult(intent, 123);
          }
          else
          {
            Toast.makeText(getActivity(), "Android version too low to select a directory", Toast.LENGTH_LONG).show();
          }
          // Returning false lets the framework's default click handling run after the picker is
          // launched.
          return false;
        }
      });
      findPreference("direct_store").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
      {
        public final boolean onPreferenceClick(Preference preference)
        {
          // A switch has already toggled and saved its new value when the click listener runs, so
          // the warning appears only when direct_store has just been turned on; turning it off
          // shows nothing.
          if (SettingsActivity.ReceivingPreferenceFragment.this.findPreference("direct_store").getSharedPreferences().getBoolean("direct_store", false))
          {
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.ReceivingPreferenceFragment.this.getActivity());
            builder.setMessage("By enabling this, you'll need less space on your device to download files, but when a download gets interrupted, the incomplete file can be in your download folder!").setTitle("Warning");
            // Continue and dismissal both keep the enabled value.
            builder.setPositiveButton("Continue", new DialogInterface.OnClickListener()
            {
              public final void onClick(DialogInterface dialog, int which)
              {
              }
            });
            builder.setNegativeButton("Undo", new DialogInterface.OnClickListener()
            {
              public final void onClick(DialogInterface dialog, int which)
              {
                ((SwitchPreference)SettingsActivity.ReceivingPreferenceFragment.this.findPreference("direct_store")).setChecked(false);
                // Besides unchecking the switch, Undo writes and commits false explicitly.
                SettingsActivity.ReceivingPreferenceFragment.this.findPreference("direct_store").getEditor().putBoolean("direct_store", false);
                SettingsActivity.ReceivingPreferenceFragment.this.findPreference("direct_store").getEditor().commit();
              }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
              public final void onDismiss(DialogInterface dialog)
              {
              }
            });
            builder.show();
          }
          return false;
        }
      });
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
      return super.onOptionsItemSelected(item);
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static class SendingPreferenceFragment extends PreferenceFragment
  {
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.pref_sending);
      setHasOptionsMenu(true);
      SettingsActivity.bindPreferenceSummaryToValue(findPreference("send_id"));
      SettingsActivity.bindPreferenceSummaryToValue(findPreference("security"));
      SettingsActivity.bindPreferenceSummaryToValue(findPreference("password"));
      // When the password summary equals this literal, a generated password replaces it. The new
      // password is committed and bound again so the listener reads the new stored value. Any
      // other saved password is left alone.
      if (findPreference("password").getSummary().toString().equals("SGD123"))
      {
        System.out.println("getting random password");
        String password = SettingsActivity.generatePassword();
        findPreference("password").setSummary(password);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(findPreference("password").getContext()).edit();
        editor.putString(findPreference("password").getKey(), password);
        editor.commit();
        SettingsActivity.bindPreferenceSummaryToValue(findPreference("password"));
      }
      SettingsActivity.bindPreferenceSummaryToValue(findPreference("password"));
      findPreference("security").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
      {
        public final boolean onPreferenceClick(Preference preference)
        {
          // The flag is set as soon as the preference is clicked, before any value is chosen, so
          // it stays set even if the dialog is cancelled.
          MainActivity.recreateRequested = true;
          System.out.println("change");
          return false;
        }
      });
      findPreference("password").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
      {
        public final boolean onPreferenceClick(Preference preference)
        {
          MainActivity.recreateRequested = true;
          System.out.println("Change");
          return false;
        }
      });
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
      return super.onOptionsItemSelected(item);
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static class GeneralPreferenceFragment extends PreferenceFragment
  {
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.pref_general);
      setHasOptionsMenu(true);
      SettingsActivity.bindPreferenceSummaryToValue(findPreference("display_name"));
      findPreference("delete_cache").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
      {
        public final boolean onPreferenceClick(Preference preference)
        {
          final Activity activity = getActivity(); // the thread may outlast the fragment's attachment
          new Thread(new Runnable()
          {
            public final void run()
            {
              // clearCache runs off the main thread, so the toast has to be posted back to the UI
              // thread through runOnUiThread.
              MainActivity.clearCache(activity.getApplicationContext());
              activity.runOnUiThread(new Runnable()
              {
                public final void run()
                {
                  Toast.makeText(activity, "Cache deleted", Toast.LENGTH_SHORT).show();
                }
              });
            }
          }).start();
          return false;
        }
      });
      findPreference("darkmode").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
      {
        public final boolean onPreferenceClick(Preference preference)
        {
          // The switch has already stored its new darkmode value when this runs, so recreate
          // rebuilds the activity and AppCompatPreferenceActivity.onCreate applies the matching
          // theme.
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
        // setSummary alone does not touch storage, so the adapter name is also committed before
        // binding again, and the binding reads it back through the listener.
        findPreference("display_name").setSummary(defaultAdapter.getName());
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(findPreference("display_name").getContext()).edit();
        editor.putString(findPreference("display_name").getKey(), defaultAdapter.getName());
        editor.commit();
        SettingsActivity.bindPreferenceSummaryToValue(findPreference("display_name"));
      }
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
      return super.onOptionsItemSelected(item);
    }
  }
}
