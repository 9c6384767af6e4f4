/*
 * Shows a help dialog for quick add: swipeable pages in a ViewPager, with a TabLayout acting as
 * the page indicator. onAttach stores the host activity and its application context, and
 * onCreateDialog relies on both. Building the dialog also records in the SETTINGS preferences that
 * this help has been shown.
 */
package com.taltano.tasks.help;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.taltano.tasks.R;
import com.google.android.material.tabs.TabLayout;

public class QuickAddHelp extends DialogFragment {

    private QuickAddPagerAdapter mAdapter;

    private ViewPager mPager;

    private Activity mActivity;

    Context mContext;

    public static QuickAddHelp newInstance() {
        return new QuickAddHelp();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        // The application context is kept for the adapter and the preferences, so neither holds on
        // to the activity.
        mContext = mActivity.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View view = inflater.inflate(R.layout.quick_add, null);
        mPager = view.findViewById(R.id.pager);
        mAdapter = new QuickAddPagerAdapter(mContext);
        mPager.setAdapter(mAdapter);
        TabLayout indicator = view.findViewById(R.id.titles);
        indicator.setupWithViewPager(mPager);
        SharedPreferences preferences = mContext.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        // The flag is written as soon as the dialog is built, not when the user presses Continue.
        // commit writes it synchronously before the dialog is returned.
        edit.putBoolean("SHOWN_QUICK_ADD_HELP", true);
        edit.commit();
        builder.setView(view);
        builder.setPositiveButton(getString(R.string.continue_label), new ContinueClickListener(this));
        // Both the builder and the fragment are marked non-cancelable, so the back key and taps
        // outside the dialog do not close it.
        builder.setCancelable(false);
        setCancelable(false);
        return builder.create();
    }
}
