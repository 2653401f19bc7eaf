/*
 * Shows one fragment at a time in the given container view by replacing whatever it holds, and
 * remembers the fragment it last showed.
 */
package ru.quarebex.android.app.services;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import ru.quarebex.android.app.model.IMapContainer;

public class FragmentSwapper
{
    private final FragmentActivity context;
    private final FragmentManager fragmentManager;
    private final ViewGroup fragmentsPlaceholder;
    private Fragment currentFragment;


    public FragmentSwapper(FragmentActivity context, ViewGroup fragmentsPlaceholder)
    {
        this.context = context;
        this.fragmentsPlaceholder = fragmentsPlaceholder;
        this.fragmentManager = context.getSupportFragmentManager();
    }


    public void showFragment(Fragment newFragment)
    {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The first fragment shown, and any IMapContainer, appears without a transition. Every
        // other later swap uses the open transition.
        if (currentFragment != null && !(newFragment instanceof IMapContainer))
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(fragmentsPlaceholder.getId(), newFragment);
        // commitAllowingStateLoss lets the swap proceed even after the activity has saved its
        // state, but such a change may be lost when the state is restored.
        transaction.commitAllowingStateLoss();
        this.currentFragment = newFragment;
        // Running the pending transaction right away means the new fragment is attached by the
        // time showFragment returns.
        fragmentManager.executePendingTransactions();
    }


    public Fragment getCurrentFragment()
    {
        return this.currentFragment;
    }
}
