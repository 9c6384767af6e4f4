/*
 * Shows a searchable list of contacts to pick from and hands the checked ones back to a
 * ContactPickerListener. Each resume resets the page offset and rebuilds the list through
 * setupList, which starts a ContactLoadTask. That task calls fetchContacts off the main thread and
 * then merges the result into the shared contacts list. Typing restarts loading from offset 0,
 * while onItemClick, the ItemClickListener callback passed to the adapter, asks for the next
 * block. The done menu item reads the adapter's checked rows back out of contacts, and item id
 * 16908332 closes through dismissPicker.
 */
package app.tasks.ui2;

import app.ui.ContactListAdapter;
import app.base.BaseFragment;
import app.listeners.ContactPickerListener;
import app.listeners.ItemClickListener;
import app.tasks.db.TaskContact;
import app.schedule.ContactQueries;
import com.taltano.tasks.R;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ContactPickerFragment extends BaseFragment implements ItemClickListener {
    private Activity activity;
    private ContactListAdapter adapter;
    private Context context;
    /**
     * Offset passed to ContactQueries. onItemClick adds 500 each time; a new search or a resume
     * sets it back to 0.
     */
    private int offset = 0;
    private TextWatcher searchWatcher = null;
    private EditText searchField;
    /**
     * Contact ids from the SELECTED_CONTACTS argument; null when newInstance got no array, in
     * which case fetchContacts passes null instead of a list.
     */
    private String[] selectedContacts;
    /**
     * Only decides whether dismissPicker also calls the listener with a null result.
     */
    private boolean fromBottomSheet = false;
    private ContactPickerListener listener = null;
    private LinearLayout loadingView = null;
    private RecyclerView recyclerView = null;
    private View placeholderView = null;
    /**
     * Backs the adapter, and submitSelection indexes it with the adapter's positions; load results
     * replace or extend it, and after a paged load its last element is a TaskContact whose id is
     * MORE_FLAG.
     */
    private List contacts = new ArrayList();

    /**
     * Runs one contact query on a background thread and applies its result on the main thread;
     * every load creates a new instance because an AsyncTask can be executed only once.
     */
    private class ContactLoadTask extends AsyncTask<String, Void, List> {
        private ContactLoadTask() {
        }

        @Override
        protected void onPreExecute() {
            // Shown before the query starts and hidden again only in onContactsLoaded.
            ContactPickerFragment.this.loadingView.setVisibility(View.VISIBLE);
        }

        protected List loadContacts(String... search) {
            // Only the first argument is used: null on the initial load or when onItemClick finds
            // an empty field, and the raw field text, possibly empty, when typing triggered the
            // load.
            return ContactPickerFragment.this.fetchContacts(search[0]);
        }

        protected void onContactsLoaded(List result) {
            super.onPostExecute(result);
            // The branch follows offset as it is when the task completes: at 0 the result replaces
            // the list, above 0 it is appended.
            if (ContactPickerFragment.this.offset > 0) {
                if (ContactPickerFragment.this.contacts.size() > 0) {
                    // Drops the current last element before appending; on a second or later page
                    // that is the MORE_FLAG entry added below. Example: 501 entries with the flag
                    // last become 500, then 500 plus the result, then the new flag.
                    ContactPickerFragment.this.contacts.remove(ContactPickerFragment.this.contacts.size() - 1);
                    ContactPickerFragment.this.contacts.addAll(result);
                }
                else {
                    ContactPickerFragment.this.contacts = result;
                }
                TaskContact contact = new TaskContact();
                contact.setContactId("MORE_FLAG");
                // The flag row is appended after every paged load, even when the result is empty.
                ContactPickerFragment.this.contacts.add(contact);
            } else {
                ContactPickerFragment.this.contacts = result;
            }
            if (ContactPickerFragment.this.adapter != null) {
                ContactPickerFragment.this.adapter.setItems(ContactPickerFragment.this.contacts, true);
            }
            ContactPickerFragment.this.loadingView.setVisibility(View.GONE);
        }

        @Override
        protected List doInBackground(String... search) {
            return loadContacts(search);
        }

        @Override
        protected void onPostExecute(List result) {
            onContactsLoaded(result);
        }
    }

    /**
     * Runs on the background thread. Wraps each preselected id in a TaskContact that carries only
     * that id, so the query receives the selection as contacts, and passes the current offset.
     */
    private List fetchContacts(String s) {
        List selected;
        if (this.selectedContacts != null) {
            selected = new ArrayList();
            String[] strArr = this.selectedContacts;
            for (String id : strArr) {
                TaskContact contact = new TaskContact();
                contact.setContactId(id);
                selected.add(contact);
            }
        } else {
            selected = null;
        }
        return ContactQueries.loadContacts(this.context, s, selected, offset);
    }

    private void setupList() {
        this.adapter = new ContactListAdapter(this.context, this, this.contacts);
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // setupList runs on every resume; removing the previous watcher keeps a single watcher on
        // the field, so one edit starts one load.
        if (this.searchWatcher != null) {
            this.searchField.removeTextChangedListener(this.searchWatcher);
        }
        this.searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Any edit restarts paging, so the coming result replaces the list instead of
                // being appended.
                ContactPickerFragment.this.offset = 0;
                // Each change starts its own task; nothing cancels a task that is still running.
                new ContactLoadTask().execute(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
                new StringBuilder().append("TaskContactPicker afterTextChanged: ").append(editable.toString());
                // Besides the reload started in onTextChanged, an emptied field also clears the
                // adapter's filter.
                if (editable.length() == 0) {
                    ContactPickerFragment.this.adapter.getFilter().filter("");
                }
            }
        };
        this.searchField.addTextChangedListener(this.searchWatcher);
        // Initial load with a null search.
        new ContactLoadTask().execute((String) null);
    }

    /**
     * The listener is set on the instance directly; only the flag and, when checked is non-null,
     * the id array go into the arguments that onCreate reads.
     */
    public static ContactPickerFragment newInstance(ContactPickerListener listener, String[] checked, boolean fromBottomSheet) {
        ContactPickerFragment fragment = new ContactPickerFragment();
        fragment.setListener(listener);
        Bundle args = new Bundle();
        args.putBoolean("FROM_BOTTOM_SHEET", fromBottomSheet);
        if (checked != null) {
            args.putStringArray("SELECTED_CONTACTS", checked);
        }
        fragment.setArguments(args);
        return fragment;
    }

    private void submitSelection() {
        List selected = new ArrayList();
        ContactListAdapter listAdapter = this.adapter;
        if (listAdapter != null) {
            int count = listAdapter.getItemCount();
            // Relies on adapter positions lining up with contacts indexes; each checked position
            // is cast to TaskContact.
            for (int i = 0; i < count; i++) {
                if (this.adapter.isChecked(i)) {
                    TaskContact contact = (TaskContact) this.contacts.get(i);
                    selected.add(contact);
                }
            }
        }
        // The back stack is popped before the listener receives the list, which is empty when
        // there is no adapter.
        getFragmentManager().popBackStack();
        this.listener.showContacts(selected, false);
    }

    @Override
    public void onItemClick() {
        this.offset += 500;
        ContactLoadTask task = new ContactLoadTask();
        // An empty field is sent as null here, whereas onTextChanged sends the empty string.
        String search = this.searchField.getText().length() > 0 ? this.searchField.getText().toString() : null;
        task.execute(search);
    }

    public void dismissPicker() {
        getFragmentManager().popBackStack();
        // Only bottom-sheet callers are told that nothing was picked.
        if (this.fromBottomSheet) {
            this.listener.showContacts(null, false);
        }
    }

    public void setListener(ContactPickerListener listener) {
        this.listener = listener;
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = getActivity();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            this.selectedContacts = getArguments().getStringArray("SELECTED_CONTACTS");
            this.fromBottomSheet = getArguments().getBoolean("FROM_BOTTOM_SHEET", false);
        }
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menu.clear();
        menuInflater.inflate(R.menu.contact_picker, menu);
        // The shared menu's app_settings item is hidden in this picker.
        menu.findItem(R.id.app_settings).setVisible(false);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View inflate = layoutInflater.inflate(R.layout.contact_picker_list, viewGroup, false);
        this.loadingView = inflate.findViewById(R.id.loading_layout);
        this.recyclerView = inflate.findViewById(R.id.recycler);
        this.placeholderView = inflate.findViewById(R.id.empty_view);
        this.searchField = inflate.findViewById(R.id.searchField);
        return inflate;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == 16908332) {
            dismissPicker();
            return true;
        } else if (itemId != R.id.picker_done) {
            return super.onOptionsItemSelected(menuItem);
        } else {
            submitSelection();
            return true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setupToolbar();
        setActive(true);
        setToolbarTitle(R.string.choose_contacts);
        // Resetting here makes every resume reload the first page and replace the list.
        this.offset = 0;
        setupList();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
