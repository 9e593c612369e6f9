/*
 * Abstract editor that binds a connection's port field and its font, charset and identity
 * sub-editors to one ConnectionRemoteProperties object of type T. The constructor calls the
 * subclass hook findViews, which must assign portEditText and the editor fields, and only then
 * builds the port validator around portEditText. Subclasses create properties if needed, fill
 * their own fields and then call applyConfig here. validate checks identity and port before
 * saving. The expanded flag is shared state that subclasses read to decide whether properties are
 * kept at all.
 */
package com.server.auditor.ssh.client.fragments.connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.github.aakira.expandablelayout.ExpandableLinearLayout;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties;
import com.server.auditor.ssh.client.widget.editors.CharsetEditorLayout;
import com.server.auditor.ssh.client.widget.editors.FontEditorLayout;
import com.server.auditor.ssh.client.widget.editors.IdentityEditorLayout;
import com.server.auditor.ssh.client.widget.validation.MaterialEditTextValidator;
import com.server.auditor.ssh.client.widget.validation.Validator;

public abstract class BaseConnectionEditor<T extends ConnectionRemoteProperties> {

    protected GroupDBModel group;
    protected LinearLayout portLayout;
    protected LinearLayout animateLayout;
    protected FontEditorLayout fontEditor;
    protected CharsetEditorLayout charsetEditor;
    protected IdentityEditorLayout identityEditor;
    protected MaterialEditText portEditText;
    protected FragmentManager fragmentManager;
    /**
     * Set from outside through setExpanded; subclasses treat false as nothing to save and discard
     * their properties.
     */
    protected boolean expanded;
    protected ExpandableLinearLayout expandableLayout;
    protected Context context;
    protected final SharedPreferences preferences;
    /**
     * Null until a subclass sets or creates it; applyConfig here dereferences it without a check.
     */
    protected T properties;
    private MaterialEditTextValidator validator;

    public BaseConnectionEditor(Context context,
                                FragmentManager fragmentManager,
                                GroupDBModel group,
                                View view) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.group = group;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Runs before subclass field initializers, so subclass fields assigned in findViews must
        // not carry initializers, or those would overwrite them after this constructor returns.
        this.findViews(view);
        // Must follow findViews, because the validator wraps whatever portEditText holds at that
        // moment.
        createValidator();
    }

    protected void createValidator() {
        validator = new MaterialEditTextValidator(portEditText);
    }

    protected abstract void findViews(View view);

    public boolean validate() {
        // The && short-circuits, so when the identity editor is invalid the port validator is
        // never called. For the port, "65535" passes and "65536" fails.
        return identityEditor.isValid()
                && validator.validateResource(R.string.error_incorrect_port, new Validator<String>() {
            @Override
            public boolean isValid(String newText) {
                // An empty port is accepted. Otherwise the port must be below 65536 (1 << 16).
                // Text that does not parse as an int is rejected, and negative numbers pass this
                // check.
                try {
                    return TextUtils.isEmpty(newText) || Integer.valueOf(newText) < 1 << 16;
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        });
    }

    protected void applyConfig() {
        // A zero value is treated as not set
        Integer fontSize = properties.getFontSize();
        if (fontSize != null && fontSize == 0) {
            fontSize = null;
        }
        // Writing the cleaned value back means a stored 0 reaches the sub-editors and the
        // subclasses' loadFromModel as null, so a size of 0 lets loadFromModel show the group's
        // font instead.
        properties.setFontSize(fontSize);

        // Each sub-editor gets the shared properties object before its displayed values are set
        // below.
        fontEditor.setConfig(properties);
        charsetEditor.setConfig(properties);
        identityEditor.setConfig(properties);

        // The font values and the charset are passed here, matching what loadFromModel reads back.
        fontEditor.setFontSizeAndColor(properties.getColorScheme(), properties.getFontSize());
        charsetEditor.setCharset(properties.getCharset(), false);
        identityEditor.setIdentity(properties.getIdentity(), false, false);
    }

    public boolean getExpanded() {
        return this.expanded;
    }

    protected String getPortText() {
        return this.portEditText.getText().toString();
    }

    protected void setPortText(String portText) {
        this.portEditText.setText(portText);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

}
