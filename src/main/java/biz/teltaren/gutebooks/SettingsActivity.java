/*
 * Shows the preference screen from R.xml.preferences and connects its entries to handlers for
 * language choice, download location, deleting downloads, resetting saved data, rating, feedback
 * and the website. To give this PreferenceActivity a support action bar, it forwards lifecycle,
 * content-view, title and menu calls to an AppCompatDelegate made on first use. The
 * download-deletion and download-directory dialogs are managed by id through showDialog and
 * onCreateDialog, while the reset confirmation is built and shown directly. A BookDatabase is
 * opened in onCreate and closed in onDestroy.
 */
package biz.teltaren.gutebooks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import biz.teltaren.catalogbase.support.Log;

import app.catalog.model.Book;
import app.catalog.model.BookApp;
import app.catalog.model.CatalogView;
import app.catalog.model.DownloadLocationDialog;

import java.util.List;

/** Activity for managing app settings */
public class SettingsActivity extends PreferenceActivity {

	/**
	 * Ids passed to showDialog and switched on in onCreateDialog; they must stay distinct.
	 */
	private static final int DOWNLOAD_DIR_DIALOG = 1;
	private static final int CONFIRM_DOWNLOAD_DELETION_DIALOG = 0;
	
	/** Handle for the local database */
	private BookDatabase dbHelper;

	private AppCompatDelegate delegate;

	/**
	 * Created on first use and then reused, so every forwarded call reaches the same delegate.
	 */
	private AppCompatDelegate getDelegate() {
	    if (delegate == null) {
	        delegate = AppCompatDelegate.create(this, null);
	    }
	    return delegate;
	}

	/**
	 *  Show the language selection dialog.
	 */
	private boolean showLanguages(Preference p) {
		new LanguageOptionsLoader().create(this).show();
		// Returning true marks the click as handled, as every click handler here does.
		return true;
	}

	/**
	 * Dialog to customize download location.
	 */
	private boolean showDownloadLocation(Preference p) {
		// showDialog builds the dialog through onCreateDialog the first time for this id and
		// reuses it afterwards.
		showDialog(DOWNLOAD_DIR_DIALOG);
		return true;
	}
	
	/**
	 * Show a confirmation dialog for deleting all downloads.
	 */
	private boolean confirmRemoveDownloads(Preference p) {
		showDialog(CONFIRM_DOWNLOAD_DELETION_DIALOG);
		return true;
	}
	
	/**
	 * Show a confirmation dialog for deleting saved data.
	 */
	private boolean confirmResetData(Preference p) {
		// Not a managed dialog: showResetConfirmation builds a new one on each click.
		showResetConfirmation();
		return true;
	}
	
	/**
	 * Launch the market app to review GuteBooks 
	 */
	private boolean openRateApp(Preference p) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.reader&reviewId=0"));
		
