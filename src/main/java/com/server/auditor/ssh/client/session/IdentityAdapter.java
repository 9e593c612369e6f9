/*
 * Lists identities in an AdapterView, each row showing an icon and a title. The identities are
 * loaded once from the identity database adapter in the constructor. A single position, set from
 * outside, is drawn in the accent colour, and every other row uses the primary text colour. The
 * initial -1 highlights no row. Rows reuse recycled views through a ViewHolder kept in the view's
 * tag.
 */
package com.server.auditor.ssh.client.session;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.models.Identity;

import java.util.List;

public class IdentityAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Snapshot taken in the constructor; no method here reloads it, so later database changes
     * appear only in a new adapter.
     */
    private List<Identity> identities;
    private int selectedPosition = -1;
    private int accentColor;
    private int textColor;

    public IdentityAdapter(Context context) {
        identities = AdapterRegistry.getInstance().getIdentityDBAdapter().getItemsForBaseAdapter();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // Both colours are resolved once here, and getView picks between them per row.
        this.accentColor = context.getResources().getColor(R.color.accent);
        this.textColor = context.getResources().getColor(R.color.primary_text);
    }

    /**
     * Does not notify the list, so the caller must refresh it before the new highlight appears.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public int getCount() {
        return identities.size();
    }

    public Identity getIdentity(int position) {
        return identities.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the identity's own id, not its position.
        return identities.get(position).getId();
    }

    @Override
    public Object getItem(int position) {
        return getIdentity(position);
    }

    private View inflateItemView(LayoutInflater inflater, ViewGroup parent) {
        // Passes false so the row is not attached to the parent; the AdapterView adds it itself.
        final View view = inflater.inflate(R.layout.identity_list_item, parent, false);
        final ViewHolder holder = new ViewHolder();
        holder.icon = (ImageView) view.findViewById(R.id.icon);
        holder.title = (TextView) view.findViewById(R.id.title);
        view.setTag(holder);
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view without a holder tag is replaced, so the cast below always finds a
        // ViewHolder.
        if (convertView == null || convertView.getTag() == null) {
            convertView = inflateItemView(inflater, parent);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        Identity identity = getIdentity(position);
        // An empty title falls back to the username, e.g. title "" with username "root" shows
        // "root"; the title must not be null.
        holder.title.setText(identity.getTitle().isEmpty() ? identity.getUsername() : identity.getTitle());
        holder.icon.setImageResource(R.drawable.ic_identity_black);
        // With selectedPosition 2, only row 2 gets the accent; SRC_IN recolours the icon's opaque
        // pixels to match the title.
        int color = selectedPosition == position ? accentColor : textColor;
        holder.icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        holder.title.setTextColor(color);
        convertView.setTag(holder);
        return convertView;
    }

    private static class ViewHolder {
        public ImageView icon;
        public TextView title;
    }


}
