/*
 * Stores and reads device-type maps, the records that hold a device's up and down mappings and
 * meta, through Hibernate sessions opened by DatabaseHandler. getDeviceProfiles pages board-level
 * maps with optional name, family and PCB filters. getDeviceProfile works out a device's effective
 * mappings from its linked map, that map's parent and any per-device override. upload parses a
 * JSON profile, checks it, makes sure hardware, type, communication and optional defaults exist,
 * then creates or refreshes the board map and, for versioned boards, a child version map;
 * uploadForDevice writes a per-device map and ties it to the device through an override row. The
 * private finders expect an open session from the caller.
 */
package com.elranix.glam.dao.iot;

import com.elranix.glam.converter.iot.DeviceProfileConverter;
import com.elranix.glam.dao.DatabaseHandler;
import com.elranix.glam.dao.iot.dto.DeviceHardware;
import com.elranix.glam.dao.iot.dto.DeviceProfile;
import com.elranix.glam.dao.iot.dto.ProfileUploadResult;
import com.elranix.glam.dbo.iot.Device;
import com.elranix.glam.dbo.iot.GlamDeviceTypeMap;
import com.elranix.glam.dbo.iot.GlamDeviceTypeMapLink;
import com.elranix.glam.dbo.iot.GlamDeviceTypeMapOverride;
import com.elranix.sog.logic.exception.GlamException;
import com.elranix.glam.utils.CriteriaUtils;
import com.elranix.glam.utils.InputStreamUtils;
import com.elranix.glam.utils.JsonUtils;
import com.elranix.hibernate.CriterionUtils;
import com.elranix.sog.ext.exam.result.CenterResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Projections;
import org.jetbrains.annotations.NotNull;

public class DaoDeviceProfile {

    public static final Logger logger = LogManager.getLogger(DaoDeviceProfile.class);

    private final SessionFactory sessionFactory;
    /**
     * Recorded as lastChangedBy by populateVolatileData on board and version maps, whereas the
     * userId parameters of upload and uploadForDevice go to the hardware and default DAOs and to
     * the per-device rows.
     */
    private final String userId;

    public DaoDeviceProfile(SessionFactory sessionFactory, String userId) {
        this.sessionFactory = sessionFactory;
        this.userId = userId;
    }

    /**
     * Matches the serial against deviceEuId; uniqueResult gives null when no device matches and
     * throws when more than one does, so callers test for null.
     */
    private Device findDeviceBySerial(Session session, String serial) throws GlamException {
        return (Device) session.createCriteria(Device.class)
            .add(Expression.eq("deviceEuId", serial))
            .uniqueResult();
    }

    /**
     * Goes through the link row keyed by device id to the map assigned to that device; null when
     * the device has no link.
     */
    private GlamDeviceTypeMap findDeviceTypeMap(Session session, int deviceId) throws GlamException {
        final GlamDeviceTypeMapLink glamDeviceTypeMapLink = (GlamDeviceTypeMapLink) session.createCriteria(GlamDeviceTypeMapLink.class)
            .add(Expression.eq("glamDeviceTypeMapLinkPK.deviceId", deviceId))
            .uniqueResult();
        if (glamDeviceTypeMapLink != null)
            return glamDeviceTypeMapLink.getGlamDeviceTypeMap();
        return null;
    }

    /**
     * Loads a map by primary key; used to reach a parent map from a parentId.
     */
    private GlamDeviceTypeMap findDeviceTypeMapById(Session session, int deviceTypeMapId) throws GlamException {
        return (GlamDeviceTypeMap) session.createCriteria(GlamDeviceTypeMap.class)
            .add(Expression.eq("id", deviceTypeMapId))
            .uniqueResult();
    }

    /**
     * Finds a map by exact name, as used for the pcb_version child maps built in upload.
     */
    private GlamDeviceTypeMap findDeviceTypeMap(Session session, String deviceMapName) throws GlamException {
        return (GlamDeviceTypeMap) session.createCriteria(GlamDeviceTypeMap.class)
            .add(Expression.eq("deviceMapName", deviceMapName))
            .uniqueResult();
    }

