/*
 * Walks groups through their life on the hosts list. An empty title is refused, Prod is created,
 * and Web is created inside it with SSH settings and a picked charset. A host is then added inside
 * Web, Web is renamed, and Prod is deleted after a cancelled and then a confirmed prompt. Each
 * step checks both the visible rows and the group table read through groups(), so indexes into
 * that table follow creation order.
 */
package com.server.auditor.ssh.client.fragments.group;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.Screens;
import com.server.auditor.ssh.client.navigation.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Groups created (nested too), edited and deleted with what they hold, from the hosts list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupEditorTest {

    /**
     * Only groups not marked deleted; index 0 is Prod and index 1 is Web because they were created
     * in that order.
     */
    private static List<GroupDBModel> groups() {
        return AdapterRegistry.getInstance().getGroupDBAdapter().getItemListWhichNotDeleted();
    }

    @Test
    public void groupsAreCreatedNestedEditedAndDeletedWithWhatTheyHold() {
        MainScreen.freshProcess();
        MainScreen screen = MainScreen.start();
        screen.fab(R.string.new_group_menu_item);
        // Saving with an empty title keeps the create screen open and sets the required-field
        // error on the title field.
        screen.menu(R.id.save);
        assertTrue(screen.content() instanceof CreateGroupFragment);
        assertEquals(screen.activity.getString(R.string.required_field), screen.field(R.id.title_edit_text).getError().toString());
        screen.type(R.id.title_edit_text, "Prod");
        screen.menu(R.id.save);
        assertEquals(Arrays.asList("Prod"), screen.rows());

        // A group made inside Prod is nested there and keeps its SSH settings.
        screen.tap("Prod");
        screen.fab(R.string.new_group_menu_item);
        screen.type(R.id.title_edit_text, "Web");
        ((CompoundButton) screen.content().getView().findViewById(R.id.ssh_switch)).setChecked(true);
        screen.type(R.id.ssh_port_edit_text, "2200");
        // A charset picked on its own screen is kept when the editor comes back.
        Screens.click(screen.content().getView().findViewById(R.id.ssh_charset_editor_layout).findViewById(R.id.charset_settings_button));
        screen.frames();
        // The charset picker returns to the unsaved group editor, and the picked value must
        // survive into the stored config.
        Screens.clickGrid((ListView) screen.content().getView().findViewById(R.id.listViewWithItems), o -> "ISO-8859-1".equals(o));
        screen.frames();
        screen.menu(R.id.save);
        assertEquals(Arrays.asList("Web"), screen.rows());
        GroupDBModel prod = groups().get(0);
        GroupDBModel web = groups().get(1);
        // Web's parent is Prod's local id, boxed as a Long to match getParentGroupId.
        assertEquals(Long.valueOf(prod.getIdInDatabase()), web.getParentGroupId());
        assertNotNull(web.getSshConfigId());
        assertEquals("ISO-8859-1", web.getSshConfig().getCharset());

        screen.tap("Web");
        screen.fab(R.string.new_host_menu_item);
        screen.type(R.id.host_edit_text, "h.example");
        screen.menu(R.id.save);
        // Back leaves Web for Prod, where Web is listed and can be long-pressed.
        screen.activity.onBackPressed();
        screen.frames();

        screen.longPress("Web");
        screen.menu(R.id.edit);
        assertTrue(screen.content() instanceof EditGroupFragment);
        assertEquals("Web", screen.field(R.id.title_edit_text).getText().toString());
        assertEquals("2200", screen.field(R.id.ssh_port_edit_text).getText().toString());
        screen.type(R.id.title_edit_text, "Www");
        screen.menu(R.id.save);
        // Inside Prod the renamed group comes first, then the host nested in it.
        assertEquals(Arrays.asList("Www", "h.example"), screen.rows());
        assertEquals("Www", groups().get(1).getTitle());
        // The rename keeps the same local id, so editing updates the existing group instead of
        // adding a new one.
        assertEquals(web.getIdInDatabase(), groups().get(1).getIdInDatabase());

        // Deleting Prod asks first, then takes its subgroup and the host with it.
        screen.activity.onBackPressed();
        screen.frames();
        screen.longPress("Prod");
        screen.menu(R.id.delete);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling the confirmation leaves both groups in place.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        screen.frames();
        assertEquals(2, groups().size());
        screen.longPress("Prod");
        screen.menu(R.id.delete);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(screen.rows().isEmpty());
        assertTrue(groups().isEmpty());
        assertTrue(AdapterRegistry.getInstance().getHostsDBAdapter().getItemsForBaseAdapter().isEmpty());
    }
}
