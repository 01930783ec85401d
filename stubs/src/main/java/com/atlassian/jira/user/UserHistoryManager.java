// Stand-in for the host's user history (Jira is not available here): per user and type, the
// entities most recently added first, each once, in memory.
package com.atlassian.jira.user;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserHistoryManager {
    private final Map<String, LinkedList<UserHistoryItem>> history = new ConcurrentHashMap<>();

    public void addItemToHistory(UserHistoryItem.Type type, ApplicationUser user, String entityId) {
        if (user != null) {
            LinkedList<UserHistoryItem> items = history.computeIfAbsent(user.getKey(), k -> new LinkedList<>());
            synchronized (items) {
                UserHistoryItem item = new UserHistoryItem(type, entityId);
                // The list is never trimmed, so a user's history grows with every distinct entity
                // added, where the host keeps only a limited number of recent items.
                items.remove(item);
                items.addFirst(item);
            }
        }
    }

    public void addUserToHistory(UserHistoryItem.Type type, ApplicationUser user, ApplicationUser entity) {
        addItemToHistory(type, user, entity.getKey());
    }

    public List<UserHistoryItem> getHistory(UserHistoryItem.Type type, ApplicationUser user) {
        List<UserHistoryItem> result = new ArrayList<>();
        LinkedList<UserHistoryItem> items = user == null ? null : history.get(user.getKey());
        if (items != null) {
            synchronized (items) {
                items.stream().filter(item -> item.getType().equals(type)).forEach(result::add);
            }
        }
        return result;
    }
}
