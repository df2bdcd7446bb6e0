/*
 * Manages device default settings stored as GlamDeviceDefault rows tied to a hardware id: a name,
 * report and trend rates, and per-sensor thresholds. Each threshold is a GlamDeviceSensorDefault
 * child row linked to a GlamSensorThresholdMap by label. checkCreateDefault and createDefault work
 * inside a session the caller supplies. update, clone, delete and getAll each run in their own
 * transaction through DatabaseHandler.transactOnce. Results go back out through convert, which
 * builds DeviceDefault and SensorThreshold DTOs from the entities. The userId given at
 * construction is stamped as last-changed-by on each row written.
 */
package com.elranix.glam.dao.iot;

import com.elranix.glam.api.iot.IOT_Enums;
import com.elranix.glam.dao.DatabaseHandler;
import com.elranix.glam.dao.iot.dto.DeviceDefault;
import com.elranix.glam.dao.iot.dto.SensorThreshold;
import com.elranix.glam.dbo.iot.GlamDeviceDefault;
import com.elranix.glam.dbo.iot.GlamDeviceHardware;
import com.elranix.glam.dbo.iot.GlamDeviceSensorDefault;
import com.elranix.glam.dbo.iot.GlamSensorThresholdMap;
import com.elranix.sog.logic.exception.GlamException;
import com.elranix.glam.utils.CriteriaUtils;
import com.elranix.sog.ext.exam.result.CenterResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Projections;
import org.jetbrains.annotations.NotNull;

public class DaoDeviceDefault {

  public static final Logger logger = LogManager.getLogger(DaoDeviceProfile.class);
  private final SessionFactory sessionFactory;
  private final String userId;

  public DaoDeviceDefault(final SessionFactory sessionFactory, final String userId) {
    this.sessionFactory = sessionFactory;
    this.userId = userId;
  }

  /**
   * Creates a default for the hardware only when none exists yet, by counting GlamDeviceDefault
   * rows with that deviceHardwareId. A null or zero count triggers createDefault, and any positive
   * count leaves existing defaults untouched. Runs in the caller's session without committing.
   */
  public void checkCreateDefault(final Session session, final DeviceDefault deviceDefault,
      final int deviceHardwareId) {
    final Criteria crit = session.createCriteria(GlamDeviceDefault.class);
    crit.add(Expression.eq("deviceHardwareId", deviceHardwareId));
    final Number num = (Number) crit
        .setProjection(Projections.countDistinct(Projections.id().toString())).uniqueResult();
    if (num == null || num.intValue() == 0) {
      createDefault(session, deviceDefault, deviceHardwareId);
    }
  }

  /**
   * Saves the header row first, then its threshold children. A null thresholds list yields a
   * default with no children. Thresholds whose label has no GlamSensorThresholdMap are skipped
   * without error.
   */
  private GlamDeviceDefault createDefault(final Session session, final DeviceDefault deviceDefault,
      final int deviceHardwareId) {
    final GlamDeviceDefault dflt = new GlamDeviceDefault();
    // With no name, family "F1" and pcb "P2" give "F1-P2". With name "N" the result is "N-P2", so
    // the pcb is appended in both cases.
    final String name = StringUtils.isEmpty(deviceDefault.getName()) ? String.format("%s-%s", deviceDefault.getFamily(), deviceDefault.getPcb()) : String.format("%s-%s", deviceDefault.getName(), deviceDefault.getPcb()); //可以改變device預設設定的名稱，hardware的配對永遠不會改變
    dflt.setDefaultName(name);
    dflt.setDeviceHardwareId(deviceHardwareId);
    dflt.setDefaultReportRate(deviceDefault.getReportRate());
    dflt.setDefaultTrendRate(deviceDefault.getTrendRate());
    dflt.setLastChangedBy(userId);
    session.save(dflt);
    // Refreshing reloads the row's database state before its gddId is copied into each child row
    // below.
    session.refresh(dflt);

    if (deviceDefault.getThresholds() == null) {
      return dflt;
    }

    for (final SensorThreshold th : deviceDefault.getThresholds()) {
      // Thresholds are matched to a sensor map by label, not by id; uniqueResult expects at most
      // one map per label.
      final GlamSensorThresholdMap glamSensorThresholdMap =
          (GlamSensorThresholdMap) session.createCriteria(GlamSensorThresholdMap.class)
              .add(Expression.eq("thresholdLabel", th.getLabel())).uniqueResult();

      if (glamSensorThresholdMap != null) {
        final GlamDeviceSensorDefault glamDeviceSensorDefault = new GlamDeviceSensorDefault();
        glamDeviceSensorDefault.setGstmId(glamSensorThresholdMap.getGstmId());
        glamDeviceSensorDefault.setGddId(dflt.getGddId());

        // Use the threshold's own type, or both high and low when none is given
        if (th.getType() != null) {
          glamDeviceSensorDefault.setThresholdType(th.getType());
        } else {
          glamDeviceSensorDefault.setThresholdType(IOT_Enums.eThresholdType.BOTH);
        }
        // Copies low, high and difference and stamps the user; the map link and type are set
        // above.
        updateGlamDeviceSensorDefault(th, glamDeviceSensorDefault);
        session.save(glamDeviceSensorDefault);
        session.refresh(glamDeviceSensorDefault);
      }
    }

    return dflt;
  }

