/*
 * Stands in for the FaktoryJob class of the faktory_worker Java client library
 * (me.carlosribeiro.faktory_worker), which no Maven registry serves. Only what the project calls:
 * a job of a type with positional arguments, pushed through FaktoryClient.
 */
package me.carlosribeiro.faktory_worker;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * One job for the Faktory server: its type, its positional arguments and a fresh job id.
 */
public class FaktoryJob {

    private final String jid;
    private final String jobType;
    private final Object[] args;

    public FaktoryJob(String jobType, Object[] args) {
        this.jid = UUID.randomUUID().toString();
        this.jobType = jobType;
        this.args = args == null ? new Object[0] : args;
    }

    String getJid() {
        return jid;
    }

    String getJobType() {
        return jobType;
    }

    List<Object> getArgs() {
        return Arrays.asList(args);
    }
}
