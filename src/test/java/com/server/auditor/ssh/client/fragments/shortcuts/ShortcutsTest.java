/*
 * Drives ManageShortcutsActivity directly, without the main screen, and checks the stored trains
 * after each action. stored reads them from the shortcuts train adapter in their stored order. The
 * drag is simulated by calling the adapter's canMove and then the fragment's OrderSaver, the two
 * calls ItemTouchHelper would make. Every click is followed by idling the main looper, so posted
 * work, database writes included, finishes before the store is read.
 */
package com.server.auditor.ssh.client.fragments.shortcuts;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;

import com.server.auditor.ssh.client.ManageShortcutsActivity;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.UiSupport;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.ShortcutsTrainDBModel;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.DefaultShortcuts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * ManageShortcutsActivity's ShortcutsFragment restores the default trains, adds one made of four keys in
 * CreateShortcutDialogFragment (it goes first), moves it by drag, deletes two trains and brings both back with the
 * snackbar's undo; the stored trains follow each step in their order.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest {

    @Test
    public void trainsAreAddedMovedDeletedAndRestored() throws Exception {
        // Clears singletons left by earlier tests so this activity starts from a fresh store.
        UiSupport.resetSingletons();
        ManageShortcutsActivity activity = Robolectric.buildActivity(ManageShortcutsActivity.class).setup().get();
        ShortcutsFragment list = (ShortcutsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.restore_default));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> defaults = new ArrayList<>(Arrays.asList(DefaultShortcuts.BASIC_SHORTCUTS));
        defaults.addAll(Arrays.asList(DefaultShortcuts.COMMON_SHORTCUTS));
        // The first stored train is the first four keys of the basic default list followed by the
        // common one.
        assertEquals(defaults.subList(0, 4), stored().get(0));
        // The number of default trains, the baseline for the add below.
        int count = stored().size();

        // A new train of the first four keys offered; it sorts before the others
        list.getFab().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CreateShortcutDialogFragment editor = (CreateShortcutDialogFragment)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        GridView keys = (GridView) editor.getView().findViewById(R.id.grid_view_keys);
        List<String> picked = new ArrayList<>();
        // Clicks the first four key views in order, and picked records their labels to compare
        // with the saved train.
        for (int i = 0; i < 4; i++) {
            keys.getAdapter().getView(i, null, keys).performClick();
            picked.add((String) keys.getAdapter().getItem(i));
        }
        editor.getView().findViewById(R.id.save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count + 1, stored().size());
        assertEquals(picked, stored().get(0));

        // Dragged from the top to the third row, as ItemTouchHelper reports the move and the drop
        RecyclerView recycler = (RecyclerView) list.getView().findViewById(R.id.shortcuts_recycler);
        ((ShortcutGroupAdapter) recycler.getAdapter()).canMove(0, 2);
        // canMove(0, 2) moves the item in the adapter, and onGroupMoved(2) persists the new order,
        // so the picked train becomes the third one stored.
        list.new OrderSaver().onGroupMoved(2);
        List<List<String>> moved = stored();
        assertEquals(picked, moved.get(2));

        // Two deletions, then undo restores both where they were
        for (int row : new int[]{0, 1}) {
            // Measured and laid out on each pass so view holders exist for the row positions after
            // the previous deletion.
            recycler.measure(0, 0);
            recycler.layout(0, 0, 1000, 2000);
            recycler.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.delete_group).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(moved.size() - 2, stored().size());
        // For example, with moved as m0, m1, m2, m3: deleting row 0 leaves m1, m2, m3, and
        // deleting row 1 then removes m2, so m3 ends up second.
        assertEquals(moved.get(3), stored().get(1));
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // One undo brings back both trains at their old positions, so the store equals moved
        // again.
        assertEquals(moved, stored());
    }

    /**
     * Reads every stored train from the adapter, called with a null argument, and turns each
     * shortcuts array into a list so that trains compare by content.
     */
    private static List<List<String>> stored() {
        List<List<String>> trains = new ArrayList<>();
        for (ShortcutsTrainDBModel model : AdapterRegistry.getInstance().getShortcutsTrainDBAdapter().getItemList(null)) {
            trains.add(Arrays.asList(model.getShortcuts()));
        }
        return trains;
    }
}
