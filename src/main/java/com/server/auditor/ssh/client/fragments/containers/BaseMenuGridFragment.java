/*
 * Adds a sort menu to the grid fragment. A SortMenuController keyed by the subclass's screen name
 * inflates the sort items into the options menu and handles their selection before the parent's
 * handlers. It also refreshes the adapter whenever the order changes.
 */
package com.server.auditor.ssh.client.fragments.containers;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.server.auditor.ssh.client.sort.SortMenuController;

public abstract class BaseMenuGridFragment extends BaseGridFragment {
    private SortMenuController menuHelper;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // getScreenName() is called here in onCreate, so subclasses must be able to answer it
        // before any view exists.
        menuHelper = new SortMenuController(getActivity(), getScreenName(), new SortMenuController.OnSortChangedListener() {
            @Override
            public void onSortChanged() {
                getAdapter().notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        menuHelper.inflateSortMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sort items are consumed here; any other item goes to the parent.
        if(menuHelper.onSortItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected abstract String getScreenName();
}
