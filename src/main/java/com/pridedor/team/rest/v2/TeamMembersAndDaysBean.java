/*
 * Response body for the team-members endpoint: keeps the member beans as given and converts each
 * list of DaySchedule values into serializable day beans, keeping the scheme-pair keys unchanged.
 */
package com.pridedor.team.rest.v2;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pridedor.core.userschedule.api.DaySchedule;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class TeamMembersAndDaysBean {

    @XmlElement
    private List<UserWithMembershipInfoBean> teamMembers;

    @XmlElement
    private Map<String, List<DayScheduleBean>> daySchedules = Maps.newHashMap();

    /**
     * Used only when JAXB instantiates the bean, and leaves teamMembers null.
     */
    @SuppressWarnings("unused")
    private TeamMembersAndDaysBean() {
    }

    public TeamMembersAndDaysBean(List<UserWithMembershipInfoBean> teamMembers, Map<String, List<DaySchedule>> daySchedules) {
        this.teamMembers = teamMembers;
        for(Map.Entry<String, List<DaySchedule>> entry : daySchedules.entrySet()) {
            List<DayScheduleBean> dayScheduleBeans = Lists.newArrayList();
            for (DaySchedule daySchedule : entry.getValue()) {
                dayScheduleBeans.add(new DayScheduleBean(daySchedule));
            }
            this.daySchedules.put(entry.getKey(), dayScheduleBeans);
        }
    }

    public List<UserWithMembershipInfoBean> getTeamMembers() {
        return teamMembers;
    }

    private class DayScheduleBean {

        @XmlAttribute
        private String date;

        @XmlAttribute
        private String type;

        @XmlAttribute
        private long requiredSeconds;

        @XmlAttribute
        private boolean isHoliday;

        /**
         * Each day becomes a yyyy-MM-dd date, its type's string form and its required seconds,
         * with isHoliday set whenever a holiday is attached.
         */
        private DayScheduleBean(DaySchedule ds) {
            this.date = ds.getDate().toString("yyyy-MM-dd");
            this.type = ds.getType().toString();
            this.requiredSeconds = ds.getRequiredSeconds();
            this.isHoliday = (ds.getHoliday() != null);
        }

    }
}
