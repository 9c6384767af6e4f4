/*
 * Lets the user pick one of six color themes in an expanded bottom sheet and, on Apply, saves it
 * to the settings preferences and restarts the host activity so the theme takes effect. onCreate
 * reads the stored theme name, default "BLUE", into selectedTheme; onCreateView builds the theme
 * list; and onCreateDialog adds Apply and Cancel buttons to the sheet once it is shown. Row taps
 * update the shared selectedTheme field, which both the adapter's highlighting and the Apply
 * handler read. Nothing is saved until Apply is pressed, and Cancel only dismisses.
 */
package app.recurrence;

import app.schedule.TaskUtils;

import com.taltano.tasks.R;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes no listener: its only result is the preference change made by Apply and the activity
 * restart that follows it.
 */
public class ThemePickerSheet extends BottomSheetDialogFragment {

    /**
     * Theme names in display order; the same strings are stored under "CURRENT_THEME" and matched
     * in onBindViewHolder and the Apply handler.
     */
    private List themes;

    private RecyclerView recyclerView;
    private ThemeAdapter adapter;
    private Context context;
    private Activity activity;

    /**
     * Name of the highlighted theme, shared by the row click handler, onBindViewHolder and Apply;
     * it starts as the stored theme so reopening the sheet shows the current choice.
     */
    private String selectedTheme;

    public ThemePickerSheet(){

    }

