/*
 * Editor for the terminal font size, colour scheme and, in settings mode, the typeface, with a
 * live preview. Saved values come from setters or from default SharedPreferences and act as a
 * baseline. A pending size or scheme is kept only while it differs from that baseline, and is null
 * otherwise. The reset buttons restore the baseline and are enabled only while a change is
 * pending. Save passes the pending size, pending scheme and current FontChoice to SaveCallback,
 * where null means unchanged, and then pops the back stack. onCreateView sets things up in a fixed
 * order because each step reads fields the previous one filled in.
 */
package com.server.auditor.ssh.client.fragments.editors.pickers;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.valmenex.terminal.settings.ColorScheme;
import com.valmenex.terminal.settings.ColorSchemes;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.interfaces.TitleIconProvider;
import com.server.auditor.ssh.client.fragments.FragmentVisibilityEvent;
import com.server.auditor.ssh.client.fragments.base.BaseFragment;
import com.server.auditor.ssh.client.util.EventBusHolder;

import java.util.Arrays;
import java.util.List;

public class FontSettingsFragment extends BaseFragment implements TitleIconProvider {
    private SharedPreferences prefs;
    private TextView previewText;
    private View defaultFontButton;
    private View defaultColorButton;
    private Spinner typefaceSpinner;
    private Spinner colorSpinner;
    private SeekBar fontSizeBar;

    /**
     * Null means the size equals savedFontSize. Otherwise it holds the new size, in the range
     * 2..72 when it was set by the seek bar.
     */
    private Integer pendingFontSize;
    /**
     * Null means the scheme equals savedColorScheme. Otherwise it holds the newly chosen scheme
     * name.
     */
    private String selectedColorScheme;

    /**
     * Placeholder until loadFontSettings replaces it with the label and asset path read from
     * preferences.
     */
    private FontChoice fontChoice = new FontChoice("fonts/SourceCodePro-Medium.ttf",
            "fonts/SourceCodePro-Medium.ttf");
    /**
     * Baseline values that the reset buttons return to. When savedColorScheme is still null,
     * loadFontSettings reads both from preferences.
     */
    private String savedColorScheme;
    private Integer savedFontSize;
    private SaveCallback callback;
    /**
     * True shows the typeface spinner. Otherwise that section is hidden and the font choice comes
     * only from preferences.
     */
    private boolean inSettings;

    /**
     * Passes the mode in arguments, which onCreate reads back into inSettings.
     */
    public static FontSettingsFragment newInstance(boolean inSettings) {
        Bundle extras = new Bundle();
        extras.putBoolean("is_in_settings", inSettings);
        FontSettingsFragment fragment = new FontSettingsFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            inSettings = getArguments().getBoolean("is_in_settings", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        View view = inflater.inflate(R.layout.font_settings_dialog, container, false);

        previewText = (TextView) view.findViewById(R.id.terminal_preview);

        // The typeface spinner is only built in settings mode, so typefaceSpinner stays null
        // otherwise.
        if (!inSettings) {
            view.findViewById(R.id.typefaceLayout).setVisibility(View.GONE);
        } else {
            setupFontSpinner(view);
        }

        // The buttons must exist before loadFontSettings can hide them. The baseline it loads is
        // then needed by the colour spinner and the size bar.
        initButtons(view);
        loadFontSettings(); // load font choice & save current results as default
        setupColorSpinner(view);
        setupFontSizeBar(view);
        EventBusHolder.getEventBus().post(new FragmentVisibilityEvent(false));
        return wrapContentView(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBusHolder.getEventBus().post(new FragmentVisibilityEvent(true));
    }

    private void initButtons(View view) {
        setupDefaultColorButton(view);
        setupDefaultFontButton(view);
    }

    private void setupDefaultFontButton(View view) {
        defaultFontButton = view.findViewById(R.id.buttonDefaultFont);
        defaultFontButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Progress is size minus 2. For example, a saved size 12 moves the bar to 10, and
                // the bar listener then clears the pending size.
                fontSizeBar.setProgress(savedFontSize - 2);
            }
        });