  /**
   * Partial update: name, report rate and trend rate change only when the DTO supplies them (a
   * non-empty name, non-null rates). The hardware link and the threshold types are not changed
   * here. Throws GlamException with code SFC_UNK_DEVICE_DEFAULT when the id matches no row.
   */
  public DeviceDefault update(final DeviceDefault deviceDefault) throws GlamException {
    final DatabaseHandler handler = new DatabaseHandler(sessionFactory);
    return handler.transactOnce((session, tx) -> {
      final GlamDeviceDefault glamDeviceDefault =
          (GlamDeviceDefault) session.createCriteria(GlamDeviceDefault.class)
              .add(Expression.eq("gddId", deviceDefault.getId())).uniqueResult();

      if (glamDeviceDefault == null) {
        throw new GlamException("Unknown device default", "SFC_UNK_DEVICE_DEFAULT");
      }

      if (StringUtils.isNotEmpty(deviceDefault.getName())) {
        glamDeviceDefault.setDefaultName(deviceDefault.getName()); //把name拿出來改，與hardware的配對加以區隔
      }
      if (deviceDefault.getReportRate() != null) {
        glamDeviceDefault.setDefaultReportRate(deviceDefault.getReportRate());
      }
      if (deviceDefault.getTrendRate() != null) {
        glamDeviceDefault.setDefaultTrendRate(deviceDefault.getTrendRate());
      }
      glamDeviceDefault.setLastChangedBy(userId);
      session.update(glamDeviceDefault);

      // Each threshold is located by its own gdsdId, not by label. Unknown ids are logged and
      // removed from the DTO's list, so the returned object lists only thresholds that were
      // updated. Because Iterator.remove is used, the list must be modifiable. Low, high and
      // difference are always overwritten, so nulls in the DTO are written as null.
      if (deviceDefault.getThresholds() != null) {
        final Iterator<SensorThreshold> it = deviceDefault.getThresholds().iterator();
        while (it.hasNext()) {
          final SensorThreshold sensorThreshold = it.next();
          final GlamDeviceSensorDefault glamDeviceSensorDefault =
              (GlamDeviceSensorDefault) session.createCriteria(GlamDeviceSensorDefault.class)
                  .add(Expression.eq("gdsdId", sensorThreshold.getId())).uniqueResult();
          if (glamDeviceSensorDefault == null) {
            it.remove();
            logger.error("Unknown sensor default for " + sensorThreshold.getId());
            continue;
          }
          updateGlamDeviceSensorDefault(sensorThreshold, glamDeviceSensorDefault);
          session.update(glamDeviceSensorDefault);
        }
      }
      return deviceDefault;
    });
  }
  /**
   * Copies a default under a new id. The source is converted to a DTO, its id cleared and its name
   * suffixed, then saved through createDefault with the same hardware id. createDefault recreates
   * each threshold by looking up its label again. Example: name "A" on pcb "P" becomes
   * "A_<millis>-P", because createDefault appends the pcb once more.
   */
  public DeviceDefault clone(final int id) throws GlamException {
      final DatabaseHandler handler = new DatabaseHandler(sessionFactory);
      return handler.transactOnce((session, tx) -> {
          final GlamDeviceDefault glamDeviceDefault =
                  (GlamDeviceDefault) session.createCriteria(GlamDeviceDefault.class)
                          .add(Expression.eq("gddId", id)).uniqueResult();
          if (glamDeviceDefault == null) {
              throw new GlamException("Unknown device default", "SFC_UNK_DEVICE_DEFAULT");
          }
          final DeviceDefault existingDeviceDefault = convert(glamDeviceDefault); //轉成type為DeviceDefault的新物件，包含thresholds
          existingDeviceDefault.setId(null); //cloned device default的id要從null開始
          existingDeviceDefault.setName(existingDeviceDefault.getName() + "_" + System.currentTimeMillis()); //cloned device default的name加上timestamp，避免重複

          final GlamDeviceDefault clonedDeviceDefault = createDefault(session, existingDeviceDefault, glamDeviceDefault.getDeviceHardwareId());
          final DeviceDefault deviceDefault = convert(clonedDeviceDefault); //clone完再轉回來，加上新的id
          return deviceDefault;
      });
  }
  /**
   * The user is stamped and the row updated before the delete, inside the same transaction. The
   * returned DTO is built from the removed entity's in-memory state. Throws SFC_UNK_DEVICE_DEFAULT
   * for an unknown id.
   */
  public DeviceDefault delete(final int id) throws GlamException {
    final DatabaseHandler handler = new DatabaseHandler(sessionFactory);
    return handler.transactOnce((session, tx) -> {
      final GlamDeviceDefault glamDeviceDefault =
          (GlamDeviceDefault) session.createCriteria(GlamDeviceDefault.class)
              .add(Expression.eq("gddId", id)).uniqueResult();
      if (glamDeviceDefault == null) {
        throw new GlamException("Unknown device default", "SFC_UNK_DEVICE_DEFAULT");
      }
      glamDeviceDefault.setLastChangedBy(userId);
      session.update(glamDeviceDefault);
      session.delete(glamDeviceDefault);
      return convert(glamDeviceDefault);
    });
  }

