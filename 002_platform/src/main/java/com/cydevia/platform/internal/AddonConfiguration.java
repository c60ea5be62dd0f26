/*
 * Serializable holder for an add-on's named and concurrent user counts and user lists, filled
 * through package-private fields.
 */
package com.cydevia.platform.internal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class AddonConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    int namedCount;

    String[] namedUsers;

    int concurrentCount;

    String[] concurrentUsers;

    boolean defaultAddon;

    @org.jetbrains.annotations.NotNull
    List<String> getNamedUsers() {
        List<String> users = new ArrayList<String>();
        // A null or empty array gives a new empty ArrayList. Otherwise Arrays.asList returns a
        // fixed-size view backed by the array, so adding to it throws.
        if (namedUsers != null && namedUsers.length > 0) {
            users = Arrays.asList(namedUsers);
        }
        return users;
    }

    @org.jetbrains.annotations.NotNull
    List<String> getConcurrentUsers() {
        List<String> users = new ArrayList<String>();
        if (concurrentUsers != null && concurrentUsers.length > 0) {
            users = Arrays.asList(concurrentUsers);
        }
        return users;
    }
}
