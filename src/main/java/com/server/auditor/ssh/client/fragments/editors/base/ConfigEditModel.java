/*
 * Plain mutable holder whose public fields are written and read directly by editors and their
 * widgets.
 */
package com.server.auditor.ssh.client.fragments.editors.base;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.models.properties.LocalProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Form state an editor keeps while it is open; idInDatabase stays -1 until the edited row exists.
 */
public class ConfigEditModel {
    public long idInDatabase = -1L;
    public String title;
    public GroupDBModel group;
    public LocalProperties localProperties;
    /**
     * Starts as an empty list rather than null.
     */
    public List<TagDBModel> tags = new ArrayList<>();
    public String notes;
}
