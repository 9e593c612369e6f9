/*
 * Picker that lists every charset name the Java runtime reports and returns the chosen one. A
 * caller runs setup first to fill the list, set the callback and record the current charset, and
 * may change the default with setDefaultCharset. onCreateView marks the current entry as checked
 * and adds a header that shows the current and default charsets, with a button that reports the
 * default. Both the list and that button report the default charset as null instead of its name.
 */
package com.server.auditor.ssh.client.fragments.editors.pickers;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CharsetPickerFragment extends BasePickerFragment<String> {
    private String selectedCharset = null;
    /**
     * Shown in the header and used as the value reported as null. It must be changed before
     * onCreateView runs to have any effect.
     */
    private String defaultCharset = "UTF-8";

    public void setup(@NonNull String selectedCharset, ItemCallback<String> callback) {
        // availableCharsets returns a map sorted by canonical name, so the list appears in
        // alphabetical order.
        final Map<String, Charset> availableCharsets = Charset.availableCharsets();
        setCallback(callback);
        List<String> charsetsList = new ArrayList<>(availableCharsets.keySet().size());
        charsetsList.addAll(availableCharsets.keySet());
        setItems(charsetsList);
        this.selectedCharset = selectedCharset;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // An empty or null selection falls back to the default, so the match below and the header
        // always have a name to work with.
        if (TextUtils.isEmpty(selectedCharset)) {
            selectedCharset = defaultCharset;
        }

        // Linear search for the first exact, case-sensitive name match. If nothing matches, no row
        // is checked and the list keeps its normal scroll position.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).equals(selectedCharset)) {
                getListView().setSelection(i);
                getListView().setItemChecked(i, true);
                break;
            }
        }

        // The header needs a Context, so it is only added when the base class returned a view.
        if (view != null) {
            getListContainer().addView(createHeader(view.getContext()));
        }

        // Replaces the base click listener so that the default charset can be mapped to null
        // before it is reported.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Looks the name up in a fresh ArrayAdapter over the same items list, so position
                // i gives items.get(i).
                String charset = (String) createAdapter().getItem(position);
                // the default charset is reported as null
                charset = charset.equals(defaultCharset) ? null : charset;
                callback.onItemPicked(charset);
                dismiss(getFragmentManager());
            }
        });

        return view;
    }

    private View createHeader(Context context) {
        View empty = View.inflate(context, R.layout.charset_header, null);
        View button = empty.findViewById(R.id.buttonDefaultCharset);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The header button reports null, which is the same value a click on the default
                // row in the list produces.
                callback.onItemPicked(null);
                dismiss(getFragmentManager());
            }
        });

        TextView currentCharsetTV = (TextView) empty.findViewById(R.id.currentCharsetTV);
        currentCharsetTV.setText(selectedCharset);

        TextView defaultCharsetTV = (TextView) empty.findViewById(R.id.defaultCharsetTV);
        defaultCharsetTV.setText(defaultCharset);

        // Example: with selected "UTF-8" and default "UTF-8" the button is disabled. With selected
        // "ISO-8859-1" it is enabled.
        if (selectedCharset.equals(defaultCharset)) {
            button.setEnabled(false);
        } else {
            button.setEnabled(true);
        }

        return empty;
    }

    @Override
    protected BaseAdapter createAdapter() {
        return new ArrayAdapter<>(getActivity(), R.layout.simple_list_item, items);
    }

    @Override
    public int getTitleRes() {
        return R.string.select_charset;
    }

    @Override
    public int getIconRes() {
        // Zero means this picker supplies no icon.
        return 0;
    }

    public void setDefaultCharset(String defaultCharset) {
        this.defaultCharset = defaultCharset;
    }
}
