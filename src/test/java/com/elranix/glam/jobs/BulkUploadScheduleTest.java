/*
 * Builds a one-row XLSX upload and stores it with the site, lock, safe asset and keyholder that
 * the row refers to. It then runs the BulkUploadSchedule job once on the server's session factory
 * and checks the rows the job leaves. The header row is skipped, and the data row is read through
 * the argument columns asset_serial, firstname and lastname. The job has to match the serial to
 * the site asset and the names to the keyholder. It must then create one site transaction on that
 * site, starting at the upload's start time and credited to the uploader, with an endpoint on the
 * safe's lock and a success row that points to it. removeRows deletes row results and transaction
 * history first, then sites and schemas, and lastly the point and keyholder.
 */
package com.elranix.glam.jobs;

import static org.junit.Assert.assertEquals;

import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamPoint;
import com.elranix.glam.dbo.bulk.GlamBulkScheduleUpload;
import com.elranix.glam.dbo.bulk.GlamBulkScheduleUploadRowSuccess;
import com.elranix.sog.logic.api.SchemaAssetBase;
import com.elranix.sog.logic.batch.BulkScheduleUpload;
import com.elranix.sog.logic.bulk.BulkArgumentData;
import com.elranix.sog.logic.dbo.GlamSchema;
import com.elranix.sog.logic.dbo.GlamSchemaAsset;
import com.elranix.sog.logic.dbo.GlamSite;
import com.elranix.sog.logic.dbo.GlamSiteApAsset;
import com.elranix.sog.logic.dbo.GlamSiteApAssetPK;
import com.elranix.sog.logic.dbo.GlamSiteTransaction;
import com.elranix.sog.logic.dbo.GlamSiteTransactionApAsset;
import com.elranix.sog.logic.rules.CashkeyRuleEngine;
import com.elranix.test.TestServer;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.hibernate.criterion.Expression;
import org.junit.After;
import org.junit.Test;

/**
 * The bulk schedule upload job as the job pool runs it, on the server's session factory
 * ({@link TestServer}).
 */
public class BulkUploadScheduleTest {

    private static final String SITE = "BulkUploadScheduleTest-SITE";
    private static final String LOCK = "BulkUploadScheduleTest-LOCK";
    private static final String KEYHOLDER = "BulkUploadScheduleTest-KEYHOLDER";

    /**
     * Generated id of the stored upload, used to find the upload and its result rows when cleaning
     * up.
     */
    private Integer uploadId;

    @After
    public void removeRows() throws Exception {
        TestServer.remove("from GlamBulkScheduleUploadRowSuccess where userId = ?", KEYHOLDER);
        TestServer.remove("from GlamBulkScheduleUploadRowResult where bulkScheduleUploadId = ?", uploadId);
        TestServer.remove("from GlamBulkScheduleUpload where id = ?", uploadId);
        TestServer.remove("from GlamHisSiteTransactionApAsset where accessPointId = ?", LOCK);
        TestServer.remove("from GlamHisSiteTransaction where sitePointId = ?", SITE);
        TestServer.remove("from GlamSiteTransactionApAsset where glamSiteTransactionApAssetPK.accessPointId = ?", LOCK);
        TestServer.remove("from GlamSiteTransaction where sitePointId.sitePointId = ?", SITE);
        TestServer.remove("from GlamSiteApAsset where glamSiteApAssetPK.sitePointId = ?", SITE);
        TestServer.remove("from GlamSite where sitePointId = ?", SITE);
        TestServer.remove("from GlamSchemaAsset where schema.schemaName = ?", SITE);
        TestServer.remove("from GlamSchema where schemaName = ?", SITE);
        TestServer.remove("from GlamAccessPoint where accessPointId = ?", LOCK);
        TestServer.remove("from GlamPoint where pointId = ?", SITE);
        TestServer.remove("from GlamObjholder where usrId = ?", KEYHOLDER);
    }

