/*
 * Counts active logins per user id in one static map shared by every instance. addUser adds one
 * and removeUser subtracts one for a valid id, and countUsersLoggedInList counts ids whose count
 * is above zero. Each read-then-write runs under synchronized(users), because the synchronized
 * wrapper only locks single map calls.
 */
package com.company.product.services.security.user.core;

import com.company.product.utils.ValidationUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class LoggedUserStore {

    /**
     * Entries are never removed, so an id can stay in the map with a count of zero.
     */
    private static final Map<Long, Integer> users = Collections.synchronizedMap(new HashMap<>());

    public long countUsersLoggedInList(List<Long> userIds) {
        synchronized (users) {
            // Each list element is checked on its own, so repeats count again: [5, 5] with user 5
            // at count 2 gives 2.
            return userIds
                    .stream()
                    .filter(id -> ValidationUtils.isValidId(id) && users.containsKey(id) && users.get(id) > 0)
                    .count();
        }
    }

    public void addUser(Long userId) {
        if (!ValidationUtils.isValidId(userId)) {
            return;
        }
        synchronized (users) {
            if (!users.containsKey(userId)) {
                users.put(userId, 1);
            } else {
                users.put(userId, users.get(userId) + 1);
            }
        }
    }

    public void removeUser(Long userId) {
        if (!ValidationUtils.isValidId(userId)) {
            return;
        }
        synchronized (users) {
            // An unknown id is ignored, so no entry is created with a count below one.
            if (users.containsKey(userId)) {
                users.put(userId, users.get(userId) - 1);
            }
        }
    }

}
