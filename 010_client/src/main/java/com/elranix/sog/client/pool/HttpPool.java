/*
 * Limits how many transaction lookups run at once across the whole process, using a fair semaphore
 * with poolSize permits. initialize must run before getInstance, which returns null until then.
 * Only the first initialize call sets the size. With a size of zero or less, the permit step is
 * skipped and each lookup goes straight to SiteTransactionService.
 */
package com.elranix.sog.client.pool;

import com.elranix.sog.client.exception.FingerprintException;
import com.elranix.sog.client.exception.TransactionException;
import com.elranix.sog.client.service.SiteTransactionService;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.logic.api.SiteTransactionDetails;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Semaphore;

public class HttpPool {

    private static HttpPool instance = null;

    public static void initialize(int poolSize) {
        if(instance == null){
            instance = new HttpPool(poolSize);
        }
    }

    public static HttpPool getInstance() {
        return instance;
    }

    private final int MAX_AVAILABLE;
    private final Semaphore available;

    private HttpPool(int poolSize)
    {
        MAX_AVAILABLE = poolSize;
        // Fairness set to true hands out permits in request order, so waiting lookups are served
        // first come, first served.
        available = new Semaphore(MAX_AVAILABLE, true);
    }

    public boolean poolDisabled(){
        return MAX_AVAILABLE <= 0;
    }

    public List<SiteTransactionDetails> findKeyTransactionsBySerial
            (GlamSession session, int keySerialNo)
            throws TransactionException, FingerprintException, IOException {
        if(poolDisabled()){
            SiteTransactionService siteTransactionService = new SiteTransactionService(session);
            return siteTransactionService.findKeyTransactionsBySerial(
                    SiteTransactionService.MAX_ROWS,
                    0,
                    keySerialNo);
        }

        // Becomes true only once a permit is held. This way the finally block never releases a
        // permit that acquire did not grant, for example when acquire is interrupted.
        boolean shouldRelease = false;

        try
        {
            available.acquire();
            shouldRelease = true;

            SiteTransactionService siteTransactionService = new SiteTransactionService(session);
            return siteTransactionService.findKeyTransactionsBySerial(
                    SiteTransactionService.MAX_ROWS,
                    0,
                    keySerialNo);

        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            // An interrupted wait is turned into a TransactionException of kind UNKNOWN after its
            // stack trace is printed.
            throw new TransactionException("Unable to retrieve", TransactionException.eTransactionError.UNKNOWN);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // Precise rethrow lets the caught Exception pass on as only the declared checked types
            // or an unchecked one, after its stack trace is printed.
            throw ex;
        }
        finally {
            if(shouldRelease){
                available.release();
            }
        }
    }
}
