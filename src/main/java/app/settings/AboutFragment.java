/*
 * Builds the about screen: it inflates a layout, fills in the installed version name, wires three
 * rows that open external pages, and shows a status line chosen once from TaskUtils.isProUser.
 * onCreate makes a BillingManager with this fragment as its listener. Its onBillingReady callback
 * sets the ready flag that gates the share button, so purchase checks can start only after that
 * callback. On phones the Up action swaps the container for a fresh SettingsListFragment, while in
 * tablet mode the fragment leaves the action bar and navigation alone.
 */
package app.settings;

import app.listeners.OnReadyListener;
import app.schedule.TaskUtils;
import billing.BillingManager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.taltano.tasks.R;

/**
 * Shows the app version, social links and share status. It listens for the billing manager's ready
 * signal through onBillingReady.
 */
public class AboutFragment extends Fragment implements OnReadyListener {
	private Activity activity;
	private Context context;
	private boolean tablet;
	private BillingManager shareController;
	/**
	 * Starts false and only onBillingReady sets it to true; nothing here resets it.
	 */
	private boolean ready;
	private TextView statusText;
	
	/**
	 * Returns a view intent for url that goes through the installed social app when its package is
	 * present and enabled, or else opens the plain web URI. A missing package throws
	 * NameNotFoundException, which is swallowed so the web URI stays.
	 */
	public static Intent createFacebookIntent(PackageManager packageManager, String url) {
		Uri uri = Uri.parse(url);
	    try {
	        ApplicationInfo applicationInfo = packageManager.getApplicationInfo("com.facebook.katana", 0);
	        if (applicationInfo.enabled) {
	            // The full page address goes in as the href parameter, so the app shows that same
	            // page inside its web modal.
	            uri = Uri.parse("fb://facewebmodal/f?href=" + url);
	        }
	    } catch (PackageManager.NameNotFoundException ignored) {
	    }

	    return new Intent(Intent.ACTION_VIEW, uri);	    
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.activity = getActivity();
		this.context = context;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This fragment is the listener, so onBillingReady comes back here. activity is already set
		// because onAttach runs before onCreate.
		shareController = new BillingManager(this.activity, this, null);
		if (getArguments() != null) {
			// Defaults to phone layout when the flag or the whole arguments bundle is absent.
			this.tablet = getArguments().getBoolean("IS_TABLET", false);
		}
		
		// In tablet mode the title and Up arrow are left untouched.
		if (!this.tablet) {
			AppCompatActivity appCompatActivity = (AppCompatActivity)this.activity;
			if (appCompatActivity != null && appCompatActivity.getSupportActionBar() != null) {
				appCompatActivity.getSupportActionBar().setTitle(getString(R.string.settings_about));
				appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				appCompatActivity.getSupportActionBar().setDisplayShowHomeEnabled(true);
			}			
		}
		// Without this the Up (home) item never reaches onOptionsItemSelected.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_about, container, false);
		TextView versionText = v.findViewById(R.id.versionText);
		try {
			// Looks up this app's own package; if the lookup fails, the label falls back to the
			// text without a version.
			PackageInfo pinfo = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), PackageManager.GET_ACTIVITIES);
		    String version = pinfo.versionName;		    
		    versionText.setText("Listwise for Android " + version);
		} catch (PackageManager.NameNotFoundException e) {
		    versionText.setText("Listwise for Android");
		}

		LinearLayout facebookButton = v.findViewById(R.id.facebookButton);
		facebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = createFacebookIntent(AboutFragment.this.activity.getPackageManager(), "http://www.facebook.com/Listwise");
				try {
					AboutFragment.this.startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					// When nothing resolves the app-specific intent, the same page opens as an
					// ordinary web link.
					AboutFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/Listwise")));
				}
			}
		});
		
		LinearLayout twitterButton = v.findViewById(R.id.twitterButton);
		twitterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any exception from the app scheme, not only a missing handler, falls back to the
				// web profile.
				try {
					AboutFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=listwisetweets")));
				} catch (Exception e) {
					AboutFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/listwisetweets")));
				}
			}
		});
		
		LinearLayout websiteButton = v.findViewById(R.id.websiteButton);
		websiteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.listwise.example/"));
				AboutFragment.this.startActivity(intent);
			}
		});

		statusText = v.findViewById(R.id.statusText);
		// Set only when the view is built; nothing in this class changes it after onBillingReady or a
		// purchase check.
		if (TaskUtils.isProUser(this.context)) {
			statusText.setText(getString(R.string.settings_share_status_thank_you));
		} else {
			statusText.setText(getString(R.string.settings_share_status_unpaid));
		}

		Button shareButton = v.findViewById(R.id.shareButton);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Taps before onBillingReady are dropped, not queued.
				if (AboutFragment.this.ready) {
					AboutFragment.this.shareController.checkPurchases(AboutFragment.this.context);
				}
			}
		});
		
		return v;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
        case android.R.id.home:
        	// Tablet mode returns true without navigating, so the Up item counts as handled either
        	// way.
        	if (!this.tablet) {
        		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        		Fragment settingsContainerFragment = getFragmentManager().findFragmentById(R.id.main_content);
				// Only a visible fragment in main_content is removed, then the new list is added
				// to that container with the same tablet flag.
				if (settingsContainerFragment != null && settingsContainerFragment.isVisible()) {
					fragmentTransaction.remove(settingsContainerFragment);
				}

				Bundle args = new Bundle();
				args.putBoolean("IS_TABLET", this.tablet);
				settingsContainerFragment = new SettingsListFragment();
				settingsContainerFragment.setArguments(args);
				fragmentTransaction.add(R.id.main_content, settingsContainerFragment, "settingsListFragment");
				fragmentTransaction.commit();
        	}
            return true;
	    }

	    return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBillingReady() {
		this.ready = true;
	}
}
