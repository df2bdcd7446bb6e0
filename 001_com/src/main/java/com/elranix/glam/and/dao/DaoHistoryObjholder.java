/*
 * Builds history records for object holders: each public factory copies a holder into a new
 * GlamHisObjholder through one private helper, then tags the record with an action constant. The
 * helper stamps the acting id and the current time on every record. Nothing is stored here;
 * callers receive the new record and decide what to do with it.
 */
package com.elranix.glam.and.dao;

import com.elranix.glam.dbo.GlamHisObjholder;
import com.elranix.glam.dbo.GlamObjholder;

import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * Wrapper class for Objholder history actions
 * 
 */
public class DaoHistoryObjholder
{

   private static final Logger logger = Logger.getLogger(DaoHistoryObjholder.class);
   // objholder actions
   public static final String ADDED = "ADDED";
   /**
    * These constants are the values written to the record's hisAction field; the shown factories
    * set only ADDED and UPDATED.
    */
   public static final String UPDATED = "UPDATED";
   public static final String DELETED = "DELETED";
   public static final String ASSIGN_SUPERVISOR = "ASSIGN_SUPERVISOR";
   public static final String DEASSIGN_SUPERVISOR = "DEASSIGN_SUPERVISOR";

   /**
    * Records an addition: the copy made by fromObjHolder gets the ADDED action.
    */
   public static GlamHisObjholder added(GlamObjholder objHolder, String id)
   {
      GlamHisObjholder ohh = fromObjHolder(objHolder, id);
      ohh.setHisAction(ADDED);
      return ohh;
   }

   /**
    * Same copy as added, tagged UPDATED instead.
    */
   public static GlamHisObjholder updated(GlamObjholder objHolder, String id)
   {
      GlamHisObjholder ohh = fromObjHolder(objHolder, id);
      ohh.setHisAction(UPDATED);
      return ohh;
   }

   /**
    * Copies the holder's flags and user details field by field into a fresh record. The id
    * argument becomes lastChangedBy, not the holder's own user id. objHolder must not be null,
    * since its getters are called directly.
    */
   private static GlamHisObjholder fromObjHolder(GlamObjholder objHolder, String id)
   {
      GlamHisObjholder ohh = new GlamHisObjholder();
      ohh.setIsDeleted(objHolder.getIsDeleted());
      ohh.setLastChangedBy(id);
      // Calendar.getInstance() reads the clock at this moment, so lastChangedOn is when the record
      // was built.
      ohh.setLastChangedOn(Calendar.getInstance().getTime());
      ohh.setObjholderActive(objHolder.getObjholderActive());
      ohh.setObjholderIsOwner(objHolder.getObjholderIsOwner());
      ohh.setUsrContactCellNo(objHolder.getUsrContactCellNo());
      ohh.setUsrContactEmail(objHolder.getUsrContactEmail());
      ohh.setUsrContactWorkNo(objHolder.getUsrContactWorkNo());
      ohh.setUsrEmployeeNo(objHolder.getUsrEmployeeNo());
      ohh.setUsrFirstname(objHolder.getUsrFirstname());
      ohh.setUsrLastname(objHolder.getUsrLastname());
      ohh.setUsrId(objHolder.getUsrId());
      // The user-active flag is filled from the holder's own user-active value.
      ohh.setUsrIsActive(objHolder.getUsrIsActive());
      ohh.setUsrLastLogin(objHolder.getUsrLastLogin());
      ohh.setUsrPassword(objHolder.getUsrPassword());
      ohh.setUsrUsername(objHolder.getUsrUsername());
      return ohh;
   }

}
