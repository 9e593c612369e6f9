/*
 * Turns a typed command such as "ssh user@myhost -p 2222" or "telnet myhost 23" into a URI, builds
 * a Host connection from it and starts it through SshConnector. Every text change refilters an
 * embedded hosts list and reparses the text, and the connect button is enabled only when a URI
 * with a host results. The button, the keyboard's Done or Enter action, and a click on a
 * suggestion that carries a connection all lead to connectTo. The fragment registers on the event
 * bus in onCreate and unregisters in onDestroy, relaying session start events to the listener. It
 * posts a visibility event of false when its view is built and true when that view is destroyed.
 */
package com.server.auditor.ssh.client.fragments.quickconnect;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.fragments.FragmentVisibilityEvent;
import com.server.auditor.ssh.client.fragments.base.BaseFragment;
import com.server.auditor.ssh.client.fragments.hostlist.HostsFragment;
import com.server.auditor.ssh.client.fragments.quickconnect.item.ConnectionListItem;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.session.events.SessionStartEvent;
import com.server.auditor.ssh.client.ssh.ConnectionCallback;
import com.server.auditor.ssh.client.ssh.SshConnector;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel2.PanelView;
import com.server.auditor.ssh.client.util.AppUtils;
import com.server.auditor.ssh.client.util.EventBusHolder;
import com.server.auditor.ssh.client.util.UriUtils;
import com.server.auditor.ssh.client.analytics.AnalyticsTracker;

import java.net.URI;

import org.greenrobot.eventbus.Subscribe;

public class QuickConnectFragment extends BaseFragment implements PanelView {

    /**
     * These are the schemes recognized at the start of the command by buildUri; each must be
     * followed by a space to match.
     */
    private static final String[] SUPPORTED_SCHEMES = {
            "ssh",
            "telnet",
    };

    public interface ConnectionListener {
        void onConnectionResult(int result,Connection connection);
        void onConnect(Connection connection);
    }

