package com.cydevia.platform.internal.service.repository;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps track of commits made by Cydevia itself, so that changes caused by them can be recognized.
 * 
 * Each registered commit gets a unique token which is put at the end of the commit message in square brackets.
 * A commit message is recognized as a Cydevia commit by parsing that token and looking it up in the registry.
 */
public class CommitRegistry {
    @NotNull
    private static final String COMMIT_MESSAGE_PREFIX = "Cydevia commit ";
    @NotNull
    private static final String TOKEN_START = "[";
    @NotNull
    private static final String TOKEN_END = "]";

    /**
     * Shared by callers registering, unregistering and checking commits, so the set is
     * synchronized; a token stays until unregisterCommit removes it.
     */
    @NotNull
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<>());

    /**
     * Register a new commit and returns commit message. Notice, that it doesn't mean, that commit was successfully finished.
     *
     * @param timestamp - Date
     * @return - Commit message.
     */
    @NotNull
    public String registerCommit(@NotNull Date timestamp) {
        // The token is in the set before the message is returned, so a change notification for
        // this commit finds it whether or not the commit goes through.
        String token = createToken();
        tokens.add(token);
        // The message shape is "Cydevia commit <Date.toString()> [<token>]". The token must stay
        // the last bracketed part, because parsing only looks at the last '['.
        return new StringBuilder(COMMIT_MESSAGE_PREFIX)
                .append(timestamp)
                .append(" ")
                .append(TOKEN_START).append(token).append(TOKEN_END)
                .toString();
    }

    /**
     * Remove commit from the list of tracked commits. It's important to make, if commit failed.
     *
     * @param commitMessage - commit message registered before or anything similar
     */
    public void unregisterCommit(@NotNull String commitMessage) {
        String token = parseTokenFromCommitMessage(commitMessage);
        if (token != null) {
            tokens.remove(token);
        }
    }

    /**
     * Check, the commit message is registered commit and notification about files changes can be ignored. This is Cydevia commit.
     */
    public boolean isRegisteredCommit(@NotNull String commitMessage) {
        String commitToken = parseTokenFromCommitMessage(commitMessage);
        if (commitToken != null && tokens.contains(commitToken)) {
            return true;
        }
        return false;
    }

    /**
     * Try to detect token id.
     * 
     * @return Token id or null
     */
    @Nullable
    private String parseTokenFromCommitMessage(@Nullable String commitMessage) {
        if (commitMessage != null) {
            // The last '[' is used, so earlier brackets are skipped: "a [x] b [ab12]" gives
            // "ab12". With no ']' after it, or with "[]", the result is null.
            int start = commitMessage.lastIndexOf(TOKEN_START);
            if (start >= 0) {
                int end = commitMessage.indexOf(TOKEN_END, start);
                if (end >= 0) {
                    String token = commitMessage.substring(start + 1, end);
                    if (token.length() > 0) {
                        return token;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Generates a hex representation of 128-bit token.
     */
    @NotNull
    private String createToken() {
        // A UUID string is 36 characters with 4 hyphens; removing them leaves 32 hex digits.
        return UUID.randomUUID().toString().replace("-", "");
    }

}
