/*
 * Integration tests for ServiceSiteTransaction and ServiceSecureLock against the session factory
 * of TestServer, plus one in-memory test of SiteTransactionUnifier. A database test calls fixture
 * to write a point, schema, site, two locked assets, a keyholder and a key in one write. It then
 * builds a resource through resource() and calls create with a SiteTransaction from request().
 * Results are checked through findForKey, all, suspend or accessLock, or by reading rows back
 * through TestServer. Every id starts with "ServiceSiteTransactionTest-", so removeRows can delete
 * them all by one LIKE pattern after each test.
 */
package com.elranix.sog.logic.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.api.Lock;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamPoint;
import com.elranix.glam.services.KeyCommunicationService;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.base.StatusCode;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.logic.api.AssetLogic;
import com.elranix.sog.logic.api.Endpoint;
import com.elranix.sog.logic.api.ICommonEnums;
import com.elranix.sog.logic.api.EndpointRequest;
import com.elranix.sog.logic.api.SchemaAssetBase;
import com.elranix.sog.logic.api.SiteTransaction;
import com.elranix.sog.logic.api.SiteTransactionDetails;
import com.elranix.sog.logic.dbo.GlamHisSiteTransaction;
import com.elranix.sog.logic.dbo.GlamSchema;
import com.elranix.sog.logic.dbo.GlamSchemaAsset;
import com.elranix.sog.logic.dbo.GlamSite;
import com.elranix.sog.logic.dbo.GlamSiteApAsset;
import com.elranix.sog.logic.dbo.GlamSiteApAssetPK;
import com.elranix.sog.logic.dbo.GlamSiteTransaction;
import com.elranix.sog.logic.dbo.GlamSiteTransactionRequest;
import com.elranix.sog.logic.transform.LongestTransactionTransformer;
import com.elranix.sog.logic.transform.SiteTransactionUnifier;
import com.vividsolutions.jts.geom.Coordinate;
import com.elranix.test.TestServer;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.util.Collections;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.Expression;
import org.junit.After;
import org.junit.Test;

/**
 * Site access through the /sitetransaction resource (and a lock request through /securelock), on
 * the server's session factory ({@link TestServer}); each test builds its own site, keyholder and key.
 */
public class ServiceSiteTransactionTest {

    /**
     * Counter shared by all tests in the JVM, pre-incremented in fixture, so the first key gets
     * 9474701, the next 9474702 and so on; findForKey later looks the key up by this serial as a
     * string.
     */
    private static int serial = 9474700;

    /** Removes every row of this class's ids (all start with the class name). */
    @After
    public void removeRows() throws Exception {
        // The trailing % is the LIKE wildcard, so the pattern matches every id fixture builds,
        // e.g. "ServiceSiteTransactionTest-L-DOOR-access" for a door lock.
        String ours = "ServiceSiteTransactionTest-%";
        // Logs and history go first and keyholders last: each referring row is removed before the
        // row it points at, e.g. a site asset before its site and a schema asset before its
        // schema.
        TestServer.remove("from GlamAccessPointLog where accessObjectId like ?", ours);
        TestServer.remove("from GlamUserScheduleLog where aoId like ?", ours);
        TestServer.remove("from GlamHisSiteTransactionApAsset where accessPointId like ?", ours);
        TestServer.remove("from GlamHisSiteTransaction where sitePointId like ?", ours);
        // Transaction asset rows carry no site id of their own here, so they are matched through
        // the access point id inside their composite key.
        TestServer.remove("from GlamSiteTransactionApAsset where glamSiteTransactionApAssetPK.accessPointId like ?", ours);
        TestServer.remove("from GlamSiteTransaction where sitePointId.sitePointId like ?", ours);
        TestServer.remove("from GlamSiteTransactionRequest where sitePointId like ?", ours);
        TestServer.remove("from GlamSiteApAsset where glamSiteApAssetPK.sitePointId like ?", ours);
        TestServer.remove("from GlamSite where sitePointId like ?", ours);
        // Schema asset names such as "Door access" lack the prefix, so these rows are matched
        // through the name of the schema they belong to.
        TestServer.remove("from GlamSchemaAsset where schema.schemaName like ?", ours);
        TestServer.remove("from GlamSchema where schemaName like ?", ours);
        TestServer.remove("from GlamAccessPoint where accessPointId like ?", ours);
        TestServer.remove("from GlamPoint where pointId like ?", ours);
        TestServer.remove("from GlamAccessObjectKey where accessObjectId like ?", ours);
        TestServer.remove("from GlamObjholder where usrId like ?", ours);
    }

