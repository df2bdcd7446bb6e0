/*
 * Builds a diagnostic input sensor from JSON: common fields come from updateFromJSON, the type is
 * set to DIAGNOSTIC_INPUT, then a status flag and the linked ports are read.
 */
package com.elranix.sog.iot;

import com.elranix.glam.api.iot.DiagnosticLink;
import com.elranix.glam.api.iot.IOT_Enums;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DiagnosticSensor extends Sensor {
	private Boolean status;
	
	private List<DiagnosticLink> links;
	
	
	public Boolean getStatus() {
		return status;
	}

	public void setStatus(Boolean status) {
		this.status = status;
	}

	public List<DiagnosticLink> getLinks() {
		return links;
	}

	public void setLinks(List<DiagnosticLink> links) {
		this.links = links;
	}

	public static DiagnosticSensor parse(JSONObject sensorObject) {
		DiagnosticSensor sensor = new DiagnosticSensor();
		sensor.updateFromJSON(sensorObject);
		sensor.setType(IOT_Enums.eNodeSensorType.DIAGNOSTIC_INPUT);
		
		// Now add sensor specific attributes
		Boolean status = (Boolean) sensorObject.get("status");
		sensor.setStatus(status);
		
		// The list is always set, empty when "ports" is absent, so sensors built by parse never
		// have null links.
		List<DiagnosticLink> links = new ArrayList<>();
		JSONArray linkedPorts = (JSONArray) sensorObject.get("ports");
		if(linkedPorts != null) {
			for(int i=0; i < linkedPorts.size(); i++) {
				JSONObject jsonLinkObject = (JSONObject) linkedPorts.get(i);
				// Each port entry needs a numeric id: a missing id throws NullPointerException at
				// intValue, and a fractional id is truncated, so 2.7 becomes 2.
				Number linkId = (Number) jsonLinkObject.get("id");
				String linkType = (String) jsonLinkObject.get("type");
				DiagnosticLink dl = new DiagnosticLink(linkId.intValue(), linkType);
				links.add(dl);
			}
		}
		sensor.setLinks(links);

		return sensor;
	}
}
