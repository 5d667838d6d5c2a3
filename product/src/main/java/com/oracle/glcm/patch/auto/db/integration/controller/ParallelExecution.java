/*
 * Builds one thread per command up front, starts them all, then waits for each; getResults hands
 * back the same threads so callers read each host and er.
 */
package com.oracle.glcm.patch.auto.db.integration.controller;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs commands at once, as the given user.
 */
public class ParallelExecution {
    private final List<CommandExecutionThread> threads = new ArrayList<CommandExecutionThread>();

    public ParallelExecution(List<ExecutionCommand> commands, String user) {
        for (ExecutionCommand command : commands) {
            threads.add(new CommandExecutionThread(command, user));
        }
    }

    /**
     * Starts every command and returns when all have ended.
     */
    public void execute() {
        for (CommandExecutionThread thread : threads) {
            thread.start();
        }
        try {
            // Joining in list order is enough: a thread that ended early just returns at once from
            // join.
            for (CommandExecutionThread thread : threads) {
                thread.join();
            }
        } catch (InterruptedException e) {
            // An interrupt ends the waiting early, so threads not yet joined may still lack a
            // result; the flag is set again for the caller.
            Thread.currentThread().interrupt();
        }
    }

    public List<CommandExecutionThread> getResults() {
        return threads;
    }
}
