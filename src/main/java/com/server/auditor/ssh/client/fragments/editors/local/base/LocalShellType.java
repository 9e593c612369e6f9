/*
 * Lists the local shells offered in the editor spinner, each resolving its default path from app
 * resources or the bundled bash binary. Their declaration order must match the spinner entries,
 * since positions and ordinals are used interchangeably.
 */
package com.server.auditor.ssh.client.fragments.editors.local.base;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.binary.BinaryInstaller;

enum LocalShellType {
    SH {
        @Override
        public String getPath() {
            return TermiusApplication.getTermiusAppContext().getString(R.string.path_local_sh_hint);
        }
    },

    BASH {
        @Override
        public String getPath() {
            return BinaryInstaller.getBinaryPath(TermiusApplication.getTermiusAppContext(), "bash_bin");
        }
    },

    CUSTOM {
        @Override
        public String getPath() {
            return TermiusApplication.getTermiusAppContext().getString(R.string.path_local_hint);
        }
    };

    public abstract String getPath();

    /**
     * Returns the constant at that position; an index outside 0 to 2 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static LocalShellType fromIndex(int index) {
        return values()[index];
    }
}