    /**
     * Fills the list of available themes and shows it, with the current theme selected.
     */
    private void loadThemes() {
        // Rebuilt each time the view is created. A new name added here also needs a branch in
        // onBindViewHolder, which otherwise leaves that row's label and swatches unset, and in
        // Apply, where an unmatched name stores the blue color.
        themes = new ArrayList();
        themes.add("RED");
        themes.add("BLUE");
        themes.add("GREEN" );
        themes.add("ORANGE");
        themes.add("PURPLE");
        themes.add("PINK");

        // selectedTheme is passed so the adapter can find its starting index.
        adapter = new ThemeAdapter(getContext(), themes, selectedTheme);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        activity = getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // activity comes from onAttach, which runs before onCreate; with no stored theme "BLUE" is
        // used, the same theme the Apply handler falls back to.
        SharedPreferences sp = TaskUtils.getSettingsPreferences(activity);
        selectedTheme = sp.getString("CURRENT_THEME", "BLUE");
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

        /* The buttons are not part of the base layout: they are inflated and added to the
         * bottom sheet once it is shown, with the side margins set by hand. */

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                CoordinatorLayout coordinatorLayout = dialog.findViewById(R.id.coordinator);
                // Adding the buttons to design_bottom_sheet with BOTTOM gravity pins them to the
                // sheet's lower edge on top of the sheet content.
                FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
                // getDimension returns pixels as a float, and the cast drops the fraction.
                int sideMargin = (int) getResources().getDimension(R.dimen.sheet_side_margin);

                final View bottomButtonsLayout = LayoutInflater.from(activity).inflate(R.layout.themes_bottom_layout, null);
                FrameLayout.LayoutParams buttonsParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                buttonsParams.gravity = Gravity.BOTTOM;
                buttonsParams.setMargins(sideMargin, 0, sideMargin, 0);
                bottomSheet.addView(bottomButtonsLayout, buttonsParams);

                /* Once buttons have been added to the bottom sheet,
                 * a bottom margin equal to the buttons' height is set on the coordinator layout,
                 * so the buttons do not overlap with the coordinator's last item.
                 */
                bottomButtonsLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        //measure the newly inflated layout to get the correct height values
                        bottomButtonsLayout.measure(View.MeasureSpec.makeMeasureSpec(0,
                                        View.MeasureSpec.UNSPECIFIED),
                                View.MeasureSpec.makeMeasureSpec(0,
                                        View.MeasureSpec.UNSPECIFIED));

                        // UNSPECIFIED specs give the buttons their natural height regardless of
                        // the sheet size; with a measured height of 120 px the coordinator gets a
                        // 120 px bottom margin, and requestLayout on the sheet makes the new
                        // margin take effect.
                        FrameLayout.LayoutParams coordinatorParams = (FrameLayout.LayoutParams) coordinatorLayout.getLayoutParams();
                        coordinatorParams.setMargins(0, 0, 0, bottomButtonsLayout.getMeasuredHeight());
                        bottomSheet.requestLayout();
                    }
                });

                MaterialButton applyButton = bottomButtonsLayout.findViewById(R.id.apply_button);
                MaterialButton cancelButton = bottomButtonsLayout.findViewById(R.id.cancel_button);

                // Only this handler writes preferences, so tapping rows alone changes just the
                // highlight.
                applyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        SharedPreferences sp = TaskUtils.getSettingsPreferences(activity);
                        SharedPreferences.Editor spEditor = sp.edit();

                        if(selectedTheme!=null){

                            // The name and its primary color are stored in one edit; a name
                            // matching none of the five named branches gets the blue color.
                            spEditor.putString("CURRENT_THEME", selectedTheme);

                            //Load and set the default values for the selected theme
                            if(selectedTheme.equals("RED")){
                                spEditor.putInt("THEME_PRIMARY_COLOR", ContextCompat.getColor(context, R.color.colorRedPrimary));

                            } else if(selectedTheme.equals("GREEN")){
                                spEditor.putInt("THEME_PRIMARY_COLOR", ContextCompat.getColor(context, R.color.colorGreenPrimary));

                            } else if(selectedTheme.equals("ORANGE")){
                                spEditor.putInt("THEME_PRIMARY_COLOR", ContextCompat.getColor(context, R.color.colorOrangePrimary));

                            } else if(selectedTheme.equals("PURPLE")){
                                spEditor.putInt("THEME_PRIMARY_COLOR", ContextCompat.getColor(context, R.color.colorPurplePrimary));

                            } else if(selectedTheme.equals("PINK")){
                                spEditor.putInt("THEME_PRIMARY_COLOR", ContextCompat.getColor(context, R.color.colorPinkPrimary));

                            } else {   //default theme BLUE
                                spEditor.putInt("THEME_PRIMARY_COLOR", ContextCompat.getColor(context, R.color.colorBluePrimary));
                            }

                            // Commit changes and restart the activity to apply the themed styles
                            spEditor.commit();
                            // commit() writes synchronously, so the new values are stored before
                            // the activity is relaunched with its own intent; finishing it first
                            // removes the instance built with the previous theme.
                            Intent intent = activity.getIntent();
                            activity.finish();
                            startActivity(intent);
                        }

                        // Dismisses whether or not a theme was saved.
                        dismiss();
                    }
                });

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });

            }
        });

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.theme_picker_sheet, container, false);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        loadThemes();

        return rootView;
    }

    /**
     * Adapter for a list of themes.
     */
    class ThemeAdapter extends RecyclerView.Adapter {

        private Context context;
        private LayoutInflater inflater;
        private List themes;
        /**
         * Index of the highlighted row; it starts at 0 and the constructor moves it to
         * selectedTheme's index, so an unmatched name leaves 0, the "RED" row.
         */
        private int selectedPosition=0;

        public ThemeAdapter(Context context, List themes, String selectedTheme) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.themes = themes;

            int i = 0;
            // For "GREEN" the loop sets selectedPosition to 2, its index in the list built by
            // loadThemes.
            for(String s : ((List<String>) themes)){
                if(s.equals(selectedTheme)){
                    selectedPosition = i;
                }

                i++;
            }
        }

        /**
         * Called after selectedTheme has changed; rebinding the new and the previous rows lets
         * onBindViewHolder, which compares against selectedTheme rather than this index, move the
         * highlight. Tapping PURPLE (4) while BLUE (1) is chosen rebinds rows 4 and 1.
         */
        public void setSelectedPosition(int position){
            int lastSelected = selectedPosition;
            selectedPosition = position;

            ThemeAdapter.this.notifyItemChanged(selectedPosition);

            // Skips a negative previous index, such as the -1 getAdapterPosition returns for a
            // holder with no position.
            if(lastSelected>=0){
                ThemeAdapter.this.notifyItemChanged(lastSelected);
            }
        }

        @Override
        public int getItemCount() {
            return themes.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            final String theme = (String) themes.get(position);
            ThemeHolder themeHolder = (ThemeHolder) holder;

            // Both states are set because holders are recycled.
            if(theme.equals(selectedTheme)) {
                themeHolder.itemView.setSelected(true);
            } else {
                themeHolder.itemView.setSelected(false);
            }

            // Each branch uses that theme's primary color for the label text and for all three
            // swatches.
            if(theme.equals("BLUE")){
                themeHolder.nameLabel.setText("Blue");

                int primaryColor = getResources().getColor(R.color.colorBluePrimary);
                themeHolder.nameLabel.setTextColor(primaryColor );
                themeHolder.redSwatch.setImageTintList(ColorStateList.valueOf(primaryColor ));
                themeHolder.greenSwatch.setImageTintList(ColorStateList.valueOf(primaryColor ));
                themeHolder.blueSwatch.setImageTintList(ColorStateList.valueOf(primaryColor ));

            } else if(theme.equals("RED")){
                themeHolder.nameLabel.setText("Red");

                int primaryColor = getResources().getColor(R.color.colorRedPrimary);
                themeHolder.nameLabel.setTextColor(primaryColor );
                themeHolder.redSwatch.setImageTintList(ColorStateList.valueOf(primaryColor ));
                themeHolder.greenSwatch.setImageTintList(ColorStateList.valueOf(primaryColor ));
                themeHolder.blueSwatch.setImageTintList(ColorStateList.valueOf(primaryColor ));

            } else if(theme.equals("ORANGE")){
                themeHolder.nameLabel.setText("Orange");

                int primaryColor = getResources().getColor(R.color.colorOrangePrimary);
                themeHolder.nameLabel.setTextColor(primaryColor );
                themeHolder.redSwatch.setImageTintList(ColorStateList.valueOf(primaryColor ));
                themeHolder.greenSwatch.setImageTintList(ColorStateList.valueOf(primaryColor ));
                themeHolder.blueSwatch.setImageTintList(ColorStateList.valueOf(primaryColor ));

            } else if(theme.equals("GREEN")){
                themeHolder.nameLabel.setText("Green");

                int primaryColor = getResources().getColor(R.color.colorGreenPrimary);
                themeHolder.nameLabel.setTextColor(primaryColor );
                themeHolder.redSwatch.setImageTintList(ColorStateList.valueOf(primaryColor ));
                themeHolder.greenSwatch.setImageTintList(ColorStateList.valueOf(primaryColor ));
                themeHolder.blueSwatch.setImageTintList(ColorStateList.valueOf(primaryColor ));

            } else if(theme.equals("PURPLE")){
                themeHolder.nameLabel.setText("Purple");

                int primaryColor = getResources().getColor(R.color.colorPurplePrimary);
                themeHolder.nameLabel.setTextColor(primaryColor );
                themeHolder.redSwatch.setImageTintList(ColorStateList.valueOf(primaryColor ));
                themeHolder.greenSwatch.setImageTintList(ColorStateList.valueOf(primaryColor ));
                themeHolder.blueSwatch.setImageTintList(ColorStateList.valueOf(primaryColor ));

            } else if(theme.equals("PINK")){
                themeHolder.nameLabel.setText("Pink");

                int primaryColor = getResources().getColor(R.color.colorPinkPrimary);
                themeHolder.nameLabel.setTextColor(primaryColor );
                themeHolder.redSwatch.setImageTintList(ColorStateList.valueOf(primaryColor ));
                themeHolder.greenSwatch.setImageTintList(ColorStateList.valueOf(primaryColor ));
                themeHolder.blueSwatch.setImageTintList(ColorStateList.valueOf(primaryColor ));

            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.theme_holder, parent, false);
            ThemeHolder vh = new ThemeHolder(v);
            return vh;
        }

        @Override
        public long getItemId(int position){
            return 0;
        }


        class ThemeHolder extends RecyclerView.ViewHolder {

            TextView nameLabel;
            AppCompatImageView redSwatch;
            AppCompatImageView greenSwatch;
            AppCompatImageView blueSwatch;

            public ThemeHolder(View v) {
                super(v);
                nameLabel = v.findViewById(R.id.theme_label);
                redSwatch = v.findViewById(R.id.red_swatch);
                greenSwatch = v.findViewById(R.id.green_swatch);
                blueSwatch = v.findViewById(R.id.blue_swatch);

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        // The outer field is updated first so the rows rebound by
                        // setSelectedPosition see the new name; Apply later saves this same value.
                        selectedTheme = (String) themes.get(position);
                        ((ThemeAdapter) recyclerView.getAdapter()).setSelectedPosition(position);
                    }
                });
            }
        }

    }
}