    private ConnectionListener listener;
    /**
     * Created once with the fragment and placed into the suggestion container by setupSuggestions.
     */
    private final HostsFragment suggestionFragment = new HostsFragment();
    private EditText commandField;
    /**
     * The last URI parsed from the command field, or null when the current text gives no URI with
     * a host; the connect actions do nothing while it is null.
     */
    private URI uri;
    /**
     * Lets the first text change switch the suggestions into search mode exactly once.
     */
    private boolean hasTyped = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBusHolder.getEventBus().register(this);
        AnalyticsTracker.getInstance().sendScreen(getString(getTitleRes()));
        markQuickConnectOpened();
    }

    /**
     * Runs its body only the first time: the preference flag is set afterwards whatever happens,
     * so the time elapsed since install is reported at most once.
     */
    private void markQuickConnectOpened() {
        final SharedPreferences sharedPreferences = AdapterRegistry.getInstance().getSharedPreferences();
        boolean alreadyOpened = sharedPreferences.getBoolean("key_quick_connect_was_opened", false);
        if (!alreadyOpened) {
            Long firstRunTime = AppUtils.getFirstInstallTime(getActivity());
            // An unknown or zero install time skips the duration event, and because the flag is
            // still set, the event is never sent later.
            if (firstRunTime != null && !firstRunTime.equals(0l)) {
                long diff = System.currentTimeMillis() - firstRunTime;
                AnalyticsTracker.getInstance().sendDurationEvent("Terminals", "Time Before Opened QuickConnect", diff);
            }
            sharedPreferences.edit().putBoolean("key_quick_connect_was_opened", true).apply();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.quick_connect, container, false);

        // The suggestion listener uses commandField, which setupConnectButton assigns next; the
        // field is only read when a suggestion is clicked.
        setupSuggestions();
        setupConnectButton(root);

        // Paired with the true that onDestroyView posts.
        postVisibility(false);

        return wrapContentView(root);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        postVisibility(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so no more events reach this fragment after it is
        // destroyed.
        EventBusHolder.getEventBus().unregister(this);
    }

    protected void postVisibility(boolean visible) {
        EventBusHolder.getEventBus().post(new FragmentVisibilityEvent(visible));
    }

    @Override
    public void refreshPanel() {

    }

    @Override
    public boolean dispatchAction(int step) {
        return false;
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getTitleRes() {
        return R.string.quick_connect_title;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_quickconnect_light;
    }

    private void setupSuggestions() {
        suggestionFragment.setItemListener(new HostsFragment.ItemActionListener() {
            @Override
            public void onItemClick2(@NonNull ConnectionListItem connection) {
                // A suggestion with no connection only fills the command text. One with a
                // connection connects at once, logging its section label and the current text
                // length.
                if (connection.getConnection() == null) {
                    setCommandText(connection.getCommand());
                } else {
                    String label = getString(connection.getSectionId());
                    AnalyticsTracker.getInstance().sendEvent("Terminals", "QuickConnect Connection Started", label, commandField.getText().length());
                    connectTo(connection.getConnection());
                }
            }

            @Override
            public void onItemLongClick2(@NonNull ConnectionListItem connection) {
                setCommandText(connection.getCommand());
                String label = getString(connection.getSectionId());
                AnalyticsTracker.getInstance().sendEvent("Terminals", "Command filled from host data", label, commandField.getText().length());
            }

            private void setCommandText(@NonNull CharSequence text) {
                commandField.setText(text);
                // Puts the cursor at the end so typing continues after the filled command.
                commandField.setSelection(commandField.getText().length());
                commandField.requestFocus();
            }
        });

        // Replace rather than add keeps a single suggestion fragment in the container.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.suggestion_container, suggestionFragment);
        transaction.commit();
    }

    private void setupConnectButton(View root) {
        LinearLayout layout = (LinearLayout) root.findViewById(R.id.quickConnectLinearLayout);
        View button = root.findViewById(R.id.buttonConnect);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only on a parsed URI, because toConnection needs a non-null one.
                if (uri != null) {
                    AnalyticsTracker.getInstance().sendEvent("Terminals", "QuickConnect Connection Started", "Connect button", commandField.getText().length());
                    connectTo(toConnection(uri));
                }
            }
        });

        setupCommandField(layout, button);
    }

    private void connectTo(final Connection connection) {
        hideKeyboard();
        SshConnector.connectWithListener(getActivity(), connection, new ConnectionCallback() {
            @Override
            public void onResult(int result) {
                // Only nonzero results are forwarded, along with the connection that produced
                // them; without a listener they are dropped.
                if (listener != null && result != 0) {
                    listener.onConnectionResult(result,connection);
                }
            }
        });
    }

    private void hideKeyboard() {
        // Skipped when the view is gone or the fragment is hidden, since there is then no window
        // token to use.
        if (getView() != null && isVisible()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    @NonNull
    private EditText setupCommandField(LinearLayout layout, final View button) {
        commandField = (EditText) layout.findViewById(R.id.quick_connect_edit_text);

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Offers "ssh" and "telnet" to the input method as completions for the command field.
        CompletionInfo[] completions = new CompletionInfo[2];
        completions[0] = new CompletionInfo(1, 0, "ssh");
        completions[1] = new CompletionInfo(2, 0, "telnet");
        imm.displayCompletions(commandField, completions);

        commandField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the editor action. It stays true when no connection
                // could be started and becomes false after connecting, so the default action still
                // runs.
                boolean needsToHandle = true;

                // Either a hardware Enter key event or the soft keyboard Done action triggers a
                // connect.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    if (uri != null) {
                        AnalyticsTracker.getInstance().sendEvent("Terminals", "QuickConnect Connection Started", "Command field done action", commandField.getText().length());
                        connectTo(toConnection(uri));
                        needsToHandle = false;
                    }
                }

                return needsToHandle;
            }
        });

        commandField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (!hasTyped)  {
                    hasTyped = true;
                    suggestionFragment.setSearchMode(true);
                }

                // The raw text filters the suggestions, and the same text is reparsed to decide
                // whether the button is enabled.
                String text = s.toString();
                suggestionFragment.setFilter(text);
                uri = parseUri(s.toString());
                if (button != null) {
                    button.setEnabled(!(uri == null));
                }
            }
        });
        return commandField;
    }

    @Nullable
    private URI parseUri(String commandString) {
        String uriString = buildUri(commandString, "none");
        URI uri = parseUriDirect(uriString);

        if (uri == null || TextUtils.isEmpty(uri.getHost()) || uri.toString().contains(" ") || !UriUtils.isUriValid(uri)) {
            if (uriString.startsWith("telnet")) {
                uri = parseTelnetCommand(commandString);
            }
        }

        // Both paths must yield a host; anything else leaves uri null and connecting disabled.
        if (uri == null || TextUtils.isEmpty(uri.getHost())) {
            return null;
        }

        return uri;
    }

    private URI parseUriDirect(String uriString) {
        URI uri = null;

        try {
            // Rewrites the first " -p" option, with or without a space before the number, into
            // ":port". A malformed string makes URI.create throw, which yields null.
            uri = URI.create(uriString.replaceFirst(" -p ?", ":").trim());
        } catch (Exception e) {
        }

        return uri;
    }

    private URI parseTelnetCommand(String uriString) {
        URI uri = null;

        try {
            // Splits on whitespace. "telnet myhost" uses port 23 and "telnet myhost 2323" uses
            // port 2323, while "telnet -l user myhost" and "telnet -l user myhost 2323" also set
            // the user. Other word counts or a non-numeric port give null.
            String data[] = uriString.split("\\s+");

            if (data.length == 2) {
                uri = UriUtils.makeTelnetUri2(data[1], null, 23);
            } else if (data.length == 3) {
                uri = UriUtils.makeTelnetUri2(data[1], null, Integer.parseInt(data[2]));
            } else if (data.length == 4 && data[1].trim().equals("-l")) {
                uri = UriUtils.makeTelnetUri2(data[3], data[2], 23);
            } else if (data.length == 5 && data[1].trim().equals("-l")) {
                uri = UriUtils.makeTelnetUri2(data[3], data[2], Integer.parseInt(data[4]));
            }
        } catch (Exception e) {
        }

        return uri;
    }

    @NonNull
    private Connection toConnection(@NonNull URI uri) {
        ConnectionRemoteProperties remoteProperties = null;
        int port = getDefaultPort(uri);
        Host host = new Host(uri.getHost());
        // User info, when present, becomes the identity applied to the properties; without it the
        // identity is null.
        Identity identity = uri.getUserInfo() != null ? new Identity(uri.getUserInfo(), null, null, false) : null;

        // Any other scheme, such as the "none" default, leaves the host without remote properties.
        if (uri.getScheme().equals("ssh")) {
            remoteProperties = new SshProperties();
        } else if (uri.getScheme().equals("telnet")) {
            remoteProperties = new TelnetProperties();
        }

        if (remoteProperties != null) {
            remoteProperties.setRemotePort(port);
            remoteProperties.setIdentity(identity);
            // valueOf needs an enum constant named exactly like the scheme string, or it throws;
            // only ssh and telnet reach this line.
            host.applyProperties(ConnectionType.valueOf(uri.getScheme()), remoteProperties);
        }

        // The Host itself serves as the Connection passed to SshConnector.
        return host;
    }

    private int getDefaultPort(URI uri) {
        // ssh defaults to port 22 and every other scheme to 23. A URI without a port reports -1,
        // so an explicit positive port wins.
        int localPort = uri.getScheme().equals("ssh") ? 22 : 23;
        return uri.getPort() > 0 ? uri.getPort() : localPort;
    }

    // "ssh host" becomes "ssh://host"; input without a known scheme gets the given default scheme
    @NonNull
    private String buildUri(@NonNull String uriString, @NonNull String defaultNoneUser) {
        String uri;

        for (String s : SUPPORTED_SCHEMES) {
            if (uriString.startsWith(withTrailingSpace(s))) {
                uri = uriString.replaceFirst("\\s+", "://");
                return uri;
            }
        }

        uri = String.format("%s://%s", defaultNoneUser, uriString);
        return uri;
    }

    @NonNull
    private String withTrailingSpace(String s) {
        return s + " ";
    }

    @Subscribe
    public void onSessionCreated(final SessionStartEvent event) {
        // Event bus subscribers run on the posting thread by default, so the listener call is
        // moved to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onConnect(event.connection);
                }
            }
        });
    }
}
