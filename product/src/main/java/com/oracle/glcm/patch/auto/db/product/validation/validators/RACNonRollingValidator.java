/*
 * Blocks non-rolling patching of database homes while a database of a checked home is still
 * running on one of its hosts. validate returns success early for software-only grid installs, for
 * sessions that include a crs or siha home, and for out-of-place patching. Otherwise it checks
 * each home for which DBPatchingHelper.isFirstNodeForAllPatches holds, using isDBRunningOnAnyNode.
 * That method runs a status script over ssh on every host of the home in parallel and reads its
 * output. Any home reported as running yields a FAILED result with
 * REMOTE_DB_RUNNING_IN_NONROLLING.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.integration.controller.CommandExecutionThread;
import com.oracle.glcm.patch.auto.db.integration.controller.ExecutionCommand;
import com.oracle.glcm.patch.auto.db.integration.controller.ParallelExecution;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;

import dbmodel.common.Host;
import dbmodel.common.OracleHome;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.ClusterInformationLoader;
import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;

public class RACNonRollingValidator implements IValidator {

  Logger logger = Logger.getLogger(RACNonRollingValidator.class.getName());
  /**
   * Results accumulate here across calls. When no database is found running, the returned result
   * has no entry added.
   */
  private MultipleValidationResult multipleValidationResult = new MultipleValidationResult();

  @Override
  public MultipleValidationResult validate(ValidationParam params) {
    logger.log(Level.INFO,
               "Running validation of remote node status for RAC nonrolling patching.");

      ClusterInformationLoader.CrsType crsType = ClusterInformationLoader.getInstance().getCRSType();
      logger.info("CRS Type is detected to be "+crsType);
      if(crsType.equals(ClusterInformationLoader.CrsType.SOFTWARE_INSTALLATION_ONLY)) {
          logger.info("Grid home is a software-only installation");
          multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, "RAC NonRolling validation is not required for a software-only installation."));
          return multipleValidationResult;
      }

    ConfigGraph configGraph =
        (ConfigGraph)params.get(ValidationParamKey.CONFIG_GRAPH.ordinal());

    List<Host> hostModelList = configGraph.getTargets(Host.class);
       
    List<OracleHome> oracleHomes = configGraph.getTargets(OracleHome.class);
    boolean isCRS = false;
    boolean isSiha = false;
    // The scan stops at the first crs or siha home, and either one routes validate to the success
    // branch at the end.
    for(OracleHome oh : oracleHomes) {
      if (oh.getHomeType().equals("crs")) {
        isCRS = true;
        break;
      } else if (oh.getHomeType().equals("siha")) {
        isSiha = true;
        break;
      }
    }
    
    if(!isSiha && !isCRS) {
      boolean isOOPEnabled = false;
      // A missing OOP_ENABLED entry is treated as in-place patching, so the check goes on.
      if(params.get(ValidationParamKey.OOP_ENABLED.ordinal()) != null) {
          isOOPEnabled = (boolean)params.get(ValidationParamKey.OOP_ENABLED.ordinal());
          if(isOOPEnabled) {
              multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, "RAC Non-rolling validator is not required for OOP patching."));
              return multipleValidationResult;
          }
      }
      boolean isAnyRemoteDBRunning = false;
      OPatchAutoCommand operation = (OPatchAutoCommand)params.get(ValidationParamKey.OPERATION.ordinal());

      for(OracleHome oh : oracleHomes) {
          String home = oh.getPath();
          // The session's host patch data map for the home feeds both this test and the host list
          // used for the remote check. Homes that fail the test are not checked.
          boolean firstNodeForAllPatches = DBPatchingHelper.isFirstNodeForAllPatches(home, SessionData.getInstance().getHostPatchDataMap(home), operation.isRollback());
          if (!firstNodeForAllPatches) continue;
          try {
              if (isDBRunningOnAnyNode(home)) isAnyRemoteDBRunning = true;
          } catch(Exception e) {
              logger.info("Unable to verify DB status for remote home "+home);
          }
      }

      if(isAnyRemoteDBRunning) {
          multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED,
                  DBValidationFailureReason.REMOTE_DB_RUNNING_IN_NONROLLING,
                  null));
          return multipleValidationResult;
      }
      return multipleValidationResult;
    }
    else {
        multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, "RAC Non-rolling validator is not required if CRS is also being patched."));
        return multipleValidationResult;
    }
  }

    /* Checks over ssh, in parallel on each host of the home, whether any
     * database of the home is running there.
     */
    private boolean isDBRunningOnAnyNode(String home) {
        // Every key of the home's host patch data map is treated as a host to query.
        ArrayList<String> hosts = new ArrayList<String>(SessionData.getInstance().getHostPatchDataMap(home).keySet());
        // Commands run as the owner of the home's oraInst.loc file, both as the ssh login user and
        // as the user passed to ParallelExecution.
        String owner = OUIDriver.checkFileOwner(new File(home, "oraInst.loc"));
        ArrayList<ExecutionCommand> remoteStatusCmds = new ArrayList<ExecutionCommand>();
        String statusCmd = home +File.separator+ DBCommonPatchingConstants.HOME_STATUS_COMMAND;
        String statfile = home+File.separator+DBCommonPatchingConstants.HOME_STATUS_FILE;
        for(String host : hosts) {
           
            StringBuilder remoteCommand = new StringBuilder();
            // For home /u01/db, owner oracle and host node2, the command reads ssh oracle@node2
            // "bash -c 'ORACLE_HOME=/u01/db <status command> -o /u01/db -s <status file> -n node2'
            // ". Both status paths are built under the home from DBCommonPatchingConstants.
            remoteCommand.append("ssh "+owner+"@"+host+" \"");
            remoteCommand.append("bash -c 'ORACLE_HOME="+home+" ");
            remoteCommand.append(statusCmd).append(" -o ");
            remoteCommand.append(home).append(" -s ");
            remoteCommand.append(statfile).append(" -n ");
            remoteCommand.append(host);
            remoteCommand.append("' \"");
            logger.finest("Remote command to check home status: "+remoteCommand.toString());
            ExecutionCommand e = new ExecutionCommand(host, remoteCommand.toString());
            remoteStatusCmds.add(e);

          }
        ParallelExecution pe = new ParallelExecution(remoteStatusCmds, owner);
        pe.execute();
        boolean isRunning = false;
        // Each host's result is judged on its own. A nonzero exit code skips the host, so a host
        // that cannot be queried does not count as running.
        for(CommandExecutionThread cet : pe.getResults()) {
            GISystemCall.ExecReturn er = cet.er;
            int exit_code = er.getReturnCode();
            if(exit_code != 0 ) {
                logger.info("Unable to detect home status on remote host "+cet.host);
                continue;
              }
            // Any non-blank standard output from the status script is taken as the list of running
            // databases, so even one line makes isRunning true.
            if ( !StringUtil.isNullOrEmpty(er.getNormalMessage(), true)) {
                logger.info("Following databases are running on the remote host "+cet.host+" : \n"+er.getNormalMessage().trim());
                isRunning = true;
              }

          }

        return isRunning;
  }
    
}
