/*
 * Telnet variant of the connection editor, with the base's port, font, charset and identity
 * editors and no snippet editor. applyConfig copies the current TelnetProperties into the views
 * and then defers to the base. getProperties runs updateProperties, which writes the port and
 * identity back only while the editor is expanded and clears properties to null when it is not.
 * loadFromModel resolves the parent group's Telnet settings for display, with 23 as the fallback
 * port hint.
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
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.util.groups.GroupTelnetPropertiesResolver;
import com.server.auditor.ssh.client.widget.editors.CharsetEditorLayout;
import com.server.auditor.ssh.client.widget.editors.FontEditorLayout;
import com.server.auditor.ssh.client.widget.editors.IdentityEditorLayout;

public class TelnetConnectionEditor extends BaseConnectionEditor<TelnetProperties> {

    public TelnetConnectionEditor(Context context,
                                  FragmentManager fragmentManager,
                                  GroupDBModel group,
                                  View view) {
        super(context, fragmentManager, group, view);
    }

    @Override
    protected void findViews(View view) {
        expandableLayout = ((ExpandableLinearLayout) view.findViewById(R.id.expandable_telnet));
        portLayout = (LinearLayout) view.findViewById(R.id.telnet_port_layout);
        portEditText = (MaterialEditText) view.findViewById(R.id.telnet_port_edit_text);
        animateLayout = (LinearLayout) view.findViewById(R.id.telnet_animate_layout);
        identityEditor = (IdentityEditorLayout) view.findViewById(R.id.telnet_identity_editor_layout);
        identityEditor.setDependencies(fragmentManager, group);
        identityEditor.restoreState(true, R.id.telnet_username_edit_text, R.id.telnet_password_edit_text);
        // Only expansion is handled. The section's height animates from its measured height to
        // that height plus h, so 300 and h of 80 end at 380.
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
                            ViewGroup.LayoutParams params = expandableLayout.getLayoutParams();
                            // Each animation frame reassigns the layout params so the new height
                            // is applied.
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
        fontEditor = (FontEditorLayout) view.findViewById(R.id.telnet_font_editor_layout);
        fontEditor.setFragmentAndGroup(fragmentManager, group);

        charsetEditor = (CharsetEditorLayout) view.findViewById(R.id.telnet_charset_editor_layout);
        charsetEditor.setFragmentAndGroup(fragmentManager, group);
    }

    @Override
    public void applyConfig() {
        // Ensures non-null properties for the port check below and for the base applyConfig.
        if (properties == null) {
            properties = new TelnetProperties();
        }

        // Null or 0 leaves the field empty so the group hint stays visible.
        if (properties.getRemotePort() != null && properties.getRemotePort() != 0) {
            setPortText(String.format("%s", properties.getRemotePort()));
        }
        super.applyConfig();
    }

    /**
     * When collapsed, properties end up null whatever they held. When expanded, they are created
     * if missing and then receive the port and identity.
     */
    private void updateProperties() {
        if (properties == null && !isReadyToSave()) {
            return;
        } else if (properties == null) {
            setProperties(new TelnetProperties());
        } else if (!isReadyToSave()) {
            properties = null;
            return;
        }
        // An empty field stores null. Non-empty text is parsed as is and throws
        // NumberFormatException if it is not numeric, which validate is meant to catch beforehand.
        properties.setRemotePort(!TextUtils.isEmpty(getPortText())
                ? Integer.parseInt(getPortValue()) : null);
        identityEditor.saveIdentityToConfig();
    }

    /**
     * Group values only fill hints and merge fields. properties must be non-null before this call,
     * or getCharset throws.
     */
    public void loadFromModel(GroupDBModel group) {
        TelnetProperties telnetMergeProperties;

        if (group != null) {
            telnetMergeProperties = GroupTelnetPropertiesResolver
                    .resolveTelnetProperties(group.getIdInDatabase());
        } else {
            telnetMergeProperties = new TelnetProperties();
        }

        if (TextUtils.isEmpty(getPortText())) {
            // The hint falls back to 23 when there is no group or the group has no port.
            setPortHint(telnetMergeProperties.getRemotePort() != null ? telnetMergeProperties.getRemotePort() : 23);
        }

        identityEditor.setMergeIdentity(telnetMergeProperties.getIdentity());

        if (TextUtils.isEmpty(properties.getCharset()))
            charsetEditor.setCharset(telnetMergeProperties.getCharset(), true);

        // Both font values come from the group when either own value is missing.
        if (properties.getFontSize() == null || TextUtils.isEmpty(properties.getColorScheme()))
            fontEditor.setFontSizeAndColor(telnetMergeProperties.getColorScheme(), telnetMergeProperties.getFontSize());

    }

    public TelnetProperties getProperties() {
        // The returned object is the same field that updateProperties may have just cleared or
        // created.
        updateProperties();
        return properties;
    }

    public void setProperties(TelnetProperties properties) {
        this.properties = properties;
    }

    /**
     * Saving is allowed only while the section is expanded.
     */
    private boolean isReadyToSave() {
        return getExpanded();
    }

    /**
     * Falls back to the Telnet default port string when nothing is typed.
     */
    private String getPortValue() {
        String port = getPortText();
        if (TextUtils.isEmpty(port)) {
            return context.getString(R.string.telnet_port_default_value);
        }
        return port;
    }

    private void setPortHint(int defaultHint) {
        // Skips the hint when the port field was not found.
        if (portEditText != null) {
            portEditText.setHint(Integer.toString(defaultHint));
        }
    }

}
