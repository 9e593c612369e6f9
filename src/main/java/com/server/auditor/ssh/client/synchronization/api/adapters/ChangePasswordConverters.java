/*
 * Maps each database model kind (group, host, identity, rule, snippet, SSH key and tag) to its
 * change-password API model, and every result carries the item's server id. Each mapper implements
 * ApiAdapterAbstract.ConverterToApi, so it can be installed with setToApiConverter. RuleConverter
 * is the only one built with a dependency: a hosts database adapter passed to its constructor. The
 * other mappers have no fields and build their result only from the model passed in.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.identity.IdentityChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.pfrule.RuleChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.snippet.SnippetChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.key.SshKeyChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.tag.TagChangePasswordModel;

public class ChangePasswordConverters {

    public static class GroupConverter implements ApiAdapterAbstract.ConverterToApi<GroupDBModel, GroupChangePasswordModel> {
        @Override
        public GroupChangePasswordModel toApiModel(GroupDBModel model) {
            // A group is sent as just its title and server id.
            return new GroupChangePasswordModel(model.getTitle(), model.getIdOnServer());
        }
    }

    public static class HostConverter implements ApiAdapterAbstract.ConverterToApi<HostDBModel, HostChangePasswordModel> {
        @Override
        public HostChangePasswordModel toApiModel(HostDBModel model) {
            // The OS type is sent as its toString value, so getOsModelType must not return null or
            // this throws a NullPointerException. The host's interaction date is passed along as
            // well.
            return new HostChangePasswordModel(model.getAddress(), model.getTitle(), model.getOsModelType().toString(),
                    model.getIcon(), model.getIdOnServer(), model.getInteractionDate());
        }
    }

    public static class IdentityConverter implements ApiAdapterAbstract.ConverterToApi<IdentityDBModel, IdentityChangePasswordModel> {
        @Override
        public IdentityChangePasswordModel toApiModel(IdentityDBModel model) {
            // An identity is sent as its username, title and password, together with its server
            // id.
            return new IdentityChangePasswordModel(model.getUsername(), model.getTitle(), model.getPassword(), model.getIdOnServer());
        }
    }

    public static class RuleConverter implements ApiAdapterAbstract.ConverterToApi<RuleDBModel, RuleChangePasswordModel> {

        private HostsDBAdapter mHostsDbAdapter;

        public RuleConverter(HostsDBAdapter hostsDbAdapter) {
            mHostsDbAdapter = hostsDbAdapter;
        }

        @Override
        public RuleChangePasswordModel toApiModel(RuleDBModel model) {
            // The whole rule model is handed to the API model's constructor, which decides which
            // fields it reads.
            return new RuleChangePasswordModel(model, model.getIdOnServer());
        }
    }

    public static class SnippetConverter implements ApiAdapterAbstract.ConverterToApi<SnippetDBModel, SnippetChangePasswordModel> {
        @Override
        public SnippetChangePasswordModel toApiModel(SnippetDBModel model) {
            // A snippet is sent as its title, its expression and its server id.
            return new SnippetChangePasswordModel(model.getTitle(), model.getExpression(), model.getIdOnServer());
        }
    }

    public static class SshKeyConverter implements ApiAdapterAbstract.ConverterToApi<SshKeyDBModel, SshKeyChangePasswordModel> {
        @Override
        public SshKeyChangePasswordModel toApiModel(SshKeyDBModel model) {
            // The whole key model goes to the API model's constructor, as with rules.
            return new SshKeyChangePasswordModel(model, model.getIdOnServer());
        }
    }

    public static class TagConverter implements ApiAdapterAbstract.ConverterToApi<TagDBModel, TagChangePasswordModel> {
        @Override
        public TagChangePasswordModel toApiModel(TagDBModel model) {
            // The server id is cast to int, so a value outside the int range wraps instead of
            // failing.
            return new TagChangePasswordModel(model, (int) model.getIdOnServer());
        }
    }
}