  /**
   * Shared by create and update; touches only the three values and the last-changed-by user.
   */
  private void updateGlamDeviceSensorDefault(final SensorThreshold sensorThreshold,
      final GlamDeviceSensorDefault glamDeviceSensorDefault) {
    glamDeviceSensorDefault.setDefaultLow(sensorThreshold.getLow());
    glamDeviceSensorDefault.setDefaultHigh(sensorThreshold.getHigh());
    glamDeviceSensorDefault.setDefaultDifference(sensorThreshold.getDifference());
    glamDeviceSensorDefault.setLastChangedBy(userId);
  }

  /**
   * Pages through defaults, optionally filtered by hardware and by name. The hardware filter
   * applies only when both family and pcb are non-empty; giving just one of them ignores it. A
   * pair that matches no hardware throws SFC_UNK_DEVICE_PROFILE. The count is the total number of
   * matching rows, independent of offset and limit.
   */
  public CenterResult<DeviceDefault> getAll(final int offset, final int limit, final String family,
      final String pcb, final String name) throws GlamException {
    final DatabaseHandler handler = new DatabaseHandler(sessionFactory);
    return handler.transactOnce((session, tx) -> {
      final CenterResult<DeviceDefault> result = new CenterResult<>();
      final List<DeviceDefault> defaultList = new ArrayList<>();

      GlamDeviceHardware glamDeviceHardware = null;

      if (StringUtils.isNotEmpty(family) && StringUtils.isNotEmpty(pcb)) {
        glamDeviceHardware =
            (GlamDeviceHardware) session.createCriteria(GlamDeviceHardware.class)
                .add(Expression.eq("hwFamily", family)).add(Expression.eq("hwPCB", pcb))
                .uniqueResult();

        if (glamDeviceHardware == null) {
          logger.error("Unknown device profile for " + family + " and " + pcb);
          throw new GlamException("Please upload a device profile first",
              "SFC_UNK_DEVICE_PROFILE");
        }
      }

      Criteria crit = session.createCriteria(GlamDeviceDefault.class);
      if (glamDeviceHardware != null) {
        crit = crit.add(Expression.eq("deviceHardwareId", glamDeviceHardware.getGdhId()));
      }
      CriteriaUtils.like(crit, "defaultName", name);

      // One Criteria serves both queries. It first counts; then clearing the projection and
      // setting DISTINCT_ROOT_ENTITY turns it back into a paged entity query. When the count is
      // null, the count stays unset and the list is empty.
      final Number num = (Number) crit
          .setProjection(Projections.countDistinct(Projections.id().toString())).uniqueResult();
      if (num != null) {
        result.setCount(num.intValue());

        crit.setProjection(null);
        crit.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

        // For example, offset 20 and limit 10 return matches 21 to 30 of the filtered set.
        final List<GlamDeviceDefault> devices = crit.setFirstResult(offset).setMaxResults(limit).list();

        for (final GlamDeviceDefault glamDeviceDefault : devices) {
          final DeviceDefault deviceDefault = this.convert(glamDeviceDefault);
          defaultList.add(deviceDefault);
        }
      }
      result.setList(defaultList);
      return result;
    });

  }

