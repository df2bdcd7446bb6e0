/*
 * Produces the API view of a transaction schedule, with lock details taken from the schedule's
 * access point through ConverterLock. That is the only direction that does real work:
 * toDBOInstance returns an empty GlamTransactionSchedule whatever it is given, and
 * updateDBOIntance throws UnsupportedOperationException.
 */
package com.elranix.glam.converter;

import com.elranix.glam.api.Key;
import com.elranix.glam.api.Lock;
import com.elranix.glam.api.Schedule;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamTransactionSchedule;

public class ConverterSchedule extends ConverterBase<GlamTransactionSchedule, Schedule>{

    @Override
    public GlamTransactionSchedule toDBOInstance(Schedule api) {
        return new GlamTransactionSchedule();
    }

    @Override
    public void updateDBOIntance(Schedule api, GlamTransactionSchedule dbo) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Schedule toAPIInstance(GlamTransactionSchedule dbo, Schedule baseSched) {
        Schedule sched;
        if(baseSched == null) {
            sched = new Schedule();
        } else {
            sched = baseSched;
        }
        
        ConverterKey convKey = new ConverterKey();
        ConverterLock convLock = new ConverterLock();
        Key key = null;
        Lock lock = null;
        // instanceof is false for null, so this test also covers a missing access point; in that
        // case the lock fields on the schedule stay unset.
        if(dbo.getGlamAccessPoint() instanceof GlamAccessPoint) {
            lock = convLock.toAPIInstance(dbo.getGlamAccessPoint(), null);
        }
        if(lock != null) {
            sched.setLockId(lock.getLockId());
            sched.setLockDescription(lock.getLockDescription());
            sched.setLockRfId(lock.getLockTagId());
        }
        
        sched.setScheduleOperation(dbo.getTransactionOperation());
        sched.setScheduleConfirmation(dbo.getSrmScheduleConfirmationStatus());
        // The object holder is dereferenced without a check, so every schedule passed in needs a
        // non-null holder.
        sched.setObjHolderId(dbo.getObjHolder().getUsrId());
        
        
        sched.setJobCard(dbo.getSchedJobCard());
        sched.setSchedFieldA(dbo.getSchedFieldA());
        sched.setSchedFieldB(dbo.getSchedFieldB());
        
        return sched;
    }
    
}
