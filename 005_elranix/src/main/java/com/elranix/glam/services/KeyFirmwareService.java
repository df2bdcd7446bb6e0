/*
 * Serves the key firmware catalogue: paged and filtered listing, the key types firmware can
 * target, firmware compatible with a given key, and uploading, deleting or preferring firmware.
 * Listings go through FirmwareDao or AccessObjectTypeDao and are converted into CenterResult pages
 * that hold a total count and one page of API objects. An upload reads a JSON header from the
 * start of the stream, writes the image to a temporary file while taking a checksum, compares that
 * with the header's CRC-32, finds or creates the key type from the header's family and PCB, and
 * stores the firmware. Each call builds its own DAO or DatabaseHandler from the inherited session
 * factory.
 */
package com.elranix.glam.services;

import com.elranix.glam.api.Firmware;
import com.elranix.glam.dao.iot.dto.FirmwareHeader;
import com.elranix.glam.api.FirmwareType;
import com.elranix.glam.dao.iot.dto.FirmwareUploadResult;
import com.elranix.glam.converter.ConverterAccessObjectType;
import com.elranix.glam.converter.ConverterFirmware;
import com.elranix.glam.dao.AccessObjectTypeDao;
import com.elranix.glam.dao.DaoAccessObjectFirmware;
import com.elranix.glam.dao.DatabaseHandler;
import com.elranix.glam.dao.FirmwareDao;
import com.elranix.glam.dbo.GlamAccessObjectFirmware;
import com.elranix.glam.dbo.GlamAccessObjectType;
import com.elranix.glam.domain.Pagination;
import com.elranix.glam.utils.InputStreamUtils;
import com.elranix.glam.utils.JsonUtils;
import com.elranix.glam.utils.VersionUtils;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.sog.logic.exception.GlamException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.hibernate.criterion.Criterion;
import org.springframework.stereotype.Component;

@Component
public class KeyFirmwareService extends BaseUserService {

    private static final Logger logger = LogManager.getLogger(KeyFirmwareService.class);

    /**
     * The count is passed in rather than taken from the list, so it can be the total across all
     * pages; a null list gives an empty page with that count.
     */
    protected CenterResult<Firmware> convert(int count, List<GlamAccessObjectFirmware> firmware) {
        final CenterResult<Firmware> result = new CenterResult<>();
        List<Firmware> firmwareList = new ArrayList<>();
        result.setCount(count);
        result.setList(firmwareList);

        ConverterFirmware conv = new ConverterFirmware();
        if (firmware != null) {
            for (GlamAccessObjectFirmware fw : firmware) {
                firmwareList.add(conv.toAPIInstance(fw));
            }
        }

        return result;
    }

    public CenterResult<Firmware> getKeyFirmware(Pagination pagination, String firmwareName, String firmwareType, String firmwareIsActive) {

        FirmwareDao daoFirmware = new FirmwareDao(sessionFactory);

        // Get filter now so it can be applied to the count and the list
        Criterion filter = daoFirmware.buildFilter(firmwareName, firmwareType, firmwareIsActive);
     
        // Get Firmware count
        int cnt = daoFirmware.getCount(filter);

        // Get Firmware list
        List<GlamAccessObjectFirmware> firmware = daoFirmware.list(pagination, filter);

        // The count and the page share one filter, so the total matches the rows the filter can
        // return.
        return convert(cnt, firmware);
    }

    public CenterResult<FirmwareType> getFirmwareTypes(Pagination pagination) {

        AccessObjectTypeDao daoAccessObjectType = new AccessObjectTypeDao(sessionFactory);

        // A null filter lists every key type for the page.
        CenterResult<GlamAccessObjectType> dbos = daoAccessObjectType.list(pagination,null);

        List<FirmwareType> firmwareList = new ArrayList<>();

        for (GlamAccessObjectType glamAccessObjectType : dbos.getList()) {
            firmwareList.add(ConverterAccessObjectType.toApi(glamAccessObjectType));
        }

        // The total comes from the DAO, not from the size of this page.
        return new CenterResult<>(dbos.getCount(), firmwareList);

    }

    public CenterResult<Firmware> getKeyFirmwareByKey(Pagination pagination, String aoId) throws GlamException {

        FirmwareDao daoFirmware = new FirmwareDao(sessionFactory);

        // Limits the listing to firmware the DAO judges compatible with the given key id.
        CenterResult<GlamAccessObjectFirmware> items = daoFirmware.getCompatibleKeyFirmware(pagination, aoId);

        return convert(items.getCount(), items.getList());
    }