    /**
     * Returns one page of board-level maps plus the total count of matches, each converted by
     * DeviceProfileConverter.toMinimapApi; offset and limit go straight to setFirstResult and
     * setMaxResults.
     */
    public CenterResult<DeviceProfile> getDeviceProfiles(int offset,
                                                         int limit,
                                                         String name,
                                                         String family,
                                                         String pcb) throws GlamException {

        DatabaseHandler handler = new DatabaseHandler(sessionFactory);
        return handler.session(session -> {
            final CenterResult<DeviceProfile> result = new CenterResult<>();

            final List<DeviceProfile> profiles = new ArrayList<>();
            result.setList(profiles);

            Criteria crit = session.createCriteria(GlamDeviceTypeMap.class);
            crit = CriteriaUtils.like(crit, "deviceMapName", name);
            // Left joins keep maps whose type, communication or hardware is missing; the hardware
            // alias is what the family and PCB filters below refer to.
            crit.createCriteria("glamDeviceType", "glamDeviceType", CriterionUtils.LEFT_JOIN);
            crit.createCriteria("glamDeviceCommunication", "glamDeviceCommunication", CriterionUtils.LEFT_JOIN);
            crit.createCriteria("glamDeviceHardware", "hardware", CriterionUtils.LEFT_JOIN);

            crit = CriteriaUtils.like(crit, "hardware.hwFamily", family);
            crit = CriteriaUtils.like(crit, "hardware.hwPCB", pcb);

            // How many records ?
            Number num = (Number) crit
                .setProjection(Projections.countDistinct(Projections.id().toString()))
                .add(Expression.eq("entryType", DeviceProfile.BOARD_PROFILE))
                .uniqueResult();

            // The entryType filter was added to crit in the count chain, so it also limits the
            // page query below, since the same Criteria object serves both queries.
            if (num != null) {
                result.setCount(num.intValue());

                // Clearing the projection and restoring ROOT_ENTITY turns the counting criteria
                // back into one that returns whole GlamDeviceTypeMap entities; without this,
                // list() would return the count again.
                crit.setProjection(null);
                crit.setResultTransformer(Criteria.ROOT_ENTITY);

                // Get all records on page
                final List<GlamDeviceTypeMap> glamDeviceMaps = crit
                    .setFirstResult(offset).setMaxResults(limit)
                    .list();
                for (GlamDeviceTypeMap glamDeviceTypeMap : glamDeviceMaps) {
                    profiles.add(DeviceProfileConverter.toMinimapApi(glamDeviceTypeMap));
                }
            }
            // When the count comes back null, the result holds an empty list and no count is set.
            return result;
        });
    }

