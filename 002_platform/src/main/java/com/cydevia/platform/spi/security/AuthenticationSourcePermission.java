/*
 * Defines three permission levels for an authentication source, each constant answering canRead
 * and canWrite: NONE grants neither, READ grants only reading, READ_WRITE grants both.
 */
package com.cydevia.platform.spi.security;

/**
 * Represents AuthenticationSource permissions. If only READ is given - no write is allowed.
 */
public enum AuthenticationSourcePermission {
    NONE {
        public boolean canRead() {
            return false;
        }

        public boolean canWrite() {
            return false;
        }
    },
    READ {
        public boolean canRead() {
            return true;
        }

        public boolean canWrite() {
            return false;
        }
    },
    READ_WRITE {
        public boolean canRead() {
            return true;
        }

        public boolean canWrite() {
            return true;
        }
    };

    /**
     * Every constant must override both methods, so a new level cannot compile without answering
     * each.
     */
    public abstract boolean canRead();
    public abstract boolean canWrite();
}
