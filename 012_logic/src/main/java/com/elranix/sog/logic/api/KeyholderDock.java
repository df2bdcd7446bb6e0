package com.elranix.sog.logic.api;

import com.elranix.glam.api.minimal.KeyMinimal;
import com.elranix.glam.api.minimal.UserMinimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A keyholder, and the key, still at a site that must be docked before the site is inspected.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class KeyholderDock {

    /**
     * One entry per keyholder and key. There is a single key field, so a keyholder who still holds
     * two keys appears in two entries.
     */
    @XmlElement(name = "keyholder")
    private UserMinimal keyholder;
    @XmlElement(name = "key")
    private KeyMinimal key;

    public UserMinimal getKeyholder() {
        return keyholder;
    }

    public void setKeyholder(UserMinimal keyholder) {
        this.keyholder = keyholder;
    }

    public KeyMinimal getKey() {
        return key;
    }

    public void setKey(KeyMinimal key) {
        this.key = key;
    }
}
