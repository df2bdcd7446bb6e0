package com.elranix.krest.manager.api;

import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.ServiceError;

import java.util.ArrayList;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

/**
 * Gives the Jersey clients of the server one JAXB context for the envelopes the server answers
 * with (Result, ServiceResult, PaginationList and the service errors); for any other type it
 * returns null, so the default context is used.
 */
@Provider
public class KrestManJAXBContextProvider implements ContextResolver<JAXBContext> {

    private static final Logger logger = Logger.getLogger(KrestManJAXBContextProvider.class);

    /**
     * The context is built from exactly these classes; a type not in this list gets null.
     */
    private static final Class<?>[] CONTEXT_CLASSES = { Result.class, ServiceResult.class, PaginationList.class,
        ServiceError.class, ArrayList.class };

    private JAXBContext context = null;

    public KrestManJAXBContextProvider() {
    }

    @Override
    public synchronized JAXBContext getContext(Class<?> type) {
        boolean found = false;
        for (Class<?> clazz : CONTEXT_CLASSES) {
            // Compared by identity, so a subclass of a listed class gets null and the default
            // context.
            if (clazz == type) {
                found = true;
                break;
            }
        }
        if (!found) {
            return null;
        }
        if (context == null) {
            try {
                // Built on the first matching request and reused for every later one.
                context = JAXBContext.newInstance(CONTEXT_CLASSES);
            } catch (JAXBException ex) {
                // On failure the context stays null, so this call returns null and the next
                // matching call tries again.
                logger.error("Could not create the JAXB context: " + ex);
            }
        }
        return context;
    }
}
