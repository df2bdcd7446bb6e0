/*
 * Reads and updates IoT sensor nodes through Hibernate and decides alarm states from sensor
 * readings. Each public read opens its own session, delegates to a Session-taking overload, then
 * clears and closes the session, so callers that already hold a session can call the overload
 * inside their own transaction. List queries take a Criterion built by buildFilter and sort only
 * by property names listed in ORDER_MAP. The alarm helpers return NextAlarmState values: fixed
 * checks run first, then user-defined thresholds read from the database. notifyDeviceUpdate turns
 * a device and its operational nodes into an API device and publishes it through the message
 * service.
 */
package com.elranix.glam.dao.iot;

import com.elranix.glam.api.Lock;
import com.elranix.glam.api.iot.Device;
import com.elranix.glam.api.iot.DiagnosticLink;
import com.elranix.glam.api.iot.FullNode;
import com.elranix.glam.api.iot.IOT_Enums.eAlarmSeverity;
import com.elranix.glam.api.iot.IOT_Enums.eAnalogueAlarmMechanism;
import com.elranix.glam.api.iot.IOT_Enums.eNodeSensorType;
import com.elranix.glam.api.iot.IOT_Enums.eNodeState;
import com.elranix.glam.api.iot.Node;
import com.elranix.glam.api.iot.sensors.SensorAirPressure;
import com.elranix.glam.api.iot.sensors.SensorAmbientLight;
import com.elranix.glam.api.iot.sensors.SensorAnalogueAlarmThreshold;
import com.elranix.glam.api.iot.sensors.SensorCurrent;
import com.elranix.glam.api.iot.sensors.SensorDInput;
import com.elranix.glam.api.iot.sensors.SensorDiagnostic;
import com.elranix.glam.api.iot.sensors.SensorDistance;
import com.elranix.glam.api.iot.sensors.SensorGPS;
import com.elranix.glam.api.iot.sensors.SensorHumidity;
import com.elranix.glam.api.iot.sensors.SensorSharedAnalogue;
import com.elranix.glam.api.iot.sensors.SensorSignalStrength;
import com.elranix.glam.api.iot.sensors.SensorTemperature;
import com.elranix.glam.api.iot.sensors.SensorVoltage;
import com.elranix.glam.asset.tracking.Asset;
import com.elranix.glam.converter.ConverterAsset;
import com.elranix.glam.converter.ConverterLock;
import com.elranix.glam.converter.iot.ConverterAnalogueThreshold;
import com.elranix.glam.converter.iot.ConverterDevice;
import com.elranix.glam.converter.iot.ConverterNode;
import com.elranix.glam.converter.iot.sensors.ConverterSensorAccelerometer;
import com.elranix.glam.converter.iot.sensors.ConverterSensorAirPressure;
import com.elranix.glam.converter.iot.sensors.ConverterSensorAmbientLight;
import com.elranix.glam.converter.iot.sensors.ConverterSensorAnalogue;
import com.elranix.glam.converter.iot.sensors.ConverterSensorCurrent;
import com.elranix.glam.converter.iot.sensors.ConverterSensorDInput;
import com.elranix.glam.converter.iot.sensors.ConverterSensorDiagnostic;
import com.elranix.glam.converter.iot.sensors.ConverterSensorDistance;
import com.elranix.glam.converter.iot.sensors.ConverterSensorGPS;
import com.elranix.glam.converter.iot.sensors.ConverterSensorHumidity;
import com.elranix.glam.converter.iot.sensors.ConverterSensorSignalStrength;
import com.elranix.glam.converter.iot.sensors.ConverterSensorTemperature;
import com.elranix.glam.converter.iot.sensors.ConverterSensorVoltage;
import com.elranix.glam.dbo.GlamAsset;
import com.elranix.glam.dbo.iot.GlamAnalogueAlarmThreshold;
import com.elranix.glam.dbo.iot.sensors.GlamSensorAccelerometerBase;
import com.elranix.glam.dbo.iot.sensors.GlamSensorDiagnosticLink;
import com.elranix.glam.dbo.iot.sensors.GlamSensorDiagnosticLinkPK;
import com.elranix.glam.dbo.iot.sensors.SensorAccelerometer;
import com.elranix.glam.dbo.iot.sensors.SensorAnalogue;
import com.elranix.glam.exception.EntityNotFoundException;
import com.elranix.glam.message.IMessageService;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.krest.dao.DaoNumericId;
import com.elranix.krest.manager.validator.EntityNotFoundError;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;

public class NodeDao extends DaoNumericId<Node> {
	private static final Logger logger = Logger.getLogger(NodeDao.class);

	/**
	 * Maps the sort keys that callers may pass to mapped property names. A key that is not listed
	 * falls back to "nodeId", so raw caller text never reaches the query's ORDER BY.
	 */
	private static final Map<String, String> ORDER_MAP;

	static {
		Map<String, String> temp = new HashMap<>();

		temp.put("nodeId", "nodeId");
		temp.put("nodeLabel", "nodeLabel");
		temp.put("nodeUnits", "nodeUnits");
		temp.put("nodeAlarmStatus", "nodeAlarmStatus");
		temp.put("nodeDeviceId", "nodeDeviceId");
		temp.put("nodeType", "nodeType");
		temp.put("nodeSensorNumber", "nodeSensorNumber");
		temp.put("nodeSensorType", "nodeSensorType");
		temp.put("alarmTriggeredOn", "alarmTriggeredOn");
		// "alarmOn" is an alias, so sorting by it has the same effect as sorting by
		// "alarmTriggeredOn".
		temp.put("alarmOn", "alarmTriggeredOn");
		// Wrapped as unmodifiable, so the lookup table cannot be changed after class
		// initialisation.
		ORDER_MAP = Collections.unmodifiableMap(temp);
	}

	/**
	 * Package-private value that getAccelerometer(int) copies onto each accelerometer it returns.
	 * It stays null until setAccelerometerThreshold is called.
	 */
	Float accelerometerThreshold;
	private List<String> checkLockSchedule;

	public void setAccelerometerThreshold(Float threshold) {
		accelerometerThreshold = threshold;
	}

	public NodeDao() {
	}

	/**
	 * Hands the factory to the inherited setter. Every public method in this class reads that
	 * factory when it opens a session.
	 */
	public NodeDao(SessionFactory sessionFactory) {
		this.setSessionFactory(sessionFactory);
	}

	public List<String> getCheckLockSchedule() {
		return checkLockSchedule;
	}

	public void setCheckLockSchedule(List<String> checkLockSchedule) {
		this.checkLockSchedule = checkLockSchedule;
	}

	/**
	 * Combines the given filter strings into one Criterion, starting from null and joining each
	 * condition through the and helper. The "device", "lock" and "asset" paths used below match
	 * the aliases that getFullNodes creates.
	 */
	public Criterion buildFilter(String filterNodeId, String filterNodeState, String filterNodeLabel,
			String filterNodeAlarmStatus, String filterNodeDeviceId, String filterNodeSensorType,
			String filterDeviceName, String filterLockDesc, String filterOnlyAssigned) {
		Criterion filter = null;
		// A node id that is not a number is logged and dropped, so the other conditions still
		// apply.
		if (GeneralUtils.isNotNullOrEmpty(filterNodeId)) {
			try {
				int nodeId = Integer.parseInt(filterNodeId);
				filter = and(filter, Expression.eq("nodeId", nodeId));
			} catch (NumberFormatException ex) {
				logger.error("Could not parse NodeId from [" + filterNodeId + "]");
			}
		}

		// With no state filter, only nodes that are OPERATIONAL or IGNORE_ALARM are returned. Any
		// other state must be requested by name.
		if (GeneralUtils.isNullOrEmpty(filterNodeState)) {
			filter = and(filter, Expression.or(Expression.eq("nodeState", eNodeState.OPERATIONAL),
					Expression.eq("nodeState", eNodeState.IGNORE_ALARM)));
		} else {
			// A comma-separated list such as "OPERATIONAL,IGNORE_ALARM" becomes one OR over the
			// states that parse. A value that eNodeState.fromValue rejects is logged and left out
			// of the OR.
			String[] nodeStates = filterNodeState.split(",");
			if (nodeStates != null) {
				Disjunction or = Expression.disjunction();
				for (String nodeState : nodeStates) {
					eNodeState enumState = eNodeState.OPERATIONAL;
					try {
						enumState = eNodeState.fromValue(nodeState);
						or.add(Expression.eq("nodeState", enumState));
					} catch (Exception ex) {
						logger.error("Could not parse node state filter paremeter: " + filterNodeState);
					}
					filter = and(filter, or);
				}
			}
		}

		// '*' is the user-facing wildcard and becomes the SQL LIKE '%'. For example, "pump*"
		// matches labels that start with "pump".
		if (GeneralUtils.isNotNullOrEmpty(filterNodeLabel)) {
			filterNodeLabel = filterNodeLabel.replace('*', '%');
			filter = and(filter, Expression.like("nodeLabel", filterNodeLabel));
		}

		// "CLEARED" selects false. "ALARM" and any other non-empty text select true.
		if (GeneralUtils.isNotNullOrEmpty(filterNodeAlarmStatus)) {
			Boolean temp = true;
			if (filterNodeAlarmStatus.equals("ALARM")) {
				temp = true;
			} else if (filterNodeAlarmStatus.equals("CLEARED")) {
				temp = false;
			}
			filter = and(filter, Expression.eq("nodeAlarmStatus", temp));
		}

		// Unlike the node id, this value is not guarded: a non-numeric device id throws
		// NumberFormatException out of this method.
		if (GeneralUtils.isNotNullOrEmpty(filterNodeDeviceId)) {
			int temp = Integer.parseInt(filterNodeDeviceId);
			filter = and(filter, Expression.eq("nodeDeviceId", temp));
		}

		// Text that matches none of the names below, "DISTANCE" included, falls back to
		// ACCELEROMETER.
		if (GeneralUtils.isNotNullOrEmpty(filterNodeSensorType)) {
			eNodeSensorType temp = eNodeSensorType.ACCELEROMETER;
			if (filterNodeSensorType.equals("TEMPERATURE")) {
				temp = eNodeSensorType.TEMPERATURE;
			} else if (filterNodeSensorType.equals("HUMIDITY")) {
				temp = eNodeSensorType.HUMIDITY;
			} else if (filterNodeSensorType.equals("DINPUT")) {
				temp = eNodeSensorType.DINPUT;
			} else if (filterNodeSensorType.equals("GPS")) {
				temp = eNodeSensorType.GPS;
			} else if (filterNodeSensorType.equals("AMBIENT_LIGHT")) {
				temp = eNodeSensorType.AMBIENT_LIGHT;
			} else if (filterNodeSensorType.equals("AIR_PRESSURE")) {
				temp = eNodeSensorType.AIR_PRESSURE;
			} else if (filterNodeSensorType.equals("ACCELEROMETER")) {
				temp = eNodeSensorType.ACCELEROMETER;
			} else if (filterNodeSensorType.equals("VOLTAGE")) {
				temp = eNodeSensorType.VOLTAGE;
			} else if (filterNodeSensorType.equals("CURRENT")) {
				temp = eNodeSensorType.CURRENT;
			} else if (filterNodeSensorType.equals("ANALOGUE")) {
				temp = eNodeSensorType.ANALOGUE;
			} else if (filterNodeSensorType.equals("DIAGNOSTIC_INPUT")) {
				temp = eNodeSensorType.DIAGNOSTIC_INPUT;
			} else if (filterNodeSensorType.equals("SIGNAL_STRENGTH")) {
				temp = eNodeSensorType.SIGNAL_STRENGTH;
			}
			filter = and(filter, Expression.eq("nodeSensorType", temp));
		}

		if (GeneralUtils.isNotNullOrEmpty(filterDeviceName)) {
			String tempFilter = filterDeviceName.replace("*", "%");
			filter = and(filter, Expression.like("device.deviceName", tempFilter));
		}

		// One pattern is matched against both the lock description and the asset name, so "gate*"
		// finds a device on a lock or on an asset whose text starts with "gate".
		if (GeneralUtils.isNotNullOrEmpty(filterLockDesc)) {
			String tempFilter = filterLockDesc.replace("*", "%");
			filter = and(filter, or(Expression.like("lock.accessPointDescription", tempFilter),
					Expression.like("asset.name", tempFilter)));
		}

		// Only the exact text "true" adds this condition. It keeps devices that have either an
		// access point id or an asset id.
		if (GeneralUtils.isNotNullOrEmpty(filterOnlyAssigned)) {
			boolean onlyAssigned = filterOnlyAssigned.equals("true");
			if (onlyAssigned) {
				Disjunction dis = Expression.disjunction();
				dis.add(Expression.isNotNull("device.deviceAccessPointId")).add(Expression.isNotNull("device.assetId"));
				filter = and(filter, dis);
			}
		}
		return filter;
	}

