package com.elranix.sog.job;

import com.elranix.glam.dao.iot.dto.OtaUpdateSchedule;
import com.elranix.glam.utils.JsonUtils;

import java.io.IOException;

import me.carlosribeiro.faktory_worker.FaktoryClient;
import me.carlosribeiro.faktory_worker.FaktoryJob;

import org.codehaus.jackson.map.ObjectMapper;

/** Handles interactions with Faktory */
public class JobHandler {
    private final String connectionURL;
    private final String password;

    public JobHandler(String connectionURL, String password){
        this.connectionURL = connectionURL;
        this.password = password;
    }

    /** Instantiate a jobHandler using the default local connection settings */
    public JobHandler(){
        // Defaults target a Faktory server on the local machine at port 7419; the password is
        // stored as given.
        this.connectionURL = "tcp://127.0.0.1:7419";
        this.password = "<faktory-password>";
    }

    /**
     * Creates a scheduled OTA update by queueing the serialized schedule.
     * @param start time to start the download
     * @return false if the schedule could not be serialized
     */
    public boolean createSchedule(String euid, int referenceId, int deviceId, int firmwareId, String version, Integer start){
        OtaUpdateSchedule otaUpdateSchedule = this.build(euid, referenceId, deviceId, firmwareId, version, start);
        ObjectMapper mapper = JsonUtils.generateMapper();
        try {
            // Serialization is the only checked failure here; if it throws, nothing is pushed and
            // the method returns false instead of propagating.
            String args = mapper.writeValueAsString(otaUpdateSchedule);
            // The whole schedule travels as one JSON string, so the worker receives a single
            // argument rather than separate fields.
            this.send("OtaScheduleUpdate", args);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Queue a job to clear out a scheduled OTA
     * @return always true
     */
    public boolean clearSchedule(String euid){
        this.send("OtaScheduleClear", euid);
        return true;
    }

    /**
     * Flag long-running jobs to either delete or update ota schedule
     * @param deleteOrUpdate type of operation
     * @param idToTarget firmwareId or deviceId
     */
    private void sendLongRunningOtaSchedule(String task, String deleteOrUpdate, int idToTarget, String userId){
        // A new client is built for every push; no connection state is kept between calls on this
        // handler.
        FaktoryClient client = new FaktoryClient(connectionURL, password);
        // Argument order is operation, target id, user id; workers read them by position, so
        // reordering breaks them.
        FaktoryJob job = new FaktoryJob(task, new Object[]{deleteOrUpdate, idToTarget, userId});
        client.pushJob(job);
    }

    /**
     * Make a call to faktory to clear an OTA schedule
     * @return always true
     */
    public boolean longRunningClearOtaSchedule(String clearOrUpdate, int deviceId, String userId){
        this.sendLongRunningOtaSchedule("LRClearOtaSchedules", clearOrUpdate, deviceId, userId);
        return true;
    }

    /**
     * Make a call to faktory to update an OTA schedule
     * @return always true
     */
    public boolean longRunningUpdateOtaSchedule(String clearOrUpdate, int deviceId, String userId){
        this.sendLongRunningOtaSchedule("LRUpdateOtaSchedules", clearOrUpdate, deviceId, userId);
        return true;
    }

    /**
     * Queue the tasks needed when deleting a firmware.
     * @return always true
     */
    public boolean longRunningDeleteFirmware(int firmwareId, String userId) {
        // The firmware id fills the slot the other long-running jobs use for a device id, with the
        // operation fixed to "delete".
        this.sendLongRunningOtaSchedule("LRClearOtaSchedulesForFirmware", "delete", firmwareId, userId);
        return true;
    }

    public OtaUpdateSchedule build(String euid, int referenceId, int deviceId, int firmwareId, String version, Integer start){
        OtaUpdateSchedule otaUpdateSchedule = new OtaUpdateSchedule();

        otaUpdateSchedule.setReferenceId(referenceId);
        otaUpdateSchedule.setFirmwareId(firmwareId);
        otaUpdateSchedule.setDeviceId(deviceId);
        otaUpdateSchedule.setVersion(version);
        // Start may be null since it is boxed; it is passed through unchanged.
        otaUpdateSchedule.setStart(start);
        otaUpdateSchedule.setEuid(euid);
        return otaUpdateSchedule;
    }

    /** Sends a job to Faktory to queue it */
    private void send(String jobType, String message) {
        // Each job carries exactly one argument, the message string, regardless of job type.
        FaktoryClient client = new FaktoryClient(this.connectionURL, this.password);
        FaktoryJob job = new FaktoryJob(jobType, new Object[]{message});
        client.pushJob(job);
    }
}
