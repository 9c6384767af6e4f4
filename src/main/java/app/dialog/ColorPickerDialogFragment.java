/*
 * Shows a non-cancelable color picker dialog with saturation/value and opacity bars, starting from
 * the color passed to newInstance. onCreate reads that color from the arguments. onCreateDialog
 * sets up the picker and records its starting color. The submit button reports the picked color to
 * the listener only when it differs from that start.
 */
package app.dialog;

import app.listeners.ColorChangeListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.taltano.tasks.R;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;

public class ColorPickerDialogFragment extends DialogFragment
{
	/**
	 * Set in onAttach, and its layout inflater builds the dialog view, so onAttach must run before
	 * onCreateDialog.
	 */
	private Activity activity;
	private Context context;
	private int initialColor;
	private ColorChangeListener listener;

	public ColorPickerDialogFragment() {
        this.initialColor = 0;
    }
	
	public static ColorPickerDialogFragment newInstance(int initialColor) {
	    ColorPickerDialogFragment fragment = new ColorPickerDialogFragment();
	    Bundle args = new Bundle();
	    args.putInt("COLOR", initialColor);
	    fragment.setArguments(args);
	    return fragment;
	}
	
	 public void setListener(ColorChangeListener listener) {
        this.listener = listener;
    }
	
	@Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        this.activity = context;
        this.context = activity.getApplicationContext();
    }
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			initialColor = getArguments().getInt("COLOR");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
		View view = activity.getLayoutInflater().inflate(R.layout.dialog_fragment_color, null);
		final ColorPicker picker = view.findViewById(R.id.picker);
		final OpacityBar opacityBar = view.findViewById(R.id.opacitybar);
		picker.addSVBar((SVBar) view.findViewById(R.id.svbar));
		picker.addOpacityBar(opacityBar);
		// A color of 0 counts as no color: the picker starts at #33cc33 with full opacity 255, so
		// a passed transparent black also starts as this green.
		if (initialColor != 0) {
		    picker.setColor(initialColor);
		} else {
		    picker.setColor(Color.parseColor("#33cc33"));
		}
		// Read back after setup, so submit compares against what the picker first showed;
		// submitting the untouched default reports nothing.
		final int originalColor = picker.getColor();
		if (initialColor == 0) {
		    opacityBar.setOpacity(255);
		}
		builder.setView(view);
		builder.setPositiveButton(getString(R.string.submit), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
		    	// Without a listener the pick is dropped, but the dialog is dismissed either way.
		    	if (listener != null) {
		    	    int newColor = picker.getColor();
		    	    if (newColor != originalColor) {
		    	        listener.onColorChanged(newColor);
		    	    }
		    	}
		    	dismiss();
			}
		});
		builder.setCancelable(false);
		// Only the two buttons can close the dialog.
		setCancelable(false);
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dismiss();
			}
		});
		return builder.create();
	}

}
