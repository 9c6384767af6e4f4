/*
 * Shows a bottom sheet with four fixed attachment sources (camera, gallery image, document picker
 * and inbox) and routes the chosen item back to the caller. Camera and document results arrive in
 * onActivityResult by request code, and gallery results arrive through the registered photo
 * launcher. Each resulting URI is handed to an AttachmentLoader that reports to onFileAttached,
 * which forwards the file to the result listener and closes the sheet. The inbox row instead puts
 * an InboxFragment in place of the sheet and gives it the pick listener. Listeners and source come
 * from newInstance, while hostContext exists only after onAttach.
 */
package app.recurrence;

import app.tasks.db.TaskEmail;
import app.tasks.db.TaskFile;

import app.listeners.AttachSource;
import app.listeners.AttachResultListener;
import app.listeners.AttachmentSourceListener;

import app.fragments.detail.InboxFragment;
import com.taltano.tasks.R;
import app.schedule.AttachmentLoader;
import app.schedule.TaskUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.File;

public class AttachmentDialog extends BottomSheetDialogFragment implements AttachmentSourceListener, AttachResultListener {
	private AttachmentSourceListener pickListener;
	private AttachResultListener resultListener;
	/**
	 * Fixed list adapter in which row position alone decides label, icon and action, so the index
	 * mapping in onBindViewHolder and in the click handler must stay in step; for example,
	 * position 2 is shown as the file-system entry and launches the document picker.
	 */
	class AttachmentOptionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private Context adapterContext;
		private LayoutInflater adapterInflater;
		private int selectedIndex = 0;

		@Override
		public long getItemId( int position ) {
			return 0;
		}

