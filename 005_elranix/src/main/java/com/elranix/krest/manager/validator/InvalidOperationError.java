package com.elranix.krest.manager.validator;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The request is well formed but not allowed in the current state. m_ReasonCode is the SFC_... code
 * a client acts on, m_Message the text for people, m_Code the general kind of failure; object may
 * carry the offending value.
 */
@XmlRootElement
public class InvalidOperationError extends ServiceError {

    /**
     * The getters name these properties m_Code, m_ReasonCode and m_Message in the output. Renaming
     * a getter renames the property clients read.
     */
    private String m_Code;
    private String m_ReasonCode;
    private String m_Message;
    private Object object;

    public InvalidOperationError() {
        super(eServiceErrorType.INVALID_OPERATION);
    }

    public InvalidOperationError(String reasonCode, String message) {
        this();
        this.m_ReasonCode = reasonCode;
        this.m_Message = message;
    }

    /**
     * Mind the order: code comes first here, while the two-argument form starts with reasonCode.
     */
    public InvalidOperationError(String code, String reasonCode, String message) {
        this(reasonCode, message);
        this.m_Code = code;
    }

    public String getM_Code() {
        return m_Code;
    }

    public void setM_Code(String code) {
        this.m_Code = code;
    }

    public String getM_ReasonCode() {
        return m_ReasonCode;
    }

    public void setM_ReasonCode(String reasonCode) {
        this.m_ReasonCode = reasonCode;
    }

    public String getM_Message() {
        return m_Message;
    }

    public void setM_Message(String message) {
        this.m_Message = message;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    @Override
    public String toString() {
        // The object is not printed, only the three codes and the message.
        return "InvalidOperationError[" + m_Code + " " + m_ReasonCode + " " + m_Message + "]";
    }
}
