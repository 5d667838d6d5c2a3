/*
 * Runs one ExecutionCommand's shell line through GISystemCall as the given user on its own thread,
 * keeping the host so each result can be matched back.
 */
package com.oracle.glcm.patch.auto.db.integration.controller;

import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;

/**
 * Runs one command; er holds its result once the thread has ended.
 */
public class CommandExecutionThread extends Thread {
    public final String host;
    /**
     * Written by this thread and read by another only after join, which makes the write visible to
     * the reader.
     */
    public GISystemCall.ExecReturn er;
    private final String command;
    private final String user;

    public CommandExecutionThread(ExecutionCommand command, String user) {
        this.host = command.getHost();
        this.command = command.getCommand();
        this.user = user;
    }

    @Override
    public void run() {
        er = GISystemCall.process(command, user, null);
    }
}