    /** A validated site with a door and a drop safe, each behind a closed lock, a keyholder and his key. */
    private static final class Fixture {
        /**
         * One id serves as the GlamPoint id, the schema name and the site point id.
         */
        String site;
        String keyholder;
        String key;
        int keySerial;
        /**
         * Generated asset ids returned by asset(), not lock ids; tests pass them as endpoint asset
         * ids.
         */
        int door;
        int safe;
    }

    /**
     * The site's point lies at longitude 28.0, latitude -26.0 with radius 200; the key is placed
     * at keyLongitude on the same latitude, so 28.0 puts it on the point itself and 29.0 a whole
     * degree east of it.
     */
    private static Fixture fixture(String name, double keyLongitude) throws Exception {
        Fixture f = new Fixture();
        f.site = "ServiceSiteTransactionTest-P-" + name;
        f.keyholder = "ServiceSiteTransactionTest-U-" + name;
        f.key = "ServiceSiteTransactionTest-K-" + name;
        f.keySerial = ++serial;
        GeometryFactory geometry = new GeometryFactory();
        // All rows are saved in one write through one session, so asset() can attach to the schema
        // and site just saved and the fixture is complete before any resource reads it.
        TestServer.write(s -> {
            GlamPoint point = new GlamPoint(f.site);
            point.setPointDesc("Branch " + name);
            point.setPointLocation(geometry.createPoint(new Coordinate(28.0, -26.0)));
            point.setPointRadius(200f);
            point.setLocationRequired(true);
            s.save(point);
            GlamSchema schema = new GlamSchema();
            schema.setSchemaName(f.site);
            schema.setSchemaValid(true);
            s.save(schema);
            GlamSite site = new GlamSite();
            site.setSitePointId(f.site);
            site.setIsDeleted(false);
            site.setSiteValid(true);
            site.setSchema(schema);
            s.save(site);
            f.door = asset(s, schema, site, "Door " + name, SchemaAssetBase.eAssetType.SAFE_DOOR_GATE, "ServiceSiteTransactionTest-L-DOOR-" + name);
            f.safe = asset(s, schema, site, "Safe " + name, SchemaAssetBase.eAssetType.DROPSAFE, "ServiceSiteTransactionTest-L-SAFE-" + name);
            GlamObjholder holder = new GlamObjholder(f.keyholder);
            holder.setUsrUsername(f.keyholder);
            s.save(holder);
            GlamAccessObjectKey key = new GlamAccessObjectKey(f.key);
            key.setAccessObjSerialNo(f.keySerial);
            key.setUserId(f.keyholder);
            key.setAoValidated(true);
            key.setKeyLocation(geometry.createPoint(new Coordinate(keyLongitude, -26.0)));
            s.save(key);
        });
        return f;
    }

