/*
 * Swaps fragments in one container view through the activity's support FragmentManager and
 * remembers the tag of the last one shown. showFragment replaces the container's content, and
 * clearFragments removes every attached fragment. Both push the change onto the back stack.
 */
package chat.espana.adapter;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import chat.espana.R;
import chat.espana.util.AppUtils;

public class FragmentNavigator {

    private final FragmentManager fragmentManager;
    private final View container;
    /**
     * Tag given to the last successful showFragment; clearFragments resets it to an empty string.
     */
    private String tag;

    public FragmentNavigator(FragmentActivity activity, View container) {
        this.container = container;
        this.fragmentManager = activity.getSupportFragmentManager();
    }

    public void clearFragments() {
        // Any exception is swallowed and tag is left as it was, e.g. an IllegalStateException from
        // committing after the activity saved its state.
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (AppUtils.isAtLeastMarshmallow()) {
                transaction.setCustomAnimations(R.anim.f_enter_h, R.anim.f_exit_h);
            }
            for (Fragment found : fragmentManager.getFragments()) {
                if (found != null) {
                    transaction.remove(found);
                }
            }
            // One transaction removes them all; a transaction can be committed only once.
            transaction.addToBackStack(null);
            transaction.commit();
            tag = "";
        } catch (Exception e) {
        }
    }

    public void showFragment(Fragment fragment, String tag) {
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Custom animations apply only when AppUtils.isAtLeastMarshmallow() is true.
            if (AppUtils.isAtLeastMarshmallow()) {
                transaction.setCustomAnimations(R.anim.nothing, R.anim.f_exit_h);
            }
            transaction.replace(container.getId(), fragment, tag);
            transaction.addToBackStack(null);
            transaction.commit();
            this.tag = tag;
        } catch (Exception e) {
        }
    }

    /**
     * Counts every fragment the manager holds, not only those in this container.
     */
    public int getFragmentCount() {
        return fragmentManager.getFragments().size();
    }

}
