/*
 * Turns one JSON device frame into a Message holding a Device and its sensor readings. parse
 * parses the text with json-simple, builds the Message and Device from meta_info through
 * parseMeta, then fills the device from the update block through updateDeviceFromMessage. That
 * order is required because the second step reads the device the first one created. Any failure,
 * including cast and null errors from malformed frames, reaches the caller as IoTParseException.
 */
package com.elranix.sog.iot;

import com.elranix.glam.api.iot.IOT_Enums.eNodeSensorType;
import com.elranix.glam.exception.IoTParseException;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class FrameParser {
	private static final Logger logger = Logger.getLogger(FrameParser.class);

    private static final String DIAGNOSTIC_INPUTS = "diagnostic_event";
    
	/**
	 * Keys of the update block read as sensor arrays, with the kind each becomes; other keys are
	 * ignored apart from diagnostic_event. Being HashMap-backed, the order kinds are visited in is
	 * not fixed.
	 */
	private static final Map<String, eNodeSensorType> PORT_MAPPING;
	static {
		Map<String, eNodeSensorType> temp = new HashMap<String, eNodeSensorType>();
		temp.put("accelerometer", eNodeSensorType.ACCELEROMETER);
		temp.put("GPS", eNodeSensorType.GPS);
		temp.put("temperature", eNodeSensorType.TEMPERATURE);
		temp.put("humidity", eNodeSensorType.HUMIDITY);
		temp.put("air_pressure", eNodeSensorType.AIR_PRESSURE);
		temp.put("ambient_light", eNodeSensorType.AMBIENT_LIGHT);
		temp.put("voltage", eNodeSensorType.VOLTAGE);
		temp.put("current", eNodeSensorType.CURRENT);
		temp.put("analogue", eNodeSensorType.ANALOGUE);
		temp.put("signal_strength", eNodeSensorType.SIGNAL_STRENGTH);
        temp.put("digital_event", eNodeSensorType.DIAGNOSTIC_INPUT);
		temp.put("distance", eNodeSensorType.DISTANCE);
		PORT_MAPPING = Collections.unmodifiableMap(temp);
	}

	/**
	 * meta_info and message_type are required; serial, device type, revision, snr and sequence
	 * number may be missing and stay null.
	 */
	private Message parseMeta(JSONObject fullMessage) throws IoTParseException {
		// Check meta data
		JSONObject meta = (JSONObject) fullMessage.get("meta_info");

		if(meta == null)
			throw new IoTParseException("Device meta information cannot be null");

		Message message = new Message();
		Device device = new Device();
		message.setDevice(device);

		String serial = (String) meta.get("serial");
		String device_type_string = (String) meta.get("device_type");
		Number revision = (Number) meta.get("revision");

		device.setSerial(serial);
		device.setType(device_type_string);
		if(revision != null)
			device.setRevision(revision.intValue());

		String message_type = (String) meta.get("message_type");
		if(message_type == null)
			throw new IoTParseException("Message type expected");

		Number sequence_no = (Number) meta.get("sequence_no");
		Number snr = (Number) meta.get("snr");
		String received = (String) meta.get("received");

		// Defaults to the current time when received is absent or empty.
		Date deviceUpdatedOn = Calendar.getInstance().getTime();
		if(received != null && !received.isEmpty()) {
			Long receivedOn = Long.parseLong(received);
			// Values below the threshold count as seconds and are scaled to milliseconds, so
			// 1500000000 becomes 1500000000000; larger values pass unchanged. Non-numeric text
			// throws NumberFormatException.
			if(receivedOn < 946677600L * 1000)
				receivedOn = receivedOn * 1000;

			deviceUpdatedOn = new Date(receivedOn);
		}

		message.setMessageType(message_type);
		message.setReceivedOn(deviceUpdatedOn);
		message.setSnr(snr);
		message.setSequence(sequence_no);

		return message;
	}

	/**
	 * The update block must be present; its absence throws NullPointerException, which parse
	 * wraps.
	 */
	private void updateDeviceFromMessage(Message message, JSONObject fullMessage) throws IoTParseException {
		// Check device exists
		Device device = message.getDevice();
		if(device == null)
			throw new IoTParseException("Device expected");

		// Update message
		JSONObject updateMessage = (JSONObject) fullMessage.get("update");

		// battery_level is stored first, then replaced by battery.measurement truncated to int
		// when present, so 87.6 becomes 87.
		Number battery_level = (Number) updateMessage.get("battery_level");
		device.setBatteryLevel(battery_level);
		
		// Use new battery details
		if(updateMessage.containsKey("battery")) {
			if (logger.isDebugEnabled())
				logger.debug("Using new battery details from update object");
			JSONObject batteryDetails = (JSONObject) updateMessage.get("battery");
			Number measurement = (Number) batteryDetails.get("measurement");
			if (measurement != null)
				device.setBatteryLevel(measurement.intValue());
			
		}

		for(String sensorTypeString : PORT_MAPPING.keySet()) {
			JSONArray sensorArray = (JSONArray) updateMessage.get(sensorTypeString);
			if(sensorArray != null) {
				eNodeSensorType sensorType = PORT_MAPPING.get(sensorTypeString);
				for(int i=0; i < sensorArray.size(); ++i) {

					JSONObject sensorObject = (JSONObject) sensorArray.get(i);
					switch(sensorType) {
						case ACCELEROMETER:
							AccelerometerSensor sensor = AccelerometerSensor.parse(sensorObject);
							device.addAccelerometer(sensor);
							break;
						case GPS:
							GPSSensor gpsSensor = GPSSensor.parse(sensorObject);
							device.addGPS(gpsSensor);
							break;
						case DINPUT:
							DigitalSensor digitalSensor = DigitalSensor.parse(sensorObject);
							device.addDigitalInput(digitalSensor);
						// digital_event maps to this kind, so those readings are parsed as
						// DigitalSensor and kept among the digital inputs.
						case DIAGNOSTIC_INPUT:
                            DigitalSensor digitalInput = DigitalSensor.parse(sensorObject);
                            device.addDigitalInput(digitalInput);
                            break;
						default:
							AnalogueSensor analogueSensor = AnalogueSensor.parse(sensorObject);
							// The type comes from the map key, so the sensor matches the list it
							// is stored under.
							analogueSensor.setType(sensorType);
							device.addSensor(sensorType, analogueSensor);
							break;
					}
				}
			}
		}
        
        // diagnostic_event is not in the port map, so its entries are parsed here as
        // DiagnosticSensor and kept in the separate diagnostic list.
        JSONArray diagnosticInputs = (JSONArray) updateMessage.get(FrameParser.DIAGNOSTIC_INPUTS);
        if(diagnosticInputs != null) {
            for(Object diagnosticInput:diagnosticInputs) {
                JSONObject sensorObject = (JSONObject) diagnosticInput;
                DiagnosticSensor diagnosticInputObject = DiagnosticSensor.parse(sensorObject);
                device.addDiagnosticInput(diagnosticInputObject);
           }
        }
	}

	public Message parse(String jsonString) throws IoTParseException {
		JSONParser parser = new JSONParser();
		Message message = null;
		
		if(StringUtils.isEmpty(jsonString)) {
			logger.warn("Skip empty frame");
			throw new IoTParseException("Received empty frame");
		}
		
		try {
			Object obj = parser.parse(jsonString);
			// A top-level array or scalar fails this cast and is caught by the generic handler
			// below.
			JSONObject fullMessage = (JSONObject) obj;

			message = parseMeta(fullMessage);

			updateDeviceFromMessage(message, fullMessage);

			return message;
		} catch(ParseException ex) {
			System.out.println("Failed parse: " + jsonString);
			throw new IoTParseException(ex);
        } catch(NumberFormatException ex) {
			System.out.println("Failed parse number: " + jsonString);
            throw new IoTParseException(ex);
        } catch(Exception ex) {
			System.out.println("General exception parsing: " + jsonString);
			throw new IoTParseException(ex);
		}


	}
}
