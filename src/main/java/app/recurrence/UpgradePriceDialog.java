/*
 * Offers the one-time upgrade in a bottom sheet that shows the price passed to newInstance, with
 * an Upgrade/Cancel footer added when the sheet shows. Upgrade starts the purchase through the
 * BillingManager only while it reports a connection; otherwise a toast appears and the sheet stays
 * open. A broadcast receiver, registered on the first resume and released in onDestroy, closes the
 * sheet once the stored IN_APP_PURCHASED setting is true.
 */
package app.recurrence;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;

import com.taltano.tasks.R;

import billing.BillingManager;
import app.schedule.TaskUtils;
import app.schedule.WidgetRefresher;

public class UpgradePriceDialog extends BottomSheetDialogFragment {
	private BillingManager purchaseHandler;
	/**
	 * Prevents registering the receiver twice across repeated resumes, and tells onDestroy whether
	 * there is anything to unregister.
	 */
	private boolean receiverRegistered;
	/**
	 * Ignores the intent's contents: on any broadcast it receives, it checks the settings flag,
	 * which defaults to false, and closes the sheet only when a purchase is recorded.
	 */
	private BroadcastReceiver purchaseReceiver = new BroadcastReceiver(  ) {
		@Override
		public void onReceive( Context context, Intent intent ) {
			SharedPreferences pref = TaskUtils.getSettingsPreferences( context );
			Boolean inAppPurchased = pref.getBoolean( "IN_APP_PURCHASED", false );
			if ( inAppPurchased ) {
				dismiss();
			}
		}
	};
	private String priceText;
	public static UpgradePriceDialog newInstance( Context context, BillingManager purchaseHandler, String aUpgradePrice ) {
		UpgradePriceDialog dialog = new UpgradePriceDialog();
		Bundle bundle = new Bundle();
		// The price is kept in arguments, while the handler is held only in a field.
		bundle.putString( "UPGRADE_PRICE", aUpgradePrice );
		dialog.setArguments( bundle );
		dialog.setPurchaseHandler( purchaseHandler );
		purchaseHandler.isConnected();
		return dialog;
	}
	public void setPurchaseHandler(BillingManager purchaseHandler  ) {
		this.purchaseHandler = purchaseHandler;
	}
	@Override
	public void onCreate( @Nullable Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setStyle( STYLE_NORMAL, R.style.BottomSheetDialogTheme );
		if ( getArguments() != null ) {
			// A missing price stays null, and the view then shows the plain label.
			priceText = getArguments().getString( "UPGRADE_PRICE", null );
		}
	}
	@Override
	public Dialog onCreateDialog( @Nullable Bundle savedInstanceState ) {
		final BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog( savedInstanceState );
		dialog.getBehavior()
			.setState( 3 );
		dialog.getBehavior()
			.setDraggable( false );
		dialog.setOnShowListener( new DialogInterface.OnShowListener(  ) {
			@Override
			public void onShow( DialogInterface d ) {
				final CoordinatorLayout coordinator = dialog.findViewById( R.id.coordinator );
				final FrameLayout frame = dialog.findViewById( R.id.container );
				final LayoutInflater inflater = LayoutInflater.from( getActivity() );
				final View footer = inflater.inflate( R.layout.fragment_dialog_footer, null );
				FrameLayout.LayoutParams footerParams = new FrameLayout.LayoutParams
					( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
				footerParams.gravity = Gravity.BOTTOM;
				int horizontalMarginSize = (int) getResources().getDimension( R.dimen.form_horizontal_margin_size );
				footerParams.rightMargin = footerParams.leftMargin = horizontalMarginSize;
				frame.addView( footer, footerParams );
				footer.post( new Runnable(  ) {
					@Override
					public void run() {
						footer.measure( View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED ),
							View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED ) );
						/* first we set the coordinator layout's bottom margin to be the footer's height */
						FrameLayout.LayoutParams params =
							(FrameLayout.LayoutParams) coordinator.getLayoutParams();
						params.setMargins( 0, 0, 0, footer.getMeasuredHeight() );
						/* we then request a layout */
						frame.requestLayout();
					}
				} );
				MaterialButton doneBtn = footer.findViewById( R.id.btnSave );
				// The footer's save button is relabelled as the upgrade button.
				doneBtn.setText( R.string.upgrade_button_text );
				MaterialButton cancelBtn = footer.findViewById( R.id.btnCancel );
				doneBtn.setOnClickListener( new View.OnClickListener(  ) {
					@Override
					public void onClick( View view ) {
						// Connection is checked at click time; without it the sheet stays open, so
						// the user can try again or cancel.
						boolean connected = purchaseHandler.isConnected();
						if ( connected ) {
							purchaseHandler.purchase();
							dismiss();
						} else {
							Toast.makeText( getContext(), getString( R.string.purchase_service_unavailable ), Toast
								.LENGTH_SHORT )
								.show();
						}
					}
				} );
				cancelBtn.setOnClickListener( new View.OnClickListener(  ) {
					@Override
					public void onClick( View view ) {
						dismiss();
					}
				} );
			}
		} );
		return dialog;
	}
	@Nullable
	@Override
	public View onCreateView( @NonNull LayoutInflater inflater, @Nullable ViewGroup container,
		@Nullable Bundle savedInstanceState ) {
		View view = inflater.inflate( R.layout.upgrade_dialog_layout, container, false );
		TextView priceTextView = view.findViewById( R.id.terms_text );
		// Empty or missing prices fall back to the plain text; a price of 4.99 reads One Time
		// Purchase - 4.99.
		if ( priceText != null && !priceText.equals( "" ) ) {
			priceTextView.setText( "One Time Purchase - " + priceText );
		} else {
			priceTextView.setText( "One Time Purchase" );
		}
		return view;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistered only if onResume registered it, since Android throws when asked to
		// unregister a receiver that is not registered.
		if ( receiverRegistered ) {
			getContext().unregisterReceiver( purchaseReceiver );
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Registration happens once and is not undone on pause, so the receiver keeps listening
		// until the fragment is destroyed.
		if ( !receiverRegistered ) {
			WidgetRefresher.registerReceiver( getContext(), purchaseReceiver );
			receiverRegistered = true;
		}
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onViewCreated( View view, Bundle savedInstanceState ) {
		super.onViewCreated( view, savedInstanceState );
	}
}
