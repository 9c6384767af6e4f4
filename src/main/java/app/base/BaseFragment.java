package app.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.taltano.tasks.R;

/**
 * Base of the app's screens: toolbar, title and up button of the host activity, its add button,
 * and replacing this screen with another one.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Makes a toolbar in this fragment's own layout the action bar. Without one, the activity's
     * toolbar is used when the activity has no action bar yet.
     */
    protected void setupToolbar() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        Toolbar toolbar = getView() == null ? null : (Toolbar) getView().findViewById(R.id.toolbar);
        if (toolbar == null && activity.getSupportActionBar() == null) {
            toolbar = activity.findViewById(R.id.toolbar);
        }
        if (toolbar != null) {
            activity.setSupportActionBar(toolbar);
        }
    }

    protected ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    protected void setHomeAsUpEnabled(boolean enabled) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    protected void setToolbarTitle(int titleId) {
        setToolbarTitle(getString(titleId));
    }

    protected void setToolbarTitle(CharSequence title) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * Rebuilds the options menu, so items shown or hidden since are updated.
     */
    protected void updateToolbar() {
        getActivity().invalidateOptionsMenu();
    }

    /**
     * The host activity's add button, or null when its layout has none.
     */
    protected View getActionButton() {
        return getActivity() == null ? null : getActivity().findViewById(R.id.fab);
    }

    protected void setActionButtonVisible(boolean visible) {
        View button = getActionButton();
        if (button != null) {
            button.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A picker or editor that is active hides the add button of the screen below it.
     */
    protected void setActive(boolean active) {
        setActionButtonVisible(!active);
    }

    /**
     * Hides the soft keyboard before the screen is closed.
     */
    protected void prepareToClose() {
        View view = getView();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Shows fragment in the container of this screen, optionally so that back returns here.
     */
    protected void showFragment(Fragment fragment, boolean addToBackStack) {
        int containerId = ((ViewGroup) getView().getParent()).getId();
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction()
                .replace(containerId, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }
}
