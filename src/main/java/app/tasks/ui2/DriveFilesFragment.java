/*
 * Lets the user browse and search Google Drive files and attach one to a task through an
 * AttachResultListener. onCreate calls signInIfNeeded, which either starts the sign-in activity
 * with request code 1001 or builds a DriveBackupClient and calls loadFiles; a returned sign-in
 * goes through handleSignInResult, which builds the same client and loads. loadFiles requests one
 * page using the shared pageToken and searchQuery and then sets a fresh FileAdapter over the files
 * list. While browsing, a trailing MORE_FLAG row fetches and appends the next page when tapped; a
 * search replaces the list. Tapping any other row closes the fragment and reports the file as a
 * TaskFile.
 */
package app.tasks.ui2;

import app.base.BaseFragment;
import drive.DriveBackupClient;
import app.listeners.AttachResultListener;
import app.tasks.db.TaskFile;
import app.schedule.AccountManager2;
import app.schedule.TaskUtils;
import com.taltano.tasks.R;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.util.List;

public class DriveFilesFragment extends BaseFragment {
    private Context context;
    /**
     * Set only after sign-in succeeds, by signInIfNeeded or handleSignInResult; loadFiles
     * dereferences it.
     */
    private DriveBackupClient driveClient;
    private ListView fileList;
    /**
     * Current rows, possibly ending in a File whose id is MORE_FLAG; null until the first page
     * arrives and again after the clear button, so the next page replaces rather than appends.
     */
    private List files;
    private TextView emptyView = null;
    private EditText searchField = null;
    private ImageButton clearButton = null;
    private LinearLayout loadingView = null;
    /**
     * Token for the page after the last one loaded; null asks for the first page, and each new
     * search and the clear button set it back to null.
     */
    private String pageToken = null;
    /**
     * Null means browsing; any non-null value, even an empty string, makes loadFiles replace the
     * list and leave out the MORE_FLAG row.
     */
    private String searchQuery = null;
    private AttachResultListener listener = null;

    /**
     * Tag given to load-more rows, distinct from the FileViewHolder tag of file rows.
     */
    class LoadMoreTag {
        LoadMoreTag() {
        }
    }

    /**
     * Renders each entry either as a file row or, for the MORE_FLAG entry, as a load-more row,
     * each from its own layout.
     */
    private class FileAdapter extends BaseAdapter {
        private Context context;
        private List files;

        FileAdapter(Context context, List files) {
            this.context = context;
            this.files = files;
        }

        @Override
        public int getCount() {
            return this.files.size();
        }