    /**
     * Resolves up, down and meta in three layers: the linked map, then the parent map for any
     * field the linked map leaves empty, then the override map for any field that is non-empty
     * there. For example, linked up empty, parent up "A" and override up "B" give "B"; with an
     * empty override up the result is "A".
     */
    public DeviceProfile getDeviceProfile(String serial) throws GlamException {

        DatabaseHandler handler = new DatabaseHandler(sessionFactory);
        DeviceProfile deviceProfile = handler.transactOnce((session, tx) -> {

            final Device glamDevice = findDeviceBySerial(session, serial);
            // Unknown serials and devices without a linked map end the transaction with distinct
            // error codes.
            if (glamDevice == null)
                throw new GlamException("Unknown device", "SFC_UNK_DEVICE");

            final GlamDeviceTypeMap glamDeviceTypeMap = findDeviceTypeMap(session, glamDevice.getDeviceId().intValue());
            if (glamDeviceTypeMap == null)
                throw new GlamException("Unknown profile", "SFC_UNK_DEVICE_PROFILE");

            String mappingUp = glamDeviceTypeMap.getDeviceMappingUp();
            String mappingDown = glamDeviceTypeMap.getDeviceMappingDown();
            String meta = glamDeviceTypeMap.getDeviceMeta();
            // Only one parent level is consulted; a grandparent's values are never reached.
            if (glamDeviceTypeMap.getParentId() != null) {
                final GlamDeviceTypeMap glamParentDeviceMap = findDeviceTypeMapById(session, glamDeviceTypeMap.getParentId());
                // A parentId with no matching row is ignored and the linked map's own values
                // stand.
                if (glamParentDeviceMap != null) {
                    // Inherited values are kept in local variables so the managed entity is not
                    // changed.
                    if (StringUtils.isEmpty(mappingUp))
                        mappingUp = glamParentDeviceMap.getDeviceMappingUp();
                    if (StringUtils.isEmpty(mappingDown))
                        mappingDown = glamParentDeviceMap.getDeviceMappingDown();
                    if (StringUtils.isEmpty(meta))
                        meta = glamParentDeviceMap.getDeviceMeta();
                }
            }
            // The mappings resolved above are copied into the returned profile.
            DeviceProfile profile = new DeviceProfile();
            profile.setUp(mappingUp);
            profile.setDown(mappingDown);
            profile.setMeta(meta);

            // The override row is found by device id, the same key uploadForDevice uses when it
            // creates one.
            final GlamDeviceTypeMapOverride glamDeviceTypeMapOverride = (GlamDeviceTypeMapOverride) session.createCriteria(GlamDeviceTypeMapOverride.class)
                .add(Expression.eq("deviceId", glamDevice.getDeviceId()))
                .uniqueResult();
            // Both the override row and its map must exist; empty fields on the override map leave
            // the earlier result unchanged.
            if (glamDeviceTypeMapOverride != null && glamDeviceTypeMapOverride.getDeviceTypeMap() != null) {
                final GlamDeviceTypeMap overrideMap = glamDeviceTypeMapOverride.getDeviceTypeMap();

                if (StringUtils.isNotEmpty(overrideMap.getDeviceMeta()))
                    profile.setMeta(overrideMap.getDeviceMeta());
                if (StringUtils.isNotEmpty(overrideMap.getDeviceMappingUp()))
                    profile.setUp(overrideMap.getDeviceMappingUp());
                if (StringUtils.isNotEmpty(overrideMap.getDeviceMappingDown()))
                    profile.setDown(overrideMap.getDeviceMappingDown());
            }

            return profile;
        });
        return deviceProfile;
    }

    /**
     * Checks run in this order and the first missing item throws, so a profile lacking both family
     * and PCB reports only the family error; upload relies on communication being non-null here
     * when it later reads its id.
     */
    private void validate(DeviceProfile deviceProfile) throws GlamException {
        if (StringUtils.isEmpty(deviceProfile.getFamily())) {
            logger.error("Family name required");
            throw new GlamException("Device family required", "SFC_DEV_FAMILY_REQUIRED");
        }
        if (StringUtils.isEmpty(deviceProfile.getPcb())) {
            logger.error("PCB is required");
            throw new GlamException("Device PCB required", "SFC_DEV_PBC_REQUIRED");
        }
        if (deviceProfile.getType() == null) {
            logger.error("Device type required to handle " + deviceProfile.getProfile());
            throw new GlamException("Device type required", "SFC_DEV_TYPE_REQUIRED");
        }
        if (deviceProfile.getCommunication() == null) {
            logger.error("Device communication required to handle " + deviceProfile.getProfile());
            throw new GlamException("Device communication required", "SFC_DEV_COMMUNICATION_REQUIRED");
        }
    }

    /**
     * Finds the board map by hardware id and BOARD_PROFILE type; if none exists, it saves a new
     * one from createBoardMap, which carries the profile's version and mappings.
     */
    private GlamDeviceTypeMap handleBoardDeviceTypeMap(Session session,
                                                       DeviceProfile deviceProfile,
                                                       int deviceHardwareId,
                                                       Integer deviceTypeId) throws GlamException {

        GlamDeviceTypeMap glamDeviceTypeMap = (GlamDeviceTypeMap) session.createCriteria(GlamDeviceTypeMap.class)
            .add(Expression.eq("deviceHardwareId", deviceHardwareId))
            .add(Expression.eq("entryType", DeviceProfile.BOARD_PROFILE))
            .uniqueResult();
        if (glamDeviceTypeMap == null) {

            GlamDeviceTypeMap createdFamilyMap = createBoardMap(deviceProfile, deviceHardwareId, deviceTypeId);
            session.save(createdFamilyMap);

            return createdFamilyMap;
        }

        // An existing board map is overwritten only for unversioned profiles; for versioned ones
        // it stays as it is and upload writes the new values into a separate version map.
        if (!deviceProfile.versionedBoard()) {
            populateVolatileData(glamDeviceTypeMap, deviceProfile, deviceProfile.getVersion());
            session.update(glamDeviceTypeMap);
        }
        return glamDeviceTypeMap;
    }

