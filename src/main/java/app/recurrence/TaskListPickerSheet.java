/*
 * Shows the current account's task lists in an expanded bottom sheet, with system lists ahead of
 * user lists, and passes the tapped TaskList2 to a ListSelectionListener before dismissing.
 * newInstance puts the preselected list id in the arguments and sets the listener. onAttach
 * captures the context and activity, onCreate reads the account id from the "SETTINGS" preferences
 * and the selected id from the arguments, and onCreateView wires the RecyclerView and loads the
 * data. The adapter reads the outer selectedListId to mark the preselected row, and on each tap it
 * calls the outer listener and then dismiss().
 */
package app.recurrence;

import app.tasks.db.TaskDao;
import app.tasks.db.TaskList2;

import app.listeners.ListSelectionListener;

import app.schedule.TaskUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.taltano.tasks.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom sheet that lists the current account's task lists and hands the tapped one to the
 * listener, then closes. The listener is not stored in the arguments: one that is a fragment is
 * kept as the target fragment, so a sheet rebuilt after recreation still reports to it.
 */
public class TaskListPickerSheet extends BottomSheetDialogFragment {

    /**
     * Lists as returned by TaskUtils.getListOptions, in their loaded order; the adapter is given a
     * reordered list built from them instead.
     */
    private List taskLists;

    private RecyclerView recyclerView;
    private ListSelectionListener listener;
    private Context context;
    private Activity activity;

    private int accountId;
    /**
     * Id of the list to show as selected, or -1 when the arguments carry none; it is compared with
     * each row's getId() during binding.
     */
    private int selectedListId;

    public TaskListPickerSheet(){

    }

