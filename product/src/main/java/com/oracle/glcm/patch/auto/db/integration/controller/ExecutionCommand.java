/*
 * Fixed pair of a host name and the shell command line meant for it, which CommandExecutionThread
 * copies out when built.
 */
package com.oracle.glcm.patch.auto.db.integration.controller;

/**
 * A command line to run for a host.
 */
public class ExecutionCommand {
    private final String host;
    private final String command;

    public ExecutionCommand(String host, String command) {
        this.host = host;
        this.command = command;
    }

    public String getHost() {
        return host;
    }

    public String getCommand() {
        return command;
    }
}
