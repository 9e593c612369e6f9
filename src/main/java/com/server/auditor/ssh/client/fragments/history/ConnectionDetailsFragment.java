/*
 * Shows one connection-history entry taken from the fragment arguments and lets the user
 * reconnect, turn it into a saved host, or delete it. onCreateView binds the entry through
 * bindDetails, which fills the views and uses the texts from HistoryHelper.buildHistoryBundle.
 * bindMenuItems gives the reconnect item a spinning action view. Between onStart and onStop the
 * fragment listens on the event bus: a HistoryUpdateEvent reloads the entry by hostId and rebinds
 * it, and a SessionStartEvent for the same hostId closes the screen. From a reconnect click until
 * resetReconnectButton runs, the reconnect button stops taking clicks and add and delete are
 * disabled.
 */
package com.server.auditor.ssh.client.fragments.history;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.os.ResultReceiver;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.HistoryDBModel;
import com.server.auditor.ssh.client.database.models.HistoryDatesDBModel;
import com.server.auditor.ssh.client.interfaces.TitleIconProvider;
import com.server.auditor.ssh.client.fragments.FragmentVisibilityEvent;
import com.server.auditor.ssh.client.fragments.base.BaseHostFragment;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties;
import com.server.auditor.ssh.client.session.events.SessionStartEvent;
import com.server.auditor.ssh.client.ssh.ConnectionCallback;
import com.server.auditor.ssh.client.ssh.SshConnector;
import com.server.auditor.ssh.client.util.EventBusHolder;

import org.greenrobot.eventbus.Subscribe;

public class ConnectionDetailsFragment extends BaseHostFragment implements TitleIconProvider {

    /**
     * Set by bindMenuItems when the options menu is created and null before that; bindMenuItems
     * fills them before reconnectImageView, so checking reconnectImageView in resetReconnectButton
     * also covers these.
     */
    private MenuItem addToHostItem;
    private MenuItem deleteItem;
    private MenuItem reconnectItem;
    private ImageView reconnectImageView;
    /**
     * Loaded once in onCreate and reused by every click; its repeat count is infinite, so it spins
     * until resetReconnectButton calls clearAnimation.
     */
    private Animation reconnectAnimation;

    /**
     * Used by loadHost as a history-dates local id and compared with SessionStartEvent.localId; 0
     * means no entry, and both event handlers then do nothing.
     */
    protected long hostId;
    protected TextView connectionAlias;
    protected TextView connectionStatus;
    protected TextView connectionErrors;
    protected View errorsLayout;

    public static Fragment newInstance(UsedHost host, ResultReceiver addPressStateReceiver) {
        return fillArguments(new ConnectionDetailsFragment(),host, addPressStateReceiver);
    }

