/*
 * Declares callbacks for team role renames and membership updates, both carried by platform team
 * events, plus Spring lifecycle hooks used to register with an event publisher.
 */
package com.pridedor.team.indexing.listeners;

import com.atlassian.event.api.EventListener;
import com.pridedor.team.api.event.MembershipUpdateEvent;
import com.pridedor.team.api.event.TeamRoleUpdateNameEvent;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public interface TeamMembershipEventListener extends InitializingBean, DisposableBean {
    @EventListener
    void onTeamRoleUpdateNameEvent(TeamRoleUpdateNameEvent event);

    @EventListener
    void onMembershipUpdateEvent(MembershipUpdateEvent event);
}
