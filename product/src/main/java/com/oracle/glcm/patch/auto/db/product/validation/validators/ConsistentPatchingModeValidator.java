/*
 * Fails validation when, during in-place patching, a remote host's recorded mode for a patch is
 * the opposite of the mode requested now. validate returns success for software-only grid installs
 * and SIHA setups. Otherwise it collects the database homes, finds the local host, and checks each
 * home unless out-of-place patching is on. checkConsistencyForMode copies each remote host's
 * mode_info file from the home's .opatchauto_storage directory over scp. It then scans that copy
 * for a line naming an analyzed patch with the current operation and the reverse mode. The first
 * inconsistent home ends validation with a FAILED result.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;

import dbmodel.common.Host;
import dbmodel.common.OracleHome;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.ClusterInformationLoader;
import oracle.opatchauto.core.binary.OPatchPatchInfo;

/**
 * This validator checks whether the same patching mode 
 * (ROLLING v/s NON-ROLLING) is being used as was recorded for 
 * the patches on the other nodes. It is skipped for software-only
 * and SIHA environments.
 *
 */
public class ConsistentPatchingModeValidator implements IValidator {

  Logger logger = Logger.getLogger(ConsistentPatchingModeValidator.class.getName());
  /**
   * Results accumulate in this field across calls on the same instance. When every home passes, or
   * when the checks throw, validate returns it with no entry added.
   */
  private MultipleValidationResult multipleValidationResult = new MultipleValidationResult();