  /**
   * The thresholds field is always a non-null list, empty when the entity has no sensor
   * collection.
   */
  @NotNull
  private DeviceDefault convert(final GlamDeviceDefault glamDeviceDefault) {
    final DeviceDefault deviceDefault = getDeviceDefault(glamDeviceDefault);
    final List<SensorThreshold> sensorThresholds = new ArrayList<>();
    deviceDefault.setThresholds(sensorThresholds);

    if (glamDeviceDefault.getSensorDefaultCollection() == null) {
      return deviceDefault;
    }

    for (final GlamDeviceSensorDefault glamDeviceSensorDefault : glamDeviceDefault
        .getSensorDefaultCollection()) {
      final SensorThreshold sensorThreshold = getSensorThreshold(glamDeviceSensorDefault);
      sensorThresholds.add(sensorThreshold);
    }
    return deviceDefault;
  }

  /**
   * Each sensor default must have a threshold map, which supplies the label and the display text.
   */
  @NotNull
  private SensorThreshold getSensorThreshold(
      final GlamDeviceSensorDefault glamDeviceSensorDefault) {
    final SensorThreshold sensorThreshold = new SensorThreshold();
    sensorThreshold.setId(glamDeviceSensorDefault.getGdsdId());
    sensorThreshold.setLow(glamDeviceSensorDefault.getDefaultLow());
    sensorThreshold.setHigh(glamDeviceSensorDefault.getDefaultHigh());
    sensorThreshold.setDifference(glamDeviceSensorDefault.getDefaultDifference());
    sensorThreshold.setType(glamDeviceSensorDefault.getThresholdType());
    sensorThreshold.setLabel(glamDeviceSensorDefault.getSensorThresholdMap().getThresholdLabel());
    sensorThreshold.setDisplay(glamDeviceSensorDefault.getSensorThresholdMap().getNodeLabel());

    return sensorThreshold;
  }

  /**
   * Requires the hardware relation for pcb and family. A null trend rate becomes 0, while the
   * report rate is passed through unchanged.
   */
  @NotNull
  private DeviceDefault getDeviceDefault(final GlamDeviceDefault glamDeviceDefault) {
    final DeviceDefault deviceDefault = new DeviceDefault();
    deviceDefault.setId(glamDeviceDefault.getGddId());
    deviceDefault.setName(glamDeviceDefault.getDefaultName());
    deviceDefault.setPcb(glamDeviceDefault.getGlamDeviceHardware().getHwPCB());
    deviceDefault.setFamily(glamDeviceDefault.getGlamDeviceHardware().getHwFamily());
    deviceDefault.setReportRate(glamDeviceDefault.getDefaultReportRate());
    if (glamDeviceDefault.getDefaultTrendRate() == null){
      deviceDefault.setTrendRate(0);
    }else {
      deviceDefault.setTrendRate(glamDeviceDefault.getDefaultTrendRate());
    }
    return deviceDefault;
  }


}
