/*
 * Request and response body of the public-flag PUT; it holds a single Boolean that the resource
 * forwards and echoes.
 */
package com.pridedor.team.service.visibility.rest;

import javax.xml.bind.annotation.XmlAttribute;

public class VisibilityBean {

    @XmlAttribute
    private Boolean isPublic;

    private VisibilityBean() {
    }

    public VisibilityBean(Boolean isPublic) {
        this.isPublic = isPublic;
    }

    public Boolean getIsPublic() {
        return isPublic;
    }

}
