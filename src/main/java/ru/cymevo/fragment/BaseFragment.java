package ru.cymevo.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;

import ru.cymevo.IFragmentInterface;
import ru.cymevo._AppCompatActivity;

/**
 * Base of the application's screens. The view comes from createView; with saveView set, the view
 * made before is returned again when the screen comes back. On showing, the screen gives the host
 * its title and shows or hides the host's bottom bar; on closing, it gives the title it replaced
 * back. Detail screens replace this one in the same container, on the back stack; on Back its
 * view is made again (or the kept one returned) and onFragmentRestoredFromBackStack runs.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Keep the view: set before a detail screen replaces this one.
     */
    protected boolean saveView;

    protected String searchContext;

    private View rootView;

    /**
     * The host's title before this screen showed, given back on closing.
     */
    private CharSequence backTitle;

    public BaseFragment() {
        setHasOptionsMenu(true);
    }

    public abstract CharSequence getTitle();

    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title is taken before the view is made, as making it may set the host's title.
        FragmentActivity activity = getActivity();
        if (activity instanceof IFragmentInterface) {
            backTitle = ((IFragmentInterface) activity).onOpenFragment(this, getTitle());
        }
        if (!saveView || null == rootView) {
            rootView = createView(inflater, container, savedInstanceState);
        }
        restoreBottomBarState();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        FragmentActivity activity = getActivity();
        if (activity instanceof IFragmentInterface) {
            ((IFragmentInterface) activity).onCloseFragment(this, backTitle);
        }
        super.onDestroyView();
    }

    /**
     * A detail screen over this one was closed.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            restoreBottomBarState();
            onFragmentRestoredFromBackStack();
        }
    }

    public void setSaveView(boolean saveView) {
        this.saveView = saveView;
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * The id of the container this screen sits in; 0 when it is in none.
     */
    public int getContainerViewId() {
        return getId();
    }

    /**
     * Puts the screen in place of this one in the same container, on the back stack under the tag;
     * on Back this one is shown again (the hide brings its onHiddenChanged).
     */
    public boolean openDetailFragment(Fragment fragment, String tag) {
        FragmentManager fragmentManager = getFragmentManager();
        if (null == fragmentManager) {
            return false;
        }
        fragmentManager.beginTransaction().hide(this).replace(getContainerViewId(), fragment, tag)
                .addToBackStack(tag).commitAllowingStateLoss();
        return true;
    }

    /**
     * Puts the screen in place of this one, on the back stack under the tag.
     */
    public boolean openMasterFragment(Fragment fragment, String tag) {
        FragmentManager fragmentManager = getFragmentManager();
        if (null == fragmentManager) {
            return false;
        }
        fragmentManager.beginTransaction().replace(getContainerViewId(), fragment, tag)
                .addToBackStack(tag).commitAllowingStateLoss();
        return true;
    }

    public void close() {
        FragmentManager fragmentManager = getFragmentManager();
        if (null != fragmentManager) {
            fragmentManager.popBackStack();
        }
    }

    /**
     * Returns true when the screen handled Back itself.
     */
    public boolean onBackPressed() {
        return false;
    }

    public boolean isSupportsBottomBar() {
        return true;
    }

    public void onFragmentRestoredFromBackStack() {
    }

    /**
     * A click on the indicator at the right of the toolbar.
     */
    public void onRightIndicatorClick(View view) {
    }

    /**
     * Shows the host's bottom bar, or hides it for a screen that does not support it.
     */
    protected void restoreBottomBar(IFragmentInterface _activity) {
        BottomNavigationBar bottomNavigationBar = _activity.getBottomNavigationBar();
        if (null != bottomNavigationBar) {
            if (isSupportsBottomBar()) {
                bottomNavigationBar.show(false);
            } else {
                bottomNavigationBar.hide(false);
            }
        }
    }

    protected void restoreBottomBarState() {
        FragmentActivity activity = getActivity();
        if (activity instanceof IFragmentInterface) {
            restoreBottomBar((IFragmentInterface) activity);
        }
    }

    /**
     * Called at the start of every onCreateOptionsMenu, before the menu is cleared.
     */
    protected void beforeCreateOptionsMenu(Menu menu) {
    }

    public void showErrorToast(int resourceId) {
        showErrorToast(resourceId, true);
    }

    public void showErrorToast(int resourceId, boolean isLongDuration) {
        FragmentActivity activity = getActivity();
        if (activity instanceof _AppCompatActivity) {
            ((_AppCompatActivity) activity).showErrorToast(resourceId, isLongDuration);
        }
    }

    public void showErrorToast(String text, boolean isLongDuration) {
        FragmentActivity activity = getActivity();
        if (activity instanceof _AppCompatActivity) {
            ((_AppCompatActivity) activity).showErrorToast(text, isLongDuration);
        }
    }

    public void showInfoToast(int resourceId, boolean isLongDuration) {
        FragmentActivity activity = getActivity();
        if (activity instanceof _AppCompatActivity) {
            ((_AppCompatActivity) activity).showInfoToast(resourceId, isLongDuration);
        }
    }

    public void showInfoToast(String text, boolean isLongDuration) {
        FragmentActivity activity = getActivity();
        if (activity instanceof _AppCompatActivity) {
            ((_AppCompatActivity) activity).showInfoToast(text, isLongDuration);
        }
    }

    public void showErrorDialog(CharSequence text, DialogInterface.OnClickListener listener) {
        FragmentActivity activity = getActivity();
        if (activity instanceof _AppCompatActivity) {
            ((_AppCompatActivity) activity).showErrorDialog(text, listener);
        }
    }

    /**
     * The message, with the error's own text to copy.
     */
    public void showAuthorizationErrorDialog(Throwable error, int messageId, DialogInterface.OnClickListener listener) {
        FragmentActivity activity = getActivity();
        if (activity instanceof _AppCompatActivity) {
            ((_AppCompatActivity) activity).showErrorDialogWithCopyButton(activity.getText(messageId),
                    null == error ? null : error.getMessage(), 1.0f, listener);
        }
    }

    /**
     * Asks for the permissions for this screen: the answer comes to its onRequestPermissionsResult.
     */
    public void requestPermissions(String fragmentName, String[] permissions, int requestCode) {
        requestPermissions(permissions, requestCode);
    }
}
