package com.elranix.spring.security;

import org.springframework.context.ApplicationEvent;

/**
 * Published when the security details of the system change, e.g. the session timeout.
 */
public class SecurityDetailsEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    /**
     * Null unless setTimeoutMinutes was called.
     */
    private Integer timeoutMinutes;

    public SecurityDetailsEvent(Object source) {
        super(source);
    }

    public Integer getTimeoutMinutes() {
        return timeoutMinutes;
    }

    public void setTimeoutMinutes(Integer timeoutMinutes) {
        this.timeoutMinutes = timeoutMinutes;
    }
}
