/*
 * Settings screen loaded from an XML resource that connects the "saveforder" and "loadforder"
 * entries to the folder-selection dialog. Each entry's click opens the dialog with its own key.
 * The activity passes itself as the listener, so a chosen path replaces that entry's summary. The
 * initial summaries show the stored path, falling back to the default folder for saving and to "/"
 * for loading.
 */
package dradetix.app.Cocopy;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class MyPrefsActivity extends  PreferenceActivity implements ForderSelectionDialog.ChangeSummaryListener {

	
	
	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		this.addPreferencesFromResource(R.xml.mypreferences);
		
	 
		{
			// An entry missing from the resource is skipped instead of being wired up.
			Preference saveFolderPreference = getPreferenceScreen().findPreference("saveforder");
			if ( saveFolderPreference != null ) {
				saveFolderPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener () {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						
						// フォルダ選択のダイアログを開く
						
						ForderSelectionDialog.openDialog(MyPrefsActivity.this, MyPrefsActivity.this, "saveforder");
						// Returning true marks the click as handled.
						return true;
					}
					
				});
				
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);	
				saveFolderPreference.setSummary("現在の保存先:" + pref.getString("saveforder", ForderSelectionDialog.DEFAULT_FOLDER_PATH));
			}
		}
		
		{
			Preference loadFolderPreference = getPreferenceScreen().findPreference("loadforder");
			if ( loadFolderPreference != null ) {
				loadFolderPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener () {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						
						// フォルダ選択のダイアログを開く
						
						ForderSelectionDialog.openDialog(MyPrefsActivity.this, MyPrefsActivity.this, "loadforder");
						return true;
					}
					
				});
				
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);	
				loadFolderPreference.setSummary("現在の参照先:" + pref.getString("loadforder", "/"));
			}
		}
	}

	@Override
	public void changeSummaryOfPreferenceScreen(String prefKey, String folderPath) {
		// prefKey is the key passed to openDialog, which matches the preference key, so the
		// summary of the entry that was changed is the one replaced.
		Preference preference = findPreference(prefKey);
		if ( preference != null ) {
			preference.setSummary(folderPath);
		}
	}
}
