/*
 * Stores SRM actions as Java-serialized bytes in a stakeholder notification log entry and reads
 * them back. create serializes the action, stamps the entry with the current time, copies the
 * action's retry count and links the stakeholder. read deserializes such bytes through an
 * ObjectInputStream that resolves only the class names in ACTION_CLASSES. Every class that create
 * writes, including field types and superclasses, must appear in that list for read to succeed.
 */
package com.elranix.glam.utils;

import com.elranix.glam.dbo.GlamSrmShNotificationLog;
import com.elranix.glam.dbo.GlamSrmStakeholder;
import com.elranix.sog.srm.SrmAction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class SrmUtils {

    /** The classes Java-serialized into an SRM action log: the com.elranix.sog.srm actions and their fields. */
    private static final List<String> ACTION_CLASSES = Arrays.asList(
            "com.elranix.sog.srm.SrmAction", "com.elranix.sog.srm.SrmActionAddLock", "com.elranix.sog.srm.SrmActionAutoDiscover",
            "com.elranix.sog.srm.SrmActionConfirm", "com.elranix.sog.srm.SrmActionConfirmSchedule", "com.elranix.sog.srm.SrmActionDeleteLock",
            "com.elranix.sog.srm.SrmActionDeleteSchedule", "com.elranix.sog.srm.SrmActionDeleteStakeholder",
            "com.elranix.sog.srm.SrmActionLockDetailsUpdated", "com.elranix.sog.srm.SrmActionLogEvent",
            "com.elranix.sog.srm.SrmActionNonOwnerLockChange", "com.elranix.sog.srm.SrmActionOwnerLockChange",
            "com.elranix.sog.srm.SrmActionReplaceLatch", "com.elranix.sog.srm.SrmActionReplaceLock",
            "com.elranix.sog.srm.SrmActionTransForLockOwner", "com.elranix.sog.srm.SrmActionTransferKey",
            "com.elranix.sog.srm.SrmActionTransferLock", "com.elranix.sog.srm.SrmActionUpdateSchedule",
            "com.elranix.glam.api.daemon.DLock", "com.elranix.glam.api.Stakeholder", "com.elranix.glam.api.Domain",
            "com.elranix.glam.api.Tag", "com.elranix.glam.api.srm.SrmTransaction", "com.elranix.glam.api.srm.SrmSchedule",
            "com.elranix.glam.api.srm.SrmKey", "com.elranix.glam.api.srm.SrmLog", "com.elranix.glam.api.Lock$eLockState",
            "com.elranix.glam.api.Lock$eLockCommissionState", "com.elranix.glam.api.Key$eKeyCommsInterface",
            "com.elranix.glam.api.IShareLockEnums$eSharePolicy", "com.elranix.glam.api.IShareLockEnums$eConfirmation",
            "com.elranix.glam.api.IShareLockEnums$eStatus", "com.elranix.glam.api.IShareLockEnums$eScheduleOperation",
            "com.elranix.glam.api.IShareLockEnums$eScheduleConfirmation", "java.lang.Enum", "java.lang.Number",
            "java.lang.Integer", "java.lang.Long", "java.lang.Double", "java.lang.Boolean",
            "java.util.Date", "java.util.ArrayList");

    /**
     * An IOException from serialization propagates to the caller, e.g. a NotSerializableException
     * when the action holds a field whose class is not Serializable.
     */
    public static GlamSrmShNotificationLog create(SrmAction action,
            GlamSrmStakeholder stakeholder) throws IOException {

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ObjectOutputStream objOut = null;

        objOut = new ObjectOutputStream(bout);
        objOut.writeObject(action);

        GlamSrmShNotificationLog log = new GlamSrmShNotificationLog();
        log.setShnlAction(bout.toByteArray());
        log.setShnlDateCreated(Calendar.getInstance().getTime());
        // The retry count is copied once, when the entry is built, from the action passed in.
        log.setShnlRetryCount(action.getRetryCount());
        log.setShnlShId(stakeholder);
        return log;
    }

    /**
     * Reads an action stored by {@link #create}; only the queued action classes and what they
     * carry ({@link #ACTION_CLASSES}) are read, any other class is refused.
     */
    public static Object read(byte[] bytes) throws IOException, ClassNotFoundException {
        // The stream is an anonymous subclass so that resolveClass can be overridden. readObject
        // returns the root object, and the caller casts it.
        return new ObjectInputStream(new ByteArrayInputStream(bytes)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // resolveClass is called for every class descriptor in the stream, superclasses
                // included, so java.lang.Enum and java.lang.Number must be listed alongside the
                // enums and boxed numbers. Names are matched exactly, so a new action subclass or
                // field type missing from the list fails with InvalidClassException.
                if (!ACTION_CLASSES.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "not a queued SRM action");
                }
                return super.resolveClass(desc);
            }
        }.readObject();
    }
}
