/*
 * Supplies the rows of a home-screen collection widget that lists tasks. The constructor reads
 * display settings from the "SETTINGS" preferences and picks the due-date colors by the dark flag.
 * onDataSetChanged rereads those settings, reloads tasks from TaskDao for the stored category and
 * account, attaches each task's list and sorts the result. getCount and getViewAt then read that
 * sorted list, building one RemoteViews row per task with title, list name and color dot, due
 * date, checkbox and click fill-in intents. Color-dot bitmaps are cached by color for the
 * factory's lifetime.
 */
package app.widget2;

import com.taltano.tasks.R;
import app.graphics.BitmapUtils;
import app.tasks.db.TaskDao;
import app.tasks.db.Task2;
import app.tasks.db.TaskList2;

import app.schedule.TaskUtils;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.content.ContextCompat;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TaskWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    private int appWidgetId;
    private Context context=null;
    /**
     * Raw list of Task2 rows; it starts as the constructor's list and is replaced by each
     * onDataSetChanged, and getCount and getViewAt read whatever it holds.
     */
    private List tasks;
    private boolean dark=false;
    private float textSize=16;
    /**
     * Maps a list color int to its tinted dot bitmap; getViewAt adds entries and nothing removes
     * them, so each distinct color is drawn once per factory.
     */
    private Map bitmapCache=new HashMap<>();
    /**
     * highlightColor colors the due date of rows whose reminder is due; textColor, chosen by the
     * dark flag, colors all other due dates.
     */
    private int highlightColor,textColor;
    private boolean showList;

    public TaskWidgetFactory(Context context, Intent intent,List tasks, boolean dark) {
        this.context=context;
        // Falls back to INVALID_APPWIDGET_ID when the intent carries no widget ID extra.
        this.appWidgetId=intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        this.tasks=tasks;
        this.dark=dark;
        // Text size defaults to 16 and list display to on when the keys are absent;
        // onDataSetChanged rereads both, so a changed setting appears on the next refresh.
        SharedPreferences sp=this.context.getSharedPreferences("SETTINGS",Context.MODE_PRIVATE);
        this.textSize=sp.getFloat("WIDGET_TEXT_SIZE",16);
        this.highlightColor=context.getResources().getColor(R.color.secondaryColor,null);
        if(dark){
            this.textColor= Color.parseColor("#eeeeee");
        }
        else{
            this.textColor= Color.parseColor("#777777");
        }
        this.showList=sp.getBoolean("SHOW_LIST_IN_WIDGETS",true);
    }


    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        SharedPreferences sp=this.context.getSharedPreferences("SETTINGS",Context.MODE_PRIVATE);
        this.textSize=sp.getFloat("WIDGET_TEXT_SIZE",16);
        this.showList=sp.getBoolean("SHOW_LIST_IN_WIDGETS",true);

        TaskDao db=TaskDao.getInstance(context);
        // Unset keys give category -12 and account -1; any account ID of 0 or less selects the
        // queries that are not limited to one account.
        int currentCat=sp.getInt("CURRENT_CATEGORY_WIDGET_LIST",-12);
        int currentAcc=sp.getInt("CURRENT_ACCOUNT_ID",-1);
        boolean showCompletes=sp.getBoolean("SHOW_COMPLETES_WIDGETS",false);
        // category 0 falls back to the default category -12
        if(currentCat==0){
            currentCat=-12;
        }
        // Each supported category code picks one of two queries, account-scoped or not; any other
        // code leaves tasks as it was before this call.
        if(currentCat==-12){
            if(currentAcc>0){
                tasks=db.getStarredTasksForAccount(false,currentAcc,showCompletes);
            }
            else{
                tasks=db.getStarredTasks2(false,showCompletes);
            }
        }
        else if(currentCat==-10){
            if(currentAcc>0){
                tasks=db.getTasksByAccount(false,currentAcc,showCompletes);
            }
            else{
                tasks=db.getTasksFiltered(false,showCompletes);
            }
        }
        else if(currentCat==-13){
            if(currentAcc>0){
                tasks=db.getActiveTasksForAccount(false,currentAcc);
            }
            else{
                tasks=db.getPendingTasks(false);
            }
        }
        else if(currentCat==-14){
            if(currentAcc>0){
                tasks=db.getCategory14TasksForAccount(true,currentAcc);
            }
            else{
                tasks=db.getCategory14Tasks(true);
            }
        }
        else if(currentCat==-16){
            if(currentAcc>0){
                tasks=db.getCompletedTasksForAccount(currentAcc);
            }
            else{
                tasks=db.getCompletedTasks();
            }
        }


        // Order codes "p" and "nw" are both sorted as "n": a stored "nw" reaches sortTasks as "n",
        // and an unset key gives "d".
        String sortBy=sp.getString("SORT_ORDER","d");
        if(sortBy.equals("p")||sortBy.equals("nw")){
            sortBy="n";
        }
        // Each element must be a Task2 for the cast; a task whose list ID finds no list keeps
        // whatever list it already had, and a task without a list later hides its list row.
        Iterator i = tasks.iterator();
        while(i.hasNext()) {
            Task2 t = (Task2) i.next();
            TaskList2 l=db.getListById(t.getGroupId());
            if(l!=null){
                t.setTaskList(l);
            }
        }

        tasks= TaskUtils.sortTasks(tasks,sortBy,true);
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public RemoteViews getViewAt(int i) {
        // An index at or past the count gets getLoadingView's null instead of a row.
        if(i>=getCount()){
            return getLoadingView();
        }
        Task2 t=(Task2) tasks.get(i);
        Date d=new Date(t.getReminderTime());
        RemoteViews remoteView;
        if(dark){
            remoteView = new RemoteViews(context.getPackageName(),
                    R.layout.widget2_item_dark);
        }
        else{
            remoteView = new RemoteViews(context.getPackageName(),
                    R.layout.widget2_item);
        }
        if(t.isPinned()){
            remoteView.setViewVisibility(R.id.icon_pinned,View.VISIBLE);
        }
        else{
            remoteView.setViewVisibility(R.id.icon_pinned,View.GONE);
        }
        remoteView.setTextViewText(R.id.title_view,t.getTitle());
        remoteView.setTextViewTextSize(R.id.title_view,TypedValue.COMPLEX_UNIT_SP,this.textSize);

        // Padding changes only for the exact sizes 14, 16, 18 and 20: 20 sets topRow to 8 above
        // and below and moves the check container down 6, while a size such as 17 keeps the
        // layout's own padding.
        if (Float.compare(this.textSize,14)==0) {
            remoteView.setViewPadding(R.id.topRow,0,4,6,4);
        } else if (Float.compare(this.textSize,16)==0) {
            remoteView.setViewPadding(R.id.topRow,0,6,6,6);
        } else if(Float.compare(this.textSize,18) == 0) {
            remoteView.setViewPadding(R.id.topRow,0,8,6,8);
        }
        else if(Float.compare(this.textSize,20) == 0) {
            remoteView.setViewPadding(R.id.topRow,0,8,6,8);
            remoteView.setViewPadding(R.id.widget2_check_container,0,6,0,0);
        }

        if(t.getTaskList()!=null && showList){
            remoteView.setViewVisibility(R.id.dotWrapper,View.VISIBLE);
            remoteView.setTextViewText(R.id.list_name,t.getTaskList().getName());
            remoteView.setTextViewTextSize(R.id.list_name,TypedValue.COMPLEX_UNIT_SP,this.textSize);

            if(t.getTaskList().hasNoColor()){
                remoteView.setViewVisibility(R.id.dot_no_color,View.VISIBLE);
                remoteView.setViewVisibility(R.id.list_color_dot,View.GONE);
            }
            else{
                remoteView.setViewVisibility(R.id.dot_no_color,View.GONE);
                remoteView.setViewVisibility(R.id.list_color_dot,View.VISIBLE);

                Bitmap colorBitmap=null;
                // The first row with a given color tints and renders the color_dot drawable; later
                // rows with that color reuse the cached bitmap.
                if(bitmapCache.containsKey(t.getTaskList().getColor())){
                    colorBitmap=(Bitmap) bitmapCache.get(t.getTaskList().getColor());
                }
                else {
                    Drawable colorDot = context.getResources().getDrawable(R.drawable.color_dot,null);
                    // Color 0 is drawn with the black color resource instead, and that black dot
                    // is cached under key 0.
                    if (t.getTaskList().getColor() != 0) {
                        colorDot.setColorFilter(new PorterDuffColorFilter(t.getTaskList().getColor(), PorterDuff.Mode.SRC_ATOP));
                    } else {
                        colorDot.setColorFilter(
                                new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.colorBlack),
                                        PorterDuff.Mode.SRC_ATOP));
                    }
                    colorBitmap = BitmapUtils.drawableToBitmap(colorDot);
                    bitmapCache.put(t.getTaskList().getColor(), colorBitmap);
                }
                remoteView.setImageViewBitmap(R.id.list_color_dot,colorBitmap);
            }
        }
        else{
            remoteView.setViewVisibility(R.id.dotWrapper,View.GONE);
        }
        if(t.getReminderTime()>0) {
            remoteView.setViewVisibility(R.id.due_date_view, View.VISIBLE);
            String dueOn= TaskUtils.formatDate(d.getTime());
            // The time is added only when the local hour is nonzero: a reminder at 00:30 shows
            // just the date, while one at 09:15 shows the date, " at " and the formatted time.
            if(d.getHours()>0) {
                boolean is24HourFormat= TaskUtils.is24HourFormat(context);
                dueOn+=" at "+ TaskUtils.formatTime(d.getTime(), is24HourFormat);
            }
            remoteView.setTextViewText(R.id.due_date_view,dueOn);
            if(t.isReminderDue()){
                remoteView.setTextColor(R.id.due_date_view,highlightColor);
            }
            else{
                remoteView.setTextColor(R.id.due_date_view,textColor);
            }
        }
        else {
            remoteView.setViewVisibility(R.id.due_date_view, View.GONE);
        }
        remoteView.setTextViewTextSize(R.id.due_date_view,TypedValue.COMPLEX_UNIT_SP,this.textSize);

        // pinned tasks get no completion checkbox
        boolean isDonable,isDone;
        // For rows that are not pinned, the checked state follows isStarred.
        if(t.isPinned()){
            isDone=false;
            isDonable=false;
        }
        else{
            isDone=t.isStarred();
            isDonable=true;
        }
        if(isDonable){
            if(isDone){
                remoteView.setViewVisibility(R.id.taskdoneBoxChecked,View.VISIBLE);
                remoteView.setViewVisibility(R.id.taskdoneBox,View.GONE);
                // setPaintFlags replaces all flags, so each branch sets anti-aliasing and only
                // done rows add strike-through, which clears strike-through left on a reused row
                // view.
                remoteView.setInt(R.id.title_view,"setPaintFlags",Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
            }
            else{
                remoteView.setViewVisibility(R.id.taskdoneBoxChecked,View.GONE);
                remoteView.setViewVisibility(R.id.taskdoneBox,View.VISIBLE);
                remoteView.setInt(R.id.title_view,"setPaintFlags", Paint.ANTI_ALIAS_FLAG);
            }
        }
        else{
            remoteView.setViewVisibility(R.id.taskdoneBoxChecked,View.GONE);
            remoteView.setViewVisibility(R.id.taskdoneBox,View.GONE);
            remoteView.setInt(R.id.title_view,"setPaintFlags", Paint.ANTI_ALIAS_FLAG);
        }

        // These extras are merged into the collection's pending intent template, so tapping the
        // row sends TASK_ID filled from getCategoryId.
        Intent fillInIntent=new Intent();
        Bundle bundle=new Bundle();
        bundle.putInt("TASK_ID",t.getCategoryId());
        fillInIntent.putExtras(bundle);
        remoteView.setOnClickFillInIntent(R.id.clicker,fillInIntent);

        // COMPLETE_TASK_ID goes only on the checkbox that is shown, so the tap target matches the
        // visible state; pinned rows get no completion intent.
        if(isDonable){
            Intent completeInt=new Intent();
            bundle=new Bundle();
            bundle.putInt("COMPLETE_TASK_ID",t.getCategoryId());
            completeInt.putExtras(bundle);
            if(isDone){
                remoteView.setOnClickFillInIntent(R.id.taskdoneBoxChecked,completeInt);
            }
            else {
                remoteView.setOnClickFillInIntent(R.id.taskdoneBox,completeInt);
            }
        }

        return remoteView;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // One view type is enough because each factory inflates only the layout its dark flag
        // selects.
        return 1;
    }

    @Override
    public long getItemId(int i) {
        // IDs are row positions and hasStableIds returns false, so the host does not treat an ID
        // as the same task across refreshes.
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

}