        @Override
        public Object getItem(int position) {
            return this.files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout linearLayout;
            File file = (File) this.files.get(position);
            LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A File with a null id counts as a normal file; only the id MORE_FLAG selects the
            // load-more layout.
            if (file.getId() == null || !file.getId().equals("MORE_FLAG")) {
                if (convertView == null) {
                    linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.drive_file_item, parent, false);
                    FileViewHolder fileViewHolder = new FileViewHolder();
                    fileViewHolder.icon = linearLayout.findViewById(R.id.file_icon);
                    fileViewHolder.nameView = linearLayout.findViewById(R.id.file_name);
                    fileViewHolder.modifiedView = linearLayout.findViewById(R.id.file_modified_at);
                    linearLayout.setTag(fileViewHolder);
                } else if (convertView.getId() == R.id.drive_file_item) {
                    linearLayout = (LinearLayout) convertView;
                } else {
                    linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.drive_file_item, parent, false);
                    FileViewHolder fileViewHolder2 = new FileViewHolder();
                    fileViewHolder2.icon = linearLayout.findViewById(R.id.file_icon);
                    fileViewHolder2.nameView = linearLayout.findViewById(R.id.file_name);
                    fileViewHolder2.modifiedView = linearLayout.findViewById(R.id.file_modified_at);
                    linearLayout.setTag(fileViewHolder2);
                }
                FileViewHolder fileViewHolder3 = (FileViewHolder) linearLayout.getTag();
                // Icon by MIME type: Docs documents, then Sheets or application/excel, then any
                // type starting with image/ (for example image/png), then application/msword, and
                // a generic file icon for everything else.
                if (file.getMimeType().equals("application/vnd.google-apps.document")) {
                    fileViewHolder3.icon.setImageResource(R.drawable.ic_description_24);
                } else if (file.getMimeType().equals("application/vnd.google-apps.spreadsheet")) {
                    fileViewHolder3.icon.setImageResource(R.drawable.ic_grid_on_24);
                } else if (file.getMimeType().equals("application/excel")) {
                    fileViewHolder3.icon.setImageResource(R.drawable.ic_grid_on_24);
                } else if (file.getMimeType().startsWith("image/")) {
                    fileViewHolder3.icon.setImageResource(R.drawable.ic_image_24);
                } else if (file.getMimeType().equals("application/msword")) {
                    fileViewHolder3.icon.setImageResource(R.drawable.ic_library_books_24);
                } else {
                    fileViewHolder3.icon.setImageResource(R.drawable.ic_insert_drive_file_24);
                }
                fileViewHolder3.nameView.setText(file.getName());
                // The modified line is set only when Drive returned a modified time; its
                // millisecond value is formatted by TaskUtils.formatDateSmart.
                if (file.getModifiedTime() != null) {
                    fileViewHolder3.modifiedView.setText("Modified: " + TaskUtils.formatDateSmart(file.getModifiedTime().getValue()));
                }
            } else if (convertView == null) {
                linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.drive_file_load_more, parent, false);
                linearLayout.setTag(new LoadMoreTag());
            } else if (convertView.getId() == R.id.drive_load_more) {
                // A recycled load-more view is returned unchanged, keeping whatever state its
                // progress bar has.
                linearLayout = (LinearLayout) convertView;
            } else {
                linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.drive_file_load_more, parent, false);
                linearLayout.setTag(new LoadMoreTag());
            }
            return linearLayout;
        }

        class FileViewHolder {
            public ImageView icon;
            public TextView modifiedView;
            public TextView nameView;

            FileViewHolder() {
            }
        }
    }

    /**
     * Completes the sign-in started with request code 1001. On success it builds the Drive client
     * from the account's credential, with the root URL taken from the DRIVE_ROOT_URL setting or
     * the library default, and loads the first page; on failure it only logs, so driveClient stays
     * unset. The same client setup is repeated in signInIfNeeded, so a change to it must be made
     * in both.
     */
    private void handleSignInResult(Intent result) {
        GoogleSignIn.getSignedInAccountFromIntent(result).addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
            public void onSuccess(GoogleSignInAccount googleAccount) {
                new StringBuilder().append("Signed in as ").append(googleAccount.getEmail());
                GoogleAccountCredential credential = new AccountManager2(DriveFilesFragment.this.context).getCredential(googleAccount);
                DriveFilesFragment.this.driveClient = new DriveBackupClient(new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setRootUrl(TaskUtils.getSettingsPreferences(DriveFilesFragment.this.context).getString("DRIVE_ROOT_URL", Drive.DEFAULT_ROOT_URL)).setApplicationName("Taskary").build());
                DriveFilesFragment.this.loadFiles();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e("TASKARY", "Unable to sign in.", e);
            }
        });
    }

    /**
     * Needs driveClient to be set and fileList and loadingView bound by onCreateView before a
     * response arrives, since both callbacks use them.
     */
    public void loadFiles() {
        this.driveClient.listFiles(this.pageToken, this.searchQuery).addOnSuccessListener(new OnSuccessListener<FileList>() {
            public void onSuccess(FileList fileList) {
                int index = 0;
                // The token is saved first, so the next call from a MORE_FLAG tap continues after
                // this page; a null token means Drive has no further pages.
                DriveFilesFragment.this.pageToken = fileList.getNextPageToken();
                TaskUtils.logDebug("Next Page Token: " + DriveFilesFragment.this.pageToken);
                // The first page or any search replaces the list with the response's files;
                // otherwise the trailing entry, which on a MORE_FLAG tap is the flag row, is
                // removed and the new files are appended, with index marking where they start.
                if (DriveFilesFragment.this.files == null || DriveFilesFragment.this.searchQuery != null) {
                    DriveFilesFragment.this.files = fileList.getFiles();
                } else {
                    if (DriveFilesFragment.this.files.size() > 0) {
                        // Example: 100 files plus the flag make 101 entries; removing the flag
                        // leaves 100, so index is 100 and the first new file lands at position
                        // 100.
                        DriveFilesFragment.this.files.remove(DriveFilesFragment.this.files.size() - 1);
                    }
                    index = DriveFilesFragment.this.files.size();
                    DriveFilesFragment.this.files.addAll(fileList.getFiles());
                }
                // The flag row is added only while browsing and only when Drive returned a next
                // token.
                if (DriveFilesFragment.this.pageToken != null && DriveFilesFragment.this.searchQuery == null) {
                    TaskUtils.logDebug("Add more flag");
                    File flagFile = new File();
                    flagFile.setId("MORE_FLAG");
                    DriveFilesFragment.this.files.add(flagFile);
                }
                FileAdapter adapter = new FileAdapter(DriveFilesFragment.this.context, DriveFilesFragment.this.files);
                DriveFilesFragment.this.fileList.setAdapter(adapter);
                DriveFilesFragment.this.fileList.setVisibility(View.VISIBLE);
                DriveFilesFragment.this.loadingView.setVisibility(View.GONE);
                // After an append, the list jumps to the first new file; a replaced list is not
                // repositioned.
                if (index > 0) {
                    DriveFilesFragment.this.fileList.setSelection(index);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            public void onFailure(Exception exception) {
                Log.e("TASKARY", "Exception querying Google Drive", exception);
                // Only recoverable auth errors restart sign-in; other failures stop the spinners
                // and tell the user, so the load can be tried again.
                if (exception instanceof UserRecoverableAuthIOException) {
                    DriveFilesFragment.this.startActivityForResult(new AccountManager2(DriveFilesFragment.this.context).createSignInClient().getSignInIntent(), 1001);
                } else {
                    DriveFilesFragment.this.loadingView.setVisibility(View.GONE);
                    if (DriveFilesFragment.this.files != null) {
                        // The first visible position is read before the adapter is replaced, so
                        // the list returns to the same spot.
                        int position = DriveFilesFragment.this.fileList.getFirstVisiblePosition();
                        DriveFilesFragment.this.fileList.setAdapter(new FileAdapter(DriveFilesFragment.this.context, DriveFilesFragment.this.files));
                        DriveFilesFragment.this.fileList.setVisibility(View.VISIBLE);
                        DriveFilesFragment.this.fileList.setSelection(position);
                    }
                    Toast.makeText(DriveFilesFragment.this.context, "Unable to load files from Google Drive.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Checks that the last signed-in account holds the drive.readonly scope. Without it the
     * sign-in activity starts and loading waits for onActivityResult; with it the client is built
     * and the first page is requested at once.
     */
    private void signInIfNeeded() {
        GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(this.context);
        if (!GoogleSignIn.hasPermissions(googleAccount, new Scope("https://www.googleapis.com/auth/drive.readonly"))) {
            startActivityForResult(new AccountManager2(this.context).createSignInClient().getSignInIntent(), 1001);
            return;
        }
        GoogleAccountCredential credential = new AccountManager2(this.context).getCredential(googleAccount);
        this.driveClient = new DriveBackupClient(new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setRootUrl(TaskUtils.getSettingsPreferences(DriveFilesFragment.this.context).getString("DRIVE_ROOT_URL", Drive.DEFAULT_ROOT_URL)).setApplicationName("Taskary").build());
        loadFiles();
    }

    public void closeFragment() {
        getFragmentManager().popBackStack();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1001 with result code -1 and non-null data goes on to
        // handleSignInResult; any other result leaves the fragment without a client.
        if (requestCode == 1001 && resultCode == -1 && data != null) {
            handleSignInResult(data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.choose);
        // Sign-in and possibly the first request start here, before onCreateView has bound the
        // views that loadFiles' callbacks use.
        signInIfNeeded();
        setHasOptionsMenu(true);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The cleared menu gets no items of its own, so onOptionsItemSelected only handles the
        // item id 16908332.
        menu.clear();
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.drive_files, viewGroup, false);
        this.fileList = inflate.findViewById(R.id.drive_files_list);
        this.fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                TaskUtils.logDebug("onItemLick: " + position);
                File file = (File) DriveFilesFragment.this.files.get(position);
                // The MORE_FLAG row shows its spinner, when the row has one, and requests the next
                // page with the saved pageToken.
                if (file.getId() != null && file.getId().equals("MORE_FLAG")) {
                    ProgressBar progressBar = view.findViewById(R.id.drive_has_more_progress);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    DriveFilesFragment.this.loadFiles();
                    return;
                }
                // Any other row closes the fragment first and then reports the file as a TaskFile
                // of type 1 with its name, MIME type and web link.
                DriveFilesFragment.this.closeFragment();
                TaskFile taskFile = new TaskFile();
                taskFile.setName(file.getName());
                taskFile.setMimeType(file.getMimeType());
                taskFile.setWebViewLink(file.getWebViewLink());
                // The editor matches and the task view shows Drive files by their path.
                taskFile.setPath(file.getWebViewLink());
                taskFile.setFileType(1);
                DriveFilesFragment.this.listener.onFileAttached(taskFile, false);
            }
        });
        this.emptyView = inflate.findViewById(R.id.drive_files_empty);
        this.loadingView = inflate.findViewById(R.id.drive_files_loading);
        this.searchField = inflate.findViewById(R.id.drive_files_search_text);
        this.searchField.setImeOptions(6);
        TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Two cases start a search: actionId 0 with a key event whose action is 0, and
                // actionId 6, the IME option set on the field above. Each hides the keyboard,
                // clears pageToken and takes the field text as searchQuery, whatever it holds, so
                // the result replaces the list.
                if (actionId == 0 && event.getAction() == 0) {
                    ((InputMethodManager) DriveFilesFragment.this.context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(DriveFilesFragment.this.searchField.getWindowToken(), 0);
                    DriveFilesFragment.this.pageToken = null;
                    DriveFilesFragment.this.searchQuery = DriveFilesFragment.this.searchField.getText().toString();
                    DriveFilesFragment.this.loadFiles();
                }
                if (actionId == 6) {
                    ((InputMethodManager) DriveFilesFragment.this.context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(DriveFilesFragment.this.searchField.getWindowToken(), 0);
                    DriveFilesFragment.this.pageToken = null;
                    DriveFilesFragment.this.searchQuery = DriveFilesFragment.this.searchField.getText().toString();
                    DriveFilesFragment.this.loadFiles();
                }
                // Every editor action is reported as handled, including ones that start no search.
                return true;
            }
        };
        this.searchField.setOnEditorActionListener(editorListener);
        this.clearButton = inflate.findViewById(R.id.drive_files_search_clear);
        // Returns to browsing: clearing files as well as the query and token makes the next load
        // replace the list and bring back MORE_FLAG paging.
        this.clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DriveFilesFragment.this.searchField.setText("");
                DriveFilesFragment.this.searchQuery = null;
                DriveFilesFragment.this.pageToken = null;
                DriveFilesFragment.this.files = null;
                DriveFilesFragment.this.loadFiles();
            }
        });
        return inflate;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Closes without reporting any file to the listener.
        if (id == 16908332) {
            closeFragment();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        setupToolbar();
        // Paired with setActive(false) in onStop.
        setActive(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        setActive(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Must be set before a file row is tapped, since the click handler calls the listener without
     * a null check.
     */
    public void setListener(AttachResultListener listener) {
        this.listener = listener;
    }
}
