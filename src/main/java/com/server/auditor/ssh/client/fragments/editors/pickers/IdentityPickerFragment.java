/*
 * Identity picker that reloads its list whenever an IdentitySavedEvent is posted. It registers on
 * the shared event bus in onCreate and unregisters in onDestroy, so it receives events for the
 * whole life of the fragment, including while an edit screen covers it. Its floating button opens
 * IdentityEditFragment on the back stack.
 */
package com.server.auditor.ssh.client.fragments.editors.pickers;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.github.clans.fab.FloatingActionButton;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.fragments.identity.IdentityEditFragment;
import com.server.auditor.ssh.client.fragments.identity.IdentitySavedEvent;
import com.server.auditor.ssh.client.util.EventBusHolder;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class IdentityPickerFragment extends PickerBaseFragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with unregister in onDestroy, which keeps the bus from holding the fragment after
        // it is destroyed.
        EventBusHolder.getEventBus().register(this);
    }

    @Override
    public int getTitleRes() {
        return R.string.select_identity;
    }

    @Override
    protected void initFabs() {
        super.initFabs();
        // Always revealed, unlike the group picker where it depends on an argument.
        revealFab();

        FloatingActionButton fabAddIdentity = getFab();
        if (fabAddIdentity != null) {
            fabAddIdentity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, new IdentityEditFragment())
                            .addToBackStack(null)
                            .commit();
                }
            });
        }
    }

    @Subscribe
    public void onSshIdentityCreated(IdentitySavedEvent event) {
        AdapterRegistry registry = AdapterRegistry.getInstance();
        List baseModels = new ArrayList<>();
        baseModels.addAll(registry.getIdentityDBAdapter().getItemsForBaseAdapter());
        setItems(baseModels);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusHolder.getEventBus().unregister(this);
    }
}
