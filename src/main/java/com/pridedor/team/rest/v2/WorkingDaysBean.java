/*
 * Pairs a user with their workload and holiday schemes as one bound record, serving as both
 * response body and update request body.
 */
package com.pridedor.team.rest.v2;

import javax.xml.bind.annotation.XmlAttribute;

public class WorkingDaysBean {
    @XmlAttribute
    private String id;

    @XmlAttribute
    private UserBean user;

    @XmlAttribute
    private SchemeBean workloadScheme;

    @XmlAttribute
    private SchemeBean holidayScheme;

    /**
     * Lets the binding create the bean before filling its fields from a request body.
     */
    @SuppressWarnings("unused")
    private WorkingDaysBean() {
    }

    public WorkingDaysBean(UserBean user, SchemeBean workloadScheme, SchemeBean holidayScheme) {
        this.user = user;
        this.workloadScheme = workloadScheme;
        this.holidayScheme = holidayScheme;
        // The id mirrors the user name, so user must be non-null here.
        this.id = user.getName();
    }

    public UserBean getUser() {
        return user;
    }

    public SchemeBean getWorkloadScheme() {
        return workloadScheme;
    }

    public SchemeBean getHolidayScheme() {
        return holidayScheme;
    }
}
