/*
 * Settings screen for screen orientation, the navigation app used for routes, the connection
 * servers and ports, grid sizes and credential handling, all built from a preferences resource.
 * The settings object from the application is used to read current values, and loadSettings is
 * called on create and on destroy so it holds what was saved. Edits come in through
 * onPreferenceChange, which updates summaries or clears credentials, and through
 * onSharedPreferenceChanged, which applies a new orientation at once. The server and port fields
 * stay disabled until the connection password field is set to one fixed string.
 */
package rhen.taxiandroid.ngui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import rhen.taxiandroid.ngui.fort.R;
import rhen.taxiandroid.system.AppSettings;
import rhen.taxiandroid.system.MenuItem;

@SuppressWarnings("deprecation")
public class frmPrefs extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {
	/**
	 * Fields found in onCreate; all later handlers assume they are non-null.
	 */
	private EditTextPreference passwordPref, server1Pref, server2Pref, port1Pref, port2Pref, portUpdPref;      
	private ListPreference orientPref;
    private PreferenceScreen connectScreen;
    private CheckBoxPreference notSaveEkipPref; 
 	private IconPreference mapAppPref;
	
	/**
	 * Index i here matches value i in orientationValues and case i in applyOrientation, so the
	 * three must stay in the same order.
	 */
	private String[] orientationNames = {
	    	"Портретная", "Альбомная", "Портретная перевернутая", "Альбомная перевернутая" };    
	private String[] orientationValues = 
			{ Integer.toString(0), Integer.toString(1), Integer.toString(2), Integer.toString(3)};
	private AppSettings settings;
	/**
	 * Lists the installed navigation apps; it backs both the summary lookup and the chooser
	 * dialog.
	 */
	NavigatorAppAdapter appChooser;	

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);                                        
        addPreferencesFromResource(R.layout.frmprefs);
        settings = ((TaxiApplication) getApplicationContext()).getSettings();
        // Applied before the preferences are wired up; the stored orientation must be 0 to 3, or
        // the orientationNames lookup below fails.
        applyOrientation(settings.getOrientation());        
                
        orientPref = (ListPreference)findPreference(getResources().getString(R.string.pref_orient));        
        orientPref.setEntries(orientationNames);
        orientPref.setEntryValues(orientationValues);        
        orientPref.setValue(Integer.toString(settings.getOrientation()));
        orientPref.setSummary(orientationNames[settings.getOrientation()]);        
        orientPref.setOnPreferenceChangeListener(this);
        
        mapAppPref = (IconPreference)findPreference("iconpref_mapapp");                
		appChooser = NavigatorAppAdapter.create(this, settings.getSession());
		
		// The stored package name is looked up among installed apps; when the app is not found,
		// the summary says nothing is selected.
		MenuItem item = appChooser.findByPackage(settings.getMapAppPackage());
		mapAppPref.setTitle("Приложение для навигации");
		if (item != null) {
			mapAppPref.setIcon(item.icon); 			      
		    mapAppPref.setSummary(item.label);
		}
		else {
			mapAppPref.setSummary("Не выбрано");
		}

		mapAppPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {			
				// With no navigation apps installed, only a toast is shown and no dialog opens.
				if (appChooser.getApps().size() == 0) {
					Toast.makeText(frmPrefs.this, "Не установлено ни одно приложение навигации", Toast.LENGTH_SHORT).show();
				} else {
				
					final Dialog dialog = new Dialog(frmPrefs.this);

					dialog.setContentView(R.layout.dialogchooser);
					dialog.setTitle("Выберите программу");
	
					// The dialog layout is shared: its checkbox is hidden here, and the extra
					// button clears the chosen app.
					CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.checkBox);
					checkBox.setVisibility(View.GONE);				
					Button askButton = (Button) dialog.findViewById(R.id.btnAsk);
					askButton.setVisibility(View.VISIBLE);
					askButton.setOnClickListener(new View.OnClickListener() {					    
					    public void onClick(View v) {					        
					    	// Clearing stores a null package, so the next findByPackage finds
					    	// nothing and the summary shows that no app is selected.
					    	settings.setMapAppPackage(null);
					        mapAppPref.setIcon(null);
							mapAppPref.setSummary("Не выбрано");
					        dialog.dismiss();
					    }
					});
	
					ListView lv = (ListView) dialog.findViewById(R.id.listView);
	
					lv.setAdapter(appChooser);
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
						@Override
						public void onItemClick(AdapterView parent, View v, int position, long id) {						    				        					        
					        MenuItem item = appChooser.getAppAt(position);					        

							mapAppPref.setIcon(item.icon);
						    mapAppPref.setSummary(item.label);
						    // item.packageName is what gets stored, and on the next open it is passed to
						    // findByPackage.
						    settings.setMapAppPackage(item.packageName);
							dialog.dismiss();    	
						}
					});
	
					dialog.show();
				}
				// Returning false leaves the click to the default preference handling as well.
				return false;
			}});       	
        
        connectScreen = (PreferenceScreen)findPreference("pref_connect");
        
        server1Pref = (EditTextPreference)findPreference("pref_server1");
        server1Pref.setSummary(server1Pref.getText());        
        server1Pref.setOnPreferenceChangeListener(this);
        port1Pref = (EditTextPreference)findPreference("pref_port1");
        port1Pref.setSummary(port1Pref.getText());
        port1Pref.setOnPreferenceChangeListener(this);
        
        server2Pref = (EditTextPreference)findPreference("pref_server2");
        server2Pref.setSummary(server2Pref.getText());        
        server2Pref.setOnPreferenceChangeListener(this);
        port2Pref = (EditTextPreference)findPreference("pref_port2");
        port2Pref.setSummary(port2Pref.getText());
        port2Pref.setOnPreferenceChangeListener(this);
        
        portUpdPref = (EditTextPreference)findPreference("pref_portupd");
        portUpdPref.setSummary(portUpdPref.getText());
        portUpdPref.setOnPreferenceChangeListener(this);
        
        notSaveEkipPref = (CheckBoxPreference)findPreference(getResources().getString(R.string.pref_notSaveEkip));
        notSaveEkipPref.setOnPreferenceChangeListener(this);

        // The whole connection sub-screen is enabled only when isNguiApp reports true.
        connectScreen.setEnabled(AppSettings.isNguiApp(this));
        
        passwordPref = (EditTextPreference)findPreference("pref_password_connect");
        // The password is cleared each time the screen opens, so the check at the end of onCreate
        // always starts with the server fields disabled.
        passwordPref.setText("");
        passwordPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        	@Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
        		// Any value other than the fixed unlock string disables the server fields; the
        		// value is saved either way, since the listener returns true.
        		if (!((String)newValue).equals("00100")) {
        			setServerFieldsEnabled(false); 
        		}
        		else {
        			setServerFieldsEnabled(true);        			
        		}
        		return true;
            }
        });
        
        EditTextPreference prefColCount = (EditTextPreference)findPreference("pref_colCount");
        prefColCount.setSummary(prefColCount.getText()); 
        prefColCount.setOnPreferenceChangeListener(this);        
        EditTextPreference prefRowCount = (EditTextPreference)findPreference("pref_rowCount");
        prefRowCount.setSummary(prefRowCount.getText()); 
        prefRowCount.setOnPreferenceChangeListener(this);
                
        if (!passwordPref.getText().equals("00100")) {
        	setServerFieldsEnabled(false);        		
        }

        // Registered here and unregistered in onDestroy, so orientation changes are applied while
        // the screen is open.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        settings.loadSettings();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
    	boolean toReturn = true;
    	// The credential-reset entry shows a confirmation instead of default handling, and returns
    	// true to mark the click as handled.
    	if (preference.getKey().equals(getResources().getString(R.string.pref_autch_сlose))) {
    		confirmCallsignChange();
    	} 
    	else {
    		toReturn = super.onPreferenceTreeClick(preferenceScreen, preference);
    	}                    
    	return toReturn;
    }
    
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Turning the "not save" option on clears the stored credentials at once; turning it off
		// changes nothing else.
		if (preference.getKey().equals(getResources().getString(R.string.pref_notSaveEkip))) {
			if ((Boolean)newValue)
				settings.clearCredentials();
		}		
		else if (preference.getKey().equals(getResources().getString(R.string.pref_orient))) {
			// The new value is an index string "0" to "3" from orientationValues, so it maps
			// directly into orientationNames.
			int orientation = Integer.parseInt((String)newValue);        		    
			orientPref.setSummary(orientationNames[orientation]);
		}
		else 
		    preference.setSummary((CharSequence)newValue);
		
		return true;
	}

	
    /**
     * The button that changes the callsign is the negative button; it clears credentials and
     * closes settings, while "Отмена" does nothing but dismiss the dialog.
     */
    private void confirmCallsignChange() {
        new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle("Сменить позывной?")
            .setMessage("Вам нужно будет заново ввести позывной и пароль")
            
            .setNegativeButton("Сменить",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {                	
                    	settings.clearCredentials();             	
                        finish();        
                    }
            })
            .setPositiveButton("Отмена",
                    new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
		        } })        
        .show();    
    }    
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		// Reloads settings so that values edited on this screen are read back into the settings
		// object.
		settings.loadSettings();
	}
    
    /**
     * Disabling also blanks the summaries, so server addresses and ports are hidden; enabling
     * shows each field's stored text again.
     */
    private void setServerFieldsEnabled(boolean  value) {
    	if (!value) {
    		server1Pref.setSummary("");        		
    		server2Pref.setSummary("");
    		port1Pref.setSummary("");
    		port2Pref.setSummary("");
    		portUpdPref.setSummary("");
    	}
    	else {
	    	server1Pref.setSummary(server1Pref.getText());        		
			server2Pref.setSummary(server2Pref.getText());
			port1Pref.setSummary(port1Pref.getText());
			port2Pref.setSummary(port2Pref.getText());
			portUpdPref.setSummary(portUpdPref.getText());
    	}
        server1Pref.setEnabled(value);
        server2Pref.setEnabled(value);
        port1Pref.setEnabled(value);
        port2Pref.setEnabled(value);
        portUpdPref.setEnabled(value);
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only orientation is handled here; a missing value falls back to "0", which is portrait.
		if (key.equals(getResources().getString(R.string.pref_orient))) {
			int orientation = Integer.parseInt(sharedPreferences.getString(key, Integer.toString(0)));
			applyOrientation(orientation);			
			orientPref.setSummary(orientationNames[orientation]);
		}		
	}    
	
private void applyOrientation(int orientation)
{
	// Values outside 0 to 3 leave the requested orientation unchanged.
	switch (orientation) {
	case 0:
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		break;
	case 1:
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		break;
	case 2:
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		break;
	case 3:
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		break;
	}
}

}
