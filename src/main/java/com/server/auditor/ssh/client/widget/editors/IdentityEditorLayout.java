/*
 * Edits the credentials of an SSH or Telnet connection: a username field, a password field, an
 * optional SSH key row, and a row for attaching a saved identity. Field edits and picker choices
 * flow into the shared config object. setIdentity updates the views and, outside hint mode, writes
 * the identity into config; getIdentity first copies the typed username, password and key back
 * into it. Values inherited from a parent group arrive through setMergeIdentity and are shown as
 * hints, not text. setDependencies must run before either picker opens, and setConfig should run
 * before fields are filled, because the config type decides how keys are handled.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.fragments.editors.pickers.BasePickerFragment;
import com.server.auditor.ssh.client.fragments.editors.pickers.IdentityPickerFragment;
import com.server.auditor.ssh.client.fragments.editors.pickers.PickerBaseFragment;
import com.server.auditor.ssh.client.keymanager.KeyGroupModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.util.UriUtils;
import com.server.auditor.ssh.client.animation.FlipAnimation;
import com.server.auditor.ssh.client.animation.SlideAnimations;
import com.server.auditor.ssh.client.widget.validation.MaterialEditTextValidator;
import com.server.auditor.ssh.client.widget.validation.Validator;

import java.util.ArrayList;
import java.util.List;

public class IdentityEditorLayout extends LinearLayout {

    private MaterialEditTextValidator usernameValidator;
    private LinearLayout rootLayout;
    private LinearLayout usernameLayout;
    private MaterialEditText usernameEditText;
    private LinearLayout identityLayout;
    private TextView identityTextView;
    private RelativeLayout flipAnimationIdentityLayout;
    private ImageButton attachIdentityButton;
    private ImageButton detachIdentityButton;
    private LinearLayout passwordAndKeyLayout;
    private MaterialEditText passwordEditText;
    private LinearLayout keyLayout;
    private TextView keyTextView;
    private RelativeLayout flipAnimationKeyLayout;
    private ImageView attachKeyButton;
    private ImageView detachKeyButton;
    private FragmentManager fragmentManager;
    private final Context context;
    /**
     * Read from the first styleable attribute (default false). It shows or hides the key row and
     * doubles the slide offset when the password area animates.
     */
    private boolean showKeyLayout;
    /**
     * Read from the second styleable attribute (default false). It controls whether the
     * attach/detach identity flip container is visible.
     */
    private boolean showFlipAnimation;
    private GroupDBModel group;
    private LinearLayout animateLayout;
    private IdentityEditorExpandedListener expandedListener;
    /**
     * Until setConfig runs, the widget acts on an SSH config that already holds an empty identity,
     * so hasIdentity is true from the start.
     */
    private ConnectionRemoteProperties config = new SshProperties(null, null, null, null,
            new Identity());

    /**
     * Mirrors every key passed to setSshKey, but getSshKey reads it only when config is null.
     */
    private SshKeyDBModel sshKey;

    public IdentityEditorLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public IdentityEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.IdentityEditorLayout);
        showKeyLayout = ta.getBoolean(0, false);
        showFlipAnimation = ta.getBoolean(1, false);
        ta.recycle();
        initViews();
    }

    public IdentityEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.IdentityEditorLayout, defStyleAttr, 0);
        showKeyLayout = ta.getBoolean(0, false);
        showFlipAnimation = ta.getBoolean(1, false);
        ta.recycle();
        initViews();
    }

    private void initViews() {
        // Inflating with this widget as root attaches the layout and returns the root, so
        // rootLayout is this widget itself.
        rootLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout
                .identity_editor_item_layout, this);

        //Find
        usernameLayout = (LinearLayout) rootLayout.findViewById(R.id.username_layout);
        usernameEditText = (MaterialEditText) rootLayout.findViewById(R.id.username_edit_text);
        identityLayout = (LinearLayout) rootLayout.findViewById(R.id.identity_layout);
        identityTextView = (TextView) rootLayout.findViewById(R.id.identity_text_view);
        flipAnimationIdentityLayout = (RelativeLayout) rootLayout.findViewById(R.id
                .flip_animation_identity_layout);
        attachIdentityButton = (ImageButton) rootLayout.findViewById(R.id
                .attach_identity_button);
        detachIdentityButton = (ImageButton) rootLayout.findViewById(R.id
                .detach_identity_button);
        passwordAndKeyLayout = (LinearLayout) rootLayout.findViewById(R.id
                .password_and_key_layout);
        passwordEditText = (MaterialEditText) rootLayout.findViewById(R.id.password_edit_text);
        // A text password variation; the transformation method set below does the masking.
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEditText.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                // Intentionally empty: no accessibility event data for the password field
            }
        });
        passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
        keyLayout = (LinearLayout) rootLayout.findViewById(R.id.key_layout);
        keyTextView = (TextView) rootLayout.findViewById(R.id.key_text_view);
        flipAnimationKeyLayout = (RelativeLayout) rootLayout.findViewById(R.id
                .flip_animation_key_layout);
        attachKeyButton = (ImageButton) rootLayout.findViewById(R.id.attach_key_button);
        detachKeyButton = (ImageButton) rootLayout.findViewById(R.id.detach_key_button);

        //Config
        flipAnimationIdentityLayout.setVisibility(showFlipAnimation ? VISIBLE : GONE);
        keyLayout.setVisibility(showKeyLayout ? VISIBLE : GONE);

        //Listeners
        ClickListener clickListener = new ClickListener();
        attachIdentityButton.setOnClickListener(clickListener);
        detachIdentityButton.setOnClickListener(clickListener);
        // The whole key row is clickable too, but onClick opens the key picker from it only for an
        // SSH config that has no key model yet.
        keyLayout.setOnClickListener(clickListener);
        attachKeyButton.setOnClickListener(clickListener);
        detachKeyButton.setOnClickListener(clickListener);

        //Validators
        usernameValidator = new MaterialEditTextValidator(usernameEditText);
    }

    /**
     * An empty username always passes. Any other text must satisfy UriUtils.isUserValid. The
     * error_incorrect_format string resource is handed to the validator together with this rule.
     */
    public boolean isValid() {
        return usernameValidator.validateResource(R.string.error_incorrect_format, new Validator<String>() {
            @Override
            public boolean isValid(String value) {
                return TextUtils.isEmpty(value) || UriUtils.isUserValid(value);
            }
        });
    }

    public void setDependencies(FragmentManager fragmentManager, GroupDBModel group) {
        this.fragmentManager = fragmentManager;
        this.group = group;
    }

    /**
     * Android saves and restores view state by view id, so turning this off stops the framework
     * from restoring old text into these fields.
     */
    public void setFieldsSaveEnabled(boolean enabled) {
        usernameEditText.setSaveEnabled(enabled);
        passwordEditText.setSaveEnabled(enabled);
    }

    /**
     * Gives the two fields distinct ids, because every instance inflates the same layout ids and
     * their saved states would otherwise collide.
     */
    public void restoreState(boolean enabled, int usernameId, int passwordId) {
        setFieldsSaveEnabled(enabled);
        usernameEditText.setId(usernameId);
        passwordEditText.setId(passwordId);
    }

    /**
     * The argument must also be a ConnectionRemoteProperties, or the cast throws
     * ClassCastException.
     */
    public <T extends ConnectionProperties> void setConfig(T config) {
        this.config = (ConnectionRemoteProperties) config;
    }

    public void setAnimateLayout(LinearLayout layout) {
        animateLayout = layout;
    }

    public void setIdentityEditorExpanded(IdentityEditorExpandedListener listener) {
        this.expandedListener = listener;
    }

    /**
     * There are three cases. With no identity in config and both fields empty, the merged identity
     * is applied as hints. With an inline (not visible) identity and both fields empty, it is
     * applied as hints too. With some text already typed, only the empty fields and a missing key
     * get hints, and only if the merged identity is inline. A visible saved identity in config is
     * never touched.
     */
    public void setMergeIdentity(Identity mergeIdentity) {
        if (config.getIdentity() == null) { //first assign
            if ((usernameEditText == null || TextUtils.isEmpty(usernameEditText.getText()))
                    && (passwordEditText == null ||
                    TextUtils.isEmpty(passwordEditText.getText()))) {
                setIdentity(mergeIdentity, true, false);
            }
        } else if (!config.getIdentity().isVisible()) { //merge if empty
            if (usernameEditText != null && TextUtils.isEmpty(usernameEditText.getText())
                    && passwordEditText != null && TextUtils.isEmpty(passwordEditText.getText())) {
                // Hint mode in updateKeyView clears the stored key, so SSH configs merge only when
                // no key is chosen, to keep a picked key. Telnet has no key to lose.
                if (config instanceof SshProperties && getSshKey() == null) {
                    setIdentity(mergeIdentity, true, false);
                }
                if (config instanceof TelnetProperties) {
                    setIdentity(mergeIdentity, true, false);
                }
            } else if (mergeIdentity != null && !mergeIdentity.isVisible()) {
                if (usernameEditText != null && TextUtils.isEmpty(usernameEditText.getText())
                        && !TextUtils.isEmpty(mergeIdentity.getUsername())) {
                    usernameEditText.setHint(mergeIdentity.getUsername());
                }
                if (passwordEditText != null && TextUtils.isEmpty(passwordEditText.getText())
                        && !TextUtils.isEmpty(mergeIdentity.getPassword())) {
                    // The hint shows one bullet per character, so only the inherited password's
                    // length is revealed.
                    passwordEditText.setHint(maskPassword(mergeIdentity.getPassword()));
                }
                if (showKeyLayout && getSshKey() == null && mergeIdentity.getSshKey() != null) {
                    updateKeyView(mergeIdentity.getSshKey(), true, false);
                }
            }
        }
    }

    /**
     * A visible identity is a saved record whose fields are disabled or hidden, so it is left as
     * is. An inline identity takes the current field values. With no identity, a new inline one is
     * created only if something was entered; for SSH a key alone is enough.
     */
    public void saveIdentityToConfig() {
        if (hasIdentity()) {
            if (!config.getIdentity().isVisible()) {
                config.getIdentity().setUsername(getUsername());
                config.getIdentity().setPassword(getPassword());
                config.getIdentity().setSshKey(getSshKey());
            }
        } else if (hasIdentityData()) {
            config.setIdentity(new Identity(
                    getUsername(),
                    getPassword(),
                    getSshKey(),
                    false));
        }
    }

    /**
     * Can return null when config has no identity and nothing has been entered.
     */
    public Identity getIdentity() {
        saveIdentityToConfig();
        return config.getIdentity();
    }

    public void setIdentity(Identity identity) {
        config.setIdentity(identity);
    }

    /**
     * The key is redrawn as real text, not a hint, and the attach/detach buttons flip to match.
     */
    public void refreshFromConfig() {
        setUsername(config.getIdentityUsername());
        setPassword(config.getIdentityPassword());
        updateKeyView(getSshKey(), false, true);
    }

    private SshKeyDBModel getSshKey() {
        // With a non-null config, the key comes from its identity, or is null when there is no
        // identity. The sshKey field is returned only when config is null.
        return config != null ? config.getIdentity() != null ? config.getIdentity().getSshKey() : null : sshKey;
    }

    /**
     * Creates an empty identity if needed, so a key can be stored before any username or password
     * exists.
     */
    private void setSshKey(final SshKeyDBModel sshKey) {
        if (config != null) {
            if (config.getIdentity() == null) {
                config.setIdentity(new Identity());
            }
            config.getIdentity().setSshKey(sshKey);
        }
        this.sshKey = sshKey;
    }

    /**
     * Prefers the identity title. If the title is empty, the username is used instead.
     */
    private CharSequence getIdentityHint(final Identity identity) {
        String identityDescription = identity.getTitle();
        return TextUtils.isEmpty(identityDescription) ? identity.getUsername() : identityDescription;
    }

    public String getUsername() {
        return usernameEditText.getText().toString();
    }

    private void setUsername(final String username) {
        usernameEditText.setText(username);
    }

    public String getPassword() {
        return passwordEditText.getText().toString();
    }

    private void setPassword(final String password) {
        passwordEditText.setText(password);
    }

    /**
     * Builds a run of bullets of the same length, for example "abc" becomes three bullets.
     */
    private CharSequence maskPassword(final String password) {
        StringBuilder mask = new StringBuilder();
        for (int i = 0; i < password.length(); i++) {
            mask.append("\u2022");
        }
        return mask.toString();
    }

    /**
     * When animated, a null identity reverses the flip back to the attach button. An inline
     * identity does not animate at all. A visible identity flips forward to detach. When not
     * animated, the detach button is shown only for a visible identity.
     */
    private void animateIdentityButtons(final Identity identity, boolean animated) {
        if (animated) {
            FlipAnimation flipAnimation = new FlipAnimation(attachIdentityButton, detachIdentityButton);
            if (identity == null) {
                flipAnimation.swapViews();
            } else if (!identity.isVisible()) return;
            flipAnimationIdentityLayout.startAnimation(flipAnimation);
        } else {
            if (identity != null && identity.isVisible()) {
                attachIdentityButton.setVisibility(View.GONE);
                detachIdentityButton.setVisibility(View.VISIBLE);
            } else {
                attachIdentityButton.setVisibility(View.VISIBLE);
                detachIdentityButton.setVisibility(View.GONE);
            }
        }
    }

    private void animateKeyLayoutShow(final boolean isAnimateActivated) {
        if (isAnimateActivated && animateLayout != null) {
            final int usernameLayoutHeight = usernameLayout.getMeasuredHeight();
            // Slides by one row height per hidden row: password alone, or password plus key. For
            // example, a 120px username row with the key row shown gives a 240px slide over 500
            // ms. The listener receives the same numbers. The row must already be measured, or the
            // offset is 0.
            final int offset = usernameLayoutHeight * (showKeyLayout ? 2 : 1);
            SlideAnimations.showWithSlide(passwordAndKeyLayout, animateLayout, offset, 500);
            if (expandedListener != null)
                expandedListener.onExpandedChanged(true, offset, 500);
        } else {
            passwordAndKeyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirrors animateKeyLayoutShow, using the same offset formula, but collapses the area and
     * reports false to the listener.
     */
    private void animateKeyLayoutHide(final boolean isAnimateActivated) {
        if (isAnimateActivated && animateLayout != null) {
            final int usernameLayoutHeight = usernameLayout.getMeasuredHeight();
            final int offset = usernameLayoutHeight * (showKeyLayout ? 2 : 1);
            SlideAnimations.hideWithSlide(passwordAndKeyLayout, animateLayout, offset, 500);
            if (expandedListener != null)
                expandedListener.onExpandedChanged(false, offset, 500);
        } else {
            passwordAndKeyLayout.setVisibility(View.GONE);
        }
    }

    private boolean hasIdentity() {
        return config.getIdentity() != null;
    }

    /**
     * For Telnet, only username or password count as data. For SSH, a chosen key also counts.
     */
    private boolean hasIdentityData() {
        return config instanceof SshProperties ?
                !TextUtils.isEmpty(getUsername()) || !TextUtils.isEmpty(getPassword()) || getSshKey() != null :
                !TextUtils.isEmpty(getUsername()) || !TextUtils.isEmpty(getPassword());
    }

    /**
     * A hint with a key clears the stored key and shows the key name only as a hint, leaving the
     * buttons alone. In every other case the hint is cleared, and the key is shown as text and
     * tag. Only a non-hint call on an SSH config stores the key. A hint call with a null key just
     * blanks the row.
     */
    private void updateKeyView(SshKeyDBModel key, boolean isHint, boolean isAnimated) {
        if (isHint && key != null) {
            keyTextView.setTag(null);
            setSshKey(null);
            keyTextView.setText("");
            keyTextView.setHint(key.toString());
        } else {
            keyTextView.setHint("");
            if (!isHint) {
                if (config instanceof SshProperties)
                    setSshKey(key);
            }
            if (keyTextView != null) {
                if (key == null)
                    keyTextView.setText("");
                else
                    keyTextView.setText(key.toString());
                keyTextView.setTag(key);
            }
            animateKeyButtons(isAnimated);
        }
    }

    /**
     * The flip is reversed back to attach when an SSH config has no key. When not animated, Telnet
     * configs leave the key buttons as they are.
     */
    private void animateKeyButtons(final boolean animated) {
        if (animated) {
            FlipAnimation flipAnimation = new FlipAnimation(attachKeyButton, detachKeyButton);
            if ((config instanceof SshProperties) && (getSshKey() == null)) {
                flipAnimation.swapViews();
            }
            flipAnimationKeyLayout.startAnimation(flipAnimation);
        } else {
            if (config instanceof SshProperties) {
                attachKeyButton.setVisibility((getSshKey() == null) ? View.VISIBLE : View.GONE);
                detachKeyButton.setVisibility((getSshKey() != null) ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Lists every identity from the identity adapter. The picked item is turned into a local id: a
     * KeyGroupModel gives its sort index, an Identity gives its id, and anything else gives -1.
     * The record and its SSH key are then reloaded from the database.
     */
    private void showIdentityPicker() {
        List<Object> items = new ArrayList<>();
        items.addAll(AdapterRegistry.getInstance().getIdentityDBAdapter().getItemsForBaseAdapter());
        final IdentityPickerFragment picker = new IdentityPickerFragment();
        picker.setItems(items);
        picker.setCallback(new BasePickerFragment.ItemCallback<Object>() {
            @Override
            public void onItemPicked(Object item) {
                long localId = -1;
                if (item instanceof KeyGroupModel) {
                    localId = ((KeyGroupModel) item).getSortIndex();
                } else if (item instanceof Identity) {
                    localId = ((Identity) item).getId();
                }

                IdentityDBModel identityItem = AdapterRegistry.getInstance().getIdentityDBAdapter().getItemByLocalId(localId);
                if (identityItem != null) {
                    SshKeyDBModel identitySshKeyItem = null;
                    if (identityItem.getSshKeyId() != null) {
                        identitySshKeyItem = AdapterRegistry.getInstance().getSshKeyDBAdapter().getItemByLocalId(identityItem.getSshKeyId());
                    }

                    // Marked visible, so setIdentity hides the password area, and
                    // saveIdentityToConfig will not overwrite the record with field text.
                    Identity identity = new Identity(identityItem.getTitle(), identityItem.getUsername(),
                            identityItem.getPassword(), identitySshKeyItem, identityItem.getIdInDatabase(), true);
                    setIdentity(identity, false, true);
                }
            }
        });
        picker.show(fragmentManager);
    }

    /**
     * Both fields are cleared first, so no stale text survives a switch. They stay editable only
     * for no identity or an inline one. Null restores the plain inputs with default hints. Inline
     * shows the password area and fills it as hints or text. Visible hides the inputs and shows
     * the identity title row.
     */
    public void setIdentity(Identity identity, boolean isHint, boolean isAnimated) {
        boolean isEnabled = identity == null || !identity.isVisible();

        setUsername("");
        setPassword("");

        passwordEditText.setEnabled(isEnabled);
        usernameEditText.setEnabled(isEnabled);

        if (identity == null) {
            animateKeyLayoutShow(isAnimated);
            identityLayout.setVisibility(View.GONE);
            identityTextView.setText("");
            usernameEditText.setVisibility(VISIBLE);
            usernameEditText.setHint(R.string.user_edit_hint);
            passwordEditText.setHint(R.string.password_hint);
        } else {
            if (!identity.isVisible()) {
                animateKeyLayoutShow(isAnimated);
                if (isHint) {
                    if (!TextUtils.isEmpty(identity.getUsername())) {
                        usernameEditText.setHint(identity.getUsername());
                    }
                    if (!TextUtils.isEmpty(identity.getPassword())) {
                        passwordEditText.setHint(maskPassword(identity.getPassword()));
                    }
                } else {
                    setUsername(identity.getUsername());
                    setPassword(identity.getPassword());
                }
                if (showKeyLayout) {
                    updateKeyView(identity.getSshKey(), isHint, false);
                }
            } else {
                animateKeyLayoutHide(isAnimated);
                identityLayout.setVisibility(View.VISIBLE);
                usernameEditText.setVisibility(View.GONE);
                CharSequence hint = getIdentityHint(identity);
                if (isHint) {
                    identityTextView.setHint(hint);
                } else {
                    identityTextView.setText(hint);
                }
            }
        }
        // Hint mode never writes config, so inherited values are not saved as the host's own. A
        // null identity in hint mode also resets the key row.
        if (!isHint) {
            config.setIdentity(identity);
        } else if (showKeyLayout && identity == null) {
            updateKeyView(null, true, false);
        }
        animateIdentityButtons(identity, isAnimated);
    }

    /**
     * Works like showIdentityPicker, but lists stored keys and applies the picked key as real,
     * animated text.
     */
    private void showKeyPicker() {
        List<Object> items = new ArrayList<>();
        items.addAll(AdapterRegistry.getInstance().getSshKeyDBAdapter().getStorageKeysItemListView());
        final PickerBaseFragment picker = new PickerBaseFragment();
        picker.setItems(items);
        picker.setCallback(new BasePickerFragment.ItemCallback<Object>() {
            @Override
            public void onItemPicked(Object item) {
                long localId = -1;
                if (item instanceof KeyGroupModel) {
                    localId = ((KeyGroupModel) item).getSortIndex();
                } else if (item instanceof Identity) {
                    localId = ((Identity) item).getId();
                }
                SshKeyDBModel identitySshKeyItem = AdapterRegistry.getInstance().getSshKeyDBAdapter().getItemByLocalId(localId);
                if (identitySshKeyItem != null) {
                    updateKeyView(identitySshKeyItem, false, true);
                }
            }
        });
        picker.show(fragmentManager);
    }

    /**
     * If the group has an SSH config, its key is shown as a hint, which clears this host's own
     * key; a null group key is applied as an empty value. Without a group config, the key is
     * cleared outright. The explicit flip covers the hint path, because updateKeyView does not
     * touch the buttons there.
     */
    private void resetKeyFromHost() {
        if (group != null && group.getSshConfigId() != null) {
            SshProperties sshProperties = AdapterRegistry.getInstance().getSshConfigDBAdapter()
                    .getItemByLocalId(group.getSshConfigId()).convertToSshConfig();
            if (sshProperties != null) {
                updateKeyView(sshProperties.getSshKeyModel(), sshProperties.getSshKeyModel() != null, true);
                animateKeyButtons(true);
            }
        } else {
            updateKeyView(null, false, true);
        }
    }

    /**
     * Dispatches on view id. The key row and the attach key button both open the key picker, but
     * the row does so only under the SSH/no-key condition.
     */
    private class ClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.key_layout: {
                    if (config instanceof SshProperties && ((SshProperties) config).getSshKeyModel() == null) {
                        showKeyPicker();
                    }
                    break;
                }
                case R.id.attach_identity_button: {
                    showIdentityPicker();
                    break;
                }
                case R.id.detach_identity_button: {
                    setIdentity(null, false, true);
                    break;
                }
                case R.id.attach_key_button: {
                    showKeyPicker();
                    break;
                }
                case R.id.detach_key_button: {
                    resetKeyFromHost();
                    break;
                }
            }
        }
    }

    /**
     * Receives the expansion state, the slide distance in pixels and the duration in milliseconds
     * used by the password area animation.
     */
    public interface IdentityEditorExpandedListener {
        void onExpandedChanged(boolean isExpanded, int height, long duration);
    }
}
