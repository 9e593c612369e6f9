/*
 * Drives the host editor through its charset, group, identity and font pickers on a Robolectric
 * screen, and checks both what each picker reports back to the editor and what the saved host
 * stores. Each picker is opened by clicking a button nested inside an editor section. A row is
 * chosen with a predicate over the list's adapter items, and the editor's summary text is then
 * read. The first test builds a new host from every picker. The second starts from a saved host
 * with its own charset, font size and colour scheme, and checks that choosing the defaults leaves
 * those fields null or zero in storage.
 */
package com.server.auditor.ssh.client.fragments.editors.pickers;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.fragments.Screens;
import com.server.auditor.ssh.client.fragments.editors.host.EditHostFragment;
import com.server.auditor.ssh.client.fragments.editors.host.NewHostFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.navigation.MainScreen;
import com.server.auditor.ssh.client.session.Flow;
import com.valmenex.terminal.settings.ColorSchemes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The pickers the host editor opens: charset, group, identity, font and colour scheme. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickersTest {

    /**
     * Set by each test after freshProcess; the helpers below read the current content fragment
     * through it, so they only work once start has returned.
     */
    private MainScreen screen;

    /**
     * Walks the ids in order, each lookup searching inside the previous view. A button is thus
     * found inside its own editor section, and ids that repeat in several sections are told apart
     * by their parent.
     */
    private View view(int... path) {
        View view = screen.content().getView();
        for (int id : path) {
            view = view.findViewById(id);
        }
        return view;
    }

    /**
     * Reads text through the same kind of id path as view, starting at the current content
     * fragment's root view.
     */
    private String text(int... path) {
        return Screens.text(screen.content().getView(), path);
    }

    /**
     * Runs frames after the click so the fragment change the click starts has finished before the
     * next assertion reads screen.content().
     */
    private void open(int... path) {
        Screens.click(view(path));
        screen.frames();
    }

    /**
     * Clicks the first row of the picker's list whose adapter item matches. The frames call
     * afterwards lets the picker close or, for groups, open the tapped group.
     */
    private void pick(Predicate<Object> which) {
        Screens.clickGrid((ListView) view(R.id.listViewWithItems), which);
        screen.frames();
    }

    /**
     * Matches a group row by its exact title; items of any other type never match.
     */
    private static Predicate<Object> group(String title) {
        return o -> o instanceof GroupDBModel && title.equals(((GroupDBModel) o).getTitle());
    }

    /**
     * Reads the SSH properties of the first stored host, so it relies on exactly one host
     * existing, as both tests arrange.
     */
    private static SshProperties stored() {
        return AdapterRegistry.getInstance().getHostsDBAdapter().getItemsForBaseAdapter().get(0).getSshProperties();
    }

    @Test
    public void eachPickerSetsWhatTheNewHostStores() throws Exception {
        MainScreen.freshProcess();
        // Web is stored as a child of Prod, so the group picker has a level to descend into.
        long prod = AdapterRegistry.getInstance().getGroupDBAdapter().add(new GroupDBModel("Prod"));
        GroupDBModel web = new GroupDBModel("Web");
        web.setParentGroupId(prod);
        AdapterRegistry.getInstance().getGroupDBAdapter().add(web);
        AdapterRegistry.getInstance().getIdentityApiAdapter().postItem(new IdentityDBModel("deploy", "deploy", "secret", null, true));
        screen = MainScreen.start();
        screen.fab(R.string.new_host_menu_item);
        assertTrue(screen.content() instanceof NewHostFragment);
        screen.type(R.id.host_edit_text, "web.example");

        // Charset: the list of the runtime's charsets, UTF-8 current and default
        open(R.id.ssh_charset_editor_layout, R.id.charset_settings_button);
        assertTrue(screen.content() instanceof CharsetPickerFragment);
        assertEquals("UTF-8", text(R.id.currentCharsetTV));
        // The default button stays disabled while the current charset already is the default.
        assertFalse(view(R.id.buttonDefaultCharset).isEnabled());
        pick(o -> "ISO-8859-1".equals(o));
        assertEquals("ISO-8859-1", text(R.id.ssh_charset_editor_layout, R.id.charset_settings_button));

        // Group: a tap opens a group, "select this group" takes the one opened
        open(R.id.parent_group_editor_layout, R.id.group_chooser_image_button);
        assertTrue(screen.content() instanceof GroupPickerFragment);
        // The first pick opens Prod and the second opens Web inside it; the add menu item then
        // selects the group currently open, so the editor shows the full path from Prod to Web.
        pick(group("Prod"));
        pick(group("Web"));
        screen.menu(R.id.add);
        assertEquals("Prod \u276f Web", text(R.id.parent_group_editor_layout, R.id.group_text_view));

        // Identity: the saved identities
        open(R.id.ssh_identity_editor_layout, R.id.attach_identity_button);
        assertTrue(screen.content() instanceof IdentityPickerFragment);
        pick(o -> o instanceof Identity);
        assertEquals("deploy", text(R.id.ssh_identity_editor_layout, R.id.identity_text_view));

        // Font size and colour scheme, previewed
        open(R.id.ssh_font_editor_layout, R.id.font_settings_button);
        assertTrue(screen.content() instanceof FontSettingsFragment);
        // The name is read from the same list the spinner shows, so index 2 here and in
        // setSelection below refer to one scheme.
        String scheme = ColorSchemes.schemeNames.get(2);
        ((Spinner) view(R.id.choose_color_scheme_spinner)).setSelection(2);
        ((SeekBar) view(R.id.font_size_seek_bar)).setProgress(14);
        // Lets the spinner and seek bar listeners update the size label, the default button and
        // the preview before they are read.
        screen.frames();
        // Progress 14 is expected to read as size 16; the font default button turns enabled once
        // the size differs from the default.
        assertEquals("16", text(R.id.choose_font_size));
        assertTrue(view(R.id.buttonDefaultFont).isEnabled());
        // The preview's text size is in pixels: 16 times the display's scaledDensity, compared to
        // within 0.01.
        assertEquals(16f * screen.activity.getResources().getDisplayMetrics().scaledDensity,
                ((TextView) view(R.id.terminal_preview)).getTextSize(), 0.01f);
        screen.menu(R.id.save);
        // The editor's summary joins scheme name and size with a slash.
        assertEquals(scheme + "/16", text(R.id.ssh_font_editor_layout, R.id.font_settings_button));

        // This second save stores the host itself; the checks below read it back from the database
        // rather than from the editor.
        screen.menu(R.id.save);
        Host host = AdapterRegistry.getInstance().getHostsDBAdapter().getItemsForBaseAdapter().get(0);
        assertEquals("Web", host.getGroup().getTitle());
        assertEquals("ISO-8859-1", stored().getCharset());
        assertEquals(scheme, stored().getColorScheme());
        assertEquals(Integer.valueOf(16), stored().getFontSize());
        assertEquals("deploy", stored().getIdentity().getTitle());
    }

    @Test
    public void choosingTheDefaultsClearsTheHostsOwnValues() throws Exception {
        MainScreen.freshProcess();
        // The host built by Flow.sshHost is listed as box. Its charset, size and scheme are set to
        // non-default values before it is saved.
        Host box = Flow.sshHost(null);
        box.getSshProperties().setCharset("KOI8-R");
        box.getSshProperties().setFontSize(20);
        box.getSshProperties().setColorScheme(ColorSchemes.schemeNames.get(2));
        Flow.save(box);
        screen = MainScreen.start();
        screen.longPress("box");
        screen.menu(R.id.edit);
        assertTrue(screen.content() instanceof EditHostFragment);

        // The charset's "default" button reports no own charset
        open(R.id.ssh_charset_editor_layout, R.id.charset_settings_button);
        assertEquals("KOI8-R", text(R.id.currentCharsetTV));
        // The default button sets the editor back to UTF-8, while the host itself ends up with no
        // charset of its own, as the null check below confirms.
        Screens.click(view(R.id.buttonDefaultCharset));
        screen.frames();
        assertEquals("UTF-8", text(R.id.ssh_charset_editor_layout, R.id.charset_settings_button));

        // Going back to the saved size and scheme reports no own values
        open(R.id.ssh_font_editor_layout, R.id.font_settings_button);
        assertEquals("20", text(R.id.choose_font_size));
        // Both default buttons are clicked before frames runs. Afterwards the size reads 12 and
        // both buttons are disabled, since nothing differs from the defaults any more.
        Screens.click(view(R.id.buttonDefaultFont));
        Screens.click(view(R.id.buttonDefaultColor));
        screen.frames();
        assertEquals("12", text(R.id.choose_font_size));
        assertFalse(view(R.id.buttonDefaultFont).isEnabled());
        assertFalse(view(R.id.buttonDefaultColor).isEnabled());
        screen.menu(R.id.save);

        // Defaults are stored as null for charset and scheme and as 0 for font size, not as the
        // default values themselves.
        screen.menu(R.id.save);
        assertNull(stored().getCharset());
        assertNull(stored().getColorScheme());
        assertEquals(0, (int) stored().getFontSize());
    }
}