    /**
     * Saves a schema asset, a closed lock and the site asset row linking site, asset and lock,
     * then returns the asset id, which is read only after save has assigned it.
     */
    private static int asset(Session s, GlamSchema schema, GlamSite site, String name, SchemaAssetBase.eAssetType type,
            String lockId) {
        GlamSchemaAsset asset = new GlamSchemaAsset();
        asset.setSchasName(name);
        asset.setAssetType(type);
        asset.setSchema(schema);
        asset.setIsDeleted(false);
        s.save(asset);
        GlamAccessPoint lock = new GlamAccessPoint(lockId);
        // A string's hashCode is fixed for its content, so each lock gets an int RF id derived
        // from its lock id without another counter.
        lock.setAccessPointRfId(lockId.hashCode());
        lock.setAccessPointDescription(name + " lock");
        lock.setAccessPointStatus(Lock.eLockState.CLOSED);
        s.save(lock);
        // The site asset key pairs the site's point id with the schema asset's id, which is why
        // the asset must be saved first.
        GlamSiteApAsset siteAsset = new GlamSiteApAsset(new GlamSiteApAssetPK(site.getSitePointId(), asset.getAssetId()));
        siteAsset.setAccessPointId(lockId);
        siteAsset.setApAssetSerial("SER-" + lockId);
        siteAsset.setApMode(ICommonEnums.eSiteorAssetMode.OPERATIONAL);
        siteAsset.setApEntryType(ICommonEnums.eApEntryType.INHERIT);
        siteAsset.setIsDeleted(false);
        s.save(siteAsset);
        return asset.getAssetId();
    }

    /**
     * The resource's fields are set by hand here; every flag is false except shortenSchedules, so
     * the site's location rule and the key's distance to it are enforced unless a test changes a
     * flag afterwards.
     */
    private static ServiceSiteTransaction resource() throws Exception {
        ServiceSiteTransaction resource = new ServiceSiteTransaction();
        resource.sessionFactory = TestServer.sessionFactory();
        resource.allowSiteNoLocation = false;
        resource.allowSiteMultipleAccess = false;
        resource.ignoreSiteDistance = false;
        resource.allowInvalided = false;
        resource.allowFingerprintOnly = false;
        resource.shortenSchedules = true;
        resource.limitSingleLockAccess = false;
        resource.keyCommunicationService = new KeyCommunicationService();
        return resource;
    }

    /**
     * Times are epoch seconds: with now = 1000 the window starts at 940 and ends at 1000 + 28800 =
     * 29800.
     */
    private static SiteTransaction request(Fixture f, Integer... endpointAssets) {
        int now = (int) (System.currentTimeMillis() / 1000);
        SiteTransaction trans = new SiteTransaction();
        trans.setPointId(f.site);
        trans.setUserId(f.keyholder);
        trans.setStart(now - 60);
        trans.setEnd(now + 8 * 3600);
        // With no asset ids given, endpoints are left unset; the access test then expects only the
        // door in the asset rules.
        if (endpointAssets.length > 0) {
            trans.setEndpoints(new java.util.ArrayList<Endpoint>());
            for (Integer assetId : endpointAssets) {
                Endpoint ep = new Endpoint();
                ep.setAssetId(assetId);
                trans.getEndpoints().add(ep);
            }
        }
        return trans;
    }

    /** The site as stored now; read in a transaction of its own, so no table lock stays behind. */
    private static GlamSite site(String pointId) throws Exception {
        return TestServer.get(GlamSite.class, pointId);
    }