		public AttachmentOptionsAdapter( Context context ) {
			this.adapterContext = context;
			adapterInflater = LayoutInflater.from( context );
		}

		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
			View view = adapterInflater.inflate( R.layout.attachment_options_row, parent, false );
			return new OptionViewHolder( view );
		}


		@Override
		public void onBindViewHolder( RecyclerView.ViewHolder viewHolder, final int position ) {
			OptionViewHolder holder = (OptionViewHolder) viewHolder;
			if ( position == 0 ) {
				holder.titleView.setText( R.string.attachments_action_camera );
				holder.iconView.setImageDrawable(
					getResources().getDrawable( R.drawable.ic_camera, adapterContext.getTheme() ) );
			} else if ( position == 1 ) {
				holder.titleView.setText( R.string.attachments_action_image );
				holder.iconView.setImageDrawable(
					getResources().getDrawable( R.drawable.ic_image_white, adapterContext.getTheme() ) );
			} else if ( position == 2 ) {
				holder.titleView.setText( R.string.attachments_action_file_system );
				holder.iconView.setImageDrawable(
					getResources().getDrawable( R.drawable.ic_attachment, adapterContext.getTheme() ) );
			} else if ( position == 3 ) {
				holder.titleView.setText( R.string.attachments_action_inbox );
				holder.iconView.setImageDrawable(
					getResources().getDrawable( R.drawable.ic_inbox, adapterContext.getTheme() ) );
			}
		}

		@Override
		public int getItemCount() {
			// Four rows, matching positions 0 to 3 in binding and click handling; a larger count
			// would bind rows with no label or icon assigned.
			return 4;
		}

		class OptionViewHolder extends RecyclerView.ViewHolder {
			TextView titleView;
			AppCompatImageView iconView;

			public OptionViewHolder( View itemView ) {
				super( itemView );
				titleView = itemView.findViewById( R.id.namelabel );
				iconView = itemView.findViewById( R.id.icon );
				itemView.setOnClickListener( new View.OnClickListener(  ) {
					@Override
					public void onClick( View v ) {
						// The position is read at click time rather than captured at bind time, so
						// it reflects the holder's current place in the list.
						int position = getAdapterPosition();
						if ( position == 0 ) {
							launchCamera(  );
						} else if ( position == 1 ) {
							launchImagePicker(  );
						} else if ( position == 2 ) {
							launchFilePicker(  );
						} else if ( position == 3 ) {
							// The sheet is dismissed before the inbox fragment is placed in the
							// host's container, so the sheet is gone when the inbox appears.
							dismiss(  );
							showInboxFragment( );
						}
					}
				} );
			}
		}
	}

	private Context hostContext;
	private Activity hostActivity;

	/**
	 * The gallery result goes through handlePickedUri. Callers pass the dialog itself as listener,
	 * so a loaded file reaches onFileAttached.
	 */
	public static void onPhotoPicked( AttachmentDialog attachmentDialog, AttachResultListener pickListener,
		Uri photoUri ) {
		attachmentDialog.handlePickedUri( pickListener, photoUri );
	}

	/**
	 * Registered in a field initializer, which runs while the fragment is constructed, because
	 * result launchers must be registered before the fragment is created; the picked URI, or null
	 * when nothing is picked, goes to onPhotoPicked with this dialog as listener.
	 */
	private ActivityResultLauncher<PickVisualMediaRequest> photoLauncher =
		registerForActivityResult( new ActivityResultContracts.PickVisualMedia(),
			result -> onPhotoPicked( AttachmentDialog.this, AttachmentDialog.this, result ) );

	/**
	 * Kept between launching the camera and receiving its result, because the capture result is
	 * loaded from this URI rather than read from the returned intent.
	 */
	private Uri pendingPhotoUri;

	private void launchCamera(  ) {
		String imagePrefix = "note_photo";
		// The timestamp gives each capture a distinct name; with a clock value of 12345 the file
		// is note_photo_12345.png.
		String outputPrefix = imagePrefix + "_" + System.currentTimeMillis();
		String targetFileName = outputPrefix + ".png";
		File externalFilesDir = hostContext.getExternalFilesDir( null );
		// When the app's external files directory is missing, the camera is not started and only a
		// toast is shown.
		if ( externalFilesDir != null && externalFilesDir.exists() ) {
			Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
			// Lets the camera app write into the content URI passed as EXTRA_OUTPUT.
			intent.setFlags( Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
			// The camera writes into the cache: AttachmentLoader copies the photo into the files
			// directory, and a copy onto the same file would empty it.
			Uri imageUri = TaskUtils.getImageUri( hostContext, hostContext.getExternalCacheDir().getAbsolutePath(), targetFileName );
			this.pendingPhotoUri = imageUri;
			intent.putExtra( MediaStore.EXTRA_OUTPUT, imageUri );
			// Request code 1001 is matched in onActivityResult, which then loads pendingPhotoUri.
			startActivityForResult( intent, 1001 );
		} else {
			Toast.makeText( hostContext, "External Storage  required for attachments", Toast.LENGTH_SHORT )
				.show();
		}
	}

	/**
	 * Shared path for gallery results: a non-null URI is loaded asynchronously with the same 0
	 * argument as the camera path, and the given listener receives the file. A null URI only logs
	 * an error and shows a toast.
	 */
	private void handlePickedUri( AttachResultListener pickListener, Uri pickedFileUri ) {
		if ( pickedFileUri != null ) {
			new AttachmentLoader( hostContext, pickListener, 0, false ).execute( pickedFileUri );
		} else {
			TaskUtils.logError( "File uri not found {}" );
			Toast.makeText( hostContext, "Unable to attach picture", Toast.LENGTH_SHORT )
				.show();
		}
	}


	private AttachmentOptionsAdapter attachmentAdapter;

	private void setupAdapter(  ) {
		attachmentAdapter = new AttachmentOptionsAdapter( hostContext );
		attachmentList.setAdapter( attachmentAdapter );
	}

	private RecyclerView attachmentList;
	private AttachSource attachSource;

	/**
	 * Listeners and source go into fields through setters, not into the arguments bundle, so they
	 * exist only on this instance.
	 */
	public static AttachmentDialog newInstance( AttachSource attachSource,
		AttachResultListener resultListener, AttachmentSourceListener pickListener ) {
		AttachmentDialog dialog = new AttachmentDialog();
		dialog.setResultListener( resultListener );
		dialog.setPickListener( pickListener );
		dialog.setAttachSource( attachSource );
		return dialog;
	}

	private void launchFilePicker(  ) {
		Intent intent = new Intent( Intent.ACTION_OPEN_DOCUMENT );
		intent.addCategory( Intent.CATEGORY_OPENABLE );
		intent.setType( "application/*" );
		startActivityForResult( intent, 1003 );
	}

	private void launchImagePicker(  ) {
		photoLauncher.launch(
			new PickVisualMediaRequest.Builder().setMediaType( ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE )
				.build() );
	}

	@Override
	public void onItemPicked( TaskEmail email ) {
		// Passes an inbox pick on to the pick listener and closes the sheet.
		pickListener.onItemPicked( email );
		dismiss();
	}

	protected void showInboxFragment(  ) {
		InboxFragment inboxFragment = InboxFragment.newInstance( pickListener );
		// Uses the fragment manager this dialog belongs to, so R.id.container must exist in the
		// host's layout; the back stack entry lets back navigation return from the inbox.
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace( R.id.container, inboxFragment, "inboxFragment" );
		fragmentTransaction.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_FADE );
		fragmentTransaction.addToBackStack( null );
		fragmentTransaction.commit();
	}
	public void setAttachSource(AttachSource attachSource  ) {
		this.attachSource = attachSource;
	}
	public void setPickListener(AttachmentSourceListener sourceListenerEvents  ) {
		this.pickListener = sourceListenerEvents;
	}
	public void setResultListener(AttachResultListener resultListenerEvents  ) {
		this.resultListener = resultListenerEvents;
	}

	@Override
	public void onFileAttached( TaskFile file, boolean persist ) {
		resultListener.onFileAttached( file, persist );
		dismiss();
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );

		// Only successful results are handled, so a cancelled camera or picker produces no
		// callback here; a camera success with no stored URI shows a toast.
		if ( requestCode == 1001 && resultCode == Activity.RESULT_OK ) {
			if ( pendingPhotoUri != null ) {
				new AttachmentLoader( hostContext, AttachmentDialog.this, 0, false ).execute( pendingPhotoUri );
			} else {
				Toast.makeText( hostContext, "Unable to attach picture", Toast.LENGTH_SHORT )
					.show();
			}
		} else if ( requestCode == 1002 && resultCode == Activity.RESULT_OK ) {
			if ( data != null && data.getData() != null ) {
				Uri pickedFileUri = data.getData();
				new AttachmentLoader( hostContext, AttachmentDialog.this, 0, false ).execute( pickedFileUri );
			} else {
				TaskUtils.logError( "File uri not found {}" );
				Toast.makeText( hostContext, "Unable to attach picture", Toast.LENGTH_SHORT )
					.show();
			}
		} else if ( requestCode == 1003 && resultCode == Activity.RESULT_OK ) {
			if ( data != null && data.getData() != null ) {
				Uri pickedFileUri = data.getData();
				// Documents pass 1 to the loader, where the camera and gallery paths pass 0.
				new AttachmentLoader( hostContext, AttachmentDialog.this, 1, false ).execute( pickedFileUri );
			} else {
				TaskUtils.logError( "File uri not found {}" );
				Toast.makeText( hostContext, "Unable to attach file", Toast.LENGTH_SHORT )
					.show();
			}
		}
	}

	@Override
	public void onAttach( Context context ) {
		super.onAttach( context );
		this.hostContext = context;
		hostActivity = this.getActivity();
	}

	@Override
	public void onCancel( DialogInterface dialog ) {
		super.onCancel( dialog );
		if ( pickListener != null ) {
			pickListener.onItemPicked( null );
		} else if ( resultListener != null ) {
			resultListener.onFileAttached( null, false );
		}
	}
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setStyle( STYLE_NORMAL, R.style.BottomSheetDialogTheme );
	}
	@Override
	public Dialog onCreateDialog( @Nullable Bundle savedInstanceState ) {
		// The sheet's state is set to 3 and dragging is turned off before the dialog is returned,
		// so the user cannot drag the sheet.
		BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog( savedInstanceState );
		dialog.getBehavior()
			.setState( 3 );
		dialog.getBehavior()
			.setDraggable( false );
		return dialog;
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View view = inflater.inflate( R.layout.attachment_layout, container, false );
		attachmentList = view.findViewById( R.id.attachmentList );
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager( getContext() );
		attachmentList.setLayoutManager( linearLayoutManager );
		// The adapter needs hostContext, which onAttach has already set by the time the view is
		// created.
		setupAdapter();
		return view;
	}
}
