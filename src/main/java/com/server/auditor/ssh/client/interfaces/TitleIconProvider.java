/*
 * Both getters return resource ids: one for a string and one for a drawable.
 */
package com.server.auditor.ssh.client.interfaces;

/**
 * A screen that names itself in the drawer and the toolbar with a title string and an icon.
 */
public interface TitleIconProvider {
    int getTitleRes();

    int getIconRes();
}