        // Only enables the button here. Its state otherwise comes from the layout or later
        // listener updates.
        if (pendingFontSize != null && !pendingFontSize.equals(savedFontSize)) {
            defaultFontButton.setEnabled(true);
        }
    }

    private void setupDefaultColorButton(View view) {
        defaultColorButton = view.findViewById(R.id.buttonDefaultColor);
        defaultColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selecting the saved scheme makes the spinner listener clear selectedColorScheme
                // and disable this button.
                int position = ColorSchemes.schemeNames.indexOf(savedColorScheme);
                colorSpinner.setSelection(position);
            }
        });

        if (selectedColorScheme != null && !selectedColorScheme.equals(savedColorScheme)) {
            defaultColorButton.setEnabled(true);
        }
    }

    private void loadFontSettings() {
        List<String> labels = Arrays.asList(getActivity().getResources().getStringArray(R.array.FontArray));
        String typeface = prefs.getString("fontTerminal", "fonts/SourceCodePro-Medium.ttf");

        // Maps the stored asset path to its position in FontValues. FontArray holds the matching
        // label at the same position.
        int labelIndex = fontValueIndex(typeface);
        fontChoice = new FontChoice(labels.get(labelIndex), typeface);

        Typeface tf = null;
        // The preview keeps its existing typeface for the default asset path and only loads other
        // fonts from assets.
        if (!fontChoice.assetPath.equals("fonts/SourceCodePro-Medium.ttf")) {
            tf = Typeface.createFromAsset(getActivity().getAssets(), fontChoice.assetPath);
        }

        if (tf != null) {
            previewText.setTypeface(tf);
        }

        // Null means no baseline was supplied through the setters. Both are then read from
        // preferences, and the reset buttons are hidden because there is no external baseline to
        // return to.
        if (savedColorScheme == null) {
            defaultColorButton.setVisibility(View.GONE);
            defaultFontButton.setVisibility(View.GONE);

            savedColorScheme = prefs.getString("color_scheme_settings", ColorSchemes.fallbackName());
            final String currentFontSize = prefs.getString("fontSize", "12");

            // The size is stored as a string. A value that cannot be parsed, such as "abc", falls
            // back to 12.
            try {
                savedFontSize = Integer.parseInt(currentFontSize);
            } catch (NumberFormatException e) {
                savedFontSize = Integer.parseInt("12");
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.editor_menu, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.save:
                // Null size or scheme means unchanged. fontChoice is always passed, whether or not
                // the typeface changed.
                callback.onFontSaved(pendingFontSize, selectedColorScheme, fontChoice);
                getFragmentManager().popBackStack();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void setupColorSpinner(View v) {
        colorSpinner = (Spinner) v.findViewById(R.id.choose_color_scheme_spinner);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.headerspiner, ColorSchemes.schemeNames);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.simple_list_item);
        colorSpinner.setAdapter(spinnerArrayAdapter);

        // Preselects the pending scheme if one was given, otherwise the saved one.
        colorSpinner.setSelection(indexOfSelectedColor(ColorSchemes.schemeNames));

        AdapterView.OnItemSelectedListener listener;
        listener = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String scheme = ColorSchemes.schemeNames.get(position);
                ColorScheme colorScheme = ColorSchemes.findByName(scheme);
                previewText.setTextColor(colorScheme.getDefaultForegroundColor(false));
                previewText.setBackgroundColor(colorScheme.getDefaultBackgroundColor());
                selectedColorScheme = scheme;
                // Choosing the saved scheme counts as no change, so the pending value is cleared
                // and the reset button is disabled.
                if (selectedColorScheme.equals(savedColorScheme)) {
                    selectedColorScheme = null;
                    defaultColorButton.setEnabled(false);
                } else {
                    defaultColorButton.setEnabled(true);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        colorSpinner.setOnItemSelectedListener(listener);
    }

    /**
     * Returns the index of the pending scheme when it is non-empty, otherwise that of the saved
     * scheme. The result is -1 when the name is not in the list.
     */
    private int indexOfSelectedColor(List<String> labels) {
        int colorSchemeValue = labels.indexOf(savedColorScheme);
        if (!TextUtils.isEmpty(selectedColorScheme)) {
            colorSchemeValue = labels.indexOf(selectedColorScheme);
        }
        return colorSchemeValue;
    }

    private void setupFontSpinner(View view) {
        final List<String> labels = Arrays.asList(getActivity().getResources().getStringArray(R.array
                .FontArray));
        final List<String> values = Arrays.asList(getActivity().getResources().getStringArray(R.array
                .FontValues));

        typefaceSpinner = (Spinner) view.findViewById(R.id.choose_typeface_spinner);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.headerspiner,
                getActivity().getResources().getStringArray(R.array.FontArray));
        spinnerAdapter.setDropDownViewResource(R.layout.simple_list_item);
        typefaceSpinner.setAdapter(spinnerAdapter);
        // Starts on the typeface stored in preferences, using the same lookup as loadFontSettings.
        typefaceSpinner.setSelection(fontValueIndex(prefs.getString("fontTerminal", "fonts/SourceCodePro-Medium.ttf")));

        AdapterView.OnItemSelectedListener listener;
        listener = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // labels and values are parallel arrays, so one position gives both the display
                // name and the asset path.
                String font = values.get(position);
                String label = labels.get(position);
                fontChoice = new FontChoice(label, font);
                Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), font);

                if (tf != null) {
                    previewText.setTypeface(tf);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        typefaceSpinner.setOnItemSelectedListener(listener);
    }

    /**
     * Returns -1 when the asset path is not listed in FontValues.
     */
    private int fontValueIndex(String value) {
        List<String> values = Arrays.asList(getResources().getStringArray(R.array.FontValues));
        return values.indexOf(value);
    }

    private void setupFontSizeBar(View v) {
        fontSizeBar = (SeekBar) v.findViewById(R.id.font_size_seek_bar);
        final TextView fontSizeLabel = (TextView) v.findViewById(R.id.choose_font_size);
        // Progress 0..70 maps to sizes 2..72 through the fixed offset of 2.
        fontSizeBar.setMax(70);
        // A pending size outside 2..72 is ignored, and the bar shows the saved size instead.
        if (pendingFontSize != null && (pendingFontSize >= 2 && pendingFontSize <= 72)) {
            fontSizeBar.setProgress(pendingFontSize - 2);
            fontSizeLabel.setText(String.valueOf(pendingFontSize));
            previewText.setTextSize(pendingFontSize);
        } else {
            fontSizeBar.setProgress(savedFontSize - 2);
            fontSizeLabel.setText(String.valueOf(savedFontSize));
            previewText.setTextSize(savedFontSize);
        }
        SeekBar.OnSeekBarChangeListener listener;
        listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromClient) {
                // progress 0 corresponds to font size 2
                int fontSize = progress + 2;
                // Moving back to the saved size clears the pending value, so save reports the size
                // as unchanged.
                if (fontSize == savedFontSize) {
                    pendingFontSize = null;
                    defaultFontButton.setEnabled(false);
                } else {
                    pendingFontSize = fontSize;
                    defaultFontButton.setEnabled(true);
                }
                fontSizeLabel.setText(String.valueOf(fontSize));

                previewText.setTextSize(fontSize);
                previewText.invalidate();
            }
        };
        fontSizeBar.setOnSeekBarChangeListener(listener);
    }

    public void setCallback(SaveCallback callback) {
        this.callback = callback;
    }

    /**
     * These setters only take effect if they are called before onCreateView, which reads the
     * fields while building the view.
     */
    public void setSelectedColorScheme(String selectedColorScheme) {
        this.selectedColorScheme = selectedColorScheme;
    }

    public void setPendingFontSize(Integer pendingFontSize) {
        this.pendingFontSize = pendingFontSize;
    }

    @Override
    public int getTitleRes() {
        return R.string.font_settings_dialog_title;
    }

    @Override
    public int getIconRes() {
        return 0;
    }

    public void setSavedColorScheme(String savedColorScheme) {
        this.savedColorScheme = savedColorScheme;
    }

    public void setSavedFontSize(Integer savedFontSize) {
        this.savedFontSize = savedFontSize;
    }

    public interface SaveCallback {
        void onFontSaved(Integer fontSize, String colorScheme, FontChoice fontChoice);
    }

    /**
     * Display label and asset path of a typeface, kept together so the save callback gets both.
     */
    public static class FontChoice {
        public FontChoice(String label, String assetPath) {
            this.label = label;
            this.assetPath = assetPath;
        }

        public String label;
        public String assetPath;
    }
}
