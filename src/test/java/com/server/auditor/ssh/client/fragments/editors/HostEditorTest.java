/*
 * Exercises host editing through MainScreen. Each test starts from a fresh process, with a group
 * Prod stored directly in the database before the screen starts, so the list shows it. Actions go
 * through the screen's taps, floating button, menus and typing. Results are checked both in the
 * rows the list shows and in the hosts read from the hosts adapter. Hosts are looked up by title,
 * and tags are compared by their titles, both in the editor's chips and on the stored connection.
 */
package com.server.auditor.ssh.client.fragments.editors;

import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.fragments.editors.host.EditHostFragment;
import com.server.auditor.ssh.client.fragments.editors.host.NewHostFragment;
import com.server.auditor.ssh.client.fragments.editors.host.ReplicateHostFragment;
import com.server.auditor.ssh.client.fragments.editors.local.ChangeAndConnectLocalFragment;
import com.server.auditor.ssh.client.fragments.editors.local.EditLocalFragment;
import com.server.auditor.ssh.client.fragments.editors.local.NewLocalFragment;
import com.server.auditor.ssh.client.fragments.groups.BaseListFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.navigation.MainScreen;
import com.server.auditor.ssh.client.widget.TagChipsCompletionView;
import com.server.auditor.ssh.client.widget.editors.TagsEditorLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Hosts (SSH, Telnet, local) created, edited, duplicated and deleted from the hosts list, with group and tags. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostEditorTest {

    private MainScreen screen;
    private long prod;

    @Before
    public void start() {
        MainScreen.freshProcess();
        // Stored before start so the first list already holds it; prod is the group's id, compared
        // with the saved hosts' groups.
        prod = AdapterRegistry.getInstance().getGroupDBAdapter().add(new GroupDBModel("Prod"));
        screen = MainScreen.start();
    }

    private List<Host> stored() {
        return AdapterRegistry.getInstance().getHostsDBAdapter().getItemsForBaseAdapter();
    }

    /**
     * Linear search by title; a missing alias fails the test rather than returning null.
     */
    private Host stored(String alias) {
        for (Host host : stored()) {
            if (alias.equals(host.getTitle())) {
                return host;
            }
        }
        throw new AssertionError("no host " + alias);
    }

    private static List<String> titles(List<TagDBModel> tags) {
        List<String> titles = new ArrayList<>();
        for (TagDBModel tag : tags) {
            titles.add(tag.getTitle());
        }
        return titles;
    }

    private List<String> chips() {
        List<String> titles = new ArrayList<>();
        // Reads the chips of the editor currently shown; every object there is taken to be a
        // TagDBModel.
        for (Object tag : ((TagChipsCompletionView) screen.content().getView()
                .findViewById(R.id.tags_chips_multi_auto_complete)).getObjects()) {
            titles.add(((TagDBModel) tag).getTitle());
        }
        return titles;
    }

    /** Opens the tags dialog, types a new tag and confirms. */
    private void addTag(String title) {
        // Once frames have run, the dialog is found as a DialogFragment by its tag, and its
        // positive button adds the typed tag as a chip.
        screen.content().getView().findViewById(R.id.tag_chooser_image_button).performClick();
        screen.frames();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) screen.activity.getSupportFragmentManager()
                .findFragmentByTag("tags_selection_dialog")).getDialog();
        ((EditText) dialog.findViewById(R.id.tag_edit_text)).setText(title);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.frames();
    }

    @Test
    public void aHostMadeInAGroupWithATagIsEditedDuplicatedAndDeleted() {
        // Opening Prod first makes the new host part of that group, and the list shown after
        // saving is the group's content, web alone.
        screen.tap("Prod");
        screen.fab(R.string.new_host_menu_item);
        assertTrue(screen.content() instanceof NewHostFragment);
        screen.type(R.id.alias_edit_text, "web");
        screen.type(R.id.host_edit_text, "web.example");
        screen.type(R.id.ssh_username_edit_text, "deploy");
        screen.type(R.id.ssh_password_edit_text, "s3cret");
        addTag("blue");
        assertEquals(Arrays.asList("blue"), chips());
        screen.menu(R.id.save);
        assertTrue(screen.content() instanceof BaseListFragment);
        assertEquals(Arrays.asList("web"), screen.rows());
        Host web = stored("web");
        assertEquals("web.example", web.getAddress());
        assertEquals(ConnectionType.ssh, web.getItem());
        assertEquals(prod, web.getGroup().getIdInDatabase());
        assertEquals(Arrays.asList("blue"), titles(TagsEditorLayout.getTagsForConnection(web)));

        // Editing keeps the same local id and group, so it updates the host instead of adding one.
        screen.longPress("web");
        screen.menu(R.id.edit);
        assertTrue(screen.content() instanceof EditHostFragment);
        assertEquals("web.example", screen.field(R.id.host_edit_text).getText().toString());
        assertEquals(Arrays.asList("blue"), chips());
        screen.type(R.id.alias_edit_text, "www");
        screen.menu(R.id.save);
        assertEquals(Arrays.asList("www"), screen.rows());
        assertEquals(1, stored().size());
        assertEquals(web.getLocalId(), stored("www").getLocalId());
        assertEquals(prod, stored("www").getGroup().getIdInDatabase());

        screen.longPress("www");
        // Replicate opens its own editor and saves a second host with the same address, group and
        // tag.
        screen.menu(R.id.replicate);
        assertTrue(screen.content() instanceof ReplicateHostFragment);
        screen.type(R.id.alias_edit_text, "www2");
        screen.menu(R.id.save);
        assertEquals(Arrays.asList("www", "www2"), screen.rows());
        Host copy = stored("www2");
        assertEquals("web.example", copy.getAddress());
        assertEquals(prod, copy.getGroup().getIdInDatabase());
        assertEquals(Arrays.asList("blue"), titles(TagsEditorLayout.getTagsForConnection(copy)));

        screen.longPress("www");
        screen.menu(R.id.delete);
        assertEquals(Arrays.asList("www2"), screen.rows());
        assertEquals(1, stored().size());
        // The copy has its own login, not the deleted original's.
        assertEquals("deploy", stored("www2").getSshProperties().getIdentityUsername());
        assertEquals("s3cret", stored("www2").getSshProperties().getIdentityPassword());
    }

    @Test
    public void anEmptyOrInvalidAddressIsRefusedAndATelnetHostKeepsOnlyTelnet() {
        screen.fab(R.string.new_host_menu_item);
        // Saving with no address keeps the new-host editor open, with the required-field error on
        // the address.
        screen.menu(R.id.save);
        assertTrue(screen.content() instanceof NewHostFragment);
        assertEquals(screen.activity.getString(R.string.required_field), screen.field(R.id.host_edit_text).getError().toString());
        // An address containing spaces is refused as well, with nothing stored.
        screen.type(R.id.host_edit_text, "not a host");
        screen.menu(R.id.save);
        assertTrue(screen.content() instanceof NewHostFragment);
        assertTrue(stored().isEmpty());
        // A port too long for an int is refused at its field
        screen.type(R.id.host_edit_text, "h.example");
        // Eleven digits exceed 2147483647, the int maximum, so save stays on the editor with the
        // port error and stores nothing.
        screen.type(R.id.ssh_port_edit_text, "99999999999");
        screen.menu(R.id.save);
        assertTrue(screen.content() instanceof NewHostFragment);
        assertEquals(screen.activity.getString(R.string.error_incorrect_port), screen.field(R.id.ssh_port_edit_text).getError().toString());
        assertTrue(stored().isEmpty());
        // The port is cleared so the telnet save below does not stop on it.
        screen.type(R.id.ssh_port_edit_text, "");

        // With SSH switched off and Telnet on, the stored host is of telnet type with port 2323;
        // made at the top level, it has no group.
        screen.type(R.id.host_edit_text, "tn.example");
        ((CompoundButton) screen.content().getView().findViewById(R.id.ssh_switch)).setChecked(false);
        ((CompoundButton) screen.content().getView().findViewById(R.id.telnet_switch)).setChecked(true);
        screen.type(R.id.telnet_port_edit_text, "2323");
        screen.menu(R.id.save);
        Host telnet = stored().get(0);
        assertEquals(ConnectionType.telnet, telnet.getItem());
        assertEquals(Integer.valueOf(2323), telnet.getTelnetProperties().getRemotePort());
        assertNull(telnet.getGroup());
    }

    @Test
    public void aLocalTerminalNeedsAPathForACustomShellAndIsEditedAndDuplicated() {
        screen.fab(R.string.new_local_menu_item);
        assertTrue(screen.content() instanceof NewLocalFragment);
        ((Spinner) screen.content().getView().findViewById(R.id.localTerminalSpinner)).setSelection(2);
        screen.frames();
        screen.menu(R.id.save);
        assertTrue(screen.content() instanceof NewLocalFragment);
        assertTrue(stored().isEmpty());

        screen.type(R.id.alias_edit_text, "shell");
        // The path is stored as the local properties' working directory.
        screen.type(R.id.path_local_edit_text, "/bin/sh");
        screen.menu(R.id.save);
        Host local = stored("shell");
        assertEquals(ConnectionType.local, local.getItem());
        assertEquals("/bin/sh", local.getLocalProperties().getWorkingDirectory());

        screen.longPress("shell");
        screen.menu(R.id.edit);
        assertTrue(screen.content() instanceof EditLocalFragment);
        assertEquals("/bin/sh", screen.field(R.id.path_local_edit_text).getText().toString());
        screen.type(R.id.alias_edit_text, "sh");
        screen.menu(R.id.save);
        // At the top level the list shows the Prod group row beside the local host, and the edit
        // kept its local id.
        assertEquals(Arrays.asList("Prod", "sh"), screen.rows());
        assertEquals(local.getLocalId(), stored("sh").getLocalId());

        screen.longPress("sh");
        screen.menu(R.id.replicate);
        // Replicating a local host opens ChangeAndConnectLocalFragment, and the copy keeps the
        // path.
        assertTrue(screen.content() instanceof ChangeAndConnectLocalFragment);
        screen.type(R.id.alias_edit_text, "sh2");
        screen.menu(R.id.save);
        assertEquals(Arrays.asList("Prod", "sh", "sh2"), screen.rows());
        assertEquals("/bin/sh", stored("sh2").getLocalProperties().getWorkingDirectory());
    }
}