    @Test
    public void eachRowGivesTheKeyholderATransactionForTheNamedDevice() throws Exception {
        // Epoch seconds; used as the window start and checked later as the transaction's start.
        int now = (int) (System.currentTimeMillis() / 1000);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet();
            // The header row comes first, as setHeading(true) declares below; the data row names
            // the safe by its serial SAFE-1.
            String[][] rows = { { "Device", "First name", "Last name" }, { "SAFE-1", "Jane", "Doe" } };
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            workbook.write(file);
        }
        // Column names in sheet order and a window from now to an hour later; encode turns them
        // into the string stored with the upload.
        String arguments = new BulkArgumentData.BulkArgumentDataBuilder("asset_serial,firstname,lastname")
                .setStart(String.valueOf(now))
                .setEnd(String.valueOf(now + 3600))
                .setHeading(true)
                .build().encode();
        GlamPoint point = new GlamPoint(SITE);
        point.setPointDesc("Branch");
        GlamSchema schema = new GlamSchema();
        schema.setSchemaName(SITE);
        GlamSite site = new GlamSite();
        site.setSitePointId(SITE);
        site.setIsDeleted(false);
        site.setSchema(schema);
        GlamSchemaAsset safe = new GlamSchemaAsset();
        safe.setSchasName("Drop safe");
        // The safe is a DROPSAFE asset of the site's schema, and its lock gets the endpoint.
        safe.setAssetType(SchemaAssetBase.eAssetType.DROPSAFE);
        safe.setSchema(schema);
        // Saved first because the asset id is generated on save and forms part of the site asset's
        // key.
        TestServer.save(point, schema, site, safe);
        int safeId = safe.getAssetId();
        // Site asset keyed by the site and the generated schema asset id, linked to the lock and
        // carrying the serial the Device cell must match.
        GlamSiteApAsset siteAsset = new GlamSiteApAsset(new GlamSiteApAssetPK(SITE, safeId));
        siteAsset.setAccessPointId(LOCK);
        siteAsset.setApAssetSerial("SAFE-1");
        GlamObjholder holder = new GlamObjholder(KEYHOLDER);
        // A keyholder with the same first and last name as the data row.
        holder.setUsrUsername("jane");
        holder.setUsrFirstname("Jane");
        holder.setUsrLastname("Doe");
        // Upload of type DEVICE_SERIAL with a fixed checksum, created by uploader-1, the name
        // later expected as lastChangedBy.
        GlamBulkScheduleUpload upload = GlamBulkScheduleUpload.create(file.toByteArray(), arguments,
                BulkScheduleUpload.eUploadType.DEVICE_SERIAL, "checksum", "uploader-1");
        TestServer.save(new GlamAccessPoint(LOCK), siteAsset, holder, upload);
        uploadId = upload.getId();

        // run() is called directly, so the job has finished before the checks that follow.
        new BulkUploadSchedule(TestServer.sessionFactory(), new CashkeyRuleEngine(), null, uploadId).run();

        TestServer.write(s -> {
            // The job marks the upload COMPLETED.
            assertEquals(BulkScheduleUpload.eStatus.COMPLETED, ((GlamBulkScheduleUpload) s.get(GlamBulkScheduleUpload.class, uploadId)).getStatus());
            @SuppressWarnings("unchecked")
            List<GlamSiteTransaction> created = s.createCriteria(GlamSiteTransaction.class)
                    .add(Expression.eq("userId", KEYHOLDER))
                    .list();
            // Exactly one transaction was created for the keyholder, one per data row.
            assertEquals(1, created.size());
            GlamSiteTransaction trans = created.get(0);
            assertEquals(SITE, trans.getSitePointId().getSitePointId());
            // The transaction starts at the start time encoded in the arguments.
            assertEquals(Integer.valueOf(now), trans.getTransactionDateStart());
            assertEquals("uploader-1", trans.getLastChangedBy());
            // Reads the first endpoint of the transaction; it must be on the safe's lock and
            // asset.
            GlamSiteTransactionApAsset endpoint = trans.getGlamSiteTransactionApAssetCollection().iterator().next();
            assertEquals(LOCK, endpoint.getGlamSiteTransactionApAssetPK().getAccessPointId());
            assertEquals(safeId, endpoint.getGlamSiteTransactionApAssetPK().getAssetId());
            GlamBulkScheduleUploadRowSuccess row = (GlamBulkScheduleUploadRowSuccess) s
                    .createCriteria(GlamBulkScheduleUploadRowSuccess.class).add(Expression.eq("userId", KEYHOLDER)).uniqueResult();
            // The success row records the transaction that its row produced.
            assertEquals(trans.getSiteTransactionId(), row.getSiteTransactionId());
        });
    }
}
