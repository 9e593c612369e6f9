/*
 * Maps each supported OS to its pair of drawables and converts detected OS names into those
 * constants. The inner enum wraps one icon object per constant. OsVersion and OsType names are
 * lower-cased to find the matching constant, and a missing OS falls back to none. Three fixed
 * icons are exposed for use outside the OS list.
 */
package com.server.auditor.ssh.client.icons;

import com.server.auditor.ssh.client.R;
import com.valmenex.terminal.transport.base.types.OsType;

/**
 * The operating systems a host can be shown with, and the drawables for each. A host stores the
 * name of its {@link ConnectionIcon} constant; older versions stored an {@link OsVersion} name.
 */
public final class ConnectionIcons {

    /**
     * Each constant name must equal the lower-cased name of an OsVersion constant, because
     * toConnectionIcon finds constants by that string.
     */
    public enum ConnectionIcon {
        none(R.drawable.ic_os_none, R.drawable.ic_os_none_active),
        android(R.drawable.ic_os_android, R.drawable.ic_os_android_active),
        linux(R.drawable.ic_os_linux, R.drawable.ic_os_linux_active),
        ubuntu(R.drawable.ic_os_ubuntu, R.drawable.ic_os_ubuntu_active),
        debian(R.drawable.ic_os_debian, R.drawable.ic_os_debian_active),
        centos(R.drawable.ic_os_centos, R.drawable.ic_os_centos_active),
        redhat(R.drawable.ic_os_redhat, R.drawable.ic_os_redhat_active),
        fedora(R.drawable.ic_os_fedora, R.drawable.ic_os_fedora_active),
        suse(R.drawable.ic_os_suse, R.drawable.ic_os_suse_active),
        raspbian(R.drawable.ic_os_raspbian, R.drawable.ic_os_raspbian_active),
        osx(R.drawable.ic_os_osx, R.drawable.ic_os_osx_active),
        freebsd(R.drawable.ic_os_freebsd, R.drawable.ic_os_freebsd_active),
        openbsd(R.drawable.ic_os_openbsd, R.drawable.ic_os_openbsd_active),
        netbsd(R.drawable.ic_os_netbsd, R.drawable.ic_os_netbsd_active),
        arch(R.drawable.ic_os_arch, R.drawable.ic_os_arch_active),
        gentoo(R.drawable.ic_os_gentoo, R.drawable.ic_os_gentoo_active),
        mageia(R.drawable.ic_os_mageia, R.drawable.ic_os_mageia_active);

        /**
         * The enum shares its simple name with the outer icon class, so the field type is written
         * in full to reach the class rather than the enum.
         */
        private final com.server.auditor.ssh.client.icons.ConnectionIcon icon;

        ConnectionIcon(int iconResId, int activeIconResId) {
            icon = new com.server.auditor.ssh.client.icons.ConnectionIcon(iconResId, activeIconResId);
        }
    }

    /**
     * OS names as the terminal's detection reports them; older versions stored these.
     */
    public enum OsVersion {
        Raspbian, Centos, OSX, Ubuntu, Openbsd, Netbsd, Freebsd, Suse, Redhat, Fedora, Mageia,
        Arch, Gentoo, Debian, Linux, Android, Unknown;

        public ConnectionIcon toConnectionIcon() {
            // For example, OSX becomes "osx" and then ConnectionIcon.osx. Unknown has no
            // lower-case counterpart, so it is handled first; valueOf would throw for it.
            return this == Unknown ? ConnectionIcon.none : ConnectionIcon.valueOf(name().toLowerCase());
        }
    }

    /**
     * This is the same object held by none, so getIcon(null) and getIcon(none) return one shared
     * instance.
     */
    public static final com.server.auditor.ssh.client.icons.ConnectionIcon DEFAULT_ICON = ConnectionIcon.none.icon;
    /**
     * LOCAL and USED_HOST belong to no enum constant, so getIcon never returns them; callers use
     * the fields directly.
     */
    public static final com.server.auditor.ssh.client.icons.ConnectionIcon LOCAL =
            new com.server.auditor.ssh.client.icons.ConnectionIcon(R.drawable.ic_local_terminal, R.drawable.ic_local_terminal_active);
    public static final com.server.auditor.ssh.client.icons.ConnectionIcon USED_HOST =
            new com.server.auditor.ssh.client.icons.ConnectionIcon(R.drawable.ic_used_host, R.drawable.ic_used_host_active);

    /**
     * Only static members exist, so no instance is ever created.
     */
    private ConnectionIcons() {
    }

    /**
     * The drawables for an OS; a host without one gets the default icon.
     */
    public static com.server.auditor.ssh.client.icons.ConnectionIcon getIcon(ConnectionIcon os) {
        return os == null ? DEFAULT_ICON : os.icon;
    }

    public static ConnectionIcon fromOsType(OsType osType) {
        // OsType's name has to match an OsVersion constant exactly, for example "Ubuntu"; any
        // other name makes valueOf throw IllegalArgumentException.
        return osType == null ? ConnectionIcon.none : OsVersion.valueOf(osType.name()).toConnectionIcon();
    }
}
