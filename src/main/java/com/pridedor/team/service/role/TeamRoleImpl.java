/*
 * A plain team role value holding an id, a name and a default flag, exposed only through getters.
 * The nested Builder fills these from a stored TeamRoleModel or from a REST TeamRoleBean, can
 * override the id, and then build creates the instance.
 */
package com.pridedor.team.service.role;

import com.pridedor.platform.api.i18n.I18nResources;
import com.pridedor.team.ao.v2.role.TeamRoleModel;
import com.pridedor.team.api.role.TeamRole;
import com.pridedor.team.rest.v2.TeamRoleBean;

import org.apache.commons.lang3.StringUtils;

public class TeamRoleImpl implements TeamRole {

    private int id;

    private String name;

    private boolean isDefault;

    public TeamRoleImpl(int id, String name, boolean isDefault) {
        this.id = id;
        this.name = name;
        this.isDefault = isDefault;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isDefault() {
        return isDefault;
    }

    public static class Builder {
        private int id;
        private String name;
        private boolean isDefault;

        public Builder(TeamRoleModel model, I18nResources i18nResources) {
            this.id = model.getId();

            // A non-blank i18n key takes precedence, so the name becomes the translated text. The
            // stored name is used only when the key is null, empty or whitespace.
            if (StringUtils.isNotBlank(model.getI18nKey())) {
                this.name = i18nResources.getText(model.getI18nKey());
            } else {
                this.name = model.getName();
            }
            this.isDefault = model.isDefault();
        }

        public Builder(TeamRoleBean bean) {
            this.id = bean.getId();
            this.name = bean.getName();
            this.isDefault = bean.getDefault();
        }

        /**
         * Overrides the id copied by either constructor. It returns this so that calls can chain
         * before build.
         */
        public Builder id(int id) {
            this.id = id;
            return this;
        }

        public TeamRole build() {
            return new TeamRoleImpl(id, name, isDefault);
        }
    }

}
