/*
 * Edits a single note in a bottom sheet. The starting text travels in the arguments bundle, the
 * input is sized to half the display height, and a Save/Cancel footer is added when the dialog
 * shows. Save sends the current text to the listener, while Cancel closes at once unless the text
 * changed, in which case the user first confirms losing the edits.
 */
package app.recurrence;

import app.listeners.AttachmentListener;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.taltano.tasks.R;

public class NoteEditDialog extends BottomSheetDialogFragment {

	private AttachmentListener noteListener;
	private String noteText;
	private EditText noteInput;
	private Context hostContext;
	private Activity hostActivity;
	/**
	 * Reads hostActivity, so it works only after onAttach; it returns the height, in pixels, of
	 * the default display's size.
	 */
	private int getScreenHeight(  ) {
		Point size = new Point();
		hostActivity.getWindowManager().getDefaultDisplay().getSize( size );
		int measuredHeight = size.y;
		return measuredHeight;
	}
	public static NoteEditDialog newInstance( AttachmentListener noteListener, String noteText ) {
		NoteEditDialog dialog = new NoteEditDialog();
		Bundle bundle = new Bundle();
		// The text is kept in arguments so onCreate can read it back; a null note stays null and
		// later counts as no prior note.
		bundle.putString( "NOTE_TEXT", noteText );
		dialog.setArguments( bundle );
		dialog.setNoteListener( noteListener );
		return dialog;
	}
	public void setNoteListener(AttachmentListener noteListener  ) {
		this.noteListener = noteListener;
	}
	@Override
	public void onAttach( Context context ) {
		super.onAttach( context );
		hostActivity = this.getActivity();
		hostContext = context;
	}
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setStyle( STYLE_NORMAL, R.style.BottomSheetDialogTheme );
		Bundle arguments = getArguments();
		// Relies on getArguments being non-null, which holds when the dialog is built through
		// newInstance.
		noteText = arguments.getString( "NOTE_TEXT" );
	}
	@Override
	public Dialog onCreateDialog( @Nullable Bundle savedInstanceState ) {
		BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog( savedInstanceState );
		dialog.getBehavior()
			.setState( 3 );
		dialog.getBehavior()
			.setDraggable( false );
		dialog.setOnShowListener( new DialogInterface.OnShowListener(  ) {
			
			@Override
			public void onShow(final DialogInterface d) {
				final CoordinatorLayout coordinator = dialog.findViewById( R.id.coordinator );
				final FrameLayout frame = dialog.findViewById( R.id.container );
				final LayoutInflater inflater = LayoutInflater.from( hostActivity );
				final View footer = inflater.inflate( R.layout.fragment_dialog_footer, null );
				FrameLayout.LayoutParams footerParams = new FrameLayout.LayoutParams
					( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
				footerParams.gravity = Gravity.BOTTOM;
				int horizontalMarginSize = (int) getResources().getDimension( R.dimen.form_horizontal_margin_size );
				footerParams.rightMargin = footerParams.leftMargin = horizontalMarginSize;
				// The footer goes into the sheet's container frame with bottom gravity and the
				// form's horizontal margins, so it sits at the foot of the sheet.
				frame.addView( footer, footerParams );
				// Posted so the footer is already attached to the frame when it is measured with
				// unspecified bounds.
				footer.post( new Runnable(  ) {
					
					@Override
					public void run() {
						footer.measure( View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED ), 
							View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED ) );
						/* first we set the coordinator layout's bottom margin to be the footer's height */
						FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) coordinator.getLayoutParams();
						params.setMargins( 0, 0, 0, footer.getMeasuredHeight() );
						/* we then request a layout */
						frame.requestLayout();
					}
				} );
				MaterialButton saveBtn = footer.findViewById( R.id.btnSave );
				MaterialButton cancelBtn = footer.findViewById( R.id.btnCancel );
				saveBtn.setOnClickListener( new View.OnClickListener(  ) {
					@Override
					public void onClick( View view ) {
						// The text is sent even when empty; the listener, if set, receives it
						// before the sheet closes.
						String noteText = noteInput.getText()
							.toString();
						if ( noteListener != null ) {
							noteListener.onNoteSaved( noteText );
						}
						dismiss();
					}
				} );
				cancelBtn.setOnClickListener( new View.OnClickListener(  ) {
					@Override
					public void onClick( View view ) {
						// Three cases: empty input with no original note closes at once, text that
						// differs from the original asks first, and anything else is unchanged and
						// closes. For example, original null with input x asks, because x never
						// equals null, while an empty original with empty input closes directly.
						if ( noteInput.getText()
							.toString()
							.equals( "" ) && noteText == null ) {
							dismiss();
						} else if ( !noteInput.getText()
							.toString()
							.equals( noteText ) ) {
							MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder( getActivity() );
							alertDialogBuilder.setMessage( getString( R.string.data_dismiss_rationale ) );
							alertDialogBuilder.setPositiveButton( R.string.btn_yes, new DialogInterface.OnClickListener(  ) {
								public void onClick( DialogInterface dialog, int which ) {
									// Closes the confirmation and then this sheet, dropping the
									// edits without calling the listener.
									dialog.dismiss();
									dismiss();
								}
							} );
							alertDialogBuilder.setNegativeButton( R.string.btn_no, new DialogInterface.OnClickListener(  ) {
								public void onClick( DialogInterface dialog, int which ) {
									dialog.dismiss();
								}
							} );
							alertDialogBuilder.create().show();
						} else {
							dismiss();
						}
					}
				} );
			}
		} );
		return dialog;
	}
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View view = inflater.inflate( R.layout.note_layout, container );
		getActivity().getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN );
		noteInput = view.findViewById( R.id.noteInput );
		noteInput.setImeOptions( EditorInfo.IME_ACTION_DONE );
		noteInput.setText( noteText );
		int screenHeight = getScreenHeight(  );
		// Half the display height; for example, a 2400-pixel display gives an input 1200 pixels
		// tall.
		int layoutHeight = screenHeight / 2;
		noteInput.setHeight( layoutHeight );
		// Focus is requested only when there is no starting text.
		if ( noteText == null || noteText.equals( "" ) ) {
			noteInput.requestFocus();
		}
		return view;
	}
}
