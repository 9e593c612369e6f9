/*
 * An editor row that shows a connection's charset on a button and opens a CharsetPickerFragment
 * when the row or the button is clicked. setConfig must be called before setCharset or any click,
 * because both read the config. setFragmentAndGroup must be called before a click, because the
 * picker is shown through its FragmentManager. A value picked in the dialog comes back through
 * setCharset as a non-default choice and is stored in the config.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.editors.pickers.BasePickerFragment;
import com.server.auditor.ssh.client.fragments.editors.pickers.CharsetPickerFragment;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;

public class CharsetEditorLayout extends LinearLayout {

    private Context context;
    private LinearLayout container;

    private FragmentManager fragmentManager;
    private ConnectionProperties config;
    private GroupDBModel groupModel;

    private Button charsetButton;

    public CharsetEditorLayout(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public CharsetEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public CharsetEditorLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView();
    }

    /**
     * Inflates into this view, so the returned container is the layout itself. Clicks on the row
     * and on the button are both handled by the same ClickHandler.
     */
    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        container = (LinearLayout) inflater.inflate(R.layout.charset_editor_item_layout, this);
        charsetButton = (Button) container.findViewById(R.id.charset_settings_button);
        final ClickHandler clickHandler = new ClickHandler();
        container.setOnClickListener(clickHandler);
        charsetButton.setOnClickListener(clickHandler);
    }

    public void setFragmentAndGroup(FragmentManager fragmentManager, final GroupDBModel groupModel) {
        this.fragmentManager = fragmentManager;
        this.groupModel = groupModel;
    }

    public <T extends ConnectionProperties> void setConfig(T config) {
        this.config = config;
    }

    /**
     * The block below sets the text and the color again in every branch, so what is finally shown
     * depends only on charsetName and isDefault.
     */
    public void setCharset(String charsetName, boolean isDefault) {
        if (!TextUtils.isEmpty(config.getCharset())) {
            charsetButton.setText(config.getCharset());
            charsetButton.setTextColor(context.getResources().getColor(android.R.color.black));
        } else {
            charsetButton.setText("UTF-8");
            charsetButton.setTextColor(context.getResources().getColor(R.color.label_like_hint_text_color));
        }

        // For example, setCharset("KOI8-R", false) shows KOI8-R in black and stores it, while
        // setCharset(null, false) shows UTF-8 in the hint color.
        if (TextUtils.isEmpty(charsetName)) {
            charsetButton.setText("UTF-8");
            charsetButton.setTextColor(context.getResources().getColor(R.color.label_like_hint_text_color));
        } else {
            charsetButton.setText(charsetName);
            if (isDefault) {
                charsetButton.setTextColor(context.getResources().getColor(R.color.label_like_hint_text_color));
            } else {
                charsetButton.setTextColor(context.getResources().getColor(android.R.color.black));
            }
        }

        // Only a non-default choice is written to the config. Showing a default leaves the
        // config's own charset untouched.
        if (!isDefault) {
            config.setCharset(charsetName);
        }
    }

    /**
     * Asks the config for the group's value through getAddressById, using the group's database id.
     * With no group or an empty result, it falls back to UTF-8.
     */
    protected String getCurrentDefaultCharset() {
        String defaultValue = null;
        if (groupModel != null) {
            defaultValue = config.getAddressById(groupModel.getIdInDatabase());
        }
        return (TextUtils.isEmpty(defaultValue) ? "UTF-8" : defaultValue);
    }

    protected void showCharsetDialog() {
        final CharsetPickerFragment fragment = new CharsetPickerFragment();
        // The picker is seeded with the config's own charset, and the item picked is applied as a
        // non-default value.
        fragment.setup(config.getCharset(), new BasePickerFragment.ItemCallback<String>() {
            @Override
            public void onItemPicked(String item) {
                setCharset(item, false);
            }
        });
        fragment.setDefaultCharset(getCurrentDefaultCharset());
        fragment.show(fragmentManager);
    }

    /**
     * Shared by the row and its button, so that both open the same picker.
     */
    private class ClickHandler implements OnClickListener {

        @Override
        public void onClick(View v) {
            showCharsetDialog();
        }
    }
}
