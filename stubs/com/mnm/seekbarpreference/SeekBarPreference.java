/*
 * Stand-in for com.mnm.seekbarpreference.SeekBarPreference, which no registry serves: a
 * preference row with a seek bar between a minimum and a maximum label and a value text below.
 * Each move stores the value as an int under the key, tells the change listener and then the
 * value listener.
 */
package com.mnm.seekbarpreference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    private int minValue = 0;
    private int maxValue = 100;
    private int value;
    private String minText = "";
    private String maxText = "";
    private String valueText = "";
    private OnValueChangeListener valueListener;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
        notifyChanged();
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        notifyChanged();
    }

    public void setMinText(String minText) {
        this.minText = minText;
        notifyChanged();
    }

    public void setMaxText(String maxText) {
        this.maxText = maxText;
        notifyChanged();
    }

    public void setValueText(String valueText) {
        this.valueText = valueText;
        notifyChanged();
    }

    public int getValue() {
        return value;
    }

    public void setOnValueChangeListener(OnValueChangeListener valueListener) {
        this.valueListener = valueListener;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        value = restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue;
        persistInt(value);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(super.onCreateView(parent));

        LinearLayout row = new LinearLayout(getContext());
        TextView minView = new TextView(getContext());
        minView.setTag("min");
        SeekBar bar = new SeekBar(getContext());
        bar.setTag("bar");
        TextView maxView = new TextView(getContext());
        maxView.setTag("max");
        row.addView(minView);
        row.addView(bar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(maxView);
        layout.addView(row);

        TextView valueView = new TextView(getContext());
        valueView.setTag("value");
        layout.addView(valueView);
        return layout;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ((TextView) view.findViewWithTag("min")).setText(minText);
        ((TextView) view.findViewWithTag("max")).setText(maxText);
        ((TextView) view.findViewWithTag("value")).setText(valueText);
        SeekBar bar = (SeekBar) view.findViewWithTag("bar");
        bar.setOnSeekBarChangeListener(null);
        bar.setMax(maxValue - minValue);
        bar.setProgress(value - minValue);
        bar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser) {
            return;
        }
        value = progress + minValue;
        persistInt(value);
        callChangeListener(value);
        if (valueListener != null) {
            valueListener.onValueChanged(value);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
