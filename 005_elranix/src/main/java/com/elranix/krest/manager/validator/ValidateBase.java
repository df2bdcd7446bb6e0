package com.elranix.krest.manager.validator;

import java.lang.reflect.Field;

import javax.xml.bind.annotation.XmlElement;

/**
 * Helpers shared by the validators.
 */
public class ValidateBase {

    /**
     * JAXB's value for an XmlElement without an explicit name, treated here as no name.
     */
    private static final String XML_DEFAULT_NAME = "##default";

    public ValidateBase() {
    }

    /**
     * The name under which a field of clazz is reported: the name given in its XmlElement
     * annotation, else the field name as passed (also when clazz has no such field).
     */
    protected String getFieldName(Class<?> clazz, String fieldName) {
        // Searches from clazz up to, but not including, Object. The first class that declares the
        // field decides.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                XmlElement element = field.getAnnotation(XmlElement.class);
                if (element != null && !XML_DEFAULT_NAME.equals(element.name())) {
                    return element.name();
                }
                // The field was found but has no usable name, so no superclass is searched
                // further.
                return fieldName;
            } catch (NoSuchFieldException ex) {
                // look in the superclass
            }
        }
        return fieldName;
    }

    /**
     * True when the length of value lies within [min, max]; a null value counts as empty, so it
     * passes only when min is 0.
     */
    protected boolean fieldInLimit(String value, int min, int max) {
        // With min 1 and max 64, "" and null fail, 64 characters pass and 65 fail.
        int length = (value == null) ? 0 : value.length();
        return length >= min && length <= max;
    }

    /**
     * Like fieldInLimit, but a null value always fails.
     */
    protected boolean reqFieldInLimit(String value, int min, int max) {
        return value != null && fieldInLimit(value, min, max);
    }
}