    @Test
    public void siteAccessIsHandedToTheKeyAtTheSite() throws Exception {
        Fixture f = fixture("access", 28.0);
        ServiceSiteTransaction resource = resource();

        // The key stands at the site's point, so create with the default flags must answer OK and
        // hand back a transaction id.
        ServiceResult<SiteTransaction, ServiceErrorList> created = resource.create(request(f));
        assertEquals(StatusCode.OK.getStatusCode(), created.getResultCode());
        String transactionId = created.getResult().getTransactionId();
        assertNotNull(transactionId);

        // The key is found by its serial alone; the three empty strings leave the other filters
        // unset.
        Result<PaginationList<SiteTransactionDetails>> found =
                resource.findForKey(25, 0, "", "", "", String.valueOf(f.keySerial));

        assertEquals(StatusCode.OK.getStatusCode(), found.getResultCode());
        List<SiteTransactionDetails> schedules = found.getResult().getList();
        assertEquals(1, schedules.size());
        SiteTransactionDetails details = schedules.get(0);
        assertEquals(transactionId, details.getTransaction().getTransactionId());
        assertEquals(f.keyholder, details.getKeyholder().getUserId());
        // only the door: the transaction names no other asset of the site
        assertEquals(1, details.getAssetRules().size());
        AssetLogic door = details.getAssetRules().get(0);
        assertEquals("ServiceSiteTransactionTest-L-DOOR-access", door.getApId());
        assertEquals(Integer.valueOf(f.door), door.getAssetId());
        // the site's default maximum of 60 minutes cuts the eight hour window
        int now = (int) (System.currentTimeMillis() / 1000);
        assertTrue(details.getTransaction().getEnd() <= now + 3600);

        // Creating the transaction also marks the site as in use by the keyholder and his key.
        GlamSite site = site(f.site);
        assertEquals(f.keyholder, site.getSiteInUseBy());
        assertEquals(f.key, site.getSiteInUseByAoId());
        // The history row is read inside a write because the criteria query needs an open session;
        // uniqueResult expects a single ADDED row for this transaction id.
        TestServer.write(s -> {
            GlamHisSiteTransaction added = (GlamHisSiteTransaction) s.createCriteria(GlamHisSiteTransaction.class)
                    .add(Expression.eq("siteTransactionId", transactionId))
                    .uniqueResult();
            assertEquals("ADDED", added.getHisAction());
        });
    }

    @Test
    public void siteNotRequiringALocationIsHandedToAKeyElsewhere() throws Exception {
        Fixture f = fixture("anywhere", 29.0);
        // The point's location requirement is switched off before create, and allowSiteNoLocation
        // is set, so the key a degree away must still get access.
        TestServer.write(s -> ((GlamPoint) s.get(GlamPoint.class, f.site)).setLocationRequired(false));
        ServiceSiteTransaction resource = resource();
        resource.allowSiteNoLocation = true;

        assertEquals(StatusCode.OK.getStatusCode(), resource.create(request(f)).getResultCode());
        Result<PaginationList<SiteTransactionDetails>> found =
                resource.findForKey(25, 0, "", "", "", String.valueOf(f.keySerial));

        assertEquals(StatusCode.OK.getStatusCode(), found.getResultCode());
        assertEquals(1, found.getResult().getList().size());
    }

    @Test
    public void suspendingTheOnlyEndpointSuspendsTheTransaction() throws Exception {
        Fixture f = fixture("suspend", 28.0);
        ServiceSiteTransaction resource = resource();
        // Here the safe is the transaction's only endpoint, so suspending it leaves the
        // transaction with no active endpoint.
        String transactionId = resource.create(request(f, f.safe)).getResult().getTransactionId();
        // suspend takes a request id and an asset id, so an approved request is saved and attached
        // to the transaction before the call.
        GlamSiteTransactionRequest approved = new GlamSiteTransactionRequest();
        approved.setUserId(f.keyholder);
        approved.setSitePointId(f.site);
        approved.setIsDeleted(false);
        TestServer.save(approved);
        TestServer.write(s -> ((GlamSiteTransaction) s.get(GlamSiteTransaction.class, transactionId)).setRequestId(approved));
        EndpointRequest ep = new EndpointRequest();
        ep.setRequestId(approved.getRequestId());
        ep.setAssetId(f.safe);
        // TestSecurity answers true only for GLAM_NOC, so the resource sees a caller holding just
        // that role.
        resource.security = new TestSecurity("GLAM_NOC");

        ServiceResult<SiteTransaction, ServiceErrorList> suspended = resource.suspend(ep);

        assertEquals(StatusCode.OK.getStatusCode(), suspended.getResultCode());
        assertEquals(Boolean.TRUE, suspended.getResult().getIsSuspended());
        Result<PaginationList<SiteTransactionDetails>> found =
                resource.findForKey(25, 0, "", "", "", String.valueOf(f.keySerial));
        // Once suspended, the transaction no longer appears among the key's schedules, so the list
        // comes back empty.
        assertEquals(Collections.emptyList(), found.getResult().getList());
    }