    /**
     * Copies every mapping, meta and firmware-range field from the profile as is, so a value
     * absent from the upload clears the stored one, and stamps lastChangedBy with this DAO's
     * userId.
     */
    private void populateVolatileData(GlamDeviceTypeMap glamDeviceTypeMap, DeviceProfile deviceProfile, String version) {
        glamDeviceTypeMap.setProfileVersion(version);
        glamDeviceTypeMap.setDeviceMappingUp(deviceProfile.getUp());
        glamDeviceTypeMap.setDeviceMappingDown(deviceProfile.getDown());
        glamDeviceTypeMap.setDeviceMeta(deviceProfile.getMeta());
        glamDeviceTypeMap.setFirmwareVersionMin(deviceProfile.getMinVersion());
        glamDeviceTypeMap.setFirmwareVersionMax(deviceProfile.getMaxVersion());

        glamDeviceTypeMap.setLastChangedBy(userId);
    }

    /**
     * Sets the structural fields of a new map (name, hardware, parent, entry type, device type,
     * communication id) and then the volatile ones; getCommunication() must be non-null, which
     * validate ensures on the upload path.
     */
    private void populateGlamDeviceTypeMap(GlamDeviceTypeMap glamDeviceTypeMap,
                                           int deviceHardwareId,
                                           DeviceProfile deviceProfile,
                                           String name,
                                           String family,
                                           Integer mapType,
                                           String version,
                                           Integer parentId,
                                           Integer deviceTypeId) {

        glamDeviceTypeMap.setDeviceMapName(name);
        glamDeviceTypeMap.setDeviceHardwareId(deviceHardwareId);
        glamDeviceTypeMap.setParentId(parentId);
        glamDeviceTypeMap.setEntryType(mapType);
        glamDeviceTypeMap.setDeviceType(deviceTypeId);
        glamDeviceTypeMap.setDeviceCommunication(deviceProfile.getCommunication().getId());
        populateVolatileData(glamDeviceTypeMap, deviceProfile, version);
    }

    /**
     * Builds an unsaved family-level map named after the family, with no version and no parent.
     */
    private GlamDeviceTypeMap createFamilyMap(DeviceProfile deviceProfile, int deviceHardwareId, Integer deviceTypeId) {
        GlamDeviceTypeMap glamDeviceTypeMap = new GlamDeviceTypeMap();
        populateGlamDeviceTypeMap(glamDeviceTypeMap, deviceHardwareId, deviceProfile, deviceProfile.getFamily(), deviceProfile.getFamily(), DeviceProfile.FAMILY_PROFILE, null, null, deviceTypeId);
        return glamDeviceTypeMap;
    }

    @NotNull
    private GlamDeviceTypeMap createBoardMap(DeviceProfile deviceProfile, int glamHardwareId, Integer deviceTypeId) {
        GlamDeviceTypeMap glamDeviceTypeMap = new GlamDeviceTypeMap();
        populateGlamDeviceTypeMap(glamDeviceTypeMap, glamHardwareId, deviceProfile, deviceProfile.getPcb(), deviceProfile.getFamily(), DeviceProfile.BOARD_PROFILE, deviceProfile.getVersion(), null, deviceTypeId);
        return glamDeviceTypeMap;
    }

