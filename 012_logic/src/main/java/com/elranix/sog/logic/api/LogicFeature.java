package com.elranix.sog.logic.api;

import java.util.Collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.map.BeanProperty;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.TypeSerializer;
import org.codehaus.jackson.map.annotate.JsonTypeResolver;
import org.codehaus.jackson.map.jsontype.NamedType;
import org.codehaus.jackson.map.jsontype.impl.StdTypeResolverBuilder;
import org.codehaus.jackson.type.JavaType;

/**
 * A logic feature laid over an asset (time delay, activation, multi access, ...). Templates are
 * shared features; an instance made from a template keeps the template's id in templateId. The
 * subclasses carry the settings of each type and are told apart in XML by their type; JSON is read
 * as the subclass that its "type" field names (a plain LogicFeature when it names none).
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({ LogicFeatureTimeDelay.class, LogicFeatureActivation.class, LogicFeatureMultiAccess.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = LogicFeature.class)
@JsonSubTypes({ @JsonSubTypes.Type(value = LogicFeatureTimeDelay.class, name = "TIME_DELAY"),
        @JsonSubTypes.Type(value = LogicFeatureActivation.class, name = "ACTIVATION"),
        @JsonSubTypes.Type(value = LogicFeatureMultiAccess.class, name = "MULTI_ACCESS") })
@JsonTypeResolver(LogicFeature.TypeFieldResolver.class)
public class LogicFeature extends BaseEntity implements Cloneable {

    // The constant names are both the XML values and the subtype names in JsonSubTypes above;
    // rename them in both places together.
    @XmlType(name = "eLogicFeatureType")
    @XmlEnum
    public enum eLogicFeatureType {
        ACTIVATION,
        TIME_DELAY,
        /**
         * No subclass is mapped to COOLDOWN, so JSON with this type is read as a plain
         * LogicFeature.
         */
        COOLDOWN,
        MULTI_ACCESS;

        /**
         * An exact, case-sensitive match. An unknown name throws IllegalArgumentException and null
         * throws NullPointerException.
         */
        public static eLogicFeatureType fromValue(String v) {
            return valueOf(v);
        }
    }

    /**
     * Reads the "type" field as the type id; writes no type id of its own, as the type field is
     * written with the other fields.
     */
    public static class TypeFieldResolver extends StdTypeResolverBuilder {
        @Override
        public TypeSerializer buildTypeSerializer(SerializationConfig config, JavaType baseType, Collection<NamedType> subtypes,
                BeanProperty property) {
            // Returning null tells Jackson to write no separate type id. The type therefore
            // appears only as the ordinary "type" field, whose value must match a JsonSubTypes
            // name for the object to read back as the same subclass.
            return null;
        }
    }

    @XmlElement(name = "name")
    private String name;
    @XmlElement(name = "enabled")
    private Boolean enabled;
    @XmlElement(name = "template")
    private Boolean template;
    // Set by the subclass constructors, as LogicFeatureActivation shows. A plain LogicFeature
    // starts with null, and after setType the value no longer has to match the class.
    @XmlElement(name = "type")
    private eLogicFeatureType type;
    @XmlElement(name = "templateId")
    private Integer templateId;
    @XmlElement(name = "saafId")
    private Integer saafId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getTemplate() {
        return template;
    }

    public void setTemplate(Boolean template) {
        this.template = template;
    }

    public eLogicFeatureType getType() {
        return type;
    }

    public void setType(eLogicFeatureType type) {
        this.type = type;
    }

    public Integer getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Integer templateId) {
        this.templateId = templateId;
    }

    public Integer getSaafId() {
        return saafId;
    }

    public void setSaafId(Integer saafId) {
        this.saafId = saafId;
    }

    /**
     * Shallow copy of the feature, of the same subclass.
     */
    @Override
    public LogicFeature clone() {
        try {
            // The copy keeps the id, templateId and template flag of the original.
            return (LogicFeature) super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot happen, because the class implements Cloneable. The exception is wrapped
            // unchecked so that clone() needs no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
