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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.criterion.Expression;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The bulk schedule upload job as the job pool runs it, on the server's Hibernate settings file
 * and the MariaDB named by the system properties sog.test.db.url / .user / .password (default:
 * database sog_bulk_upload_test on 127.0.0.1 as root without password, created when missing). The
 * tables are created for the test and dropped after it.
 */
public class BulkUploadScheduleTest {

    private static SessionFactory sessionFactory;

    @BeforeClass
    public static void openDb() {
        AnnotationConfiguration cfg = new AnnotationConfiguration();
        cfg.configure(new File("005_elranix/src/main/resources/hibernate-sog-glam.cfg.xml"));
        cfg.setProperty("hibernate.connection.url", System.getProperty("sog.test.db.url",
                "jdbc:mysql://127.0.0.1:3306/sog_bulk_upload_test?createDatabaseIfNotExist=true&useSSL=false"));
        cfg.setProperty("hibernate.connection.username", System.getProperty("sog.test.db.user", "root"));
        cfg.setProperty("hibernate.connection.password", System.getProperty("sog.test.db.password", ""));
        cfg.setProperty("hibernate.hbm2ddl.auto", "create-drop");
        sessionFactory = cfg.buildSessionFactory();
    }

    @AfterClass
    public static void closeDb() {
        if (sessionFactory != null) {
            sessionFactory.close();
        }
    }

    @Test
    public void eachRowGivesTheKeyholderATransactionForTheNamedDevice() throws Exception {
        int now = (int) (System.currentTimeMillis() / 1000);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet();
            String[][] rows = { { "Device", "First name", "Last name" }, { "SAFE-1", "Jane", "Doe" } };
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            workbook.write(file);
        }
        String arguments = new BulkArgumentData.BulkArgumentDataBuilder("asset_serial,firstname,lastname")
                .setStart(String.valueOf(now))
                .setEnd(String.valueOf(now + 3600))
                .setHeading(true)
                .build().encode();
        int uploadId;
        int safeId;
        Session s = sessionFactory.openSession();
        try {
            s.beginTransaction();
            GlamPoint point = new GlamPoint("P-BRANCH");
            point.setPointDesc("Branch");
            s.save(point);
            GlamSchema schema = new GlamSchema();
            schema.setSchemaName("Layout");
            s.save(schema);
            GlamSite site = new GlamSite();
            site.setSitePointId("P-BRANCH");
            site.setIsDeleted(false);
            site.setSchema(schema);
            s.save(site);
            GlamSchemaAsset safe = new GlamSchemaAsset();
            safe.setSchasName("Drop safe");
            safe.setAssetType(SchemaAssetBase.eAssetType.DROPSAFE);
            safe.setSchema(schema);
            s.save(safe);
            safeId = safe.getAssetId();
            s.save(new GlamAccessPoint("L-SAFE"));
            GlamSiteApAsset siteAsset = new GlamSiteApAsset(new GlamSiteApAssetPK("P-BRANCH", safeId));
            siteAsset.setAccessPointId("L-SAFE");
            siteAsset.setApAssetSerial("SAFE-1");
            s.save(siteAsset);
            GlamObjholder holder = new GlamObjholder("keyholder-1");
            holder.setUsrUsername("jane");
            holder.setUsrFirstname("Jane");
            holder.setUsrLastname("Doe");
            s.save(holder);
            GlamBulkScheduleUpload upload = GlamBulkScheduleUpload.create(file.toByteArray(), arguments,
                    BulkScheduleUpload.eUploadType.DEVICE_SERIAL, "checksum", "uploader-1");
            s.save(upload);
            uploadId = upload.getId();
            s.getTransaction().commit();
        } finally {
            s.close();
        }

        new BulkUploadSchedule(sessionFactory, new CashkeyRuleEngine(), null, uploadId).run();

        s = sessionFactory.openSession();
        try {
            s.beginTransaction();
            GlamBulkScheduleUpload upload = (GlamBulkScheduleUpload) s.get(GlamBulkScheduleUpload.class, uploadId);
            assertEquals(BulkScheduleUpload.eStatus.COMPLETED, upload.getStatus());
            @SuppressWarnings("unchecked")
            List<GlamSiteTransaction> created = s.createCriteria(GlamSiteTransaction.class)
                    .add(Expression.eq("userId", "keyholder-1"))
                    .list();
            assertEquals(1, created.size());
            GlamSiteTransaction trans = created.get(0);
            assertEquals("P-BRANCH", trans.getSitePointId().getSitePointId());
            assertEquals(Integer.valueOf(now), trans.getTransactionDateStart());
            assertEquals("uploader-1", trans.getLastChangedBy());
            GlamSiteTransactionApAsset endpoint = trans.getGlamSiteTransactionApAssetCollection().iterator().next();
            assertEquals("L-SAFE", endpoint.getGlamSiteTransactionApAssetPK().getAccessPointId());
            assertEquals(safeId, endpoint.getGlamSiteTransactionApAssetPK().getAssetId());
            GlamBulkScheduleUploadRowSuccess row = (GlamBulkScheduleUploadRowSuccess) s
                    .createCriteria(GlamBulkScheduleUploadRowSuccess.class).uniqueResult();
            assertEquals(trans.getSiteTransactionId(), row.getSiteTransactionId());
        } finally {
            s.getTransaction().rollback();
            s.close();
        }
    }
}