    public FirmwareUploadResult upload(String encryptionKey, InputStream uploadStream) throws GlamException {

        DatabaseHandler handler = new DatabaseHandler(sessionFactory);

        // Runs the whole upload in one transactional callback, so the type lookup, any new type
        // and the firmware record use the same session.
        return handler.transactOnce((session, tx) -> {

            BufferedInputStream bufferedInputStream = new BufferedInputStream(uploadStream);
            try {
                // With null suffix and directory, the file gets a ".tmp" suffix in the system
                // temporary directory.
                File tempFile = File.createTempFile("glam-key-firmware-", null, null);

                // Reads the JSON header from the stream's start; the returned info also keeps any
                // data bytes read past the header.
                InputStreamUtils.HeaderInfo firmwareHeader = InputStreamUtils.readHeader(bufferedInputStream, 128);
               
                // Var init
                ObjectMapper objectMapper = JsonUtils.generateIgnoringMapper();
                // Read json header based on headerInfo
                FirmwareHeader header = objectMapper.readValue(firmwareHeader.getHeader(), FirmwareHeader.class);


                // Write data to file
                FileOutputStream fos = new FileOutputStream(tempFile);
                // Only the first getLength bytes of the data buffer are valid; writing them first
                // keeps the image's start, since the rest of the stream is copied after them.
                byte[] tmp = Arrays.copyOf(firmwareHeader.getData(), firmwareHeader.getLength());
                fos.write(tmp);
                
                // Copy rest of file to disk
                long crc = InputStreamUtils.copyFile(bufferedInputStream, fos, false);
                fos.close();

                // A mismatch rejects the upload with SFC_FIRMWARE_CORRUPT before any database
                // change.
                if (crc != header.getCrc32()) {
                    throw new GlamException("Firmware file corrupt", "SFC_FIRMWARE_CORRUPT");               
                }

				String family = header.getFamily();
				String pcb = header.getPcb();
				String type = String.format("%s-%s", family, pcb);
				String version = header.getVer();

                AccessObjectTypeDao daoAccessObjectType = new AccessObjectTypeDao(sessionFactory);
                // Key types are keyed by family plus PCB; a new pair is created with the key type
                // that VersionUtils derives from the version.
                GlamAccessObjectType glamAccessObjectType = daoAccessObjectType.find(session, family, pcb);

                if (glamAccessObjectType == null) { 
                    int keyType = VersionUtils.getKeyType(version);
                    glamAccessObjectType = daoAccessObjectType.create(session, family, pcb, keyType);
                } 

                // The DAO is given the current changer so stored records name who made the change.
                DaoAccessObjectFirmware daoAccessObjectFirmware = new DaoAccessObjectFirmware(getLastChangedBy());
                // The firmware is stored from the temporary file under the found or created type's
                // id.
                GlamAccessObjectFirmware accessObjectFirmware = daoAccessObjectFirmware.uploadFirmware(session, encryptionKey, header, tempFile, glamAccessObjectType.getId(), version);

                return new FirmwareUploadResult(accessObjectFirmware.getFirmwareId(), true);
               
            } catch (GlamException e) {
                e.printStackTrace();
                throw e;
            } catch (IOException e) {
                e.printStackTrace();
                throw new GlamException("Failed parse profile", "SFC_ERR_PARSE_PROFILE");
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new GlamException("General exception", "SFC_ERROR_GENERAL");
            }
        });
    }

    public boolean delete(Integer id) throws GlamException {

        DatabaseHandler handler = new DatabaseHandler(sessionFactory);

        // Runs in a plain session rather than the transactional callback used by upload, and
        // returns the DAO's result.
        return handler.session((session) -> {
            DaoAccessObjectFirmware daoAccessObjectFirmware = new DaoAccessObjectFirmware(getLastChangedBy());

            return daoAccessObjectFirmware.delete(session, id);
        });

    }

    public boolean prefer(Integer id) throws GlamException {

        DatabaseHandler handler = new DatabaseHandler(sessionFactory);

        return handler.session((session) -> {
            DaoAccessObjectFirmware daoAccessObjectFirmware = new DaoAccessObjectFirmware(getLastChangedBy());

            // Marks the firmware with the given id as preferred through the DAO, returning its
            // result.
            return daoAccessObjectFirmware.prefer(session, id);
        });
    }
}
