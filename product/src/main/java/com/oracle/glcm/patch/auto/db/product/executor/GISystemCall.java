package com.oracle.glcm.patch.auto.db.product.executor;

import com.oracle.glcm.patch.auto.credential.Credential;

import java.io.IOException;
import java.util.logging.Logger;

public class GISystemCall {
    private static final Logger logger = Logger.getLogger(GISystemCall.class.getName());

    public static class ExecReturn {
        private final int returnCode;
        private final String normalMessage;

        public ExecReturn(int returnCode, String normalMessage) {
            this.returnCode = returnCode;
            this.normalMessage = normalMessage;
        }

        public int getReturnCode() {
            return returnCode;
        }

        /**
         * The command's standard output.
         */
        public String getNormalMessage() {
            return normalMessage;
        }

        public boolean isOK() {
            return returnCode == 0;
        }
    }

    /**
     * Runs the command line through the shell as the user: directly when no user is given or it is
     * the user of this process, else through su. A command that cannot be started returns -1.
     */
    public static ExecReturn process(String command, String user, Credential credential) {
        ProcessBuilder builder = (user == null || user.equals(System.getProperty("user.name")))
                ? new ProcessBuilder("bash", "-c", command)
                : new ProcessBuilder("su", user, "-c", command);
        builder.redirectError(ProcessBuilder.Redirect.INHERIT);
        try {
            Process process = builder.start();
            String output = new String(process.getInputStream().readAllBytes());
            return new ExecReturn(process.waitFor(), output);
        } catch (IOException | InterruptedException e) {
            logger.warning("Unable to run " + command + ": " + e.getMessage());
            return new ExecReturn(-1, "");
        }
    }
}
