/*
 * Moves three user settings between the app's default SharedPreferences and their API form: the
 * color scheme, the key sync flag and the agent forwarding flag. The Context constructor reads the
 * local values and converts the color scheme to its API name. apply does the reverse and converts
 * the scheme back to the client name. In a Parcel the scheme string comes first, followed by one
 * two-element boolean array that holds both flags.
 */
package com.server.auditor.ssh.client.synchronization.api.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.valmenex.terminal.settings.ColorSchemes;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.VariablesConverter;

public class SASettings implements Parcelable {

    public static final Parcelable.Creator<SASettings> CREATOR =
            new Creator<SASettings>() {

                @Override
                public SASettings createFromParcel(final Parcel source) {
                    return new SASettings(source);
                }

                @Override
                public SASettings[] newArray(final int size) {
                    return new SASettings[size];
                }
            };

    @Expose
    @SerializedName("color_scheme")
    private String mColorScheme;

    @Expose
    @SerializedName("synchronize_key")
    private boolean mSynchronizeKey;

    @Expose
    @SerializedName("agent_forwarding")
    private boolean mAgentForwarding;

    /**
     * If no scheme is stored, ColorSchemes.fallbackName() is converted instead. The sync flag
     * comes from SyncServiceHelper.isIdentitySynced() rather than from these preferences.
     */
    public SASettings(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        mColorScheme = VariablesConverter.deconvertToAPIColorScheme(
                preferences.getString("color_scheme_settings", ColorSchemes.fallbackName()));
        mSynchronizeKey = SyncServiceHelper.isIdentitySynced();
        mAgentForwarding = preferences.getBoolean("use_ssh_agent_forwarding", false);
    }

    /**
     * Leaves the color scheme null and both flags false.
     */
    public SASettings() {
    }

    /**
     * Index 0 of the shared array is the sync flag and index 1 is agent forwarding. The array
     * length and order must match writeToParcel.
     */
    public SASettings(final Parcel source) {
        mColorScheme = source.readString();
        final boolean[] arrayContainer = new boolean[2];
        source.readBooleanArray(arrayContainer);
        mSynchronizeKey = arrayContainer[0];
        mAgentForwarding = arrayContainer[1];
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(
            final Parcel dest,
            final int flags) {
        dest.writeString(mColorScheme);
        dest.writeBooleanArray(new boolean[]{mSynchronizeKey, mAgentForwarding});
    }

    public String getColorScheme() {
        return mColorScheme;
    }

    /**
     * The sync flag is stored under the key from R.string.settings_key_sync_identities, although
     * the Context constructor does not read that key. Editor.apply updates the in-memory
     * preferences at once and writes them to disk asynchronously.
     */
    public void apply(final Context context) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("color_scheme_settings",
                        VariablesConverter.convertToClientColorScheme(getColorScheme()))
                .putBoolean(context.getString(R.string.settings_key_sync_identities), mSynchronizeKey)
                .putBoolean("use_ssh_agent_forwarding", mAgentForwarding)
                .apply();
    }
}
