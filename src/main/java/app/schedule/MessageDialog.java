/*
 * Builds and shows the app's alert dialogs with MaterialAlertDialogBuilder: a confirmation that
 * deletes a task, plain message and error notices, a purchase-cancelled notice, a backup prompt,
 * and a chain of rate and feedback prompts. Each dialog is built on the activity, while DAO
 * access, several string lookups and the started email and store intents go through appContext.
 * showRatePrompt leads to showRateDialog on yes and to showFeedbackDialog on no.
 */
package app.schedule;

import app.tasks.db.Task2;
import app.tasks.db.TaskDao;

import app.listeners.TaskRefreshListener;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import com.taltano.tasks.R;
import com.taltano.tasks.settings.SettingsActivity;

public class MessageDialog {
	
	/**
	 * The activity hosts every dialog and starts the settings screen for a result; appContext
	 * serves DAO access, strings and activities started outside that activity.
	 */
	private Activity activity;
	private Context appContext;
	
	
	public MessageDialog(Activity activity, Context appContext) {
		this.appContext = appContext;
		this.activity = activity;
	}
		
	/**
	 * Back press and outside touches do not close this warning, so the user must pick a button;
	 * only OK acts, and No just cancels.
	 */
	public void showSyncConfirmDialog(final int taskId, final TaskRefreshListener listener) {
		
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
		builder.setTitle(activity.getString(R.string.warning));		
		
		builder
				.setMessage(activity.getString(R.string.gtasks_sync_task_warning))
				.setCancelable(false)
				.setPositiveButton(activity.getString(R.string.ok),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {

								TaskDao dao = TaskDao.getInstance(appContext);
								Task2 task = dao.getTask(taskId);
								
								SharedPreferences prefs = TaskUtils.getSettingsPreferences(activity);
								
								// Delete the task.
								int accountId = prefs.getInt("CURRENT_ACCOUNT_ID", -1);
								boolean isSetup = prefs.getBoolean("GTASKS_SETUP", false);
								boolean exportEnabled = prefs.getBoolean(
										"GTASKS_EXPORT", true);
								
								// Deletion comes first so that the listener refresh and the
								// broadcasts that follow (lists, content, widgets, today
								// notification) see the task gone.
								TaskUtils.deleteTask(appContext, accountId, dao, task, isSetup, exportEnabled);								
								listener.refreshTasks();								
								WidgetRefresher.broadcastAllRefreshes(appContext);
							}
						})
				.setNegativeButton(activity.getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		// create and show the alert dialog
		builder.create().show();
	}
	
