/*
 * SSH variant of the connection editor, adding a startup snippet editor to the shared port, font,
 * charset and identity editors. findViews wires the SSH-specific views, and applyConfig pushes the
 * current SshProperties into them. getProperties pulls the fields back, but only while the editor
 * is expanded, and otherwise returns null. loadFromModel shows values inherited from a group as
 * hints or merge values wherever the connection's own values are empty, and it needs properties to
 * be set first, as applyConfig ensures.
 */
package com.server.auditor.ssh.client.fragments.connection;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.github.aakira.expandablelayout.ExpandableLinearLayout;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.util.groups.GroupSshPropertiesResolver;
import com.server.auditor.ssh.client.widget.editors.CharsetEditorLayout;
import com.server.auditor.ssh.client.widget.editors.FontEditorLayout;
import com.server.auditor.ssh.client.widget.editors.IdentityEditorLayout;
import com.server.auditor.ssh.client.widget.editors.SnippetEditorLayout;

public class SshConnectionEditor extends BaseConnectionEditor<SshProperties> {

    /**
     * Assigned in findViews, which runs from the base constructor; it has no initializer, so that
     * assignment survives.
     */
    private SnippetEditorLayout snippetEditor;

    public SshConnectionEditor(Context context,
                               FragmentManager fragmentManager,
                               GroupDBModel group,
                               View view) {
        super(context, fragmentManager, group, view);
    }

    @Override
    protected void findViews(View view) {
        expandableLayout = ((ExpandableLinearLayout) view.findViewById(R.id.expandable_ssh));
        portLayout = (LinearLayout) view.findViewById(R.id.ssh_port_layout);
        portEditText = (MaterialEditText) view.findViewById(R.id.ssh_port_edit_text);
        animateLayout = (LinearLayout) view.findViewById(R.id.ssh_animate_layout);
        identityEditor = (IdentityEditorLayout) view.findViewById(R.id.ssh_identity_editor_layout);
        identityEditor.setDependencies(fragmentManager, group);
        identityEditor.restoreState(true, R.id.ssh_username_edit_text, R.id.ssh_password_edit_text);
        // Grows the expandable section when the identity editor expands, animating its height by h
        // pixels over duration. For example, a measured height of 400 and h of 120 animate from
        // 400 to 520. Collapsing is not animated here.
        identityEditor.setIdentityEditorExpanded(new IdentityEditorLayout.IdentityEditorExpandedListener() {
            @Override
            public void onExpandedChanged(boolean expanded, int h, long duration) {
                if (expanded) {
                    final ValueAnimator valueAnimator = ValueAnimator
                            .ofInt(expandableLayout.getMeasuredHeight(),
                                    expandableLayout.getMeasuredHeight() + h);
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int value = (int) animation.getAnimatedValue();
                            // The params are set again on every frame so the section is laid out
                            // at the new height.
                            ViewGroup.LayoutParams params = expandableLayout.getLayoutParams();
                            params.height = value;
                            expandableLayout.setLayoutParams(params);
                        }
                    });

                    valueAnimator.setDuration(duration);
                    valueAnimator.start();
                }
            }
        });
        identityEditor.setAnimateLayout(animateLayout);
        snippetEditor = (SnippetEditorLayout) view.findViewById(R.id.ssh_snippet_editor_layout);
        snippetEditor.setFragmentManagerAndGroup(fragmentManager, group);

        fontEditor = (FontEditorLayout) view.findViewById(R.id.ssh_font_editor_layout);
        fontEditor.setFragmentAndGroup(fragmentManager, group);

        charsetEditor = (CharsetEditorLayout) view.findViewById(R.id.ssh_charset_editor_layout);
        charsetEditor.setFragmentAndGroup(fragmentManager, group);
    }

    @Override
    public void applyConfig() {
        // Creates empty properties so the steps below and the base applyConfig never see null.
        if (properties == null) {
            properties = new SshProperties();
        }

        // A port of 0 or null leaves the text field empty, so the hint from loadFromModel shows
        // instead.
        if (properties.getRemotePort() != null && properties.getRemotePort() != 0) {
            setPortText(String.format("%s", properties.getRemotePort()));
        }
        snippetEditor.setConfig(properties);
        snippetEditor.setStartupSnippet(properties.getSnippet(), false, false);
        // Runs last, so the base sees properties that are already non-null and the snippet already
        // applied.
        super.applyConfig();
    }

    /**
     * There are four cases. With no properties and collapsed, it stays null. With no properties
     * and expanded, new properties are created. With existing properties and collapsed, they are
     * cleared to null. With existing properties and expanded, the fields are copied in.
     */
    private void updateProperties() {
        if (properties == null && !isReadyToSave()) {
            return;
        } else if (properties == null) {
            setProperties(new SshProperties());
        } else if (!isReadyToSave()) {
            properties = null;
            return;
        }
        // Empty port text stores null. Otherwise getPortValue returns that same text and it is
        // parsed, so text such as "abc" throws NumberFormatException unless validate rejected it
        // first.
        properties.setRemotePort(!TextUtils.isEmpty(getPortText())
                ? Integer.parseInt(getPortValue()) : null);
        identityEditor.saveIdentityToConfig();
    }

    /**
     * properties must be non-null here because getCharset is called on it; applyConfig ensures
     * this.
     */
    public void loadFromModel(GroupDBModel group) {
        SshProperties sshMergeProperties;

        if (group != null) {
            sshMergeProperties = GroupSshPropertiesResolver
                    .resolveSshProperties(group.getIdInDatabase());
        } else {
            sshMergeProperties = new SshProperties();
        }

        if (TextUtils.isEmpty(getPortText())) {
            // When no port is typed, the group's port becomes the hint, or 22 when the group has
            // none or there is no group.
            setPortHint(sshMergeProperties.getRemotePort() != null ? sshMergeProperties.getRemotePort() : 22);
        }

        identityEditor.setMergeIdentity(sshMergeProperties.getIdentity());

        if (TextUtils.isEmpty(properties.getCharset()))
            charsetEditor.setCharset(sshMergeProperties.getCharset(), true);

        // If either the size or the scheme is missing, both group values replace the displayed
        // font.
        if (properties.getFontSize() == null || TextUtils.isEmpty(properties.getColorScheme()))
            fontEditor.setFontSizeAndColor(sshMergeProperties.getColorScheme(), sshMergeProperties.getFontSize());

        snippetEditor.setMergeStartupSnippet(sshMergeProperties.getSnippet());
    }

    public SshProperties getProperties() {
        // Syncs the fields before returning, so the result reflects the editor and is null while
        // collapsed.
        updateProperties();
        return properties;
    }

    public void setProperties(SshProperties properties) {
        this.properties = properties;
    }

    /**
     * Saving depends only on whether the section is expanded.
     */
    public boolean isReadyToSave() {
        return getExpanded();
    }

    /**
     * Returns the typed port, or the default from the string resource when the field is empty.
     */
    private String getPortValue() {
        String port = getPortText();
        if (TextUtils.isEmpty(port)) {
            return context.getString(R.string.ssh_port_default_value);
        }
        return port;
    }

    private void setPortHint(int defaultHint) {
        // Guards against findViews not having found the port field.
        if (portEditText != null) {
            portEditText.setHint(Integer.toString(defaultHint));
        }
    }

}
