/*
 * Reports the JVM vendor, name and version joined by single spaces as a string value that is
 * always OK, only in the pre-boot stage.
 */
package com.cydevia.platform.monitoring.internal.actions;

import com.cydevia.platform.monitoring.IAction;
import com.cydevia.platform.monitoring.IActionContext;
import com.cydevia.platform.monitoring.Result;
import com.cydevia.platform.monitoring.TimestampedValue;
import com.cydevia.platform.monitoring.internal.data.StringData;

/**
 * Reports JVM Version
 */
public class JVMVersionAction implements IAction {
    
    public JVMVersionAction() {
    }

    @Override
    public Result execute(IActionContext context) {
        // Each property is read on every call. A missing one is concatenated as the text "null"
        // rather than causing a failure.
        TimestampedValue<StringData> value = new TimestampedValue<StringData>(new StringData(
                System.getProperty("java.vm.vendor") + " " + System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version"), getTitle()));
        return new Result(this, Result.Status.OK, value, null, null, null);
    }

    private String getTitle() {
        return "JVM Version";
    }

    @Override
    public String getId() {
        return "system.info.jvm.version";
    }

    @Override
    public String getName() {
        return "JVM Version";
    }

    @Override
    public Speed getSpeed() {
        return Speed.FAST;
    }

    @Override
    public Stage[] getStages() {
        // Only PREBOOT, so the value is captured once per start and not tracked as a trend.
        return new Stage[] { Stage.PREBOOT };
    }

    @Override
    public Type getType() {
        return Type.INFO;
    }

    @Override
    public boolean isContextual() {
        return false;
    }

    @Override
    public boolean isTrend() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String getDisabledReason() {
        return null;
    }
}