	/**
	 * Runs the paged node query in a new session. If Hibernate fails, the error is logged and the
	 * empty result created first is returned, so callers never get null.
	 */
	public DeviceResult<Node> getAll(int limit, int offset, String order, Criterion filter) {
		DeviceResult<Node> result = new DeviceResult<>(0);
		Session s = null;
		try {
			s = this.sessionFactory.openSession();
			result = getAll(s, limit, offset, order, filter);
		} catch (HibernateException ex) {
			NodeDao.logger.error("Could not retrieve all Nodes. " + ex);
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		return result;
	}

	/**
	 * Makes two passes over one Criteria: first a distinct id count for the total, then the page
	 * itself. The caller owns the session and its transaction.
	 */
	public DeviceResult<Node> getAll(Session s, int limit, int offset, String order, Criterion filter)
			throws HibernateException {
		DeviceResult<Node> result = new DeviceResult<>();

		Criteria crit = s.createCriteria(com.elranix.glam.dbo.iot.Node.class);
		if (filter != null) {
			crit = crit.add(filter);
		}
		// Only whitelisted keys become the sort property. A null or unknown key sorts by nodeId,
		// and this overload always sorts ascending.
		String hibOrder = ORDER_MAP.containsKey(order) ? ORDER_MAP.get(order) : "nodeId";

		// The count reflects the whole filtered set, not the page, so callers can work out the
		// number of pages from it.
		Number num = (Number) crit.setProjection(Projections.countDistinct(Projections.id().toString()))
				.uniqueResult();
		if (num != null) {
			result.setCount(num.intValue());
			// Clearing the projection switches the same Criteria back to returning entities.
			// Without this step, the list call would return the count again.
			crit.setProjection(null);
			// DISTINCT_ROOT_ENTITY removes the duplicate root rows that joined collections can
			// produce. This de-duplication happens in memory after the page limit is applied.
			crit.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
			// setFirstResult is the number of rows skipped. For example, limit 20 and offset 40
			// return rows 41 to 60 of the ordered set.
			List<com.elranix.glam.dbo.iot.Node> glamNodes = crit.addOrder(Order.asc(hibOrder)).setMaxResults(limit)
					.setFirstResult(offset).list();
			if (glamNodes != null) {
				ConverterNode conv = new ConverterNode();
				for (com.elranix.glam.dbo.iot.Node node : glamNodes) {
					Node nodeApi = conv.toAPIInstance(node, null);
					// flag a hardware fault when any linked diagnostic sensor has detected one
					if (node.getDiagnosticLinks() != null) {
						// The loop stops at the first linked diagnostic sensor that reports a
						// fault. A null fault flag counts as no fault.
						for (GlamSensorDiagnosticLink diagnosticLink : node.getDiagnosticLinks()) {
							if (diagnosticLink.getGlamDiagnosticSensor() != null
									&& diagnosticLink.getGlamDiagnosticSensor().getFaultDetected() != null
									&& diagnosticLink.getGlamDiagnosticSensor().getFaultDetected()) {
								nodeApi.setHardwareFault(true);
								break;
							}
						}
					}
					result.getList().add(nodeApi);
				}
			}
		}
		return result;
	}
	
	/**
	 * Opens its own session for the joined node listing. On a HibernateException it logs and
	 * returns the empty result.
	 */
	public DeviceResult<FullNode> getFullNodes(int limit, int offset, String order, String orderDirection, Criterion filter) {
		DeviceResult<FullNode> result = new DeviceResult<>(0);
		Session s = null;
		try {
			s = this.sessionFactory.openSession();
			result = getFullNodes(s, limit, offset, order, orderDirection, filter);
		} catch (HibernateException ex) {
			NodeDao.logger.error("Could not retrieve all Nodes. " + ex);
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		return result;
	}

	/**
	 * Left-joins each node to its device, then to that device's lock and asset, so nodes without a
	 * lock or asset still appear. These aliases let buildFilter's "device.", "lock." and "asset."
	 * conditions resolve.
	 */
	public DeviceResult<FullNode> getFullNodes(Session s, int limit, int offset, String order, String orderDirection, Criterion filter)
			throws HibernateException {
		DeviceResult<FullNode> result = new DeviceResult<>();

		Criteria crit = s.createCriteria(com.elranix.glam.dbo.iot.FullNode.class);
		crit.createAlias("nodeDevice", "device", Criteria.LEFT_JOIN);
        crit.createAlias("device.glamAccessPoint", "lock", Criteria.LEFT_JOIN);
        crit.createAlias("device.glamAsset", "asset", Criteria.LEFT_JOIN);
        if (filter != null) {
            crit = crit.add(filter);
        }
        String hibOrder = ORDER_MAP.containsKey(order) ? ORDER_MAP.get(order) : "nodeId";
		// The direction is descending only when orderDirection is "desc" in any letter case. Null,
		// empty or any other text gives ascending order.
		Order hibernateOrder = GeneralUtils.isNotNullOrEmpty(orderDirection) && "desc".equals(orderDirection.toLowerCase()) ? Order.desc(hibOrder) : Order.asc(hibOrder);

        // Counts distinct node ids before paging, in the same way as getAll.
        Number num = (Number) crit.setProjection(Projections.countDistinct(Projections.id().toString()))
                .uniqueResult();
        if (num != null) {
            result.setCount(num.intValue());
            crit.setProjection(null);
            // ROOT_ENTITY returns one node per row without in-memory de-duplication, so the page
            // size stays as limit.
            crit.setResultTransformer(Criteria.ROOT_ENTITY);
            List<com.elranix.glam.dbo.iot.FullNode> glamNodes = crit.addOrder(hibernateOrder).setMaxResults(limit)
                    .setFirstResult(offset).list();
            if (glamNodes != null) {
                ConverterNode conv = new ConverterNode();
                ConverterDevice convDevice = new ConverterDevice();
                for (com.elranix.glam.dbo.iot.FullNode node : glamNodes) {
                	// The API node is copied field by field here instead of through ConverterNode.
                	// Fields not listed, such as state, stay at their defaults.
                	Node nodeApi = new Node();
                	nodeApi.setNodeId(node.getNodeId());
                    nodeApi.setNodeLabel(node.getNodeLabel());
                    nodeApi.setNodeUnits(node.getNodeUnits());
                    nodeApi.setNodeAlarmStatus(node.getNodeAlarmStatus());
                    nodeApi.setNodeDeviceId(node.getNodeDeviceId());
                    nodeApi.setNodeType(node.getNodeType());
                    nodeApi.setNodeSensorNumber(node.getNodeSensorNumber());
                    nodeApi.setNodeSensorType(node.getNodeSensorType());
                	
                    // The device is read without a null check, so this code expects every FullNode
                    // row to have a device.
                    Device nodeDevice = convDevice.toAPIInstance(node.getNodeDevice());
                    
                    FullNode fullNode = new FullNode();
                    fullNode.setNode(nodeApi);
                    fullNode.setDevice(nodeDevice);
                    // A lock takes priority. The asset is attached only when the device has no
                    // lock, so a FullNode carries at most one of the two.
                    if (node.getNodeDevice().getGlamAccessPoint() != null) {
                    	Lock lock = new Lock();
                    	lock.setLockId(node.getNodeDevice().getGlamAccessPoint().getAccessPointId());
                    	lock.setLockDescription(node.getNodeDevice().getGlamAccessPoint().getAccessPointDescription());
                    	fullNode.setLock(lock);
                    } else if (node.getNodeDevice().getGlamAsset() != null) {
                    	Asset asset = new Asset();
                    	asset.setId(node.getNodeDevice().getGlamAsset().getId());
                    	asset.setName(node.getNodeDevice().getGlamAsset().getName());
                    	fullNode.setAsset(asset);
                    }
                    
                    // Converts the trigger time from milliseconds to whole seconds. For example,
                    // 5,999 ms becomes 5.
                    if (node.getAlarmTriggeredOn() != null) {
                    	nodeApi.setNodeAlarmSince((int)(node.getAlarmTriggeredOn().getTime()/1000));
                    }
                    
                    result.getList().add(fullNode);
                }
            }
        }
        return result;
	}

	/**
	 * Looks up one node by device id, sensor type and sensor number. It returns null when none is
	 * found or when Hibernate fails.
	 */
	public Node getNodeWithIdTypeAndNumber(String Id, eNodeSensorType Type, int SensorNum) {
		Node result = null;
		Session s = null;
		try {
			s = this.sessionFactory.openSession();
			result = getNodeWithIdTypeAndNumber(s, Id, Type, SensorNum);
		} catch (HibernateException ex) {
			NodeDao.logger.error("Could not find Node. " + ex);
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		return result;
	}

	/**
	 * Id must be a decimal device id: Integer.valueOf throws NumberFormatException, which is not a
	 * HibernateException and so is not caught by the wrapper. uniqueResult throws if more than one
	 * node matches.
	 */
	public Node getNodeWithIdTypeAndNumber(Session s, String Id, eNodeSensorType Type, int SensorNum)
			throws HibernateException {
		com.elranix.glam.dbo.iot.Node dboNode = (com.elranix.glam.dbo.iot.Node) s
				.createCriteria(com.elranix.glam.dbo.iot.Node.class)
				.add(Expression.eq("nodeDeviceId", Integer.valueOf(Id)))
				.add(Expression.eq("nodeSensorNumber", SensorNum)).add(Expression.eq("nodeSensorType", Type))
				.uniqueResult();
		// The converter gets null as its second argument, in the same way as the other conversions
		// in this class.
		return dboNode != null ? new ConverterNode().toAPIInstance(dboNode, null) : null;
	}

	/**
	 * Returns the mapped entity, not the API node, from a short-lived session. The session is
	 * cleared and closed before returning, so lazy associations cannot be loaded afterwards.
	 */
	public com.elranix.glam.dbo.iot.Node getDboNodeWithNodeId(int NodeId) {
		com.elranix.glam.dbo.iot.Node result = null;
		Session s = null;
		try {
			s = this.sessionFactory.openSession();
			result = getDboNodeWithNodeId(s, NodeId);
		} catch (HibernateException ex) {
			NodeDao.logger.error("Could not find Node. " + ex);
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		return result;
	}

	/**
	 * Runs in the caller's session, so entities stay attached and their lazy associations can
	 * still load.
	 */
	public com.elranix.glam.dbo.iot.Node getDboNodeWithNodeId(Session s, int NodeId) throws HibernateException {
		return (com.elranix.glam.dbo.iot.Node) s.createCriteria(com.elranix.glam.dbo.iot.Node.class)
				.add(Expression.eq("nodeId", NodeId)).uniqueResult();
	}

	/**
	 * Builds a default label from the sensor type. The number is appended only above 1, so
	 * TEMPERATURE with 1 gives "Temperature" and with 2 gives "Temperature_2".
	 */
	public String getNodeLabelString(eNodeSensorType type, int SensorNum) {
		String retString = "";
		switch (type) {
		case ACCELEROMETER:
			retString = "Accelerometer";
			break;
		case AIR_PRESSURE:
			retString = "Air_pressure";
			break;
		case AMBIENT_LIGHT:
			retString = "Ambient_light";
			break;
		case DINPUT:
			retString = "Digital_input";
			break;
		case GPS:
			retString = "GPS";
			break;
		case HUMIDITY:
			retString = "Humidity";
			break;
		case TEMPERATURE:
			retString = "Temperature";
			break;
		case VOLTAGE:
			retString = "Voltage";
			break;
		case CURRENT:
			retString = "Current";
			break;
		case ANALOGUE:
			retString = "Analogue";
			break;
		case SIGNAL_STRENGTH:
			retString = "Signal Strength";
			break;
		// DISTANCE and DIAGNOSTIC_INPUT have no case here and so are labelled "Unknown".
		default:
			retString = "Unknown";
			break;
		}
		// A sensor number of 0 or less also gets no suffix.
		if (SensorNum > 1) {
			retString = retString + "_" + SensorNum;
		}
		return retString;
	}

	/**
	 * Resolves each diagnostic link to the sensor it names on the given device. The result keeps
	 * the input order and leaves out links that cannot be resolved; a null list gives an empty
	 * result.
	 */
	public List<com.elranix.glam.dbo.iot.Node> checkDiagnosticLinkedSensors(Session s, Integer deviceId,
			List<DiagnosticLink> links) {
		List<com.elranix.glam.dbo.iot.Node> linkedDboSensors = new ArrayList<>();
		if (links != null) {
			for (DiagnosticLink link : links) {
				com.elranix.glam.dbo.iot.Node sensor = null;
				// Link types are compared case-sensitively as exact lowercase strings. A type with
				// no branch here, such as "gps", leaves sensor null and is skipped.
				if (Objects.equals(link.getType(), "temperature")) {
					sensor = (com.elranix.glam.dbo.iot.Node) s.createCriteria(SensorAnalogue.class)
							.add(Expression.eq("nodeDeviceId", deviceId))
							.add(Expression.eq("nodeSensorNumber", link.getId()))
							.add(Expression.eq("nodeSensorType", eNodeSensorType.TEMPERATURE)).uniqueResult();
				} else if (Objects.equals(link.getType(), "humidity")) {
					sensor = (com.elranix.glam.dbo.iot.Node) s.createCriteria(SensorAnalogue.class)
							.add(Expression.eq("nodeDeviceId", deviceId))
							.add(Expression.eq("nodeSensorNumber", link.getId()))
							.add(Expression.eq("nodeSensorType", eNodeSensorType.HUMIDITY)).uniqueResult();
				} else if (Objects.equals(link.getType(), "accelerometer")) {
					// Accelerometers have their own entity class, so this query filters on device
					// and number only, with no sensor-type condition.
					sensor = (com.elranix.glam.dbo.iot.Node) s.createCriteria(SensorAccelerometer.class)
							.add(Expression.eq("nodeDeviceId", deviceId))
							.add(Expression.eq("nodeSensorNumber", link.getId())).uniqueResult();
				} else if (Objects.equals(link.getType(), "ambient_light")) {
					sensor = (com.elranix.glam.dbo.iot.Node) s.createCriteria(SensorAnalogue.class)
							.add(Expression.eq("nodeDeviceId", deviceId))
							.add(Expression.eq("nodeSensorNumber", link.getId()))
							.add(Expression.eq("nodeSensorType", eNodeSensorType.AMBIENT_LIGHT)).uniqueResult();
				} else if (Objects.equals(link.getType(), "air_pressure")) {
					sensor = (com.elranix.glam.dbo.iot.Node) s.createCriteria(SensorAnalogue.class)
							.add(Expression.eq("nodeDeviceId", deviceId))
							.add(Expression.eq("nodeSensorNumber", link.getId()))
							.add(Expression.eq("nodeSensorType", eNodeSensorType.AIR_PRESSURE)).uniqueResult();
				} else if (Objects.equals(link.getType(), "voltage")) {
					sensor = (com.elranix.glam.dbo.iot.Node) s.createCriteria(SensorAnalogue.class)
							.add(Expression.eq("nodeDeviceId", deviceId))
							.add(Expression.eq("nodeSensorNumber", link.getId()))
							.add(Expression.eq("nodeSensorType", eNodeSensorType.VOLTAGE)).uniqueResult();
				} else if (Objects.equals(link.getType(), "current")) {
					sensor = (com.elranix.glam.dbo.iot.Node) s.createCriteria(SensorAnalogue.class)
							.add(Expression.eq("nodeDeviceId", deviceId))
							.add(Expression.eq("nodeSensorNumber", link.getId()))
							.add(Expression.eq("nodeSensorType", eNodeSensorType.CURRENT)).uniqueResult();
				} else if (Objects.equals(link.getType(), "analogue")) {
					sensor = (com.elranix.glam.dbo.iot.Node) s.createCriteria(SensorAnalogue.class)
							.add(Expression.eq("nodeDeviceId", deviceId))
							.add(Expression.eq("nodeSensorNumber", link.getId()))
							.add(Expression.eq("nodeSensorType", eNodeSensorType.ANALOGUE)).uniqueResult();
				} else if (Objects.equals(link.getType(), "distance")) {
					System.out.println("distance one?");
					sensor = (com.elranix.glam.dbo.iot.Node) s.createCriteria(SensorAnalogue.class)
							.add(Expression.eq("nodeDeviceId", deviceId))
							.add(Expression.eq("nodeSensorNumber", link.getId()))
							.add(Expression.eq("nodeSensorType", eNodeSensorType.DISTANCE)).uniqueResult();
				}
				// A link whose type is unknown or whose sensor is not on this device is logged and
				// skipped. It never aborts the whole list.
				if (sensor != null) {
					linkedDboSensors.add(sensor);
				} else {
					NodeDao.logger
							.warn("Link for " + link.getType() + " sensor unknown on device " + deviceId);
					continue;
				}
			}
		}
		return linkedDboSensors;
	}

	/**
	 * Writes one link row per sensor, keyed by the pair (diagnostic node id, sensor node id). No
	 * transaction is opened here, so the caller must commit.
	 */
	public void createDiagnosticLinks(Session s, Integer diagnosticNodeId,
			List<com.elranix.glam.dbo.iot.Node> linkedDboSensors) {
		if (linkedDboSensors != null) {
			for (com.elranix.glam.dbo.iot.Node sensor : linkedDboSensors) {
				GlamSensorDiagnosticLinkPK pk = new GlamSensorDiagnosticLinkPK(diagnosticNodeId, sensor.getNodeId());
				GlamSensorDiagnosticLink dboLink = new GlamSensorDiagnosticLink(pk);
				// saveOrUpdate means a pair that already exists is updated instead of inserted
				// again.
				s.saveOrUpdate(dboLink);
			}
		}
	}

	/**
	 * Reads the accelerometer inside a transaction. If Hibernate fails, it rolls back an active
	 * transaction, logs at info level and returns null.
	 */
	public com.elranix.glam.api.iot.sensors.SensorAccelerometer getAccelerometer(int sensorId) {
		Session s = null;
		com.elranix.glam.api.iot.sensors.SensorAccelerometer sensor = null;
		try {
			s = this.sessionFactory.openSession();
			s.beginTransaction();
			sensor = getAccelerometer(s, sensorId);
			s.getTransaction().commit();
			if (sensor != null) {
				// The configured threshold is applied after the commit and replaces whatever the
				// converter set. While the field is unset, the result carries null.
				sensor.setThresholdValue(this.accelerometerThreshold);
			}
		} catch (HibernateException ex) {
			// Rollback is tried only for a transaction that is still active, so a failure during
			// or after commit does not raise a second error.
			if (s != null) {
				if (s.getTransaction() != null && s.getTransaction().isActive()) {
					s.getTransaction().rollback();
				}
			}
			NodeDao.logger.info("Could not find accelerometer sensor. " + ex);
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		return sensor;
	}

	/**
	 * Looks the sensor up by primary key, which for nodes is the node id.
	 */
	private com.elranix.glam.api.iot.sensors.SensorAccelerometer getAccelerometer(Session s, int sensorId)
			throws HibernateException {
		SensorAccelerometer sensor = null;
		ConverterSensorAccelerometer conv = new ConverterSensorAccelerometer();
		sensor = (SensorAccelerometer) s.createCriteria(SensorAccelerometer.class).add(Expression.idEq(sensorId))
				.uniqueResult();
		if (sensor != null) {
			return conv.toAPIInstance(sensor, null);
		}
		return null;
	}

	/**
	 * Same session and transaction pattern as getAccelerometer. It returns null when the node is
	 * missing or when Hibernate fails.
	 */
	public SensorAirPressure getAirPressure(int sensorId) {
		Session s = null;
		SensorAirPressure sensor = null;
		try {
			s = this.sessionFactory.openSession();
			s.beginTransaction();
			sensor = getAirPressure(s, sensorId);
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			if (s != null) {
				if (s.getTransaction() != null && s.getTransaction().isActive()) {
					s.getTransaction().rollback();
				}
			}
			NodeDao.logger.info("Could not find AirPressure sensor. " + ex);
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		return sensor;
	}

	/**
	 * Air pressure is stored as a generic analogue row. The type-specific converter shapes it,
	 * then the node's user-defined thresholds are attached.
	 */
	private SensorAirPressure getAirPressure(Session s, int sensorId) throws HibernateException {
		SensorAnalogue sensor = null;
		ConverterSensorAirPressure conv = new ConverterSensorAirPressure();
		sensor = (SensorAnalogue) s.createCriteria(SensorAnalogue.class).add(Expression.idEq(sensorId)).uniqueResult();
		if (sensor != null) {
			SensorAirPressure apiSensor = conv.toAPIInstance(sensor, null);
			// Thresholds are read in the same session by node id. A node with none gets null, not
			// an empty list.
			List<SensorAnalogueAlarmThreshold> thresholds = getAnalogueThresholds(s, sensorId);
			apiSensor.setAnalogueThresholds(thresholds);
			return apiSensor;
		}
		return null;
	}

	/**
	 * Same read pattern as getAirPressure, using the ambient light converter.
	 */
	public SensorAmbientLight getAmbientLight(int sensorId) {
		Session s = null;
		SensorAmbientLight sensor = null;
		try {
			s = this.sessionFactory.openSession();
			s.beginTransaction();
			sensor = getAmbientLight(s, sensorId);
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			if (s != null) {
				if (s.getTransaction() != null && s.getTransaction().isActive()) {
					s.getTransaction().rollback();
				}
			}
			NodeDao.logger.info("Could not find AmbientLight sensor. " + ex);
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		return sensor;
	}

	private SensorAmbientLight getAmbientLight(Session s, int sensorId) throws HibernateException {
		SensorAnalogue sensor = null;
		ConverterSensorAmbientLight conv = new ConverterSensorAmbientLight();
		sensor = (SensorAnalogue) s.createCriteria(SensorAnalogue.class).add(Expression.idEq(sensorId)).uniqueResult();
		if (sensor != null) {
			SensorAmbientLight apiSensor = conv.toAPIInstance(sensor, null);
			List<SensorAnalogueAlarmThreshold> thresholds = getAnalogueThresholds(s, sensorId);
			apiSensor.setAnalogueThresholds(thresholds);
			return apiSensor;
		}
		return null;
	}

	/**
	 * Reads a digital input sensor. Unlike the analogue getters, it attaches no alarm thresholds.
	 */
	public SensorDInput getDInput(int sensorId) {
		Session s = null;
		SensorDInput sensor = null;
		try {
			s = this.sessionFactory.openSession();
			s.beginTransaction();
			sensor = getDInput(s, sensorId);
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			if (s != null) {
				if (s.getTransaction() != null && s.getTransaction().isActive()) {
					s.getTransaction().rollback();
				}
			}
			NodeDao.logger.info("Could not find DInput sensor. " + ex);
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		return sensor;
	}

	private SensorDInput getDInput(Session s, int sensorId) throws HibernateException {
		com.elranix.glam.dbo.iot.sensors.SensorDInput sensor = null;
		ConverterSensorDInput conv = new ConverterSensorDInput();
		sensor = (com.elranix.glam.dbo.iot.sensors.SensorDInput) s
				.createCriteria(com.elranix.glam.dbo.iot.sensors.SensorDInput.class).add(Expression.idEq(sensorId))
				.uniqueResult();
		if (sensor != null) {
			return conv.toAPIInstance(sensor, null);
		}
		return null;
	}

	/**
	 * Reads a GPS sensor by node id in its own transaction. It returns null when the node is
	 * missing or on a Hibernate error.
	 */
	public SensorGPS getGPS(int sensorId) {
		Session s = null;
		SensorGPS sensor = null;
		try {
			s = this.sessionFactory.openSession();
			s.beginTransaction();
			sensor = getGPS(s, sensorId);
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			if (s != null) {
				if (s.getTransaction() != null && s.getTransaction().isActive()) {
					s.getTransaction().rollback();
				}
			}
			NodeDao.logger.info("Could not find GPS sensor. " + ex);
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		return sensor;
	}

	private SensorGPS getGPS(Session s, int sensorId) throws HibernateException {
		com.elranix.glam.dbo.iot.sensors.SensorGPS sensor = null;
		ConverterSensorGPS conv = new ConverterSensorGPS();
		sensor = (com.elranix.glam.dbo.iot.sensors.SensorGPS) s
				.createCriteria(com.elranix.glam.dbo.iot.sensors.SensorGPS.class).add(Expression.idEq(sensorId))
				.uniqueResult();
		if (sensor != null) {
			return conv.toAPIInstance(sensor, null);
		}
		return null;
	}

	/**
	 * Reads a humidity sensor together with its user-defined thresholds. It returns null when the
	 * node is missing or on a Hibernate error.
	 */
	public SensorHumidity getHumidity(int sensorId) {
		Session s = null;
		SensorHumidity sensor = null;
		try {
			s = this.sessionFactory.openSession();
			s.beginTransaction();
			sensor = getHumidity(s, sensorId);
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			if (s != null) {
				if (s.getTransaction() != null && s.getTransaction().isActive()) {
					s.getTransaction().rollback();
				}
			}
			NodeDao.logger.info("Could not find Humidity sensor. " + ex);
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		return sensor;
	}

	/**
	 * Copies each stored threshold row for the node into an API threshold, with the severity id
	 * mapped to its enum.
	 */
	private List<SensorAnalogueAlarmThreshold> getAnalogueThresholds(Session s, int nodeId) {
		List<GlamAnalogueAlarmThreshold> alarmThresholds = s.createCriteria(GlamAnalogueAlarmThreshold.class)
				.add(Expression.eq("nodeId", nodeId)).list();
		// An empty query result returns null, so callers must handle null as well as a list.
		if (alarmThresholds != null && !alarmThresholds.isEmpty()) {
			List<SensorAnalogueAlarmThreshold> list = new ArrayList<>();
			for (GlamAnalogueAlarmThreshold dbo : alarmThresholds) {
				SensorAnalogueAlarmThreshold dto = new SensorAnalogueAlarmThreshold();
				dto.setAlarmThresholdId(dbo.getAlarmThresholdId());
				dto.setAlarmMechanism(dbo.getAlarmMechanism());
				dto.setAlarmThresholdBand(dbo.getThresholdBand());
				dto.setAlarmThresholdHigh(dbo.getThresholdHigh());
				dto.setAlarmThresholdLow(dbo.getThresholdLow());
				dto.setAlarmThresholdReference(dbo.getThresholdReference());
				dto.setAlarmSeverity(eAlarmSeverity.fromValue(dbo.getSeverityId()));
				list.add(dto);
			}
			return list;
		}
		return null;
	}

	/**
	 * Loads the analogue row, converts it with the humidity converter and attaches its thresholds
	 * in the same session.
	 */
	private SensorHumidity getHumidity(Session s, int sensorId) throws HibernateException {
		SensorAnalogue sensor = null;
		ConverterSensorHumidity conv = new ConverterSensorHumidity();
		sensor = (SensorAnalogue) s.createCriteria(SensorAnalogue.class).add(Expression.idEq(sensorId)).uniqueResult();
		if (sensor != null) {
			SensorHumidity apiSensor = conv.toAPIInstance(sensor, null);
			List<SensorAnalogueAlarmThreshold> thresholds = getAnalogueThresholds(s, sensorId);
			apiSensor.setAnalogueThresholds(thresholds);
			return apiSensor;
		}
		return null;
	}

	/**
	 * Reads a temperature sensor with its thresholds through the shared analogue table.
	 */
	public SensorTemperature getTemperature(int sensorId) {
		Session s = null;
		SensorTemperature sensor = null;
		try {
			s = this.sessionFactory.openSession();
			s.beginTransaction();
			sensor = getTemperature(s, sensorId);
			s.getTransaction().commit();
		} catch (HibernateException ex) {

			if (s != null) {
				if (s.getTransaction() != null && s.getTransaction().isActive()) {
					s.getTransaction().rollback();
				}
			}
			NodeDao.logger.info("Could not find Temperature sensor. " + ex);
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		return sensor;
	}

	private SensorTemperature getTemperature(Session s, int sensorId) throws HibernateException {
		SensorAnalogue sensor = null;
		ConverterSensorTemperature conv = new ConverterSensorTemperature();
		sensor = (SensorAnalogue) s.createCriteria(SensorAnalogue.class).add(Expression.idEq(sensorId)).uniqueResult();
		if (sensor != null) {
			SensorTemperature apiSensor = conv.toAPIInstance(sensor, null);
			List<SensorAnalogueAlarmThreshold> thresholds = getAnalogueThresholds(s, sensorId);
			apiSensor.setAnalogueThresholds(thresholds);
			return apiSensor;
		}
		return null;
	}

	/**
	 * Same shape as the other analogue readers, using the voltage converter.
	 */
	private SensorVoltage getVoltage(Session s, int sensorId) throws HibernateException {
		SensorAnalogue sensor = null;
		ConverterSensorVoltage conv = new ConverterSensorVoltage();
		sensor = (SensorAnalogue) s.createCriteria(SensorAnalogue.class).add(Expression.idEq(sensorId)).uniqueResult();
		if (sensor != null) {
			SensorVoltage apiSensor = conv.toAPIInstance(sensor, null);
			List<SensorAnalogueAlarmThreshold> thresholds = getAnalogueThresholds(s, sensorId);
			apiSensor.setAnalogueThresholds(thresholds);
			return apiSensor;
		}
		return null;
	}

	/**
	 * Opens its own transaction around the voltage read. It logs at info level and returns null on
	 * a Hibernate error.
	 */
	public SensorVoltage getVoltage(int sensorId) {
		Session s = null;
		SensorVoltage sensor = null;
		try {
			s = this.sessionFactory.openSession();
			s.beginTransaction();
			sensor = getVoltage(s, sensorId);
			s.getTransaction().commit();
		} catch (HibernateException ex) {

			if (s != null) {
				if (s.getTransaction() != null && s.getTransaction().isActive()) {
					s.getTransaction().rollback();
				}
			}
			NodeDao.logger.info("Could not find Voltage sensor. " + ex);
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		return sensor;
	}

	/**
	 * Same shape as the other analogue readers, using the current converter.
	 */
	private SensorCurrent getCurrent(Session s, int sensorId) throws HibernateException {
		SensorAnalogue sensor = null;
		ConverterSensorCurrent conv = new ConverterSensorCurrent();
		sensor = (SensorAnalogue) s.createCriteria(SensorAnalogue.class).add(Expression.idEq(sensorId)).uniqueResult();
		if (sensor != null) {
			SensorCurrent apiSensor = conv.toAPIInstance(sensor, null);
			List<SensorAnalogueAlarmThreshold> thresholds = getAnalogueThresholds(s, sensorId);
			apiSensor.setAnalogueThresholds(thresholds);
			return apiSensor;
		}
		return null;
	}

	/**
	 * Opens its own transaction around the current read. It logs at info level and returns null on
	 * a Hibernate error.
	 */
	public SensorCurrent getCurrent(int sensorId) {
		Session s = null;
		SensorCurrent sensor = null;
		try {
			s = this.sessionFactory.openSession();
			s.beginTransaction();
			sensor = getCurrent(s, sensorId);
			s.getTransaction().commit();
		} catch (HibernateException ex) {

			if (s != null) {
				if (s.getTransaction() != null && s.getTransaction().isActive()) {
					s.getTransaction().rollback();
				}
			}
			NodeDao.logger.info("Could not find Current sensor. " + ex);
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		return sensor;
	}

	/**
	 * Converts the analogue row with the generic analogue converter instead of a type-specific
	 * one.
	 */
	private com.elranix.glam.api.iot.sensors.SensorAnalogue getAnalogue(Session s, int sensorId)
			throws HibernateException {
		SensorAnalogue sensor = null;
		ConverterSensorAnalogue conv = new ConverterSensorAnalogue();
		sensor = (SensorAnalogue) s.createCriteria(SensorAnalogue.class).add(Expression.idEq(sensorId)).uniqueResult();
		if (sensor != null) {
			com.elranix.glam.api.iot.sensors.SensorAnalogue apiSensor = conv.toAPIInstance(sensor, null);
			List<SensorAnalogueAlarmThreshold> thresholds = getAnalogueThresholds(s, sensorId);
			apiSensor.setAnalogueThresholds(thresholds);
			return apiSensor;
		}
		return null;
	}

	/**
	 * Reads a generic analogue sensor with its thresholds. It returns null when the node is
	 * missing or on a Hibernate error.
	 */
	public com.elranix.glam.api.iot.sensors.SensorAnalogue getAnalogue(int sensorId) {
		Session s = null;
		com.elranix.glam.api.iot.sensors.SensorAnalogue sensor = null;
		try {
			s = this.sessionFactory.openSession();
			s.beginTransaction();
			sensor = getAnalogue(s, sensorId);
			s.getTransaction().commit();
		} catch (HibernateException ex) {

			if (s != null) {
				if (s.getTransaction() != null && s.getTransaction().isActive()) {
					s.getTransaction().rollback();
				}
			}
			NodeDao.logger.info("Could not find Analogue sensor. " + ex);
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		return sensor;
	}

	/**
	 * Distance readings also live in the shared analogue table and get the same threshold
	 * attachment.
	 */
	private SensorDistance getDistance(Session s, int sensorId) throws HibernateException {
		SensorAnalogue sensor = null;
		ConverterSensorDistance conv = new ConverterSensorDistance();
		sensor = (SensorAnalogue) s.createCriteria(SensorAnalogue.class).add(Expression.idEq(sensorId)).uniqueResult();
		if (sensor != null) {
			SensorDistance apiSensor = conv.toAPIInstance(sensor, null);
			List<SensorAnalogueAlarmThreshold> thresholds = getAnalogueThresholds(s, sensorId);
			apiSensor.setAnalogueThresholds(thresholds);
			return apiSensor;
		}
		return null;
	}

	/**
	 * Opens its own transaction around the distance read. It logs at info level and returns null
	 * on a Hibernate error.
	 */
	public SensorDistance getDistance(int sensorId) {
		Session s = null;
		SensorDistance sensor = null;
		try {
			s = this.sessionFactory.openSession();
			s.beginTransaction();
			sensor = getDistance(s, sensorId);
			s.getTransaction().commit();
		} catch (HibernateException ex) {

			if (s != null) {
				if (s.getTransaction() != null && s.getTransaction().isActive()) {
					s.getTransaction().rollback();
				}
			}
			NodeDao.logger.info("Could not find Analogue sensor. " + ex);
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		return sensor;
	}

	/**
	 * Compares each axis reading with its stored flat value. The first axis whose absolute
	 * difference reaches maxDiff puts the sensor in alarm.
	 */
	public NextAlarmState accelerometerAlarmLogic(GlamSensorAccelerometerBase Sensor, Float maxDiff) {
		boolean isInAlarm = false;
		// With no limit configured, no comparison is made: the result is not in alarm with
		// severity 2 instead of null.
		if (maxDiff == null) {
			return new NextAlarmState(false, Short.valueOf((short) 2));
		}
		// The comparison is inclusive. For example, flat X 0.0, reading X 0.5 and maxDiff 0.5
		// gives |0.0 - 0.5| = 0.5 >= 0.5, so the sensor is in alarm.
		if (Math.abs(Sensor.getSensorXFlatValue() - Sensor.getSensorXValue()) >= maxDiff) {
			isInAlarm = true;
		} else if (Math.abs(Sensor.getSensorYFlatValue() - Sensor.getSensorYValue()) >= maxDiff) {
			isInAlarm = true;
		} else if (Math.abs(Sensor.getSensorZFlatValue() - Sensor.getSensorZValue()) >= maxDiff) {
			isInAlarm = true;
		}
		// An alarm always carries severity 6. The no-alarm result carries null.
		return new NextAlarmState(isInAlarm, isInAlarm ? Short.valueOf((short) 6) : null);
	}

	/**
	 * Result of the alarm checks: whether the node is in alarm and which severity id applies. The
	 * fields are package-private, so the threshold loop reads inAlarm directly.
	 */
	public static final class NextAlarmState {
		Boolean inAlarm;
		Short severityId;

		public NextAlarmState() {
		}

		public NextAlarmState(Boolean state) {
			this.inAlarm = state;
		}

		/**
		 * Takes a primitive boolean, so every result built through this constructor has a non-null
		 * inAlarm.
		 */
		public NextAlarmState(boolean state, Short level) {
			this.inAlarm = state;
			severityId = level;
		}

		public Boolean getInAlarm() {
			return inAlarm;
		}

		public void setInAlarm(Boolean inAlarm) {
			this.inAlarm = inAlarm;
		}

		public Short getSeverityId() {
			return severityId;
		}

		public void setSeverityId(Short severityId) {
			this.severityId = severityId;
		}
	}

	/**
	 * Checks the value against two symmetric bands around the reference. The high band is tried
	 * first and gives severity 6; the low band gives 4. A null reference means no alarm.
	 */
	public NextAlarmState signalStrengthAlarmLogic(float value, Float reference, Float thresholdLow,
			Float thresholdHigh) {
		boolean isInAlarm = false;
		if (reference != null) {
			if (thresholdHigh != null) {
				// Math.abs ignores the sign of each threshold. For example, reference -70 with
				// thresholdHigh 20 or -20 gives the band -90 to -50.
				float max = reference + Math.abs(thresholdHigh);
				if (value > max) {
					return new NextAlarmState(true, Short.valueOf((short) 6));
				}
				float min = reference - Math.abs(thresholdHigh);
				if (value < min) {
					return new NextAlarmState(true, Short.valueOf((short) 6));
				}
			}
			// Trace with reference -70, thresholdHigh 20, thresholdLow 10 and value -85: -85 lies
			// inside -90 to -50, but is below -80, so the result is severity 4.
			if (thresholdLow != null) {
				float max = reference + Math.abs(thresholdLow);
				if (value > max) {
					return new NextAlarmState(true, Short.valueOf((short) 4));
				}
				float min = reference - Math.abs(thresholdLow);
				if (value < min) {
					return new NextAlarmState(true, Short.valueOf((short) 4));
				}
			}
		}
		// Values exactly on a band edge are not in alarm, because both comparisons are strict.
		return new NextAlarmState(isInAlarm, null);
	}

	/**
	 * Alarms when the value leaves reference ± |offset|. For example, reference 20 and offset 5
	 * allow 15 to 25, so 26 is in alarm and 25 is not.
	 */
	public NextAlarmState referenceAlarmLogic(float value, Float reference, Float offset, Short severityId) {
		boolean isInAlarm = false;
		// Either bound missing disables this check and gives not-in-alarm with a null severity.
		if (reference != null && offset != null) {
			float thresholdHigh = reference + Math.abs(offset);
			float thresholdLow = reference - Math.abs(offset);
			if (value > thresholdHigh) {
				return new NextAlarmState(true, severityId);
			}
			if (value < thresholdLow) {
				return new NextAlarmState(true, severityId);
			}
		}
		return new NextAlarmState(isInAlarm, null);
	}

	/**
	 * Each bound is optional and strict. The low bound is tried first, and either breach returns
	 * the given severity. For example, low 10 with value 9.9 is in alarm, while 10 is not.
	 */
	public NextAlarmState analogueAlarmLogic(float value, Float thresholdLow, Float thresholdHigh, Short severityId) {
		boolean isInAlarm = false;
		if (thresholdLow != null && value < thresholdLow) {
			return new NextAlarmState(true, severityId);
		}
		if (thresholdHigh != null && value > thresholdHigh) {
			return new NextAlarmState(true, severityId);
		}
		return new NextAlarmState(isInAlarm, null);
	}

	/**
	 * Tests the value against every stored threshold for the node, in descending severityId order,
	 * and returns the first one that is breached. So when several thresholds are breached, the one
	 * with the highest severity id wins.
	 */
	public NextAlarmState analogueAlarmLogicUserDefined(Session s, int nodeId, float value) {
		List<GlamAnalogueAlarmThreshold> thresholds = s.createCriteria(GlamAnalogueAlarmThreshold.class)
				.add(Expression.eq("nodeId", nodeId)).addOrder(Order.desc("severityId")).list();
		if (thresholds != null) {
			for (GlamAnalogueAlarmThreshold th : thresholds) {
				NextAlarmState next;
				// ASYMMETRICAL uses the low and high bounds, while REFERENCE uses the reference
				// and band. Any other mechanism, DEVICE for example, is skipped by the default
				// branch.
				if (th.getAlarmMechanism() != null) {
					switch (th.getAlarmMechanism()) {
					case ASYMMETRICAL:
						next = analogueAlarmLogic(value, th.getThresholdLow(), th.getThresholdHigh(),
								th.getSeverityId());
						if (next.inAlarm) {
							return next;
						}
						break;
					case REFERENCE:
						next = referenceAlarmLogic(value, th.getThresholdReference(), th.getThresholdBand(),
								th.getSeverityId());
						if (next.inAlarm) {
							return next;
						}
						break;
					default:
						break;
					}
				} else {
					// A threshold with no mechanism is checked as low/high bounds. For example,
					// thresholds (severity 6: 0–100) and (severity 4: 10–90) with value 95 pass
					// the first and fail the second, so the result is severity 4.
					next = analogueAlarmLogic(value, th.getThresholdLow(), th.getThresholdHigh(), th.getSeverityId());
					if (next.inAlarm) {
						return next;
					}
				}
			}
		}

		// Reached when there are no thresholds or none is breached.
		return new NextAlarmState(false, null);
	}

	/**
	 * The node's own reference and band are checked first with severity 6. Only when they pass
	 * does the stored threshold list decide.
	 */
	public NextAlarmState analogueAlarmLogicReferenceServerSide(Session s, int nodeId, float value, Float reference,
			Float band) {
		NextAlarmState checkCritical = referenceAlarmLogic(value, reference, band, (short) 6);
		if (checkCritical.inAlarm) {
			return checkCritical;
		}
		checkCritical = analogueAlarmLogicUserDefined(s, nodeId, value);
		return checkCritical;
	}

	/**
	 * Same two-step order as the reference variant: the node's own low and high bounds with
	 * severity 6 first, then the stored thresholds.
	 */
	public NextAlarmState analogueAlarmLogicServerSide(Session s, int nodeId, float value, Float thresholdLow,
			Float thresholdHigh) {
		NextAlarmState checkCritical = analogueAlarmLogic(value, thresholdLow, thresholdHigh, (short) 6);
		if (checkCritical.inAlarm) {
			return checkCritical;
		}
		checkCritical = analogueAlarmLogicUserDefined(s, nodeId, value);
		return checkCritical;
	}

	/**
	 * A device-reported alarm wins over every threshold and gives severity 6. A null alarm flag
	 * counts as no report.
	 */
	public NextAlarmState analogueAlarmLogicDeviceSide(Session s, int nodeId, Boolean alarm, Float value) {
		if (alarm != null && alarm) {
			return new NextAlarmState(true, Short.valueOf((short) 6));
		}
		// With no reading there is nothing to compare, so the result is not in alarm with severity
		// 2.
		if (value == null) {
			return new NextAlarmState(false, Short.valueOf((short) 2));
		}
		return analogueAlarmLogicUserDefined(s, nodeId, value);
	}

	/**
	 * Reads a diagnostic sensor by node id in its own transaction. It returns null when the sensor
	 * is missing or on a Hibernate error.
	 */
	public SensorDiagnostic getDiagnostic(int sensorId) {
		Session s = null;
		SensorDiagnostic sensor = null;
		try {
			s = this.sessionFactory.openSession();
			s.beginTransaction();
			sensor = getDiagnostic(s, sensorId);
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			if (s != null) {
				if (s.getTransaction() != null && s.getTransaction().isActive()) {
					s.getTransaction().rollback();
				}
			}
			NodeDao.logger.info("Could not find DInput sensor. " + ex);
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		return sensor;
	}

	/**
	 * Converts the diagnostic entity with its own converter. No thresholds are attached.
	 */
	private SensorDiagnostic getDiagnostic(Session s, int sensorId) throws HibernateException {
		com.elranix.glam.dbo.iot.sensors.SensorDiagnostic sensor = null;
		ConverterSensorDiagnostic conv = new ConverterSensorDiagnostic();
		sensor = (com.elranix.glam.dbo.iot.sensors.SensorDiagnostic) s
				.createCriteria(com.elranix.glam.dbo.iot.sensors.SensorDiagnostic.class).add(Expression.idEq(sensorId))
				.uniqueResult();
		if (sensor != null) {
			return conv.toAPIInstance(sensor, null);
		}
		return null;
	}

	/**
	 * Reads a signal strength sensor by node id in its own transaction. It returns null when the
	 * sensor is missing or on a Hibernate error.
	 */
	public SensorSignalStrength getSignalStrength(int sensorId) {
		Session s = null;
		SensorSignalStrength sensor = null;
		try {
			s = this.sessionFactory.openSession();
			s.beginTransaction();
			sensor = getSignalStrength(s, sensorId);
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			if (s != null) {
				if (s.getTransaction() != null && s.getTransaction().isActive()) {
					s.getTransaction().rollback();
				}
			}
			NodeDao.logger.info("Could not find signal strength sensor. " + ex);
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		return sensor;
	}

	/**
	 * Signal strength has its own entity class, and its high, low and reference thresholds come
	 * through the converter, not the threshold table.
	 */
	private SensorSignalStrength getSignalStrength(Session s, int sensorId) throws HibernateException {
		com.elranix.glam.dbo.iot.sensors.SensorSignalStrength sensor = null;
		ConverterSensorSignalStrength conv = new ConverterSensorSignalStrength();
		sensor = (com.elranix.glam.dbo.iot.sensors.SensorSignalStrength) s
				.createCriteria(com.elranix.glam.dbo.iot.sensors.SensorSignalStrength.class).add(Expression.idEq(sensorId))
				.uniqueResult();
		if (sensor != null) {
			return conv.toAPIInstance(sensor, null);
		}
		return null;
	}

	/**
	 * Publishes a device update from a short-lived session. A Hibernate failure is logged and
	 * nothing is published.
	 */
	public void notifyDeviceUpdate(Device dev, IMessageService messageService) {
		Session s = null;
		try {
			s = this.sessionFactory.openSession();
			notifyDeviceUpdate(s, dev, messageService);
		} catch (HibernateException ex) {
			NodeDao.logger.error("Could not notify of device update " + ex);
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
	}

	/**
	 * Copies the fields shared by every node type onto an API sensor. It runs after the
	 * type-specific value has been set.
	 */
	private void updateSharedSensorData(com.elranix.glam.dbo.iot.Node glamNode, Node apiNode) {
		apiNode.setNodeAlarmStatus(glamNode.getNodeAlarmStatus());
		apiNode.setNodeDeviceId(glamNode.getNodeDeviceId());
		apiNode.setNodeId(glamNode.getNodeId());
		apiNode.setNodeLabel(glamNode.getNodeLabel());
		apiNode.setNodeSensorNumber(glamNode.getNodeSensorNumber());
		apiNode.setNodeSensorType(glamNode.getNodeSensorType());
		apiNode.setNodeType(glamNode.getNodeType());
		apiNode.setNodeUnits(glamNode.getNodeUnits());
		apiNode.setState(glamNode.getNodeState());
	}

	/**
	 * Reloads the device by id so its nodes come from the database rather than from the caller's
	 * object. An unknown id publishes nothing.
	 */
	public void notifyDeviceUpdate(Session s, Device dev, IMessageService messageService) {
		com.elranix.glam.dbo.iot.Device glamDevice = (com.elranix.glam.dbo.iot.Device) s
				.createCriteria(com.elranix.glam.dbo.iot.Device.class).add(Expression.eq("deviceId", dev.getDeviceId()))
				.uniqueResult();
		if (glamDevice == null) {
			return;
		}
		Collection<com.elranix.glam.dbo.iot.Node> nodes = glamDevice.getDeviceNodes();
		notifyDeviceUpdate(s, glamDevice, nodes, messageService);
	}

	/**
	 * Builds and publishes the API view of one device. The caller's session must stay open,
	 * because the asset and the device's associations are read through it.
	 */
	public void notifyDeviceUpdate(Session s, com.elranix.glam.dbo.iot.Device glamDevice,
			Collection<com.elranix.glam.dbo.iot.Node> nodes, IMessageService messageService) {
		// A device with neither an asset nor an access point is skipped entirely, and no message
		// is sent.
		if ((glamDevice.getAssetId() == null) && (glamDevice.getDeviceAccessPointId() == null)) {
			return;
		}
		List<Node> nodeList = new ArrayList<>();
		Device apiDevice = new Device();
		apiDevice.setDeviceId(glamDevice.getDeviceId());
		apiDevice.setDeviceType(glamDevice.getDeviceType());
		apiDevice.setDeviceCommunication(glamDevice.getDeviceCommunication());
		apiDevice.setDeviceBatteryLvl(glamDevice.getDeviceBatteryLvl());
		apiDevice.setDeviceCreatedOn(glamDevice.getDeviceCreatedOn());
		apiDevice.setDeviceEuId(glamDevice.getDeviceEuId());
		apiDevice.setDeviceName(glamDevice.getDeviceName());
		apiDevice.setDeviceLastUpdated(glamDevice.getDeviceLastUpdated());
		apiDevice.setState(glamDevice.getDeviceState());
		// The list is attached now and filled by the loop below, so the published device sees
		// every node added later.
		apiDevice.setDeviceNodes(nodeList);
		// A lock takes priority. The asset is loaded by id only when there is no lock, and a
		// missing asset row just leaves the asset unset.
		if (glamDevice.getGlamAccessPoint() != null) {
			ConverterLock conv = new ConverterLock();
			apiDevice.setLock(conv.toAPIInstance(glamDevice.getGlamAccessPoint()));
		} else if (glamDevice.getAssetId() != null) {
			GlamAsset glamAsset = (GlamAsset) s.createCriteria(GlamAsset.class)
					.add(Expression.eq("id", glamDevice.getAssetId())).uniqueResult();
			if (glamAsset != null) {
				ConverterAsset conv = new ConverterAsset();
				apiDevice.setAsset(conv.toAPIInstance(glamAsset));
			}
		}
		if (nodes != null) {
			for (com.elranix.glam.dbo.iot.Node glamNode : nodes) {
				// Only OPERATIONAL nodes are published, so IGNORE_ALARM and other states are left
				// out of the message.
				if (glamNode.getNodeState() != eNodeState.OPERATIONAL) {
					continue;
				} else {
					Node apiNode = null;
					// Each case casts the node to its entity subclass, so the stored sensor type
					// must match the entity class. Only the accelerometer, digital input, humidity
					// and temperature cases create an entry; the empty cases leave apiNode null.
					switch (glamNode.getNodeSensorType()) {
					case ACCELEROMETER:
						com.elranix.glam.api.iot.sensors.SensorAccelerometer accel = new com.elranix.glam.api.iot.sensors.SensorAccelerometer();
						SensorAccelerometer glamSensor = (SensorAccelerometer) glamNode;
						accel.setSensorAccelerometerXValue(glamSensor.getSensorXValue());
						accel.setSensorAccelerometerYValue(glamSensor.getSensorYValue());
						accel.setSensorAccelerometerZValue(glamSensor.getSensorZValue());
						apiNode = accel;
						break;
					case AIR_PRESSURE:
						break;
					case AMBIENT_LIGHT:
						break;
					case DINPUT:
						apiNode = new SensorDInput();
						com.elranix.glam.dbo.iot.sensors.SensorDInput glamSensorDInput = (com.elranix.glam.dbo.iot.sensors.SensorDInput) glamNode;
						((SensorDInput) apiNode).setSensorDInputBitState(glamSensorDInput.getSensorBitState());
						break;
					case GPS:
						break;
					case HUMIDITY:
						apiNode = new SensorHumidity();
						SensorAnalogue glamSensorHumidity = (SensorAnalogue) glamNode;
						((SensorHumidity) apiNode).setSensorHumidityValue(glamSensorHumidity.getSensorValue());
						break;
					case TEMPERATURE:
						apiNode = new SensorTemperature();
						SensorAnalogue glamSensorTemperature = (SensorAnalogue) glamNode;
						((SensorTemperature) apiNode).setSensorTemperatureValue(glamSensorTemperature.getSensorValue());
						break;
					case VOLTAGE:
						break;
					case CURRENT:
						break;
					case SIGNAL_STRENGTH:
						break;
					case DISTANCE:
						break;
					case DIAGNOSTIC_INPUT:
						break;
					default:
						NodeDao.logger.warn("Unknown sensor type " + glamNode.getNodeSensorType());
						break;
					}
					// Nodes of types without a case get no entry, so the published node list can
					// be shorter than the device's node collection.
					if (apiNode != null) {
						updateSharedSensorData(glamNode, apiNode);
						nodeList.add(apiNode);
						continue;
					}
				}
			}
		}
		// A null message service makes the call build the device without sending anything.
		if (messageService != null) {
			messageService.publish(new IMessageService.GlamIoTDeviceUpdateMessage(apiDevice));
		}
	}

	/**
	 * Wraps the update in its own transaction. Hibernate errors are logged and rolled back, while
	 * EntityNotFoundException reaches the caller after the session is closed and without a commit.
	 */
	public void updateNodeDetails(Node node) throws EntityNotFoundException {
		Session s = null;
		try {
			s = this.sessionFactory.openSession();
			s.beginTransaction();
			updateNodeDetails(s, node);
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			NodeDao.logger.error("Could not update node details " + ex);
			if (s != null) {
				if (s.getTransaction() != null) {
					s.getTransaction().rollback();
				}
			}
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
	}

	/**
	 * First updates the base node with HQL, then the type-specific table, in the caller's
	 * transaction. The user id and edit time are taken once and are stamped on every base-node
	 * update.
	 */
	public void updateNodeDetails(Session s, Node node) throws EntityNotFoundException {
		final String userId = SecurityUtils.getUserId();
		final Date editedOn = Calendar.getInstance().getTime();
		// update label, state and evaluateLockOnAlarm in base node
		if (node.getNodeLabel() != null) {
			// changes on name
			final StringBuilder sb = new StringBuilder();

			// The statement is assembled from the fields that are present. For example, a label
			// and a state give "UPDATE Node set nodeLabel = :Name,nodeState =
			// :NodeState,lastEditedBy = ..., lastEditedOn = ... WHERE nodeId = :nodeId".
			sb.append("UPDATE Node set ");
			if (node.getNodeLabel() != null) {
				sb.append("nodeLabel = :Name");
				sb.append(",");
			}
			// This block runs only when a label is given, so a state or evaluateLockOnAlarm change
			// without a label is not written.
			if (node.getState() != null) {
				sb.append("nodeState = :NodeState");
				sb.append(",");
			}
			if (node.getEvaluateLockOnAlarm() != null) {
				sb.append("evaluateLockOnAlarm = :evaluateLockOnAlarm");
				sb.append(",");
			}
			// The audit columns are always appended last, which leaves no trailing comma after the
			// optional fields.
			sb.append("lastEditedBy = :lastEditedBy, lastEditedOn = :lastEditedOn");
			sb.append(" ");
			sb.append("WHERE nodeId = :nodeId");

			// Each parameter is bound under the same condition as its clause, so the named
			// parameters always match the text.
			final Query query = s.createQuery(sb.toString());
			query.setParameter("nodeId", node.getNodeId());
			if (node.getNodeLabel() != null) {
				query.setParameter("Name", node.getNodeLabel());
			}
			if (node.getState() != null) {
				query.setParameter("NodeState", node.getState());
			}
			if (node.getEvaluateLockOnAlarm() != null) {
				query.setParameter("evaluateLockOnAlarm", node.getEvaluateLockOnAlarm());
			}
			query.setParameter("lastEditedBy", userId);
			query.setParameter("lastEditedOn", editedOn);

			query.executeUpdate();
		}

		// An explicit sensor type on the node takes precedence. The class checks below run only
		// when it is null.
		eNodeSensorType sensorType = node.getNodeSensorType();
		if (sensorType == null) {
			// fall back to the sensor type implied by the node class
			if (node instanceof SensorDInput) {
				sensorType = eNodeSensorType.DINPUT;
			} else if (node instanceof com.elranix.glam.api.iot.sensors.SensorAccelerometer) {
				sensorType = eNodeSensorType.ACCELEROMETER;
			} else if (node instanceof SensorSignalStrength) {
				sensorType = eNodeSensorType.SIGNAL_STRENGTH;
			} else if (node instanceof SensorDistance) {
				sensorType = eNodeSensorType.DISTANCE;
			} else if (node instanceof com.elranix.glam.api.iot.sensors.SensorAnalogue) {
				sensorType = eNodeSensorType.ANALOGUE;
			}
		}

		// A node that matches no known class cannot be routed, so only the base-node update, if
		// any, takes effect.
		if (sensorType == null) {
			NodeDao.logger.error("No sensor type found for " + node.getNodeId());
			return;
		}

		// update the shared tables
		switch (sensorType) {
		// All analogue kinds share the SensorAnalogue table, so one branch serves them. The node
		// must be a SensorSharedAnalogue, or the cast throws ClassCastException.
		case ANALOGUE:
		case AIR_PRESSURE:
		case AMBIENT_LIGHT:
		case HUMIDITY:
		case TEMPERATURE:
		case VOLTAGE:
		case CURRENT:
		case DISTANCE:
			final SensorSharedAnalogue apiSensor = (SensorSharedAnalogue) node;
			final SensorAnalogue dboSensor = (SensorAnalogue) s.createCriteria(SensorAnalogue.class)
					.add(Expression.eq("nodeId", apiSensor.getNodeId())).uniqueResult();
			if (dboSensor == null) {
				throw new EntityNotFoundException(new EntityNotFoundError("signalstrength"));
			}
			// A null mechanism keeps the stored mechanism unchanged.
			if (apiSensor.getAlarmMechanism() != null) {
				dboSensor.setAlarmMechanism(apiSensor.getAlarmMechanism());
			}
			// Null, ASYMMETRICAL and DEVICE write the low and high bounds, and REFERENCE writes
			// the reference and band. The other pair is left as stored in the database.
			if (apiSensor.getAlarmMechanism() == null
					|| apiSensor.getAlarmMechanism() == eAnalogueAlarmMechanism.ASYMMETRICAL
					|| apiSensor.getAlarmMechanism() == eAnalogueAlarmMechanism.DEVICE) {
				dboSensor.setAlarmThresholdHigh(apiSensor.getAlarmThresholdHigh());
				dboSensor.setAlarmThresholdLow(apiSensor.getAlarmThresholdLow());
			} else if (apiSensor.getAlarmMechanism() == eAnalogueAlarmMechanism.REFERENCE) {
				dboSensor.setThresholdReference(apiSensor.getAlarmThresholdReference());
				dboSensor.setThresholdBand(apiSensor.getAlarmThresholdBand());
			}
			// s.update only reattaches the row; the change is written when the caller's
			// transaction flushes.
			s.update(dboSensor);
			break;
		// Overwrites all three flat (rest) values with the given ones, which are the baselines
		// accelerometerAlarmLogic compares against. A null value is written as null.
		case ACCELEROMETER:
			final com.elranix.glam.api.iot.sensors.SensorAccelerometer sensorAccelerometer = (com.elranix.glam.api.iot.sensors.SensorAccelerometer) node;
			final SensorAccelerometer dboSensorAccelerometer = (SensorAccelerometer) s
					.createCriteria(SensorAccelerometer.class).add(Expression.eq("nodeId", node.getNodeId()))
					.uniqueResult();
			if (dboSensorAccelerometer == null) {
				throw new EntityNotFoundException(new EntityNotFoundError("accelerometer"));
			}
			dboSensorAccelerometer.setSensorXFlatValue(sensorAccelerometer.getSensorAccelerometerXFlatValue());
			dboSensorAccelerometer.setSensorYFlatValue(sensorAccelerometer.getSensorAccelerometerYFlatValue());
			dboSensorAccelerometer.setSensorZFlatValue(sensorAccelerometer.getSensorAccelerometerZFlatValue());
			s.update(dboSensorAccelerometer);
			
			break;
		// A digital input only accepts a change to its cleared state. A null clear state leaves
		// the row untouched.
		case DINPUT:
			final SensorDInput dinput = (SensorDInput) node;

			// changes on alarm clear
			if (dinput.getSensorDInputClearState() != null) {
				final Query query = s
						.createQuery("UPDATE SensorDInput set clearedState = :clearedState WHERE nodeId = :nodeId");
				query.setParameter("nodeId", node.getNodeId());
				query.setParameter("clearedState", dinput.getSensorDInputClearState());
				query.executeUpdate();
			}
			break;
		// Copies high, low and reference exactly as given, so a null field clears the stored
		// value.
		case SIGNAL_STRENGTH:
			final SensorSignalStrength apiSensor2 = (SensorSignalStrength) node;
			final com.elranix.glam.dbo.iot.sensors.SensorSignalStrength dboSensor2 = (com.elranix.glam.dbo.iot.sensors.SensorSignalStrength) s
					.createCriteria(com.elranix.glam.dbo.iot.sensors.SensorSignalStrength.class)
					.add(Expression.eq("nodeId", apiSensor2.getNodeId())).uniqueResult();
			if (dboSensor2 == null) {
				throw new EntityNotFoundException(new EntityNotFoundError("signalstrength"));
			}
			dboSensor2.setAlarmThresholdHigh(apiSensor2.getAlarmThresholdHigh());
			dboSensor2.setAlarmThresholdLow(apiSensor2.getAlarmThresholdLow());
			dboSensor2.setAlarmThresholdReference(apiSensor2.getAlarmThresholdReference());
			s.update(dboSensor2);
			break;
		// Other sensor types have no type-specific columns to update.
		default:
			if (NodeDao.logger.isDebugEnabled()) {
				NodeDao.logger.debug("Nothing to update on " + node.getNodeSensorType());
			}
			break;
		}
	}

	/**
	 * The "bw" pattern puts the wildcard at the end, so it matches labels starting with desc. "ew"
	 * matches labels ending with it. With no match mode the text may appear anywhere. Any other
	 * mode adds no label condition.
	 */
	public List<String> getAutoCompleteName(String desc, String match, int limit) {
		// Stays null for a match mode other than "bw" or "ew"; the state condition is then
		// combined with it through the and helper.
		Criterion crit = null;

		if (match != null && !match.isEmpty()) {
			if ("bw".equals(match)) {
				crit = Expression.like("nodeLabel", desc + "%");
			} else if ("ew".equals(match)) {
				crit = Expression.like("nodeLabel", "%" + desc);
			}
		} else {
			crit = Expression.like("nodeLabel", "%" + desc + "%");
		}

		// Autocomplete suggests only labels of OPERATIONAL or IGNORE_ALARM nodes, which is the
		// same default that buildFilter applies.
		crit = and(crit, or(Expression.eq("nodeState", eNodeState.OPERATIONAL),
				Expression.eq("nodeState", eNodeState.IGNORE_ALARM)));

		// Labels are returned in descending order, and limit caps the number of suggestions.
		Order order = Order.desc("nodeLabel");
		if (NodeDao.logger.isDebugEnabled()) {
			NodeDao.logger.debug("Getting nodeLabel names...");
		}

		Session s = null;
		List<String> autoListItems = new ArrayList<String>();
		try {
			s = sessionFactory.openSession();

			Criteria mainCrit = s.createCriteria(com.elranix.glam.dbo.iot.Node.class);
			mainCrit.add(crit);

			boolean useDistinct = true;
			if (useDistinct) {
				// Projecting the distinct label turns each row into a String, so the list holds at
				// most one entry per label.
				mainCrit.setProjection(Projections.distinct(Projections.property("nodeLabel")));
				autoListItems = mainCrit.setMaxResults(limit).addOrder(order).list();
			} else {
				autoListItems = mainCrit.setMaxResults(limit).addOrder(order).list();
			}

			if (NodeDao.logger.isDebugEnabled()) {
				NodeDao.logger.debug("Number of nodes: " + autoListItems.size());
			}

		} catch (HibernateException ex) {
			NodeDao.logger.error("Get node autocomplete caused error: " + ex);
		} finally {
			// The session is only closed, not cleared. On a Hibernate error the empty list created
			// above is returned.
			if (s != null) {
				s.close();
			}
		}
		return autoListItems;
	}

	/**
	 * Creates or replaces the node's threshold for the given severity, so a node holds at most one
	 * threshold per severity. The stored id is written back onto the passed object, which is then
	 * returned.
	 */
	public SensorAnalogueAlarmThreshold addNodeThreshold(Integer nodeId, SensorAnalogueAlarmThreshold threshold,
			String userId) {

		Session s = null;
		try {
			s = this.sessionFactory.openSession();
			s.beginTransaction();
			// An unknown node id saves nothing and returns the threshold unchanged, without an id.
			com.elranix.glam.dbo.iot.Node dboNode = (com.elranix.glam.dbo.iot.Node) s
					.createCriteria(com.elranix.glam.dbo.iot.Node.class).add(Expression.eq("nodeId", nodeId))
					.uniqueResult();
			if (dboNode != null) {
				// The existing row is found by the pair (node, severity). uniqueResult throws if
				// more than one row already matches.
				GlamAnalogueAlarmThreshold dboThreshold = (GlamAnalogueAlarmThreshold) s
						.createCriteria(GlamAnalogueAlarmThreshold.class).add(Expression.eq("nodeId", nodeId))
						.add(Expression.eq("severityId", eAlarmSeverity.toValue(threshold.getAlarmSeverity())))
						.uniqueResult();
				// The node id is set before updateDBO runs on a new row. An existing row keeps its
				// id and is overwritten with the given values.
				if (dboThreshold == null) {
					dboThreshold = new GlamAnalogueAlarmThreshold();
					dboThreshold.setNodeId(nodeId);
					ConverterAnalogueThreshold.updateDBO(dboThreshold, threshold, userId);
					s.save(dboThreshold);
				} else {
					ConverterAnalogueThreshold.updateDBO(dboThreshold, threshold, userId);
					s.update(dboThreshold);
				}
				// After save, the generated id is on the entity, so the caller can use it for a
				// later deleteNodeThreshold.
				threshold.setAlarmThresholdId(dboThreshold.getAlarmThresholdId());
			}
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			NodeDao.logger.error("Could not notify of device update " + ex);
			if (s != null && s.getTransaction() != null) {
				s.getTransaction().rollback();
			}
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		// On a Hibernate error the transaction is rolled back and the input is returned as it was,
		// so a missing id is the only sign that nothing was stored.
		return threshold;
	}

	/**
	 * Deletes one threshold by its own id. The user is stamped on the row and the row updated,
	 * then it is deleted in the same transaction; a missing id is a silent no-op.
	 */
	public void deleteNodeThreshold(Integer nodeThresholdId, String userId) {
		Session s = null;
		try {
			s = this.sessionFactory.openSession();
			s.beginTransaction();
			final GlamAnalogueAlarmThreshold dboThreshold = (GlamAnalogueAlarmThreshold) s
					.createCriteria(GlamAnalogueAlarmThreshold.class)
					.add(Expression.eq("alarmThresholdId", nodeThresholdId)).uniqueResult();
			if (dboThreshold != null) {
				dboThreshold.setLastChangedBy(userId);
				s.update(dboThreshold);
				s.delete(dboThreshold);
			}
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			NodeDao.logger.error("Could not notify of device update " + ex);
			if (s != null && s.getTransaction() != null) {
				s.getTransaction().rollback();
			}
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
	}

	/**
	 * Deletes the node's threshold for one severity, named by text. Nothing happens when the node
	 * or the threshold is missing.
	 */
	public void deleteByNodeAndSeverity(Integer nodeId, String severity, String userId) {
		Session s = null;
		try {
			s = this.sessionFactory.openSession();
			s.beginTransaction();
			final com.elranix.glam.dbo.iot.Node dboNode = (com.elranix.glam.dbo.iot.Node) s
					.createCriteria(com.elranix.glam.dbo.iot.Node.class).add(Expression.eq("nodeId", nodeId))
					.uniqueResult();
			if (dboNode != null) {
				// The text is mapped to the enum and then to the stored severity id, in the same
				// way addNodeThreshold keys its rows.
				eAlarmSeverity enumSeverity = eAlarmSeverity.fromValue(severity);
				final GlamAnalogueAlarmThreshold dboThreshold = (GlamAnalogueAlarmThreshold) s
						.createCriteria(GlamAnalogueAlarmThreshold.class).add(Expression.eq("nodeId", nodeId))
						.add(Expression.eq("severityId", eAlarmSeverity.toValue(enumSeverity))).uniqueResult();
				// Stamps the user and updates the row before deleting it, in the same order as
				// deleteNodeThreshold.
				if (dboThreshold != null) {
					dboThreshold.setLastChangedBy(userId);
					s.update(dboThreshold);
					s.delete(dboThreshold);
				}
			}
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			NodeDao.logger.error("Could not notify of device update " + ex);
			if (s != null && s.getTransaction() != null) {
				s.getTransaction().rollback();
			}
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
	}
}