  @Override
  public MultipleValidationResult validate(ValidationParam params) {
      logger.log(Level.INFO, "Running consistent patching mode validation");
      
      ClusterInformationLoader.CrsType crsType = ClusterInformationLoader.getInstance().getCRSType();
      logger.info("CRS Type is detected to be "+crsType);
      if(crsType.equals(ClusterInformationLoader.CrsType.SOFTWARE_INSTALLATION_ONLY)) {
          logger.info("Grid home is a software-only installation");
          multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, "Patching mode consistency validation is not required for a software-only installation."));
          return multipleValidationResult;
      }

      ConfigGraph configGraph = 
                (ConfigGraph) params.get(ValidationParamKey.CONFIG_GRAPH.ordinal());
    List<Host> hostModelList = configGraph.getTargets(Host.class);
    logger.info("Size of the host list is : " + hostModelList.size());
    
    List<OracleHome> oracleHomes = configGraph.getTargets(OracleHome.class);
    ArrayList<OracleHome> dbhomes = new ArrayList<OracleHome>();
    String crsHome = null;
    String crsOwner = null;
    boolean isSiha = false;
    // Only homes listed before the first crs or siha home land in dbhomes. The loop stops at that
    // grid home and records its path and owner.
    for(OracleHome oh : oracleHomes) {
      if (oh.getHomeType().equals("crs")) {
        crsHome = oh.getPath();
        crsOwner = oh.getOwner();
        break;
      } else if (oh.getHomeType().equals("siha")) {
        crsHome = oh.getPath();
        crsOwner = oh.getOwner();
        isSiha = true;
        break;
      }
      dbhomes.add(oh);
    }
    logger.fine("Is SIHA: " + isSiha);

    if (isSiha) {
      logger.info("This is a SIHA environment.");
      multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, "Patching mode consistency validation is not required for a SIHA environment."));
      return multipleValidationResult;
    }

    boolean isOOPEnabled = false;
    // A missing OOP_ENABLED entry means in-place patching; when the entry is present it is unboxed
    // as a boolean.
    if(params.get(ValidationParamKey.OOP_ENABLED.ordinal()) != null) {
      isOOPEnabled = (boolean)params.get(ValidationParamKey.OOP_ENABLED.ordinal());
    }

    String localHost = "";
    // The first host that DBPatchingHelper reports as not remote is taken as local. If none
    // qualifies, localHost stays empty and every host is compared against that empty name in the
    // mode check.
    for(Host host : hostModelList ) {
      if(!DBPatchingHelper.isRemoteHost(host)) {
        localHost = host.getHostName();
        break;
      }
    }

    for(OracleHome oh : dbhomes) {
      String home = oh.getPath();
      try {
        boolean isConsistent = true;
        if (!isOOPEnabled) {
          isConsistent = checkConsistencyForInPlace(oh, localHost, hostModelList, params);
        }
        if (!isConsistent) {
          multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED, DBValidationFailureReason.INCONSISTENT_PATCHING_MODE, null));
          return multipleValidationResult;
      }
      } catch (Exception e) {
        logger.info("Unable to check patching mode history for home " + home);
    }
    }
    return multipleValidationResult;
  }

  private boolean checkConsistencyForInPlace(OracleHome oh, String localHost, 
                                             List<Host> hostModelList, 
                                             ValidationParam params) {
    return checkConsistencyForMode(oh, localHost, hostModelList, params);
  }

  private boolean checkConsistencyForMode(OracleHome oh,  String localHost,
                                          List<Host> hostModelList,
                                          ValidationParam params) {

    // This read sits outside the per-host try. A missing NONROLLING_OPTION therefore throws on
    // unboxing, and validate catches it for the whole home.
    boolean isNonRolling = (boolean)params.get(ValidationParamKey.NONROLLING_OPTION.ordinal());
    boolean isSame = true;
    for(Host host : hostModelList ) {
      try {
        // The local host is skipped, so its own mode file is never compared.
        if (!host.getHostName().contentEquals(localHost)) {
          String source = oh.getPath()+File.separator+".opatchauto_storage"+File.separator+"mode_info";
          // The copy is written beside the source with the host name appended, e.g.
          // mode_info_node2, so copies from different hosts do not collide.
          String dst = source+"_"+host.getHostName();

          String scpCmd = "scp "+oh.getOwner()+"@"+host.getHostName()+":"+source+" "+dst;
          Credential cred = null;
          GISystemCall.ExecReturn ret = GISystemCall.process(scpCmd,
                                                          oh.getOwner(), cred);
          // A failed copy, for instance when the file does not exist on that host, leaves isSame
          // unchanged, so missing history never fails the check.
          if (!ret.isOK()) {
            logger.fine("Unable to check patch mode on host "+host.getHostName());
            continue;
          }
         String oper = "ROLLBACK";
         OPatchAutoCommand operation = (OPatchAutoCommand)params.get(ValidationParamKey.OPERATION.ordinal());
         if (operation.isApply()) oper = "APPLY";
         String mode = isNonRolling ? "NONROLLING" : "ROLLING";
         String reverse_mode = isNonRolling ? "ROLLING" : "NONROLLING";
         
         ArrayList<OPatchPatchInfo> patchList =
                SessionData.getInstance().getAnalyzedPatchList(oh.getPath());
         File f = new File(dst);

          if(patchList != null && !patchList.isEmpty() && f.exists() ) {
              for (OPatchPatchInfo individualPatchInfo: patchList) {
                  String patchId = individualPatchInfo.getPatchID();
                  // Patches that DBPatchingHelper places on the FIRST node of patching are not
                  // compared.
                  if(DBPatchingHelper.identifyNodeOfPatching(oh.getPath(),
                              patchId,
                              SessionData.getInstance().getHostPatchDataMap(oh.getPath()),operation.isRollback()) == DBPatchingHelper.NodeOfPatching.FIRST)
                      continue;
                  // a line with the opposite mode means the patch was handled differently on that host
                  String reverse_line = patchId+" : "+oper+" "+reverse_mode;
                  BufferedReader reader = new BufferedReader( new FileReader (f));
                  String file_line;

                  // With an apply in rolling mode, patch 12345 fails the check when the copied
                  // file holds the trimmed line "12345 : APPLY NONROLLING". The break only ends
                  // this file scan: later patches are still read, but isSame stays false.
                  while( (file_line = reader.readLine()) != null) {
                     if (reverse_line.equals(file_line.trim())) {
                         isSame = false;
                          logger.severe("Same "+mode+" patching mode was not used for patch "+patchId+" on host "+host.getHostName());
                         break;
                     }
                  }
                  reader.close();
            }
          }
            // The copied file is removed after each host, whether or not it was scanned.
            if (f.exists()) f.delete();
      }
      } catch(Exception e) {
        logger.info("Unable to validate the patching mode consistency for host "+host.getHostName());  
    }
    }

    return isSame;
  }
 
}