    /**
     * Loads from the DB the task lists of the current account and shows them,
     * system lists first, followed by the lists added by the user.
     */
    private void loadTaskLists() {
        // context is the one captured in onAttach, so this must run after attach, which holds
        // because it is only called from onCreateView.
        TaskDao dao = TaskDao.getInstance(context);
        taskLists = TaskUtils.getListOptions(activity, dao, accountId);

        // Put the system lists first
        List systemLists = new ArrayList();
        // Two passes keep each group in its loaded order: for loaded lists [A user, B system, C
        // user, D system] the adapter gets [B, D, A, C].
        for (TaskList2 list : (List<TaskList2>) taskLists) {
            if (list.isSystemList()) {
                systemLists.add(list);
            }
        }

        // Add any remaining (user-created) lists after the system lists
        for (TaskList2 list : (List<TaskList2>) taskLists) {
            if (!list.isSystemList()) {
                systemLists.add(list);
            }
        }

        // Each list appears exactly once, since every element passes exactly one of the two
        // isSystemList() tests.
        TaskListAdapter adapter = new TaskListAdapter(getContext(), systemLists);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Creates a new TaskListPickerSheet.
     * @param listener Selection callback that receives the chosen task list via onListSelected()
     * @param isTablet Indicates if the device is tablet-type
     * @param selectedListId ID of the currently selected task list; that list gets selected by default
     */
    public static TaskListPickerSheet newInstance(ListSelectionListener listener, boolean isTablet, int selectedListId) {
        TaskListPickerSheet sheet = new TaskListPickerSheet();
        Bundle args = new Bundle();
        args.putBoolean("isTablet", isTablet);
        args.putInt("TASK_LIST_ID", selectedListId);
        sheet.setArguments(args);
        sheet.setListener(listener);
        // The listener cannot go in the Bundle; after the framework recreates the sheet from its
        // arguments alone, onCreate falls back on this target fragment.
        if (listener instanceof Fragment) {
            sheet.setTargetFragment((Fragment) listener, 0);
        }
        return sheet;
    }

    public void setListener(ListSelectionListener listener){
        this.listener = listener;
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
        // On a recreated sheet setListener has not been called, so listener is null and is taken
        // from the target fragment; a listener that is not a fragment is not restored.
        if (listener == null && getTargetFragment() instanceof ListSelectionListener) {
            listener = (ListSelectionListener) getTargetFragment();
        }
        // activity is set in onAttach, which runs before onCreate. With no stored account,
        // accountId is -1 and that value is passed on to getListOptions.
        SharedPreferences sp = activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        accountId = sp.getInt("CURRENT_ACCOUNT_ID", -1);
        selectedListId = getArguments().getInt("TASK_LIST_ID", -1);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // Opens the sheet fully expanded rather than at its peek height.
        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        return dialog;
    }



    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.task_list_picker_sheet, container, false);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        recyclerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = recyclerView.getChildAdapterPosition(view);
                TaskList2 selectedList = (TaskList2) taskLists.get(position);
                listener.onListSelected(selectedList);
                dismiss();
            }
        });

        // Runs only after recyclerView and its layout manager are set, because loadTaskLists
        // attaches its adapter to recyclerView.
        loadTaskLists();

        return rootView;
    }

    /**
     * Adapter for the list of task list options.
     */
    class TaskListAdapter extends RecyclerView.Adapter {

        private Context context;
        private LayoutInflater inflater;
        private List items;

        public TaskListAdapter(Context context, List items) {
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

            final TaskList2 list = (TaskList2) items.get(position);
            TaskListHolder taskListHolder = (TaskListHolder) holder;

            // Both states are set because holders are recycled; a holder reused from the selected
            // row would otherwise stay highlighted.
            if(list.getId()==selectedListId) {
                taskListHolder.itemView.setSelected(true);
            } else {
                taskListHolder.itemView.setSelected(false);
            }

            taskListHolder.titleText.setText(list.getName());
            // System lists show the check icon and hide the dot, user lists show the dot and hide
            // the icon, so a recycled holder never keeps the other kind's view visible.
            if(list.isSystemList()) {
                //Show vector icon only for default lists

                Resources res = context.getResources();
                Drawable icon = ResourcesCompat.getDrawable(res, R.drawable.ic_check, null);

                taskListHolder.defaultIcon.setBackground(icon);
                taskListHolder.defaultIcon.setVisibility(View.VISIBLE);
                taskListHolder.colorDot.setVisibility(View.GONE);

            } else {
                //Show color dot for user created lists

                if (list.getColor() != 0) {
                    //Color the color dot according to the set color

                    Resources res = context.getResources();
                    Drawable colorDot = ResourcesCompat.getDrawable(res, R.drawable.color_dot, null);
                    // SRC_ATOP paints the list's color only over the drawable's opaque pixels, so
                    // the dot keeps its shape.
                    colorDot.setColorFilter(new PorterDuffColorFilter(list.getColor(), PorterDuff.Mode.SRC_ATOP));

                    taskListHolder.colorDot.setBackground(colorDot);
                } else {
                    // A color of 0 counts as no color: the dot view stays visible but any
                    // background left from an earlier bind is cleared.
                    taskListHolder.colorDot.setBackground(null);
                }

                taskListHolder.colorDot.setVisibility(View.VISIBLE);
                taskListHolder.defaultIcon.setVisibility(View.GONE);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.task_list_holder, parent, false);
            TaskListHolder vh = new TaskListHolder(v);
            return vh;
        }

        @Override
        public long getItemId(int position){
            return 0;
        }

        class TaskListHolder extends RecyclerView.ViewHolder{

            LinearLayout defaultIcon;
            LinearLayout colorDot;
            TextView titleText;

            public TaskListHolder(View v) {
                super(v);
                defaultIcon = v.findViewById(R.id.default_item);
                colorDot = v.findViewById(R.id.color_item);
                titleText = v.findViewById(R.id.list_title);

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position indexes items, the reordered list, so the listener receives
                        // the same TaskList2 that this row displays.
                        int position = getAdapterPosition();
                        TaskList2 selectedList = (TaskList2) items.get(position);
                        listener.onListSelected(selectedList);
                        dismiss();
                    }
                });
            }
        }
    }
}
