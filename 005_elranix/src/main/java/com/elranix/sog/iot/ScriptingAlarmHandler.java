/*
 * Routes a workflow by device type. If alarm logic is stored for the device type and revision, the
 * workflow is published for that logic; otherwise it falls back to IoTAlarmWorkflow. Lock-delay
 * workflows are always published.
 */
package com.elranix.sog.iot;

import com.google.common.base.Objects;
import com.elranix.glam.api.iot.workflow.Workflow;
import com.elranix.glam.dbo.iot.GlamDeviceAlarmLogic;
import com.elranix.glam.message.IMessageService;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.Expression;

public class ScriptingAlarmHandler extends AlarmWorkflowBase
{
    private GlamDeviceAlarmLogic findByRevision(Session s, Workflow workflow)
    {
        // All logic rows for the device type are loaded, and the revision is matched in memory.
        final List<GlamDeviceAlarmLogic> alarmLogicList = (List<GlamDeviceAlarmLogic>)
                s.createCriteria(GlamDeviceAlarmLogic.class)
                .add(Expression.eq("dalDeviceType", workflow.getDevice().getType()))
                .list();

        GlamDeviceAlarmLogic deviceAlarmLogic = null;

        if(alarmLogicList != null)
        {
            for (final GlamDeviceAlarmLogic deviceLogic : alarmLogicList)
            {
                // The first row with no revision becomes the fallback, used when no row matches
                // exactly.
                if(deviceLogic.getDalRevision() == null && deviceAlarmLogic == null)
                {
                    deviceAlarmLogic = deviceLogic;
                }

                // An exact revision match wins and stops the search. For rows [null, "B", "A"],
                // revision "A" returns the third row and revision "C" returns the first. When the
                // device revision is null, Objects.equal matches the first null-revision row.
                if( Objects.equal( deviceLogic.getDalRevision(), workflow.getDevice().getRevision()) )
                {
                    // Found an exact match by revision
                    deviceAlarmLogic = deviceLogic;
                    break;
                }
            }
        }

        return deviceAlarmLogic;
    }

    @Override
    public void process(Session s, Workflow workflow)
    {
        final GlamDeviceAlarmLogic deviceAlarmLogic = findByRevision( s, workflow );
        if(deviceAlarmLogic != null)
        {
            // messageService is not declared in this class. The whole workflow is handed to the
            // publisher, and nothing is written to the database here.
            messageService.publish( new IMessageService.GlamIoTDeviceAlarmLogicMessage(workflow) );

        } else {

            // Fallback to the typical workflow
            IoTAlarmWorkflow iotAlarmWorkflow = new IoTAlarmWorkflow(messageService);
            // The fallback uses the caller's session, and the boolean result of
            // IoTAlarmWorkflow.process is ignored.
            iotAlarmWorkflow.process(s, workflow);
        }
    }

    @Override
    public void processLockDelay(Session s, Workflow workflow)
    {
        // Published unconditionally, without a logic lookup.
        messageService.publish( new IMessageService.GlamIoTLockDelayAlarmMessage(workflow) );
    }
}
