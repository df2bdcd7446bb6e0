/*
 * Supplies one shared JAXB context to the JAX-RS runtime, but only for the fixed set of API and
 * result classes listed below. Any other type gets null, so the runtime falls back to its own
 * default handling for that type.
 */
package com.elranix.glam.service;

import com.elranix.glam.api.Apn;
import com.elranix.glam.api.Domain;
import com.elranix.glam.api.EventLog;
import com.elranix.glam.api.EventLogStaticLock;
import com.elranix.glam.api.Firmware;
import com.elranix.glam.api.Key;
import com.elranix.glam.api.Keyholder;
import com.elranix.glam.api.Lock;
import com.elranix.glam.api.SystemDetails;
import com.elranix.glam.api.srm.SrmAction;
import com.elranix.glam.api.srm.SrmActionShareLock;
import com.elranix.krest.base.ApplicationList;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.SystemUser;
import com.elranix.krest.base.SystemUserList;
import com.elranix.krest.base.UserApplication;

import java.util.ArrayList;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

@Provider
public class JAXBContextProvider implements ContextResolver<JAXBContext> {

    /**
     * This array has two roles. It is the lookup set checked in getContext, and it is the full set
     * of classes bound into the one shared context.
     */
    private static final Class[] CONTEXT_CLASSES = { Result.class, PaginationList.class, ArrayList.class, SystemUser.class, UserApplication.class,
        SystemUserList.class, ApplicationList.class, Keyholder.class, Key.class, Lock.class, EventLog.class, EventLogStaticLock.class, Domain.class,
        SystemDetails.class, Apn.class, Firmware.class, SrmAction.class, SrmActionShareLock.class
    };

    /**
     * Stays null until the first request for a listed class. After that, every listed class shares
     * the same instance.
     */
    private JAXBContext context = null;

    public JAXBContextProvider() throws JAXBException {
    }

    @Override
    public JAXBContext getContext(Class<?> type) {
        boolean found = false;
        // The match uses ==, so only the exact listed class counts. A subclass of a listed class,
        // or a List other than ArrayList, returns null.
        for (Class clazz : CONTEXT_CLASSES) {
            if (clazz == type) {
                found = true;
                break;
            }
        }
        if (!found) {
            return null;
        }
        // Context is created lazily on first use
        if (context == null) {
            try {
                context = JAXBContext.newInstance(CONTEXT_CLASSES);
            } catch (JAXBException e) {
            }
        }
        // If newInstance threw, context is still null here and null is returned. The next call
        // tries to build the context again.
        return context;
    }
}
