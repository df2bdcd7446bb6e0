/*
 * Makes sure a communication-type row exists for a given DeviceCommunication. It looks up
 * GlamDeviceCommunication by the DTO's id, and when nothing is found it saves a new row carrying
 * that id and name. All work runs in the session the caller passes in, so committing is left to
 * the caller.
 */
package com.elranix.glam.dao.iot;

import com.elranix.glam.dao.iot.dto.DeviceCommunication;
import com.elranix.glam.dbo.iot.GlamDeviceCommunication;
import com.elranix.krest.dao.DaoBase;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Expression;

public class DaoDeviceCommunication extends DaoBase {

  public DaoDeviceCommunication() {
  }

  public DaoDeviceCommunication(final SessionFactory sessionFactory) {
    super.sessionFactory = sessionFactory;
  }

  public void checkCommunicationType(final Session session,
      final DeviceCommunication deviceCommunication) {

    // uniqueResult expects at most one row per communication id.
    GlamDeviceCommunication glamDeviceType =
        (GlamDeviceCommunication) session.createCriteria(GlamDeviceCommunication.class)
            .add(Expression.eq("deviceCommunication", deviceCommunication.getId()))
            .uniqueResult();
    if (glamDeviceType == null) {
      glamDeviceType = new GlamDeviceCommunication();
      glamDeviceType.setDeviceCommunication(deviceCommunication.getId());
      glamDeviceType.setCommunicationName(deviceCommunication.getName());
      session.save(glamDeviceType);
    }
  }

}
