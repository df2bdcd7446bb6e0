/*
 * Bundles a node with its device and that device's lock and asset as four independent references,
 * marshalled field by field. Device has its own lock, asset and deviceNodes fields, so if those
 * are filled as well, the same data appears twice in the output. Nothing here checks that the node
 * belongs to the device.
 */
package com.elranix.glam.api.iot;

import com.elranix.glam.api.Lock;
import com.elranix.glam.asset.tracking.Asset;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A node listed with its device and with the lock or else the asset that device is assigned to.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FullNode")
public class FullNode {
	@XmlElement(name = "node") private Node node;
	@XmlElement(name = "device") private Device device;
	@XmlElement(name = "lock") private Lock lock;
	@XmlElement(name = "asset") private Asset asset;

	public Node getNode() {
		return node;
	}

	public void setNode(Node node) {
		this.node = node;
	}

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	public Lock getLock() {
		return lock;
	}

	public void setLock(Lock lock) {
		this.lock = lock;
	}

	public Asset getAsset() {
		return asset;
	}

	public void setAsset(Asset asset) {
		this.asset = asset;
	}
}
