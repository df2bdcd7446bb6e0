/*
 * Signals log-archive failures as an unchecked Hibernate exception, built from a message, a root
 * cause, or both.
 */
package com.elranix.glam.and.exception;

import org.hibernate.HibernateException;

public class LogArchiveException extends HibernateException {

    public LogArchiveException(Throwable root) {
        super(root);
    }

    public LogArchiveException(String message, Throwable root) {
        super(message, root);
    }
    
    public LogArchiveException(String message) {
        super(message);
    }
    
}
