package app.recurrence;

import app.tasks.db.TaskDao;
import app.tasks.db.Task2;

import app.listeners.ParentTaskListener;

import app.schedule.TaskUtils;

import com.taltano.tasks.R;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom sheet that offers the top-level tasks of one list as parent candidates. It reports the
 * chosen task's getCategoryId() to the listener, not the task itself. A listener that is a
 * fragment is kept as the target fragment, so a sheet rebuilt after recreation still reports to it.
 */
public class ParentTaskPickerSheet extends BottomSheetDialogFragment {

    private List parentTasks;

    private RecyclerView recyclerView;
    private ParentTaskListener listener;
    private Context context;
    private Activity activity;

    private int taskId;
    private int taskListId;
    /**
     * Compared with each candidate's getCategoryId() while binding, to highlight the current
     * parent.
     */
    private int selectedParentId;

    public ParentTaskPickerSheet(){

    }

    /**
     * Retrieves from the DB all possible parents for the given task and saves them in the sheet list.
     *
     * The list does not contain the task itself or any starred task, and is sorted before it is shown.
     *
     */
    private void loadParentTasks() {
        TaskDao dao = TaskDao.getInstance(context);
        // Only top-level tasks of taskListId are candidates, so nested tasks never appear.
        List parents = dao.getTopLevelTasksForList(taskListId);
        parentTasks = new ArrayList();
        for(Task2 parent : (List<Task2>) parents){
            // Drops any task whose getCategoryId() equals taskId, and every starred task. With
            // taskId -1, only a task whose ID is -1 would be dropped by the first test.
            if((parent.getCategoryId()!= taskId) && (!parent.isStarred())){
                parentTasks.add(parent);
            }
        }
        // The sorted result replaces parentTasks. The adapter and the click handlers therefore
        // index the same sorted list.
        parentTasks = TaskUtils.sortTasks(parentTasks, "p", false);

        ParentTaskAdapter adapter = new ParentTaskAdapter(getContext(), parentTasks);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Creates a new ParentTaskPickerSheet.
     * @param listener      Receives the ID of the chosen parent task
     * @param isTablet      Indicates if the device is tablet-type
     * @param taskListId    Search for possible parents in this list
     * @param selectedParentId Selected task's parent ID; by default, it will be highlighted in the sheet
     * @param taskId        Task ID
     */
    public static ParentTaskPickerSheet newInstance(ParentTaskListener listener, boolean isTablet, int taskListId, int selectedParentId, int taskId) {
        ParentTaskPickerSheet sheet = new ParentTaskPickerSheet();
        Bundle args = new Bundle();
        args.putBoolean("isTablet", isTablet);
        args.putInt("TASK_LIST_ID", taskListId);
        args.putInt("SELECTED_PARENT_ID", selectedParentId);
        // All three keys must match those read in onCreate.
        args.putInt("TASK_ID", taskId);
        sheet.setArguments(args);
        sheet.setListener(listener);
        if (listener instanceof Fragment) {
            sheet.setTargetFragment((Fragment) listener, 0);
        }
        return sheet;
    }

    public void setListener(ParentTaskListener listener){this.listener = listener;}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        activity = getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (listener == null && getTargetFragment() instanceof ParentTaskListener) {
            listener = (ParentTaskListener) getTargetFragment();
        }
        // Each value falls back to -1 when the argument is absent.
        taskListId = getArguments().getInt("TASK_LIST_ID", -1);
        selectedParentId = getArguments().getInt("SELECTED_PARENT_ID", -1);
        taskId = getArguments().getInt("TASK_ID", -1);
        // The style must be set before the dialog is created.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.parent_task_picker_sheet, container, false);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));


        recyclerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = recyclerView.getChildAdapterPosition(view);
                Task2 selectedParent = (Task2) parentTasks.get(position);

                listener.onParentSelected(selectedParent.getCategoryId());
                dismiss();
            }
        });

        loadParentTasks();

        return rootView;
    }

    /**
     * Adapter for a list of parent tasks.
     */
    class ParentTaskAdapter extends RecyclerView.Adapter {

        private Context context;
        private LayoutInflater inflater;
        private List items;

        public ParentTaskAdapter(Context context, List items) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            final Task2 parentTask = (Task2) items.get(position);

            ParentTaskHolder parentTaskHolder = (ParentTaskHolder) holder;

            // Set on every bind because holders are recycled and must lose an earlier highlight.
            if(parentTask.getCategoryId()==selectedParentId) {
                parentTaskHolder.itemView.setSelected(true);
            } else {
                parentTaskHolder.itemView.setSelected(false);
            }

            parentTaskHolder.titleView.setText(parentTask.getTitle());
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.parent_task_holder, parent, false);
            ParentTaskHolder vh = new ParentTaskHolder(v);
            return vh;
        }

        @Override
        public long getItemId(int position){
            return 0;
        }

        class ParentTaskHolder extends RecyclerView.ViewHolder {

            TextView titleView;

            public ParentTaskHolder(View v) {
                super(v);
                titleView = v.findViewById(R.id.title_text);

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        Task2 parentTask = (Task2) items.get(position);
                        // Passes the ID, matching what the selection highlight compares against.
                        listener.onParentSelected(parentTask.getCategoryId());
                        dismiss();
                    }
                });
            }
        }
    }
}
