/*
 * Drives a RecyclerView of remote file rows that can be checked, filtered by name, and shown with
 * or without detail footers. createItemViewHolder builds each row once and wires its click,
 * long-click and check-flip listeners. bindItemView fills the row from the FileModel at a position
 * and reads the selection kept by SelectableAdapter. Search works on two lists: backupItems copies
 * the visible list into allItems, filter rebuilds the visible list from that copy, and
 * restoreItems puts the copy back, so backupItems must run before filtering. The footer flag is
 * static and follows a shared preference through a registered listener.
 */
package com.server.auditor.ssh.client.sftp.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmenex.terminal.transport.base.files.FileModel;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.holders.FileViewHolder;
import com.server.auditor.ssh.client.searchview.IconResolver;
import com.server.auditor.ssh.client.transfer.TransferManager;
import com.server.auditor.ssh.client.animation.FlipAnimation;
import com.server.auditor.ssh.client.widget.CheckableRelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FileListAdapter extends SelectableAdapter<RecyclerView.ViewHolder> {
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    private final Context context;
    /**
     * Holds the list object passed to the constructor, not a copy, so filter and restoreItems
     * clear and refill the caller's list as well.
     */
    private List<FileModel> items = new ArrayList<FileModel>();
    private static SharedPreferences preferences;
    /**
     * Static, so every adapter instance shares one flag, and the last constructor read or
     * preference change wins. It is read only at bind time, so rows already on screen keep their
     * footer state until they are bound again.
     */
    private static boolean showMoreInfo;
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    /**
     * Snapshot filled by backupItems. It is empty until then, and in that state filter empties the
     * visible list for any text.
     */
    private final List<FileModel> allItems = new ArrayList<>();

    /**
     * Milliseconds for the check flip. Each listener reads it when it builds the animation, so
     * setAnimationDuration affects the next flip, not one already running.
     */
    private long animationDuration = 300L;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemView((FileViewHolder) holder, position);
    }

    public FileListAdapter(Context context, List<FileModel> items, OnItemClickListener itemClickListener, OnItemLongClickListener itemLongClickListener) {
        super();
        this.context = context;
        this.items = items;
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        showMoreInfo = preferences.getBoolean("more_info_for_files", true);
        // Keeping the listener in a final field holds a strong reference to it. This matters
        // because SharedPreferences holds registered listeners weakly.
        this.preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // The default of true matches the one read at construction, so a removed key turns
                // footers back on.
                if (key.equals("more_info_for_files"))
                    showMoreInfo = sharedPreferences.getBoolean(key, true);

            }
        };

        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
        this.itemClickListener = itemClickListener;
        this.itemLongClickListener = itemLongClickListener;
    }

    public void setAnimationDuration(long animationDuration) {
        this.animationDuration = animationDuration;
    }

    /**
     * Re-reads the icon view and attaches the check listener with the icon's parent view as the
     * animation target. The flip therefore runs on that container rather than on either image
     * alone.
     */
    private void setupCheckable(View container, final FileViewHolder holder) {
        final CheckableRelativeLayout layout = (CheckableRelativeLayout) container;
        holder.iconImage = (ImageView) container.findViewById(R.id.icon_image);

        layout.setOnCheckedListener(createCheckListener(
                (View) holder.iconImage.getParent(),
                holder));
    }

    private CheckableRelativeLayout.OnCheckedListener createCheckListener(final View container, final FileViewHolder holder) {
        return new CheckableRelativeLayout.OnCheckedListener() {

            @Override
            public void onCheckedChanged(CheckableRelativeLayout checkable,
                                         boolean checked) {
                View checkerImage = checkable.findViewById(R.id.checkerImage);

                // Flips between the file icon and the check mark
                FlipAnimation flipAnimation = new FlipAnimation(holder.iconImage, checkerImage);
                flipAnimation.setDuration(animationDuration);

                // On uncheck, swapViews is applied before the start; on check, the animation
                // starts as constructed. Both directions use one FlipAnimation built with the same
                // argument order.
                if (!checkable.isChecked()) {
                    flipAnimation.swapViews();
                }

                container.startAnimation(flipAnimation);
            }

        };
    }

    /**
     * Inflates with the parent but without attaching, as RecyclerView attaches rows itself. The
     * three footer fields are forced visible once here, while bindItemView hides or shows their
     * shared parent instead.
     */
    public FileViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        final CheckableRelativeLayout container = (CheckableRelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.sa_sftp_item, parent, false);
        final FileViewHolder holder = new FileViewHolder(container);
        holder.headerText = (TextView) container.findViewById(R.id.header_text);
        holder.footerText = (TextView) container.findViewById(R.id.footer_text);
        holder.footer1Text = (TextView) container.findViewById(R.id.footer1_text);
        holder.footer1Text.setVisibility(View.VISIBLE);
        holder.footer2Text = (TextView) container.findViewById(R.id.footer2_text);
        holder.footer2Text.setVisibility(View.VISIBLE);
        holder.footer3Text = (TextView) container.findViewById(R.id.footer3_text);
        holder.footer3Text.setVisibility(View.VISIBLE);
        holder.iconImage = (ImageView) container.findViewById(R.id.icon_image);
        holder.checkerImage = (ImageView) container.findViewById(R.id.checkerImage);
        holder.moreButton = (ImageView) container.findViewById(R.id.button_more);

        setupCheckable(container, holder);

        // The position is read with getAdapterPosition at click time rather than captured at bind,
        // so it follows later inserts and removals. It can be RecyclerView.NO_POSITION (-1) while
        // the row is being removed.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(holder.getAdapterPosition(), container);
                }
            }
        });
        container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false when no listener is set reports the long press as unhandled.
                if (itemLongClickListener != null) {
                    return itemLongClickListener.onItemLongClick(holder.getAdapterPosition(), container);
                }

                return false;
            }
        });
        return holder;
    }

    /**
     * Sets every field it touches on each call, because holders are recycled and would otherwise
     * keep values from the last row they showed.
     */
    public void bindItemView(FileViewHolder holder, int position) {
        final FileModel item = items.get(position);

        // Directories and links share the folder icon; other files get an icon that IconResolver
        // picks from the name.
        if (!(item.isDirectory() || item.isLink())) {
            int iconId = IconResolver.getDrawableId(context, item.getName());
            holder.iconImage.setImageResource(iconId);
        } else {
            holder.iconImage.setImageResource(R.drawable.ic_folder_sftp_white);
        }

        // The "." entry becomes a refresh row and replaces the icon set just above with the sync
        // icon. The ".." entry keeps the folder icon and its literal name.
        switch (item.getName()) {
            case "..":
                holder.headerText.setText(item.getName());
                break;
            case ".":
                holder.iconImage.setImageResource(android.R.drawable.ic_popup_sync);
                holder.headerText.setText(R.string.refresh);
                break;
            default:
                holder.headerText.setText(item.getName());
        }
        // Middle ellipsis keeps both the start and the end of long names visible.
        holder.headerText.setEllipsize(TextUtils.TruncateAt.MIDDLE);

        // Parts 0 to 3 of the model fill the four footer texts in order. When the flag is off,
        // their common parent is hidden as a whole.
        if (showMoreInfo) {
            ((View) holder.footerText.getParent()).setVisibility(View.VISIBLE);
            holder.footerText.setText(item.getPart(0));
            holder.footer1Text.setText(item.getPart(1));
            // Part 2 is parsed as a number, and anything unparsable leaves size at 0. A size of 0
            // leaves the text blank, so "4096" goes through TransferManager.formatSize while "" or
            // "-" shows nothing.
            long size = 0;
            try {
                size = Long.parseLong(item.getPart(2));
            } catch (Exception e) {
            }

            if (size != 0)
                holder.footer2Text.setText(TransferManager.formatSize(size, true));
            else
                holder.footer2Text.setText("");

            holder.footer3Text.setText(item.getPart(3));
        } else
            ((View) holder.footerText.getParent()).setVisibility(View.GONE);

        // Visibility is set directly after setChecked, so a recycled row shows the right image at
        // once, whatever flip was started on it before.
        boolean active = isSelected(position);
        ((CheckableRelativeLayout) holder.itemView).setChecked(active, true);
        if (active) {
            holder.iconImage.setVisibility(View.GONE);
            holder.checkerImage.setVisibility(View.VISIBLE);
        } else {
            holder.iconImage.setVisibility(View.VISIBLE);
            holder.checkerImage.setVisibility(View.GONE);
        }
    }

    // Drops selections that point past the end of the current list
    public void removeStaleSelections() {
        if (getSelectedCount() > 0) {
            // getSelectedPositions returns a fresh list, so toggleSelection inside the loop does
            // not change what is being iterated. For example, with 3 items and selections {1, 4,
            // 7}, positions 4 and 7 are toggled off and 1 stays.
            for (Integer i : getSelectedPositions()) {
                // Positions equal to or above size are out of range and are dropped.
                if (i >= items.size()) {
                    toggleSelection(i);
                }
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position, CheckableRelativeLayout container);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(int position, CheckableRelativeLayout container);
    }

    @Override
    public long getItemId(int position) {
        // IDs are positions, so an item's ID changes whenever the list is filtered or reordered.
        return position;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Matches with a case-insensitive substring test in the default locale against allItems. An
     * empty string matches every backed-up item, and "log" keeps both "Syslog.txt" and "logs".
     * notifyDataSetChanged then redraws every row.
     */
    public void filter(String text) {
        text = text.toLowerCase(Locale.getDefault());
        items.clear();
        List<FileModel> filteredList = new ArrayList<>();

        for (FileModel item : allItems) {
            if (item.getName().toLowerCase(Locale.getDefault()).contains(text)) {
                filteredList.add(item);
            }
        }

        items.addAll(filteredList);
        notifyDataSetChanged();
    }

    /**
     * Copies the current visible list. The search field calls this on gaining focus, before any
     * text is filtered.
     */
    public void backupItems() {
        allItems.clear();
        allItems.addAll(items);
    }

    /**
     * Puts the backup back and redraws. The backup itself is kept, so a later filter still works
     * from it.
     */
    public void restoreItems() {
        items.clear();
        items.addAll(allItems);
        notifyDataSetChanged();
    }

    public FileModel getItem(int position) {
        return items.get(position);
    }
}