		// Checking for a handler first avoids ActivityNotFoundException when nothing can open the
		// store page; a toast explains instead.
		PackageManager pm = getPackageManager(); 
		List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0); 
		if (!activities.isEmpty()) { 
			startActivity(intent); 
		} else { 
		    Toast.makeText(this, getString(R.string.no_market), Toast.LENGTH_LONG).show(); 
		} 
		return true;
	}

	/**
	 * Launch email to send feedback.
	 */
	private boolean sendFeedback(Preference p) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text"); 
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.feedback_email_subject)); 
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@publisher.example" });
		PackageManager pm = getPackageManager(); 
		// Same handler check as openRateApp, showing the no-email message when no app can send.
		List<ResolveInfo> activities = pm.queryIntentActivities(emailIntent, 0); 
		if (!activities.isEmpty()) { 
			startActivity(emailIntent); 
		} else { 
			Toast.makeText(this, getString(R.string.no_email), Toast.LENGTH_LONG).show(); 
		}
		return true;
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		// The window feature and installViewFactory must come before super.onCreate for the
		// delegate to set up the window and inflate its views.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);

        super.onCreate(savedInstanceState);

        // Opened with the application context and kept open until onDestroy.
        dbHelper = new BookDatabase(getApplicationContext());
        dbHelper.open();

        // Must come before the findPreference calls below, which would otherwise return null and
        // throw on setOnPreferenceClickListener.
        addPreferencesFromResource(R.xml.preferences);
        ActionBar ab = null;
        try {
            // A failure here is only logged, so the screen still opens, just without the up
            // button.
            ab = getActionBarCompat();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
            }
        } catch (Exception e) {
            Log.logException("Unexpected exception", e);
        }

		// Each key must exist in R.xml.preferences; a missing one makes findPreference return null
		// and the next line throw.
		Preference languages = (Preference) findPreference("languages");
		languages.setOnPreferenceClickListener(this::showLanguages);

		Preference downloadLocation = (Preference) findPreference("download_location");
		downloadLocation.setOnPreferenceClickListener(this::showDownloadLocation);
		Preference removeDownloads = (Preference) findPreference("remove_downloads");
		removeDownloads.setOnPreferenceClickListener(this::confirmRemoveDownloads);
		Preference resetSavedData = (Preference) findPreference("reset_saved_data");
		resetSavedData.setOnPreferenceClickListener(this::confirmResetData);
		Preference rateApp = (Preference) findPreference("rate_app");
		rateApp.setOnPreferenceClickListener(this::openRateApp);
		Preference feedback = (Preference) findPreference("feedback");
		feedback.setOnPreferenceClickListener(this::sendFeedback);
		Preference aboutApp = (Preference) findPreference("about_app");
		aboutApp.setOnPreferenceClickListener(this::openWebsite);

		PreferenceCategory about = (PreferenceCategory) findPreference("about");
		// The version entry is added to the "about" category at run time; if the package info
		// can't be read it is left out.
		Preference p = new Preference(this);
			try {
				PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
				final String versionName = pi.versionName;
				final int releaseVersion = pi.versionCode;
				p.setTitle(getString(R.string.app_name) + " " + versionName);
				p.setSummary("Release " + releaseVersion);
				about.addPreference(p);
			} catch (PackageManager.NameNotFoundException e) {
				Log.logError("GuteBooks", "Unable to retrieve app version name", e);
			}
	}
	
	/** The one-argument form that showDialog(int) may call: the same dialogs. */
	@Override
	protected Dialog onCreateDialog(int id) {
		return onCreateDialog(id, null);
	}

	/**
	 * The managed-dialog mechanism calls this once per id; any unknown id gets null.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
        case CONFIRM_DOWNLOAD_DELETION_DIALOG:
   			// Not cancelable, so only Yes or No closes it; Yes starts deleteDownloads in the
   			// background.
   			builder.setMessage(getString(R.string.delete_files_dialog))
   			.setCancelable(false)
   			.setPositiveButton(getString(android.R.string.yes), (dialog, which) -> deleteDownloads(dialog, which))
   			.setNegativeButton(getString(android.R.string.no), (dialog, which) -> dialog.cancel());
   			AlertDialog alert = builder.create();
   			return alert;
   			
		case DOWNLOAD_DIR_DIALOG:
        	// Get custom download directory
        	Dialog dialog = DownloadLocationDialog.createDownloadLocationDialog(this, "downloaddir");
            return dialog;
   			
        default:
        	return null;
        }
	}
	
	@Override
	protected void onDestroy()
	{
		// Closes the database opened in onCreate; the delegate is torn down after the activity.
		dbHelper.close();
		super.onDestroy();
		getDelegate().onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}

		// Returns true for every item, so no menu item reaches other handlers; only Up finishes
		// the activity.
		return true;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Each lifecycle override calls the superclass first and then the delegate, so appcompat
		// sees the same sequence as the activity.
		getDelegate().onPostCreate(savedInstanceState);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		getDelegate().onPostResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		getDelegate().onStop();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		getDelegate().setTitle(title);
	}

	/**
	 * Content goes through the delegate so it is placed inside the delegate's layout below the
	 * support action bar.
	 */
	public void setContentView(int layoutResID) {
		getDelegate().setContentView(layoutResID);
	}

	public void setContentView(View view) {
		getDelegate().setContentView(view);
	}

	public void setContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().setContentView(view, params);
	}

	public void addContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().addContentView(view, params);
	}

	@Override
	public MenuInflater getMenuInflater() {
		return getDelegate().getMenuInflater();
	}

	public ActionBar getActionBarCompat() {
		// Null when the delegate has no action bar; onCreate checks for that before enabling Up.
		return getDelegate().getSupportActionBar();
	}

	@Override
	public void invalidateOptionsMenu() {
		getDelegate().invalidateOptionsMenu();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getDelegate().onConfigurationChanged(newConfig);
	}

	/**
	 * Open the app's website in a browser.
	 */
	private boolean openWebsite(Preference p) {
		String url = "http://www.publisher.example/reader";
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse(url);
		// Unlike openRateApp, this starts the intent directly and catches
		// ActivityNotFoundException when no browser handles it.
		try {
			intent.setData(uri);
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Browser not found.", Toast.LENGTH_SHORT).show();
		}
		return true;
	}
	
	/**
	 * Delete all downloaded books in the background.
	 */
	private void deleteDownloads(DialogInterface dialog, int which) {
		// Listing and removal run in doInBackground, off the main thread; the toast and broadcast
		// run in onPostExecute on the main thread.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				CatalogView view = new CatalogView(11); // Get all downloads
				// Every item is cast to Edition, so the catalog source must return Edition objects
				// for this view.
				List<? extends Book> downloads = ((GuteBooksApp)getApplication()).getCatalogSource().listBooks(view, 0);
				for (Book b : downloads)
					((Edition)b).removeDownload();
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				Toast.makeText(SettingsActivity.this, R.string.deleted_text, Toast.LENGTH_LONG).show();
				// Notifies local receivers registered for this action that the downloads changed.
				LocalBroadcastManager.getInstance(SettingsActivity.this)
						.sendBroadcast(new Intent("biz.teltaren.librivox.DOWNLOAD_NOTIFICATION"));
			}
		}.execute();
	}
	
	/**
	 * Builds and shows a fresh dialog on each call; OK runs resetSavedData and Cancel only
	 * dismisses.
	 */
	void showResetConfirmation() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.reset_saved_data_warning)
		.setTitle(R.string.reset_saved_data_question);
		builder.setPositiveButton(android.R.string.ok, (dialog, which) -> resetSavedData(dialog, which));
		builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void resetSavedData(DialogInterface dialog, int which) {
		// Clear search history
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(SettingsActivity.this, 
				BookApp.getSearchSuggestionAuthority(SettingsActivity.this), SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
		suggestions.clearHistory();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		// Stores the current time in milliseconds under "last"; apply writes it asynchronously.
		editor.putLong("last", System.currentTimeMillis());
		editor.apply();
		
		Book.sendStarNotification(SettingsActivity.this);
		Toast.makeText(SettingsActivity.this, R.string.reset_saved_data_ack, Toast.LENGTH_LONG).show();
		// Dismissed last, after the history, preference and notification steps have run.
		dialog.dismiss();
	}
}
