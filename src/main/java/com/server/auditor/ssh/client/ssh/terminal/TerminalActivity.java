package com.server.auditor.ssh.client.ssh.terminal;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.valmenex.terminal.KeyBinding;
import com.valmenex.terminal.TerminalKey;
import com.valmenex.terminal.session2.TerminalSession;
import com.valmenex.terminal.sessiontype.SessionType;
import com.valmenex.terminal.view.SelectionListener;
import com.valmenex.terminal.view.TerminalView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.database.adapters.ShortcutsTrainDBAdapter;
import com.server.auditor.ssh.client.database.models.ShortcutsTrainDBModel;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.events.SessionStartEvent;
import com.server.auditor.ssh.client.session.events.TerminalSessionEvent;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.DefaultShortcuts;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTag;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.ShortcutGroup;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup.ArrowKeysPopup;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup.FunctionKeysPopup;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup.KeyGroupAdapter;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup.KeyboardCoverPopup;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup.KeyboardPopup;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup.MoreKeysPopup;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.menu.TerminalContextMenu;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.tabs.TerminalTabsController;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.SidePanelFragment;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.SidePanelManagerImpl;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel2.CommandPanel;
import com.server.auditor.ssh.client.transfer.SessionConnector;
import com.server.auditor.ssh.client.util.EventBusHolder;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The terminal screen: one page per terminal session (several only with sync on), the session
 * tabs, the additional keyboard with its popups, the copy/paste menu and the side panel drawer.
 * SshConnector opens it with the session's history id in the extra "parameter_history".
 */
public class TerminalActivity extends SshBaseFragmentActivity implements SelectionListener {

    private TerminalSettings settings;
    private ViewPager pager;
    private TerminalPagerAdapter adapter;
    private List<Integer> openSessionIds = new ArrayList<>();
    private boolean multiSessions;
    private TerminalTabsController tabsController;

    private DrawerLayout drawerLayout;
    private SidePanelFragment sidePanelFragment;
    private SidePanelManagerImpl sidePanelManager;

    private TerminalContextMenu contextMenu;

    private LinearLayout keysBar;
    private List<ShortcutGroup> keyGroups = new ArrayList<>();
    private KeyGroupAdapter coverAdapter;
    private final KeyTextView.KeyState[] buttonStates = {KeyTextView.KeyState.Default, KeyTextView.KeyState.Default};
    private ArrowKeysPopup arrowKeysPopup;
    private FunctionKeysPopup functionKeysPopup;
    private KeyboardCoverPopup keyboardCoverPopup;

