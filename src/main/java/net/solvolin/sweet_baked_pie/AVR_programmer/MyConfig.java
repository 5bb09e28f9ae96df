/*
 * Settings screen built from R.xml.pref. It shows current values as summaries and offers a
 * privacy-policy dialog. Summaries are set once in onCreate and refreshed by a change listener
 * that is registered only between onResume and onPause. The dialog goes through the platform's
 * deprecated showDialog/onCreateDialog path, using the DIALOG_PRIV id.
 */
package net.solvolin.sweet_baked_pie.AVR_programmer;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

@SuppressWarnings("deprecation")
public class MyConfig extends PreferenceActivity {
    //---------- for dialog ----------
    static final int DIALOG_PRIV = 611;

    //=====================================================

    //---------- for display ----------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //---------- load preference screen ----------
        addPreferencesFromResource(R.xml.pref);

        //---------- top bar ----------
        ActionBar actionBar = getActionBar();
        actionBar.setSubtitle(R.string.menu_settings);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        //---------- set values of subtitle description ----------
        setSummaryPreference("cfgProgFreq");
        setSummaryPreference("cfgTermRate");
        setSummaryPreference("cfgTermChar");
        setSummaryPreference("cfgStatLine");
        
        //---------- set listener for dealing with privacy policy ----------
        Preference pref = findPreference("cfgPrivacyP");
        // The privacy item is optional; without it the dialog can never be requested.
        if (pref != null)
            pref.setOnPreferenceClickListener(privacyHdr);
    }

    //---------- menu handler ----------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The action-bar home icon closes this screen rather than navigating to a parent.
            case android.R.id.home: // click icon in actionbar
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    //=====================================================

    //---------- setting value of subtitle description ----------
    private void setSummaryPreference(String key) {
        Preference pref = findPreference(key);
        if (pref != null) {
            // A list preference shows its stored value, not its entry label, as its summary.
            if        (pref instanceof ListPreference) {
                ListPreference lp = (ListPreference)pref;
                String value = lp.getValue();
                lp.setSummary(value);
            }
            else if   (pref instanceof PrefFreq) {
                PrefFreq pf = (PrefFreq)pref;
                // A PrefFreq gets a fixed string rather than a value read here.
                pf.setSummary("dummy");
            }
        }
    }

    //=====================================================

    //---------- state callback: hooking preference value changed ----------
    @Override
    protected void onResume() {
        super.onResume();
        // Registered on resume and removed on pause, so changes made while the screen is hidden do
        // not update summaries.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(chgHdr);
    }
    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(chgHdr);
    }
    
    //---------- variable changed handler ----------
    private SharedPreferences.OnSharedPreferenceChangeListener chgHdr = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
            debug("onSharedPreferenceChanged key=" + key);
            if (key != null) {
                // Only terminal keys and cfgStatLine are refreshed; cfgProgFreq keeps the summary
                // it had when the screen was created.
                if (key.startsWith("cfgTerm") || key.equals("cfgStatLine"))
                    setSummaryPreference(key);
            }
        }
    };

    //=====================================================

    //---------- dealing for privacy policy ----------
    private Preference.OnPreferenceClickListener privacyHdr = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference pref) {
            // Returning true marks the click as handled, so the preference does nothing further.
            showDialog(DIALOG_PRIV);
            return true;
        }
    };

    //=====================================================

    //---------- dialog ----------
    @Override
    protected AlertDialog onCreateDialog(int id) {
        super.onCreateDialog(id);
        debug("onCreateDialog id=" + id);
        AlertDialog dialog = null;
        switch (id) {
            case DIALOG_PRIV: // privacy policy
                dialog = dialogPrivacy();
                break;
            // An unknown id gives null, which the platform treats as no dialog.
            default:
                break;
        }
        return dialog;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        debug("onPrepareDialog id=" + id);
    }

    //=====================================================
    //=====================================================

    //---------- privacy policy dialog ----------
    @SuppressLint("InflateParams")
    private AlertDialog dialogPrivacy() {
        AlertDialog.Builder adb;
        // The themed context is used for both inflation and the builder, so the view and the
        // dialog share the DiaTheme style.
        Context context = new ContextThemeWrapper(this, R.style.DiaTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_privacy, null);
        // html text, written with [] in place of <>
        String text = getString(R.string.label_privacy).replaceAll("\\[", "<").replaceAll("\\]", ">");
        TextView textView = (TextView)view.findViewById(R.id.textViewPrivacy);
        textView.setText(Html.fromHtml(text));

        adb = new AlertDialog.Builder(context);
        adb.setTitle(R.string.itemPrivacyP);
        adb.setView(view);
        // A null listener on the negative button just dismisses the dialog.
        adb.setNegativeButton(R.string.face_close, null);

        return adb.create();
    }

    //=====================================================

    //---------- debug printing ----------
    private void debug(String msg) {}
}