    /**
     * Runs in one transaction: read and parse the JSON, validate, ensure hardware, device type,
     * communication and defaults, then write the board map and, for versioned boards, the version
     * map. The result holds the id of the last map written.
     */
    public ProfileUploadResult upload(InputStream uploadStream, String userId) throws GlamException {

        DatabaseHandler handler = new DatabaseHandler(sessionFactory);
        return handler.transactOnce((session, tx) -> {

            try {
                // The whole stream is read into a string before parsing; read or Jackson parse
                // failures arrive as IOException and map to SFC_ERR_PARSE_PROFILE below.
                final String fileContent = InputStreamUtils.readContent(uploadStream);

                final ObjectMapper objectMapper = JsonUtils.generateMapper();
                final DeviceProfile deviceProfile = objectMapper.readValue(fileContent, DeviceProfile.class);

                validate(deviceProfile);

                // Hardware is looked up or created by family and PCB; its id keys the board map,
                // the defaults and any version map.
                final DaoDeviceHardware daoDeviceHardware = new DaoDeviceHardware(sessionFactory, userId);
                final DeviceHardware deviceHardware = daoDeviceHardware.findOrCreate(deviceProfile.getFamily(), deviceProfile.getPcb());

                final DaoDeviceType daoDeviceType = new DaoDeviceType();
                final Integer deviceTypeId = daoDeviceType.checkDeviceType(session, deviceProfile.getType());

                final DaoDeviceCommunication daoDeviceCommunication = new DaoDeviceCommunication();
                // Communication is checked in this session before any map is written; maps later
                // store its id from the profile.
                daoDeviceCommunication.checkCommunicationType(session, deviceProfile.getCommunication());

                if (deviceProfile.getDefaults() != null) {
                    // Defaults take the profile's family and PCB before being stored against the
                    // hardware id.
                    deviceProfile.getDefaults().setFamily(deviceProfile.getFamily());
                    deviceProfile.getDefaults().setPcb(deviceProfile.getPcb());

                    final DaoDeviceDefault daoDeviceDefault = new DaoDeviceDefault(sessionFactory, userId);
                    daoDeviceDefault.checkCreateDefault(session, deviceProfile.getDefaults(), deviceHardware.getId());
                }

                final GlamDeviceTypeMap deviceBoardMap = handleBoardDeviceTypeMap(session, deviceProfile, deviceHardware.getId(), deviceTypeId);

                // An unversioned board keeps everything on the board map itself, so that map's id
                // is the result.
                if (!deviceProfile.versionedBoard()) {
                    return new ProfileUploadResult(deviceBoardMap.getId(), true);
                }

                // Versioned boards get a child map named pcb_version; for example, PCB "B2" and
                // version "1.4" give "B2_1.4". A later upload of the same pair finds and refreshes
                // that map instead of adding another.
                String name = String.format("%s_%s", deviceProfile.getPcb(), deviceProfile.getVersion());
                GlamDeviceTypeMap glamDeviceTypeMap = findDeviceTypeMap(session, name);
                // Name, hardware, type and parent are set only on creation, with the parent
                // pointing at the board map; an existing version map keeps its original values for
                // these.
                if (glamDeviceTypeMap == null) {
                    glamDeviceTypeMap = new GlamDeviceTypeMap();
                    glamDeviceTypeMap.setDeviceMapName(name);
                    glamDeviceTypeMap.setDeviceHardwareId(deviceHardware.getId());
                    glamDeviceTypeMap.setDeviceType(deviceTypeId);
                    glamDeviceTypeMap.setParentId(deviceBoardMap.getId());
                }
                // Entry type, communication and the volatile data are rewritten on every upload,
                // whether the map is new or found.
                glamDeviceTypeMap.setEntryType(DeviceProfile.BOARD_VERSION_PROFILE);
                glamDeviceTypeMap.setDeviceCommunication(deviceProfile.getCommunication().getId());
                populateVolatileData(glamDeviceTypeMap, deviceProfile, deviceProfile.getVersion());
                session.saveOrUpdate(glamDeviceTypeMap);

                // For a new map, the id read here is the one saveOrUpdate assigned.
                return new ProfileUploadResult(glamDeviceTypeMap.getId(), true);
            } catch (GlamException e) {
                throw e;
            } catch (IOException e) {
                e.printStackTrace();
                throw new GlamException("Failed parse profile", "SFC_ERR_PARSE_PROFILE");
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new GlamException("General exception", "SFC_ERROR_GENERAL");
            }
        });
    }