	/**
	 * Shows the given message with a single OK button that dismisses it.
	 */
	public void showMessageDialog(String message) {
		
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
		
		// Create the error dialog
		builder.setMessage(message);
		builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
					
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
				});

		// Bring up the dialog
		builder.create().show();
	}
	
	public void showPurchaseCancelledDialog() {
			
		TaskUtils.logDebug("createPurchaseCancelledDialog()");
		
		// Create the error dialog
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);		
		// The message is set from the resource id directly.
		builder.setMessage(R.string.purchase_cancelled);

		builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
			
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
				});

		// Bring up the dialog								
		if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {

			// Shown only when the activity is non-null and neither finishing nor destroyed;
			// otherwise the dialog is built but never shown.
			builder.create().show();
		}
	}
	

	/**
	 * Shows the save-failure message with one OK button that cancels the dialog.
	 */
	public void showErrorDialog() {		
		
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
		builder.setMessage(activity.getString(R.string.save_failure));

		// Add the buttons
		builder.setPositiveButton(appContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Cancel
						dialog.cancel();
					}
				});

		// Create and show the AlertDialog
		builder.create().show();		
	}
	
	
	/**
	 * requestCode is passed to startActivityForResult, so the calling activity can recognise the
	 * settings screen's result in its onActivityResult.
	 */
	public void showBackupPromptDialog(final int requestCode) {
			
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
		builder.setTitle(activity.getString(R.string.export_title));

		builder.setMessage(activity.getString(R.string.backup_dialog_message));

		// Add the buttons
		builder.setPositiveButton(activity.getString(R.string.backup), 
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
						
						Intent exportIntent 
							= new Intent(activity, SettingsActivity.class);
						
						// The extra is set to true for SettingsActivity to read when it starts.
						exportIntent.putExtra("LAUNCH_BACKUP", true);
						activity.startActivityForResult(exportIntent, requestCode);
					}
				});
		
		builder.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							dialog.dismiss();
						}
				});

		// Create and show the AlertDialog
		builder.create().show();
		
	}
	
	/**
	 * The email button offers a chooser for ACTION_SEND with the message/rfc822 type, so only apps
	 * that handle that type are listed; when none can take it, a short toast says there is no
	 * email client.
	 */
	public void showFeedbackDialog() {

		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);

		builder.setTitle(appContext.getString(R.string.app_name));		
		builder.setMessage(appContext.getString(R.string.send_feedback));

		// Add the buttons
		builder.setPositiveButton(appContext.getString(R.string.email), 
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						Intent emailIntent = new Intent(Intent.ACTION_SEND);
						emailIntent.setType("message/rfc822");
						emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Taskary Feedback");
						try {
							Intent chooser = Intent.createChooser(emailIntent, appContext.getString(R.string.email_prompt));
							// The flag is needed because the chooser is started from appContext
							// rather than from an Activity, and Android requires
							// FLAG_ACTIVITY_NEW_TASK for that.
							chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							appContext.startActivity(chooser);
						} catch (android.content.ActivityNotFoundException ex) {
							Toast.makeText(appContext, appContext.getString(R.string.no_email_client), Toast.LENGTH_SHORT).show();
						}
						// The dialog closes whether or not the chooser could be started.
						dialog.dismiss();
					}
				});
		
		
		builder.setNegativeButton(appContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				// Cancel
				dialog.cancel();
			}
		});

		// Create and show the AlertDialog
		builder.create().show();
	}
	
	/**
	 * Yes closes this prompt and opens showRateDialog; No closes it and opens showFeedbackDialog.
	 * The button labels are fixed strings, not resources.
	 */
	public void showRatePrompt() {

		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);

		builder.setTitle(appContext.getString(R.string.app_name));		
		builder.setMessage(appContext.getString(R.string.rate_feedback_prompt));

		// Add the buttons
		builder.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.cancel();
						showRateDialog();
					}
				});

		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						dialog.cancel();
						showFeedbackDialog();
					}
				});

		// Create and show the AlertDialog
		builder.create().show();
	}
	
	/**
	 * Offers three choices: the rate button opens the store listing, the neutral email button
	 * works like the one in showFeedbackDialog, and cancel closes the dialog.
	 */
	public void showRateOrFeedbackDialog() {

		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);

		builder.setTitle(appContext.getString(R.string.app_name));
		builder.setMessage(appContext.getString(R.string.rate_feedback_dialog_text));

		// Add the buttons
		builder.setPositiveButton(appContext.getString(R.string.auto_backup_feature_rate), 
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Launch the play store.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=com.example.tasks"));
						// The flag is needed because the store intent is started from appContext,
						// not from an Activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							appContext.startActivity(intent);
						} catch (android.content.ActivityNotFoundException ex) {
							// No app can open the store link; the dialog simply closes.
						}

						// The dialog is cancelled whether or not the store could be opened.
						dialog.cancel();
					}
				});

		builder.setNeutralButton(appContext.getString(R.string.email), 
				new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int id) {

						// Same email chooser and toast fallback as in showFeedbackDialog.
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.setType("message/rfc822");
						emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Taskary Feedback");
						try {
							Intent chooser = Intent.createChooser(emailIntent, appContext.getString(R.string.email_prompt));
							chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							appContext.startActivity(chooser);
						} catch (android.content.ActivityNotFoundException ex) {
							Toast.makeText(appContext, appContext.getString(R.string.no_email_client), Toast.LENGTH_SHORT).show();
						}
						dialog.dismiss();
					}
				});
		
		builder.setNegativeButton(appContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				// Cancel
				dialog.cancel();
			}
		});

		// Create and show the AlertDialog
		builder.create().show();
	}
	
	/**
	 * Unlike showRateOrFeedbackDialog, the rate button cancels the dialog before launching the
	 * store intent, and there is no email choice.
	 */
	public void showRateDialog() {

		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);

		builder.setTitle(appContext.getString(R.string.app_name));
		builder.setMessage(appContext.getString(R.string.rate_dialog_text));

		// Add the buttons
		builder.setPositiveButton(appContext.getString(R.string.auto_backup_feature_rate),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.cancel();

						// Launch the play store.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=com.example.tasks"));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							appContext.startActivity(intent);
						} catch (android.content.ActivityNotFoundException ex) {
							// No app can open the store link; nothing more to do.
						}
					}
				});

		builder.setNegativeButton(appContext.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Cancel
						dialog.cancel();
					}
				});

		// Create and show the AlertDialog
		builder.create().show();
	}
}