    /**
     * Stores the host and receiver under the keys that getUsedHost and addToHost read later;
     * subclasses use it too, so they share the same argument layout.
     */
    protected static Fragment fillArguments(Fragment fragment, UsedHost host, ResultReceiver addPressStateReceiver) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("connection_bundle", host);
        arguments.putParcelable("result_receiver_bundle", addPressStateReceiver);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reconnectAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_reconnect);
        reconnectAnimation.setRepeatCount(Animation.INFINITE);
        // Without this, onCreateOptionsMenu is not called and the reconnect, add and delete items
        // never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.connection_details, container, false);

        // The host argument is required, because bindDetails reads it directly; the null branch
        // below only decides hostId.
        UsedHost host = getArguments().getParcelable("connection_bundle");

        bindDetails(view, host);

        if (host != null) {
            this.hostId = host.getItemId();
        } else {
            this.hostId = 0;
        }

        // Posted with false here and with true in onDestroyView, so each view lifetime sends one
        // of each.
        EventBusHolder.getEventBus().post(new FragmentVisibilityEvent(false));
        return wrapContentView(view);
    }

    @Override
    public int getTitleRes() {
        return R.string.connect_to;
    }

    @Override
    public int getIconRes() {
        return R.drawable.menu_history;
    }

    @Override
    public int getSubtitleResId() {
        return 0;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBusHolder.getEventBus().post(new FragmentVisibilityEvent(true));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.connection_editor_menu, menu);
        // Keeps the inflated items in fields that the reconnect listener and resetReconnectButton
        // later enable and disable.
        bindMenuItems(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void bindMenuItems(Menu menu) {
        reconnectItem = menu.findItem(R.id.reconnect);
        addToHostItem = menu.findItem(R.id.add_to_host);
        deleteItem = menu.findItem(R.id.delete);

        // The reconnect item gets its own action view so the icon can spin; the item's icon is
        // copied onto it, and its clicks go to this view's listener, not to onOptionsItemSelected.
        MenuItemCompat.setActionView(reconnectItem, R.layout.reconnect_image_view);
        reconnectImageView = (ImageView) MenuItemCompat.getActionView(reconnectItem);
        if (reconnectImageView != null) {
            reconnectImageView.setImageDrawable(reconnectItem.getIcon());
            reconnectImageView.setOnClickListener(createReconnectClickListener());
        }
    }

    @NonNull
    private View.OnClickListener createReconnectClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(reconnectAnimation);
                // Removing its own listener and disabling add and delete stops a second tap from
                // starting another connection while one is running; resetReconnectButton undoes
                // all three steps.
                reconnectImageView.setOnClickListener(null);
                addToHostItem.setEnabled(false);
                deleteItem.setEnabled(false);
                reconnect();
            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Reconnect is not handled here because its action view takes its clicks itself; any other
        // id goes to the superclass.
        switch (itemId) {
            case R.id.add_to_host:
                return addToHost();
            case R.id.delete:
                return deleteHost();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events reach the @Subscribe methods only between onStart and onStop.
        EventBusHolder.getEventBus().register(this);
    }

    @Override
    public void onStop() {
        EventBusHolder.getEventBus().unregister(this);
        // Resetting on stop means the screen never comes back with a spinning, disabled button
        // while no event can arrive to clear it.
        resetReconnectButton();
        super.onStop();
    }

    protected void bindDetails(View view, UsedHost usedHost) {
        connectionAlias = (TextView) view.findViewById(R.id.connection_alias);
        TextView connectionHost = (TextView) view.findViewById(R.id.host_address);
        TextView connectionPort = (TextView) view.findViewById(R.id.host_port);
        TextView connectionUsername = (TextView) view.findViewById(R.id.username);
        TextView connectionPassword =(TextView) view.findViewById(R.id.password);
        TextView connectionDate = (TextView) view.findViewById(R.id.relative_connection_date);
        TextView connectionTime = (TextView) view.findViewById(R.id.connection_time);
        connectionStatus = (TextView) view.findViewById(R.id.connection_status);
        connectionErrors = (TextView) view.findViewById(R.id.connection_errors);
        errorsLayout = view.findViewById(R.id.connection_errors_layout);

        View usernameLayout = view.findViewById(R.id.username_layout);
        View passwordLayout = view.findViewById(R.id.password_layout);

        // Only ssh and telnet entries have remote properties; for any other type this stays null,
        // and the port, username and password rows are left untouched.
        ConnectionRemoteProperties connectProperties = null;
        if (usedHost.getItem().equals(ConnectionType.ssh)) {
            connectProperties = usedHost.getSshProperties();
        } else if (usedHost.getItem().equals(ConnectionType.telnet)) {
            connectProperties = usedHost.getTelnetProperties();
        }

        Bundle historyBundle = HistoryHelper.buildHistoryBundle(getActivity(), usedHost);
        bindProtocolType(usedHost, view);

        if (connectionAlias != null) {
            CharSequence connectionAliasValue = historyBundle.getCharSequence("history_item_title", "");
            connectionAlias.setText(connectionAliasValue);
        }

        if (connectionHost != null) {
            connectionHost.setText(usedHost.getAddress());
        }

        // The row is filled only when a remote port was stored, but the text shown is the
        // effective port.
        if (connectionPort != null && connectProperties != null && connectProperties.getRemotePort() != null) {
            connectionPort.setText(String.valueOf(connectProperties.getEffectivePort()));

        }

        if (connectionDate != null) {
            String relativeDate = historyBundle.getString("relative_date", "");
            connectionDate.setText(relativeDate);
        }

        if (connectionTime != null) {
            String connectionTimeText = historyBundle.getString("history_time", "");
            connectionTime.setText(connectionTimeText);

        }
        // If no identity is attached, the username and password rows keep whatever visibility they
        // already had.
        if (connectionUsername != null && connectionPassword != null) {
            if (connectProperties != null && connectProperties.getIdentity() != null) {
                if (!TextUtils.isEmpty(connectProperties.getIdentityUsername())) {
                    usernameLayout.setVisibility(View.VISIBLE);
                    connectionUsername.setText(connectProperties.getIdentityUsername());
                } else {
                    usernameLayout.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(connectProperties.getIdentityPassword())) {
                    // Every character becomes a bullet, so only the length is shown; for example,
                    // a five-letter password appears as five bullets.
                    String maskedPassword = connectProperties.getIdentityPassword().replaceAll(".", "\u2022");
                    connectionPassword.setText(maskedPassword);
                    passwordLayout.setVisibility(View.VISIBLE);
                } else {
                    passwordLayout.setVisibility(View.GONE);
                }
            }
        }

        // Status and error come from the stored host, so a rebind after a reconnect or a history
        // update refreshes them.
        showStatus(usedHost.getStatus(), usedHost.getErrorMessage());
    }

    protected void bindProtocolType(UsedHost host, View view) {
        TextView connectionProtocolType = (TextView) view.findViewById(R.id.protocol_type);

        // local, ssh and telnet show their enum name; any other type hides the whole protocol row.
        switch (host.getItem()) {
            case local:
            case ssh:
            case telnet:
                connectionProtocolType.setText(host.getItem().toString());
                break;
            default:
                view.findViewById(R.id.protocol_type_layout).setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Does nothing until bindDetails has found all three views. The state name is capitalized for
     * display (failed becomes Failed). The error row is shown only for failed; for any other state
     * it is hidden and its text cleared.
     */
    protected void showStatus(ConnectState state, String errorMessage) {
        if (connectionStatus != null && errorsLayout != null && connectionErrors != null) {
            connectionStatus.setText(org.apache.commons.lang3.StringUtils.capitalize(state.name()));
            if (state == ConnectState.failed) {
                errorsLayout.setVisibility(View.VISIBLE);
                connectionErrors.setText(errorMessage);
            } else {
                errorsLayout.setVisibility(View.GONE);
                connectionErrors.setText(null);
            }
        }
    }

    protected void reconnect() {
        // Connects with the host from the arguments; a host reloaded earlier by a callback is not
        // stored there.
        UsedHost host = getUsedHost();
        if (host != null) {
            SshConnector.connectWithListener(getActivity(), host, new ConnectionCallback() {
                @Override
                public void onResult(int hostId) {
                    // A zero id leaves the screen unchanged. Otherwise the new entry is loaded and
                    // shown, and its id is stored so that the matching SessionStartEvent can close
                    // this screen.
                    if (hostId != 0) {
                        UsedHost host = loadHost(hostId);
                        bindDetails(getView(), host);
                        // The callback parameter hides the field, so the field is reached through
                        // the outer instance.
                        ConnectionDetailsFragment.this.hostId = hostId;
                    }
                }
            });
        }
    }

    @NonNull
    private UsedHost loadHost(long hostId) {
        HistoryDatesDBModel dateModel = AdapterRegistry.getInstance().getHistoryDatesDBAdapter().getItemByLocalId(hostId);
        HistoryDBModel historyModel = AdapterRegistry.getInstance().getHistoryDBAdapter()
                .getItemByLocalId(dateModel.getHistoryId());
        return new UsedHost(historyModel, dateModel);
    }

    /**
     * Tells the opener through the stored ResultReceiver, sending code 0 and no data; the host
     * itself is not sent. Returns true in every branch, so the menu event is always consumed.
     */
    protected boolean addToHost() {
        if (getUsedHost() != null) {
            ResultReceiver addPressReceiver =
                    getArguments().getParcelable("result_receiver_bundle");
            if (addPressReceiver != null) {
                addPressReceiver.send(0, null);
            }
        } else {
            Toast.makeText(getActivity(), "Unable to create host", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * The alias text, already built by bindDetails, becomes the dialog's title; the removal itself
     * happens in the dialog's listener.
     */
    protected boolean deleteHost() {
        UsedHost host = getUsedHost();
        if (host != null) {
            HistoryHelper.showDeleteConfirmation(this, host, connectionAlias.getText().toString());
        }
        return true;
    }

    protected UsedHost getUsedHost() {
        return (UsedHost) getArguments().getParcelable("connection_bundle");
    }

    @Subscribe
    public void onSessionConnected(SessionStartEvent event) {
        // Closes this screen once a session starts for the shown entry; hostId 0 never matches.
        if (hostId != 0 && hostId == event.localId) {
            resetReconnectButton();
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    private void resetReconnectButton() {
        if (reconnectImageView != null) {
            reconnectImageView.clearAnimation();
            reconnectImageView.setOnClickListener(createReconnectClickListener());
            addToHostItem.setEnabled(true);
            deleteItem.setEnabled(true);
        }
    }

    @Subscribe
    public void onHistoryUpdated(HistoryUpdateEvent event) {
        // Reloads from the database by hostId; a hostId of 0 or an entry whose rows were deleted
        // is skipped.
        HistoryDatesDBModel dates = hostId == 0 ? null : AdapterRegistry.getInstance().getHistoryDatesDBAdapter().getItemByLocalId(hostId);
        if (dates == null || AdapterRegistry.getInstance().getHistoryDBAdapter().getItemByLocalId(dates.getHistoryId()) == null) {
            return;
        }
        UsedHost host = loadHost(hostId);
        // While the entry is connecting, the button keeps spinning and stays disabled; any other
        // state restores it.
        if (host.getStatus() != ConnectState.connecting) {
            resetReconnectButton();
        }
        bindDetails(getView(), host);
    }
}
