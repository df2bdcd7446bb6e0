package com.elranix.sog.logic.api;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * What every form of an asset group has (the group as listed, the create/update request): a named
 * pair of assets of one schema, entered through one and left through the other. The fields are
 * held, and bound to XML, by the subclasses.
 */
@XmlTransient
public abstract class AssetGroupBase {

    /**
     * Values travel as the constant names, so renaming or removing a constant breaks documents
     * already written with the old name.
     */
    @XmlType(name = "eGroupType")
    @XmlEnum
    public enum eGroupType {
        SAFE_DOOR,
        PRE_LOCK;

        /**
         * Returns the constant name, so value() and fromValue give back the same constant for
         * every value.
         */
        public String value() {
            return name();
        }

        /**
         * Uses valueOf, so a string that matches no constant exactly, including different case,
         * throws IllegalArgumentException, and null throws NullPointerException.
         */
        public static eGroupType fromValue(String v) {
            return valueOf(v);
        }
    }

    /**
     * Only readable through the base type. The ids have no setter here, while the three names can
     * be changed through any form of the group.
     */
    public abstract Integer getGroupId();

    public abstract Integer getSchemaId();

    public abstract String getName();

    public abstract void setName(String name);

    public abstract String getEnterName();

    public abstract void setEnterName(String enterName);

    public abstract String getExitName();

    public abstract void setExitName(String exitName);
}
