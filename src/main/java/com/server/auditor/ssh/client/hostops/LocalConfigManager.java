package com.server.auditor.ssh.client.hostops;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.config.LocalConfigDBModel;
import com.server.auditor.ssh.client.models.properties.LocalProperties;

/**
 * Static helpers for local config rows. These write straight to the database adapter, not through
 * an API adapter.
 */
public class LocalConfigManager {
    /**
     * Saves local configuration to database
     * @param localConfig local configuration model
     * @return new local config id
     */
    public static Long saveLocalConfig(LocalProperties localConfig) {
        // A null config means no row, so callers store a null id.
        if (localConfig == null) return null;
        LocalConfigDBModel model = localConfig.toDbModel();
        return AdapterRegistry.getInstance()
                .getLocalConfigDBAdapter()
                .add(model);
    }

    /*
     * Updates existing local configuration in database
     * @param oldId Old local configuration id
     * @param localConfig local configuration model
     * @return Id of the updated local configuration
     */
    public static long updateLocalConfig(long oldId, LocalProperties localConfig) {
        LocalConfigDBModel oldLocalConfig = AdapterRegistry.getInstance()
                .getLocalConfigDBAdapter()
                .getItemByLocalId(oldId);
        // The stored row is changed in place and then written back under the same id, so the id
        // does not change.
        LocalConfigDBModel model = applyLocalProperties(oldLocalConfig, localConfig);

        // Snippet rules: a different snippet replaces the old one, no snippet clears it, and a
        // snippet on a config that had none is set. When the ids are equal nothing changes. The !=
        // compares a long with a boxed Long, so Java unboxes it and compares the numbers.
        if (localConfig.getSnippet() != null &&
                model.getStartupSnippetId() != null &&
                localConfig.getSnippet().getId() != model.getStartupSnippetId())
            model.setStartupSnippetId(localConfig.getSnippet().getId());
        else if (localConfig.getSnippet() == null)
            model.setStartupSnippetId(null);
        else if (model.getStartupSnippetId() == null)
            model.setStartupSnippetId(localConfig.getSnippet().getId());

        AdapterRegistry.getInstance()
                .getLocalConfigDBAdapter()
                .editByLocalId(oldId, model.toContentValues());
        return model.getId();
    }

    /*
     * Deletes existing local configuration in database
     * @param oldId Old local configuration id
     */
    public static void deleteLocalConfig(long oldId) {
        AdapterRegistry.getInstance()
                .getLocalConfigDBAdapter()
                .removeItemByLocalId(oldId);
    }

    private static LocalConfigDBModel applyLocalProperties(LocalConfigDBModel dbModel, LocalProperties localProperties) {
        dbModel.setCharset(localProperties.getCharset());
        dbModel.setColorScheme(localProperties.getColorScheme());
        dbModel.setFontSize(localProperties.getFontSize());
        dbModel.setLocalShellPath(localProperties.getWorkingDirectory());
        dbModel.setLocalShellArgc(localProperties.getArguments());
        return dbModel;
    }
}
