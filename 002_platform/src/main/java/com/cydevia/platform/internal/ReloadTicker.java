/*
 * A serializable pair of a long time and an activation flag, both set once in the constructor and
 * only read afterwards through getters.
 */
package com.cydevia.platform.internal;

import java.io.Serializable;

public class ReloadTicker implements Serializable {

    private static final long serialVersionUID = 1L;

    private long time;

    private boolean activation;

    public ReloadTicker(long time, boolean activation) {

        this.time = time;
        this.activation = activation;
    }

    public long getTime() {

        return time;
    }

    public boolean isActivation() {

        return activation;
    }
}
