/*
 * Maps Crowd user events onto UserIndexWriteService calls, turning each Crowd user into a
 * TempoUser by name through UserRepository. Edits are split three ways: an inactive user is
 * removed from the index by key, a user with no index rows is re-added as reactivated, and any
 * other user is updated. The reactivation test queries the stored index through
 * AoUserIndexService. Registration with the event publisher happens after Spring setup and is
 * undone on destroy.
 */
package com.pridedor.team.indexing.listeners;

import com.atlassian.crowd.event.user.UserCreatedEvent;
import com.atlassian.crowd.event.user.UserDeletedEvent;
import com.atlassian.crowd.event.user.UserEditedEvent;
import com.atlassian.crowd.model.user.User;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.google.common.collect.Sets;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.api.user.UserRepository;
import com.pridedor.team.indexing.IndexQuery;
import com.pridedor.team.indexing.UserIndexWriteService;
import com.pridedor.team.indexing.ao.AoUserIndexService;

import org.springframework.stereotype.Component;

/**
 * This event listener is going to listen to the user's life cycle events for tempo team specific things.
 */
@Component
public class TempoUserEventListenerImpl implements TempoUserEventListener {

    private EventPublisher eventPublisher;
    private UserIndexWriteService userIndexWriteService;
    private AoUserIndexService aoUserIndexService;
    private UserRepository userRepository;

    public TempoUserEventListenerImpl(EventPublisher eventPublisher, UserRepository userRepository,
                                      UserIndexWriteService userIndexWriteService, AoUserIndexService aoUserIndexService) {
        this.eventPublisher = eventPublisher;
        this.userRepository = userRepository;
        this.userIndexWriteService = userIndexWriteService;
        this.aoUserIndexService = aoUserIndexService;
    }

    @Override
    @EventListener
    public void onUserCreatedEvent(UserCreatedEvent userCreatedEvent) {
        final User createdUser = userCreatedEvent.getUser();
        final TempoUser user = userRepository.getUserByName(createdUser.getName());
        userIndexWriteService.updateIndexOnUserCreated(user);
    }

    @Override
    @EventListener
    public void onUserUpdatedEvent(UserEditedEvent userEditedEvent) {
        final User jiraUser = userEditedEvent.getUser();
        // An edit event without a user, or a name that resolves to no TempoUser, ends the handler
        // with no index change.
        if (jiraUser == null) {
            return;
        }
        final TempoUser user = userRepository.getUserByName(jiraUser.getName());
        if (user == null) {
            return;
        }
        // Deactivation is tested first, so an inactive user is removed even when it already has no
        // rows; only active users reach the reactivation check.
        if (isUserDeactivated(jiraUser)) {
            userIndexWriteService.updateIndexOnUserDelete(user.getKey());
        } else if (isUserReactivated(user)) {
            userIndexWriteService.updateIndexOnUserReActivated(user);
        } else {
            userIndexWriteService.updateIndexOnUserUpdate(user);
        }
    }

    private boolean isUserDeactivated(final User jiraUser) {
        return !jiraUser.isActive();
    }

    private boolean isUserReactivated(final TempoUser user) {
        // Looks up rows for this single user key; an empty result means the user is absent from
        // the index, for example after an earlier deactivation removed it, and is taken as a
        // reactivation.
        return aoUserIndexService.getRows(IndexQuery.Builder.anIndexQuery().withUserKeys(Sets.newHashSet(user.getKey())).build()).isEmpty();

    }

    @Override
    @EventListener
    public void onUserDeletedEvent(final UserDeletedEvent userDeletedEvent) {
        final TempoUser user = userRepository.getUserByName(userDeletedEvent.getUsername());
        // A deleted name with no matching TempoUser is skipped, since removal needs the user's
        // key.
        if (user != null) {
            userIndexWriteService.updateIndexOnUserDelete(user.getKey());
        }

    }

    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        eventPublisher.register(this);
    }
}