    @Test
    public void lockRequestWithinTheTransactionIsGranted() throws Exception {
        Fixture f = fixture("secure", 28.0);
        // The transaction covers the door, whose lock id is then passed to accessLock along with
        // the same keyholder and key.
        resource().create(request(f));
        ServiceSecureLock secureLock = new ServiceSecureLock();
        secureLock.sessionFactory = TestServer.sessionFactory();

        // The result must name the site the lock belongs to and carry a reference id.
        ServiceResult<SiteTransaction, ?> granted = secureLock.accessLock("ServiceSiteTransactionTest-L-DOOR-secure", f.keyholder, f.key, "unlock");

        assertEquals(StatusCode.OK.getStatusCode(), granted.getResultCode());
        assertEquals(f.site, granted.getResult().getPointId());
        assertNotNull(granted.getResult().getRefId());
    }

    /** A listed transaction carries its site as safe while the site is validated and not unsafe. */
    @Test
    public void listedTransactionShowsItsValidatedSiteAsSafe() throws Exception {
        Fixture f = fixture("listed", 28.0);
        ServiceSiteTransaction resource = resource();
        String transactionId = resource.create(request(f)).getResult().getTransactionId();
        // The listing is called as a caller holding only GLAM_ADMIN.
        resource.security = new TestSecurity("GLAM_ADMIN");

        // Arguments are positional: page size, offset, sort field and direction, then filters,
        // where only the transaction id is set so the list holds just this test's transaction.
        List<SiteTransaction> listed = resource.all(25, 0, "description", "DESC", "", "", "", "", transactionId, "", "", "", "",
                "", "", "", "", "", "", "", "", false, "false", false, "", "").getResult().getList();

        assertEquals(1, listed.size());
        assertEquals(Boolean.TRUE, listed.get(0).getSite().getIsValidated());
        assertEquals(Boolean.FALSE, listed.get(0).getSite().getIsUnsafe());
    }

    /** Two transactions of one site are unified into one, whichever of them carries no asset rules. */
    @Test
    public void transactionsOfOneSiteAreUnifiedWhenOneHasNoAssetRules() {
        // A single rule, asset 1 with RF id 11, which must survive unification whichever
        // transaction carries it.
        AssetLogic door = new AssetLogic();
        door.setAssetId(1);
        door.setRfId(11L);
        // Runs twice, first with the rule-less transaction in front and then behind, so the result
        // cannot depend on order.
        for (boolean firstWithoutRules : new boolean[] { true, false }) {
            SiteTransactionDetails first = details(firstWithoutRules ? null : door);
            SiteTransactionDetails second = details(firstWithoutRules ? door : null);

            // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList that
            // unify may resize.
            List<SiteTransactionDetails> unified = new SiteTransactionUnifier(new LongestTransactionTransformer())
                    .unify(new java.util.ArrayList<>(java.util.Arrays.asList(first, second)));

            assertEquals(1, unified.size());
            assertEquals(Collections.singletonList(door), unified.get(0).getAssetRules());
        }
    }

    /**
     * Both details share site unique id 7 so they belong to one site; a null rule gives null asset
     * rules, otherwise a mutable one-element list.
     */
    private static SiteTransactionDetails details(AssetLogic rule) {
        SiteTransactionDetails details = new SiteTransactionDetails();
        details.setSiteUniqueId(7);
        details.setTransaction(new SiteTransaction());
        details.setAssetRules(rule == null ? null : new java.util.ArrayList<>(Collections.singletonList(rule)));
        return details;
    }

    /** The roles of the caller of a resource. */
    private static final class TestSecurity implements javax.ws.rs.core.SecurityContext {
        private final String role;

        TestSecurity(String role) {
            this.role = role;
        }

        @Override
        public java.security.Principal getUserPrincipal() {
            return null;
        }

        @Override
        public boolean isUserInRole(String r) {
            // Compares on the stored role, so a TestSecurity built with null would throw here; the
            // tests always pass a role.
            return role.equals(r);
        }

        @Override
        public boolean isSecure() {
            return false;
        }

        @Override
        public String getAuthenticationScheme() {
            return null;
        }
    }
}