    private SensorManager sensorManager;
    private ToneGenerator toneGenerator;
    private long lastShakeCheck;
    private float lastX, lastY, lastZ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terminal_activity);
        settings = new TerminalSettings(preferences);
        if (settings.isPreventSleeping()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        EventBusHolder.getEventBus().register(this);

        // Every terminal fragment reports its view's status events (keys, bell, copy mode) here.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                if (f instanceof TerminalFragment) {
                    ((TerminalFragment) f).setTerminalStatusListener(TerminalActivity.this);
                    ((TerminalFragment) f).getTerminalView().setAdditionalPanelShown(settings.isPopupShowing());
                }
            }
        }, false);

        pager = (ViewPager) findViewById(R.id.terminal_pager);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onSessionShown();
            }
        });

        tabsController = new TerminalTabsController(this, findViewById(R.id.terminal_tabs_panel),
                findViewById(R.id.terminal_tabs_container));
        tabsController.attachViewPager(pager);
        tabsController.applyTheme(settings.getStyleSetting());
        tabsController.setVisibilityMode(settings.getTabsSetting());
        tabsController.setQuickConnectListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.START);
                sidePanelFragment.showPanel(CommandPanel.PanelType.QC);
            }
        });

        setupSidePanel();
        setupContextMenu();
        setupKeyboard();
        showSessions((int) getIntent().getLongExtra("parameter_history", 0));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showSessions((int) intent.getLongExtra("parameter_history", 0));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (multiSessions) {
            tabsController.applyVisibilityMode();
        }
        if (settings.getShakeAction().isEnabled()) {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null) {
                sensorManager.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sensorManager != null) {
            sensorManager.unregisterListener(shakeListener);
        }
    }

    @Override
    protected void onDestroy() {
        EventBusHolder.getEventBus().unregister(this);
        contextMenu.hideMenu();
        arrowKeysPopup.dismiss();
        functionKeysPopup.dismiss();
        if (keyboardCoverPopup != null) {
            keyboardCoverPopup.dismiss();
        }
        if (toneGenerator != null) {
            toneGenerator.release();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The side panel's toolbar is the action bar; its menu switches the panel.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.terminal_side_panel_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.side_panel_snippets:
                sidePanelFragment.showPanel(CommandPanel.PanelType.Snippets);
                return true;
            case R.id.side_panel_sftp:
                sidePanelFragment.showPanel(CommandPanel.PanelType.Sftp);
                return true;
            case R.id.side_panel_quick_connect:
                sidePanelFragment.showPanel(CommandPanel.PanelType.QC);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The uri of the shown session's host, or SessionConnector.LOCAL_URI when there is none.
     */
    public URI getCurrentUri() {
        Connection connection = findConnection(currentSessionId());
        return connection != null && connection.getUri() != null ? connection.getUri() : SessionConnector.LOCAL_URI;
    }

    //region sessions and tabs

    /**
     * Shows the running sessions as pages (only sessionId when multi-session is off) and selects
     * sessionId.
     */
    private void showSessions(int sessionId) {
        multiSessions = SessionStorage.getInstance().isSyncEnabled();
        openSessionIds = new ArrayList<>(SessionManager.getInstance().getSessionIds());
        adapter = new TerminalPagerAdapter(getSupportFragmentManager(), this, openSessionIds, sessionId);
        pager.setAdapter(adapter);
        int index = openSessionIds.indexOf(sessionId);
        if (multiSessions && index > 0) {
            pager.setCurrentItem(index, false);
        }
        onSessionShown();
    }

    private int currentSessionId() {
        return multiSessions && pager.getCurrentItem() < openSessionIds.size()
                ? openSessionIds.get(pager.getCurrentItem()) : adapter.getSingleSessionId();
    }

    private TerminalView currentTerminalView() {
        TerminalFragment fragment = adapter.getCachedFragment(pager.getCurrentItem());
        return fragment != null ? fragment.getTerminalView() : null;
    }

    private Connection findConnection(int sessionId) {
        for (UsedHost usedHost : SessionManager.getInstance().getUsedHosts()) {
            if (usedHost.getItemId() == sessionId) {
                return usedHost;
            }
        }
        return null;
    }

    private void onSessionShown() {
        int sessionId = currentSessionId();
        sidePanelManager.setSessionId(sessionId);
        sidePanelManager.setConnection(findConnection(sessionId));
        TerminalView terminalView = currentTerminalView();
        if (terminalView != null) {
            terminalView.requestFocus();
        }
    }

    private void switchTab(int step) {
        int position = pager.getCurrentItem() + step;
        if (position >= 0 && position < adapter.getCount()) {
            tabsController.selectTab(position);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionStarted(SessionStartEvent event) {
        if (event.type == SessionType.Terminal && multiSessions && !openSessionIds.contains(event.localId)) {
            openSessionIds.add(event.localId);
            adapter.addSession(event.localId);
            tabsController.applyVisibilityMode();
            tabsController.selectTab(openSessionIds.size() - 1);
        }
    }

    /**
     * A closed session loses its page; the screen closes with its last session.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionClosed(TerminalSessionEvent event) {
        if (event.terminal != SessionType.Terminal) {
            return;
        }
        int index = openSessionIds.indexOf(event.localId);
        if (multiSessions && index >= 0) {
            openSessionIds.remove(index);
            adapter.removeSession(index);
            onSessionShown();
        }
        if ((multiSessions && openSessionIds.isEmpty()) || (!multiSessions && event.localId == adapter.getSingleSessionId())) {
            finish();
        }
    }

    //endregion

    //region side panel and context menu

    private void setupSidePanel() {
        drawerLayout = (DrawerLayout) findViewById(R.id.terminal_drawer_layout);
        sidePanelManager = new SidePanelManagerImpl(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(GravityCompat.START);
            }
        }, drawerLayout, new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                sidePanelFragment.initPanel();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                onSessionShown();
            }
        });
        sidePanelFragment = (SidePanelFragment) getSupportFragmentManager().findFragmentById(R.id.side_panel_container);
        if (sidePanelFragment == null) {
            sidePanelFragment = new SidePanelFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.side_panel_container, sidePanelFragment).commit();
        }
        sidePanelFragment.setSidePanelManager(sidePanelManager);
    }

    private void setupContextMenu() {
        contextMenu = new TerminalContextMenu(this, getWindow());
        PopupMenu menuHolder = new PopupMenu(this, pager);
        getMenuInflater().inflate(R.menu.terminal_context_menu, menuHolder.getMenu());
        contextMenu.setMenu(menuHolder.getMenu());
    }

    private void showContextMenu(TerminalView view, TerminalContextMenu.MenuMode mode) {
        TerminalSelectionActions actions = new TerminalSelectionActions(this, view);
        actions.setListener(new TerminalSelectionActions.ActionListener() {
            @Override
            public void onActionFinished() {
                contextMenu.hideMenu();
            }
        });
        contextMenu.setTerminalView(view);
        contextMenu.setTerminalSelection(view.getTerminalSelectionManager());
        contextMenu.setActionListener(actions);
        contextMenu.setMode(mode);
        contextMenu.showMenu();
    }

    //endregion

    //region additional keyboard

    private void setupKeyboard() {
        String style = settings.getStyleSetting();
        View bar = findViewById(R.id.additional_keyboard_scroll);
        bar.setVisibility(settings.isPopupShowing() ? View.VISIBLE : View.GONE);
        bar.setBackgroundColor(ContextCompat.getColor(this, "Material Light".equals(style)
                ? R.color.additional_keyboard_background_color_light : R.color.additional_keyboard_background_color_dark));

        ShortcutsTrainDBAdapter shortcutsAdapter = AdapterRegistry.getInstance().getShortcutsTrainDBAdapter();
        if (shortcutsAdapter.getItemList(null).isEmpty()) {
            // First start: the default groups, as the shortcuts screen restores them.
            List<String> defaults = new ArrayList<>(Arrays.asList(SessionStorage.getInstance().isSyncEnabled()
                    ? DefaultShortcuts.PRO_SHORTCUTS : DefaultShortcuts.BASIC_SHORTCUTS));
            defaults.addAll(Arrays.asList(DefaultShortcuts.COMMON_SHORTCUTS));
            for (int i = 0; i + 3 < defaults.size(); i += 4) {
                shortcutsAdapter.add(new ShortcutsTrainDBModel(defaults.subList(i, i + 4).toArray(new String[4]), i * 25.0));
            }
        }
        for (ShortcutsTrainDBModel model : shortcutsAdapter.getItemList(null)) {
            keyGroups.add(new ShortcutGroup(model));
        }

        float density = getResources().getDisplayMetrics().density;
        int keyWidth = (int) (50 * density);
        float margin = 3.4F * density;
        KeyGroupAdapter barAdapter = new KeyGroupAdapter(this, keyGroups, keyWidth, margin, style, buttonStates, keyTouchListener);
        keysBar = (LinearLayout) findViewById(R.id.additional_keyboard);
        for (int i = 0; i < barAdapter.getCount(); i++) {
            keysBar.addView(barAdapter.getView(i, null, keysBar));
        }
        coverAdapter = new KeyGroupAdapter(this, keyGroups, keyWidth, margin, style, buttonStates, keyTouchListener);

        arrowKeysPopup = new ArrowKeysPopup(this);
        arrowKeysPopup.setTouchListener(keyTouchListener);
        functionKeysPopup = new FunctionKeysPopup(this);
        functionKeysPopup.setTouchListener(keyTouchListener);
    }

    private final View.OnTouchListener keyTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setPressed(true);
                    return true;
                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    onKeyTouched(v, event);
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    v.setPressed(false);
                    return true;
                default:
                    return false;
            }
        }
    };

    private void onKeyTouched(View key, MotionEvent event) {
        TerminalView terminalView = currentTerminalView();
        if (terminalView == null || terminalView.getTerminalSession() == null) {
            return;
        }
        String name = ((KeyTag) key.getTag()).text;
        switch (name) {
            case DefaultShortcuts.CTRL:
                setModifier(0, nextState(buttonStates[0]));
                break;
            case DefaultShortcuts.ALT:
                setModifier(1, nextState(buttonStates[1]));
                break;
            case DefaultShortcuts.ARROWS:
                togglePopup(arrowKeysPopup, key, terminalView);
                break;
            case DefaultShortcuts.FUNCTION_KEYS:
                togglePopup(functionKeysPopup, key, terminalView);
                break;
            case DefaultShortcuts.KEYBOARD:
                toggleKeyboardCover();
                break;
            case DefaultShortcuts.MORE:
                final List<String> keys = Arrays.asList(DefaultShortcuts.PHYSICAL_OTHER_KEYS);
                MoreKeysPopup morePopup = new MoreKeysPopup(this, new ArrayList<>(keys));
                morePopup.setArrowKeysPopup(new MoreKeysPopup.OnIndexClickListener() {
                    @Override
                    public void onIndexSelected(int position) {
                        TerminalView view = currentTerminalView();
                        if (view != null) {
                            sendKey(view, keys.get(position));
                        }
                    }
                });
                morePopup.showAtTouch(key, event);
                break;
            case DefaultShortcuts.PREVIOUS_TAB:
                switchTab(-1);
                break;
            case DefaultShortcuts.NEXT_TAB:
                switchTab(1);
                break;
            default:
                sendKey(terminalView, name);
                break;
        }
    }

    private void togglePopup(KeyboardPopup popup, View anchor, TerminalView terminalView) {
        if (popup.isShowing()) {
            popup.dismiss();
        } else {
            popup.setTerminalView(terminalView);
            ((KeyTextView) anchor).setState(KeyTextView.KeyState.Pressed);
            popup.showAt(anchor);
        }
    }

    private void toggleKeyboardCover() {
        if (keyboardCoverPopup == null) {
            float density = getResources().getDisplayMetrics().density;
            keyboardCoverPopup = new KeyboardCoverPopup(pager, this, coverAdapter, (int) ((50 + 3.4F) * density * 4));
            keyboardCoverPopup.watchLayout();
        }
        if (keyboardCoverPopup.isShowing()) {
            keyboardCoverPopup.dismiss();
        } else {
            keyboardCoverPopup.showAtBottom();
        }
    }

    private static KeyTextView.KeyState nextState(KeyTextView.KeyState state) {
        switch (state) {
            case Default:
                return KeyTextView.KeyState.Pressed;
            case Pressed:
                return KeyTextView.KeyState.Locked;
            default:
                return KeyTextView.KeyState.Default;
        }
    }

    /**
     * index 0 is Ctrl, 1 is Alt (DefaultShortcuts.buttonNames). Pressed holds for the next key,
     * Locked until released by hand.
     */
    private void setModifier(int index, KeyTextView.KeyState state) {
        buttonStates[index] = state;
        TerminalView terminalView = currentTerminalView();
        if (terminalView != null) {
            if (index == 0) {
                terminalView.setUseCtrl(state != KeyTextView.KeyState.Default, state == KeyTextView.KeyState.Locked);
            } else {
                terminalView.setUseAlt(state != KeyTextView.KeyState.Default, state == KeyTextView.KeyState.Locked);
            }
        }
        for (int i = 0; i < keysBar.getChildCount(); i++) {
            ((com.server.auditor.ssh.client.widget.KeysLayout) keysBar.getChildAt(i))
                    .setButtonState(DefaultShortcuts.buttonNames[index], state);
        }
        coverAdapter.notifyDataSetChanged();
    }

    /**
     * Sends one key by its name: special keys as their sequences, "Ctrl+X" as a control
     * character, single characters with the Ctrl/Alt state of the keyboard, other text as is.
     */
    private void sendKey(TerminalView terminalView, String name) {
        TerminalSession session = terminalView.getTerminalSession();
        switch (name) {
            case "↑":
                terminalView.arrowUp();
                return;
            case "↓":
                terminalView.arrowDown();
                return;
            case "←":
                terminalView.arrowLeft();
                return;
            case "→":
                terminalView.arrowRight();
                return;
            case "Home":
                terminalView.home();
                return;
            case "End":
                terminalView.end();
                return;
            case "PgUp":
                terminalView.pageUp();
                return;
            case "PgDn":
                terminalView.pageDown();
                return;
            case "Esc":
                terminalView.sendSpecialKey(TerminalKey.Key_Esc);
                return;
            case "Enter":
                terminalView.sendSpecialKey(TerminalKey.Key_Return);
                return;
            case "Backspace":
                terminalView.sendSpecialKey(TerminalKey.Key_BackSpace);
                return;
            case "Ins":
                terminalView.sendSpecialKey(TerminalKey.Key_Insert);
                return;
            case "Del":
                terminalView.sendSpecialKey(TerminalKey.Key_Delete);
                return;
            case "Tab":
                session.sendChar('\t');
                return;
            default:
                break;
        }
        if (name.matches("F([1-9]|1[0-2])")) {
            int number = Integer.parseInt(name.substring(1));
            terminalView.sendSpecialKey(TerminalKey.valueOf(number <= 4 ? "Key_F" + number : "Key_F" + number + "_XTERM"));
        } else if (name.startsWith("Ctrl+") && name.length() == 6) {
            session.sendCharWithModifiers(Character.toLowerCase(name.charAt(5)), true, false);
        } else if (name.length() == 1) {
            session.sendCharWithModifiers(name.charAt(0), buttonStates[0] != KeyTextView.KeyState.Default,
                    buttonStates[1] != KeyTextView.KeyState.Default);
            for (int i = 0; i < buttonStates.length; i++) {
                if (buttonStates[i] == KeyTextView.KeyState.Pressed) {
                    setModifier(i, KeyTextView.KeyState.Default);
                }
            }
        } else {
            session.write(name);
        }
    }

    //endregion

    //region volume keys, shake and bell

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        KeyBinding binding = keyCode == KeyEvent.KEYCODE_VOLUME_UP ? settings.getVolumeUpAction()
                : keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ? settings.getVolumeDownAction() : null;
        if (binding != null && binding.isEnabled()) {
            runAction(binding);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void runAction(KeyBinding binding) {
        TerminalView terminalView = currentTerminalView();
        KeyBinding.ControlAction action = binding.getControlAction();
        if (action == null) {
            if (terminalView != null && terminalView.getTerminalSession() != null) {
                terminalView.getTerminalSession().sendKeyBinding(binding);
            }
            return;
        }
        switch (action) {
            case IncreaseFontSize:
                if (terminalView != null) terminalView.increaseFontSize();
                break;
            case DecreaseFontSize:
                if (terminalView != null) terminalView.decreaseFontSize();
                break;
            case Close:
                SessionManager.getInstance().closeSession(currentSessionId(), false);
                break;
            case Hide:
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(pager.getWindowToken(), 0);
                break;
            case SwipeRight:
                switchTab(1);
                break;
            case SwipeLeft:
                switchTab(-1);
                break;
            default:
                break;
        }
    }

    private final SensorEventListener shakeListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            long now = System.currentTimeMillis();
            long elapsed = now - lastShakeCheck;
            if (elapsed < 100) {
                return;
            }
            lastShakeCheck = now;
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            float speed = Math.abs(x + y + z - lastX - lastY - lastZ) / elapsed * 10000;
            if (speed > settings.getShakeThreshold()) {
                runAction(settings.getShakeAction());
            }
            lastX = x;
            lastY = y;
            lastZ = z;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // accuracy does not change how a shake is measured
        }
    };

    @Override
    public void onBell() {
        if (!settings.isBellEnabled()) {
            return;
        }
        if (settings.isBellVibration()) {
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
        }
        if (settings.isBellSound()) {
            if (toneGenerator == null) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 50);
            }
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        }
    }

    //endregion

    //region terminal view events

    @Override
    public void onKeySent(String keyName) {
        Toast.makeText(this, keyName, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onOutOfMemory() {
        Toast.makeText(this, R.string.terminal_out_of_memory, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onModifierKeyChanged(TerminalView view, TerminalKey key, boolean pressed) {
        // The view releases a one-key modifier after the next typed key; the keyboard follows.
        int index = key == TerminalKey.Key_Ctrl ? 0 : key == TerminalKey.Key_Alt ? 1 : -1;
        if (!pressed && index >= 0 && buttonStates[index] == KeyTextView.KeyState.Pressed) {
            setModifier(index, KeyTextView.KeyState.Default);
        }
    }

    /**
     * The session asked for more columns than fit; it gets them, the view shows the left part.
     */
    @Override
    public void onResizeRequested(int rows, int columns, int currentRows, int currentColumns) {
        TerminalView terminalView = currentTerminalView();
        if (terminalView != null && terminalView.getTerminalSession() != null) {
            Rect frame = terminalView.getViewFrame();
            terminalView.getTerminalSession().resize(rows, columns, frame.width(), frame.height());
        }
    }

    @Override
    public void onKeyboardVisibilityChanged(TerminalView view, boolean visible) {
        if (!visible && keyboardCoverPopup != null && keyboardCoverPopup.isShowing()) {
            keyboardCoverPopup.dismiss();
        }
    }

    @Override
    public void onTapWithoutLinks(TerminalView view) {
        view.requestFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        if (multiSessions) {
            tabsController.applyVisibilityMode();
        }
    }

    @Override
    public void onLinksTapped(TerminalView view, final ArrayList<String> links, MotionEvent event) {
        MoreKeysPopup linksPopup = new MoreKeysPopup(this, links);
        linksPopup.setArrowKeysPopup(new MoreKeysPopup.OnIndexClickListener() {
            @Override
            public void onIndexSelected(int position) {
                String link = links.get(position);
                Uri uri = Uri.parse(link.contains("://") ? link : "http://" + link);
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (android.content.ActivityNotFoundException e) {
                    Toast.makeText(TerminalActivity.this, link, Toast.LENGTH_LONG).show();
                }
            }
        });
        linksPopup.showAtTouch(view, event);
    }

    @Override
    public void onCopyModeFinished() {
        contextMenu.hideMenu();
    }

    @Override
    public void onFontSizeChanged(TerminalView view) {
        Toast.makeText(this, getString(R.string.terminal_size_format, view.getColumns(), view.getRows()), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onShowCopyMenu(TerminalView view) {
        showContextMenu(view, TerminalContextMenu.MenuMode.Copy);
    }

    @Override
    public void onShowPasteMenu(TerminalView view) {
        showContextMenu(view, TerminalContextMenu.MenuMode.Paste);
    }

    @Override
    public void onSelectionUpdated() {
        if (contextMenu.isMenuShowing()) {
            contextMenu.showMenu();
        }
    }

    //endregion
}