    /**
     * Stores a profile for one device without calling validate: the device must exist and already
     * have a linked map. The first upload creates a DEVICE_PROFILE map whose parent is the linked
     * map, plus an override row pointing at it; later uploads rewrite that map's up, down and meta
     * in place, and getDeviceProfile then prefers its non-empty values.
     */
    public ProfileUploadResult uploadForDevice(String serial, InputStream uploadStream, String userId) throws GlamException {

        DatabaseHandler handler = new DatabaseHandler(sessionFactory);
        return handler.transactOnce((session, tx) -> {

            try {
                final Device glamDevice = findDeviceBySerial(session, serial);
                if (glamDevice == null)
                    throw new GlamException("Unknown device", "SFC_UNK_DEVICE");

                // The device is checked before the stream is read, so an unknown serial fails with
                // SFC_UNK_DEVICE even when the upload is not valid JSON.
                final String fileContent = InputStreamUtils.readContent(uploadStream);

                final ObjectMapper objectMapper = JsonUtils.generateMapper();
                final DeviceProfile deviceProfile = objectMapper.readValue(fileContent, DeviceProfile.class);

                final GlamDeviceTypeMap glamDeviceTypeMap = findDeviceTypeMap(session, glamDevice.getDeviceId().intValue());
                if (glamDeviceTypeMap == null)
                    throw new GlamException("Unknown profile", "SFC_UNK_DEVICE_PROFILE");

                GlamDeviceTypeMapOverride glamOverride = (GlamDeviceTypeMapOverride) session.createCriteria(GlamDeviceTypeMapOverride.class)
                    .add(Expression.eq("deviceId", glamDevice.getDeviceId()))
                    .uniqueResult();
                if (glamOverride == null) {

                    // Name and device type stay null, and only mappings, meta and lastChangedBy
                    // come from the upload, so no version or firmware range is stored.
                    GlamDeviceTypeMap glamDeviceOwnTypeMap = new GlamDeviceTypeMap();
                    glamDeviceOwnTypeMap.setEntryType(DeviceProfile.DEVICE_PROFILE);
                    glamDeviceOwnTypeMap.setParentId(glamDeviceTypeMap.getId());
                    glamDeviceOwnTypeMap.setDeviceMapName(null);
                    glamDeviceOwnTypeMap.setDeviceType(null);
                    glamDeviceOwnTypeMap.setDeviceMappingUp(deviceProfile.getUp());
                    glamDeviceOwnTypeMap.setDeviceMappingDown(deviceProfile.getDown());
                    glamDeviceOwnTypeMap.setDeviceMeta(deviceProfile.getMeta());
                    glamDeviceOwnTypeMap.setLastChangedBy(userId);

                    // The map is saved first because the override row needs the id it receives on
                    // save.
                    session.save(glamDeviceOwnTypeMap);

                    glamOverride = new GlamDeviceTypeMapOverride();
                    glamOverride.setDeviceId(glamDevice.getDeviceId());
                    glamOverride.setDeviceTypeId(glamDeviceOwnTypeMap.getId());
                    glamOverride.setLastChangedBy(userId);

                    session.save(glamOverride);

                    return new ProfileUploadResult(glamDeviceOwnTypeMap.getId(), true);
                }

                // The existing override already names this device's own map, which is reused
                // rather than replaced; its parent and name are left as they are.
                GlamDeviceTypeMap glamDeviceOwnTypeMap = glamOverride.getDeviceTypeMap();

                glamDeviceOwnTypeMap.setEntryType(DeviceProfile.DEVICE_PROFILE);
                glamDeviceOwnTypeMap.setDeviceMappingUp(deviceProfile.getUp());
                glamDeviceOwnTypeMap.setDeviceMappingDown(deviceProfile.getDown());
                glamDeviceOwnTypeMap.setDeviceMeta(deviceProfile.getMeta());
                glamDeviceOwnTypeMap.setLastChangedBy(userId);

                session.update(glamDeviceOwnTypeMap);

                return new ProfileUploadResult(glamDeviceOwnTypeMap.getId(), true);
            } catch (GlamException e) {
                throw e;
            } catch (IOException e) {
                e.printStackTrace();
                throw new GlamException("Failed parse profile", "SFC_ERR_PARSE_PROFILE");
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new GlamException("General exception", "SFC_ERROR_GENERAL");
            }
        });
    }
}
