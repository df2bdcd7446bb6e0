/*
 * Stores, previews, fetches and parses bulk schedule uploads using Hibernate sessions and Apache
 * POI. add and preview hand the work to upload and preview helpers, and get returns a stored
 * file's bytes by schedule id. ReadExcelFile turns each data row of a spreadsheet into header and
 * value pairs and sends them to addDate or SearchWithValues, then calls CreateTransaction once for
 * that row. Lookups leave their matches in static fields of the nested Keyholder, Site and Time
 * classes, which every ScheduleUpload instance shares and CreateTransaction reads. Misses and
 * accepted rows build up in instance lists. Each lookup opens its own session and closes it in a
 * finally block, rolling back any transaction that is still active.
 */
package com.elranix.sog.logic.dao;

import com.elranix.glam.dbo.bulk.BulkScheduleUploadTransaction;
import com.elranix.glam.dbo.bulk.GlamBulkScheduleUpload;
import com.elranix.glam.dbo.bulk.IUniqueUploadIdentifier;
import com.elranix.krest.dao.DaoNumericId;
import com.elranix.krest.manager.dbo.KrfUser;
import com.elranix.sog.logic.batch.BulkScheduleUpload;
import com.elranix.sog.logic.bulk.BasePreviewHandler;
import com.elranix.sog.logic.bulk.BulkDeviceSerialPreview;
import com.elranix.sog.logic.bulk.BulkDeviceTypePreview;
import com.elranix.sog.logic.dbo.GlamSiteApAsset;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Expression;

/**
 * The sessionFactory that every method uses is not declared here, so it comes from the
 * DaoNumericId superclass, which setSessionFactory fills in.
 */
public class ScheduleUpload <GlamObjHolder> extends DaoNumericId<GlamBulkScheduleUpload>  {
    public static final Logger logger = LogManager.getLogger(ScheduleUpload.class);
    /**
     * Leaves the session factory unset, so it must be set before calling any method that opens a
     * session.
     */
    public ScheduleUpload(){}

    public ScheduleUpload(SessionFactory sessionFactory){
        this.setSessionFactory(sessionFactory);
    }

    /**
     * valueOf needs the exact, case-sensitive name of an enum constant: an unknown name throws
     * IllegalArgumentException and a null one throws NullPointerException. The DEVICE_SERIAL
     * default is overwritten on the next line in every case, and the result is whatever the
     * transaction's upload returns.
     */
    public Integer add(IUniqueUploadIdentifier identifier, String userId, String type){
        BulkScheduleUpload.eUploadType enumType = BulkScheduleUpload.eUploadType.DEVICE_SERIAL;
        enumType = BulkScheduleUpload.eUploadType.valueOf(type);

        // The helper gets the factory rather than a session, so it opens and manages its own.
        BulkScheduleUploadTransaction bulkScheduleUploadTransaction = new BulkScheduleUploadTransaction(sessionFactory);
        return bulkScheduleUploadTransaction.upload(identifier, userId, enumType);
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, String>> preview(IUniqueUploadIdentifier identifier, String userId, String type) {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            BasePreviewHandler previewHandler;
            if (type.toLowerCase().equalsIgnoreCase("DEVICE_TYPE")) {
                previewHandler = new BulkDeviceTypePreview(s, 10);
            }else {
                previewHandler = new BulkDeviceSerialPreview(s, 10);
            }
            return previewHandler.parse(identifier.getColumns(), identifier.getData());
        }catch (HibernateException ex){
            logger.error("Could not get schedule from table. " + ex);
        }finally{
            // Cleanup runs on success, after a caught error and while another exception is
            // propagating: it rolls back only an active transaction, then clears and closes the
            // session.
            if (s != null){
                if (s.getTransaction() != null && s.getTransaction().isActive()){
                    s.getTransaction().rollback();
                }
                s.clear();
                s.close();
            }
        }
        return new ArrayList<>();
    }

    public byte[] get(int id){
        Session s = null;
        try{
            s = sessionFactory.openSession();
            s.beginTransaction();
            // uniqueResult throws a HibernateException, caught below, if more than one row has
            // this schedule_id.
            GlamBulkScheduleUpload glamBulkScheduleUpload = (GlamBulkScheduleUpload) s.createCriteria(GlamBulkScheduleUpload.class)
                    .add(Expression.eq("schedule_id", id)).uniqueResult();
            // Returns null if no row matches, if the file bytes or the arguments are missing, or
            // on a Hibernate error. The arguments are only checked here and are never returned.
            if(glamBulkScheduleUpload == null){
                return null;
            }
            System.out.println("Found schedule for " + id);
            byte[] file = glamBulkScheduleUpload.getFileData();
            String columns = glamBulkScheduleUpload.getArguments();
            if(file == null || columns == null){
                return null;
            }

            // Only this path commits. The early returns leave the transaction active, so finally
            // rolls it back.
            s.getTransaction().commit();
            return file;
        }catch(HibernateException ex){
            logger.error("Could not get schedule from table. " + ex);
        }finally {
            if (s != null){
                if (s.getTransaction() != null && s.getTransaction().isActive()){
                    s.getTransaction().rollback();
                }
                s.clear();
                s.close();
            }
        }
        return null;
    }

    /**
     * Each asset serial or site value that SearchForSites matched. Nothing in this class clears
     * this list or the two below, so they build up across calls on the same instance.
     */
    ArrayList<String> trueList = new ArrayList<>();
    /**
     * One entry per lookup miss, plus one "File" entry when reading stops on an exception.
     */
    List<FailedList> failedList = new ArrayList<>();
    /**
     * One entry per row that CreateTransaction accepted, holding that row's transaction text.
     */
    List<UploadedList> uploadedList = new ArrayList<>();



    /**
     * Reads the first sheet, takes row 0 as the header row, and processes every later cell whose
     * header appears exactly (case-sensitive, untrimmed) in the comma-separated columns string.
     * Any exception stops the rest of the file; results built so far stay in the instance lists,
     * and the failure itself is added to the failed list.
     */
    public void ReadExcelFile(File schedule, String columns){
        String KeyholderFirstName = "Keyholder - First Name";
        String KeyHolderLastName = "Keyholder - Last Name";
        String DeviceSerial = "Device - Serial";
        String Site = "Site";
        String AssetSrNr = "Asset Serial Nr";

        DaoSiteTransaction daoSiteTransaction = new DaoSiteTransaction(sessionFactory);

        // try-with-resources closes the workbook on every exit. XSSFWorkbook reads only the OOXML
        // (.xlsx) format, and any other file throws into the catch below.
        try(Workbook workbook = new XSSFWorkbook(schedule)){
            Sheet sheet = workbook.getSheetAt(0);

            // Keys are the positions of the rows the sheet iterator yields, from 0 up. POI's
            // iterators return only rows and cells that physically exist, so values are stored in
            // the order they are found.
            Map<Integer, List<String>> data = new HashMap<>();
            int i = 0;
            for(Row row : sheet){
                data.put(i, new ArrayList<>());
                for(Cell cell : row){
                    // Every cell becomes a string. Formulas keep their formula text rather than
                    // the computed result.
                    switch (cell.getCellType()){
                        case STRING:
                            data.get(i).add(cell.getRichStringCellValue().getString());
                            break;

                        // Plain numbers are joined as doubles, so 12345 becomes "12345.0", which
                        // SearchWithValues trims for asset serials. Date cells take Date.toString
                        // form, the pattern that extractTimeFromDateFormat parses.
                        case NUMERIC:
                            if(DateUtil.isCellDateFormatted(cell)){
                                data.get(i).add(cell.getDateCellValue() +"");
                            }
                            else{
                                data.get(i).add(cell.getNumericCellValue() +"");
                            }
                            break;

                        case BOOLEAN:
                            data.get(i).add(cell.getBooleanCellValue() + "");
                            break;

                        case FORMULA:
                            data.get(i).add(cell.getCellFormula() +"");
                            break;

                        // Blank, error and any other cell types become a single space.
                        default:
                            data.get(i).add(" ");
                    }
                }
                i++;
            }

            List<List<String>> dataList = new ArrayList<>(data.values());
            int amountofRows = dataList.size();
            System.out.println("Amount of Rows: " + amountofRows);


            // Row 0 is the header. On an empty sheet, get(0) throws IndexOutOfBoundsException,
            // which the catch records as a File failure.
            String[] headers = dataList.get(0).toArray(new String[0]);
            int amountOfColumns = headers.length;


            // The split does no trimming, so "Site, Date" gives "Site" and " Date", and the second
            // part never equals the "Date" header. A null columns string throws into the catch.
            String[] feColumns = columns.split(",");

            // The grid is as wide as the header row, so cells beyond the last header are dropped.
            String[][]newArray = new String[amountofRows][amountOfColumns];

            // Rows are read by index from the map, not from dataList. A row with fewer cells than
            // the header gets a single space for each missing cell.
            for(int p = 0; p < amountofRows; p++){
                List<String> rowValues = data.get(p);
                for(int j = 0; j < amountOfColumns; j++){
                    newArray[p][j] = j < rowValues.size() ? rowValues.get(j) : " ";
                }
            }

            // Starts at 1 to skip the header row.
            for(int row =1; row <newArray.length; row++)
            {
                // These constructors with nulls and the Time assignments reset the shared static
                // state, so a value matched in the previous row cannot reach this row's
                // CreateTransaction.
                new Keyholder(null);
                new Site(null, null);
                Time.date = null;
                Time.start = null;
                Time.end = null;
                for(int col =0; col< newArray[row].length; col++)
                {
                    String header = newArray[0][col];
                    String searchValue = newArray[row][col];



                    // A header listed twice in columns is handled twice for the same cell, which
                    // repeats its lookup and any failure entry.
                    for(String t : feColumns)
                    {
                        if(header.equals(t)){

                            // The Date value is stored as read, while start and end times are cut
                            // down to HH:mm:ss first.
                            if(header.equals("Date")){

                                System.out.println("Column is date");
                                addDate(header, searchValue);
                            }
                            else if(header.equals("Time - Start") || header.equals("Time - End")){

                                // A value that does not parse, such as plain text like "09:00",
                                // comes back as "", and that empty string is stored as the start
                                // or end.
                                String time = extractTimeFromDateFormat(searchValue);
                                System.out.println("Time: " + time);
                                addDate(header, time);

                            }
                            else
                                {
                                    // Every other selected header goes here, and SearchWithValues
                                    // ignores headers it does not recognise.
                                    SearchWithValues(header, searchValue);
                            }
                        }
                    }
                }
                // Called for every data row, even one where nothing matched, and CreateTransaction
                // decides whether the row is valid.
                CreateTransaction();
            }



        } catch (Exception ex) {
            System.out.println("Exception: " + ex);
            ex.printStackTrace();
            failedList.add(new FailedList("File", ex.toString()));
        }
    }

    /**
     * Parses the Date.toString pattern in the default locale and formats the time in the default
     * time zone. For example, a value whose time part is 09:30:00 in that same zone gives
     * "09:30:00". A parse failure gives "".
     */
    private static String extractTimeFromDateFormat(String dateString) {
        try {
            // Parse the date string using SimpleDateFormat
            SimpleDateFormat inputFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy");
            Date date = inputFormat.parse(dateString);

            // Format the time component
            SimpleDateFormat outputFormat = new SimpleDateFormat("HH:mm:ss");
            return outputFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Each recognised header creates a Time, whose constructor writes the value into the matching
     * static field. The object itself is not kept, and any other header does nothing.
     */
    public void addDate(String header, String value){
        if(header.equals("Date")){
            Time time = new Time(header, value);
        }
        if(header.equals("Time - Start")){
            Time time = new Time(header, value);
        }
        if(header.equals("Time - End")){
            Time time = new Time(header, value);
        }
    }

    /**
     * The user id is static; ReadExcelFile clears it at the start of each row, so
     * CreateTransaction uses the latest keyholder matched in that row.
     */
    static class Keyholder{
        private static String usrId;

        public Keyholder(String usrId) {
            Keyholder.usrId = usrId;
        }

        public static String getUsrId() {
            return usrId;
        }
    }

    /**
     * Serial and point id are static. A successful SearchForSites replaces them, and ReadExcelFile
     * clears them at the start of each row.
     */
    static class Site{
        private static String assetSerial;
        private static String pointId;

        public Site(String assetSerial, String pointId){
            Site.assetSerial = assetSerial;
            Site.pointId = pointId;
        }

        public static String getAssetSerial() {
            return assetSerial;
        }

        public static String getPointId() {
            return pointId;
        }
    }

    /**
     * header holds the column name, or "File" for a read failure. value holds the raw cell text or
     * the exception text.
     */
    static class FailedList{
        private String header;
        private String value;

        public FailedList(String header, String value) {
            this.header = header;
            this.value = value;
        }

        @Override
        public String toString(){
            return "Failed Item: " + "Header = " + this.header + ", Value = " + this.value;
        }

        public String getHeader() {
            return header;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Holds the toString text of one accepted row's transaction.
     */
    static class UploadedList{
        private String value;

        public UploadedList(String value) {
            this.value = value;
        }

        @Override
        public String toString(){
            return "Uploaded Item: " + this.value;
        }

        public String getValue() {
            return value;
        }
    }



    /**
     * Every field is static, so each new Time overwrites the values shared by all instances.
     * CreateTransaction reads whatever Date, Start and End were last set in the current row;
     * ReadExcelFile clears them at the start of each row.
     */
    static class Time{
        private static String header;
        private static String value;

        private static String date;
        private static String start;
        private static String end;

        public Time(String header, String value) {
            Time.header = header;
            Time.value = value;
            // There is no default case, so any other header updates only the static header and
            // value.
            switch(header){
                case "Date":
                    Time.date = value;
                    break;
                case "Time - Start":
                    Time.start = value;
                    break;
                case "Time - End":
                    Time.end = value;
                    break;
            }
            System.out.println("Time object: " + Time.date);
            System.out.println("Start object: " + Time.start);
            System.out.println("End object: " + Time.end);

        }

        public static String getDate() {
            return date;
        }

        public static String getStart(){
            return start;
        }

        public static String getEnd(){
            return end;
        }
    }


    /**
     * Both counters build up across every ReadExcelFile call on this instance. SchedulesCreated
     * counts every row, while SuccessfulScheduledUpload counts only accepted rows.
     */
    int SchedulesCreated = 0;
    int SuccessfulScheduledUpload = 0;
    public void CreateTransaction(){


        System.out.println("Create Transaction Called");
        System.out.println("Schedules Created before increasing it: " + SchedulesCreated);
        SchedulesCreated++;


        String serial = Site.getAssetSerial();
        String pointId = Site.getPointId();
        String userId = Keyholder.getUsrId();
        String date = Time.getDate();
        String start = Time.getStart();
        String end = Time.getEnd();

        System.out.println("Site serial: " + serial);
        System.out.println("Site pointId: " + pointId);
        System.out.println("Keyholder usrId: " + userId);
        System.out.println("Date: " + date);
        System.out.println("Start: " + start);
        System.out.println("End: " + end);

        // A row is accepted only when serial, pointId and userId are all non-null; date, start and
        // end may be null. The else-if chain reports only the first missing value, checking
        // serial, then pointId, then userId. Rejected rows are printed but not added to
        // failedList.
        if(serial != null && pointId !=null && userId != null){
            // The operation argument is ignored and always stored as "Access". The row's date is
            // not part of this record.
            class NewSiteTransaction{
                private String userId;
                private String start;
                private String end;
                private String pointId;

                private String operation;
                private String assetSerial;

                public NewSiteTransaction(String userId, String start, String end, String pointId,String operation, String assetSerial) {

                    this.userId = userId;
                    this.start = start;
                    this.end = end;
                    this.pointId = pointId;
                    this.operation = "Access";
                    this.assetSerial = assetSerial;
                }

                @Override
                public String toString(){
                    return "New Site Transaction: " +
                            "userId='" + userId + '\'' +
                            ", start='" + start + '\'' +
                            ", end='" + end + '\'' +
                            ", poindId='" + pointId + '\'' +
                            ", operation='" + operation + '\'' +
                            ", assetSerial='" + assetSerial + '\''
                            ;
                }
            }

            NewSiteTransaction newSiteTransaction = new NewSiteTransaction(userId, start, end, pointId,"Access", serial);
            UploadedList uploadedTransaction = new UploadedList(newSiteTransaction.toString());
            uploadedList.add(uploadedTransaction);
            System.out.println("Successful transaction object created: " + newSiteTransaction);

            SuccessfulScheduledUpload++;
            System.out.println("Successful Schedules Uploaded: " +SuccessfulScheduledUpload);
        }else if (serial == null){
            System.out.println("Transaction invalid because Serial is null");


        }else if (pointId == null){
            System.out.println("Transaction invalid because poindId is null");


        }else if(userId== null){
            System.out.println("Transaction invalid because userId is null");


        }

        // Both whole lists are printed after every row, so the output grows with each row
        // processed.
        for(FailedList failed : failedList) {
            System.out.println("Failed list from for loop: " + failed);
        }
        System.out.println("Entire failed list size : " + failedList.size());

        for(UploadedList uploaded : uploadedList){
            System.out.println("Uploaded list from for loop: " + uploaded);
        }
        System.out.println("Entire uploaed list size : " + uploadedList.size());

        System.out.println("Schedules Process Hit: " +SchedulesCreated);
    }

    final String Date = "Date";
    final String Start = "Time - Start";
    final String End = "Time - End";


    /**
     * CreateTransaction runs once per row in ReadExcelFile, after all of that row's columns have
     * been searched, using the shared state at that moment.
     */
    public void SearchWithValues(String type, String value){

        Boolean foundSite = false;
        String userId = null;

        // First and last names are looked up separately. If both columns are selected, the one
        // handled later in the row wins, because each match overwrites Keyholder's static id. A
        // miss does not clear an id matched earlier in the same row.
        if(Objects.equals(type, "Keyholder - First Name")){
            userId = SearchForKeyholders(type, value);
            if(userId != null){
                System.out.println("Keyholder found for: " + value + " in " + type);
                Keyholder keyholder = new Keyholder(userId);
            }else{
                System.out.println("Keyholder NOT found for: " + value + " in " + type);
                failedList.add(new FailedList(type, value));
            }
        }
        if(Objects.equals(type, "Keyholder - Last Name")){
            userId = SearchForKeyholders(type, value);
            if(userId != null){
                System.out.println("Keyholder found for: " + value + " in " + type);
                Keyholder keyholder = new Keyholder(userId);
            }else{
                System.out.println("Keyholder NOT found for: " + value + " in Last Name");
                failedList.add(new FailedList(type, value));
            }
        }
        // Cuts the value at the first '.' and then at the first ',' of the original string, so a
        // comma cut wins when both are present. For example, "12345.0" becomes "12345", which
        // undoes the double formatting from ReadExcelFile.
        if(Objects.equals(type, "Asset Serial Nr")){
            String newValue = value;
            int fullStopIndex = value.indexOf(".");
            int commaIndex = value.indexOf(",");

            if(fullStopIndex != -1){
                newValue = value.substring(0, fullStopIndex);
            }
            if(commaIndex != -1){
                newValue = value.substring(0, commaIndex);
            }



            // SearchForSites returns null after an outer exception. Boolean.TRUE.equals counts
            // that as not found instead of failing while unboxing.
            foundSite = SearchForSites(newValue);
            if(Boolean.TRUE.equals(foundSite)){
                System.out.println("Asset Serial Nr found for: " + newValue);
                trueList.add(newValue);

            }else{
                System.out.println("Asset Serial Nr NOT found for: " + newValue);
                // The failure entry keeps the original value, not the trimmed one.
                failedList.add(new FailedList(type, value));

            }
        }
        if(Objects.equals(type, "Site")){

            // SearchForSites queries only apAssetSerial, so a Site column value is matched against
            // asset serials as well.
            foundSite = SearchForSites(value);
            if(Boolean.TRUE.equals(foundSite)){
                System.out.println("Site found for: " + value);
                trueList.add(value);
            }else{
                failedList.add(new FailedList(type, value));
            }
        }
    }



    /**
     * Matches the user by exact first or last name. If several users share that name, uniqueResult
     * throws and the outer catch returns null. With no match, krfUser is null, and the inner catch
     * swallows the resulting NullPointerException, leaving userid as "" so the method returns
     * null. An unrecognised type also leaves "" and returns null. A matched user with a null id
     * makes isEmpty throw, which also returns null.
     */
    public String SearchForKeyholders(String type, String value){
        Session s = null;
        try{
            s = sessionFactory.openSession();
            s.beginTransaction();


            String userFirst = "";
            String userLast = "";
            String userid = "";


            if(Objects.equals(type, "Keyholder - First Name")){
                KrfUser krfUser = (KrfUser) s.createCriteria(KrfUser.class)
                        .add(Expression.eq("usrFirstname", value)).uniqueResult();
                try{
                userFirst = krfUser.getUsrFirstname();
                userLast = krfUser.getUsrLastname();
                userid = krfUser.getUsrId();

                    if(userid != null){
                        System.out.println("User ID in First Name function: " + userid);

                        }else{
                            System.out.println("User id is null");
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }

            }
            if(Objects.equals(type, "Keyholder - Last Name") ){
                System.out.println("This should work fine: " + type + " " + value);
                KrfUser krfUser = (KrfUser) s.createCriteria(KrfUser.class)
                        .add(Expression.eq("usrLastname", value)).uniqueResult();
                try{
                    userFirst = krfUser.getUsrFirstname();
                    System.out.println("User First name: " + userFirst);
                    userLast = krfUser.getUsrLastname();
                    System.out.println("User Last name: " + userLast);
                    userid = krfUser.getUsrId();
                    System.out.println("User ID received: " +userid);


                    if(userid != null){
                        System.out.println("User ID in Last Name function: " + userid);
                    }else{
                        System.out.println("User id is null");
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }


            // The empty string starting value is what marks "not found" here.
            if(userid.isEmpty()){
                System.out.println("No User found for this value");

                return null;
            }else{
                System.out.println("User found: " + userid);
                return userid;
            }


        }catch(Exception ex){
            ex.printStackTrace();
            return null;

        }finally {
            // Unlike get and preview, this cleanup closes the session without clearing it first.
            if (s != null){
                if (s.getTransaction() != null && s.getTransaction().isActive()){
                    s.getTransaction().rollback();
                }
                s.close();
            }
        }

    }

    /**
     * Matches by exact apAssetSerial. Returns true only when the access point id and serial are
     * both non-null and non-empty, after storing them in Site's static fields. If no row matches,
     * the null asset throws inside the inner try, site stays "", and the method returns false. If
     * several rows match, uniqueResult throws and the method returns null.
     */
    public Boolean SearchForSites(String value) {
        Session s = null;
        try{
            s = sessionFactory.openSession();
            s.beginTransaction();

            GlamSiteApAsset glamSiteApAsset = (GlamSiteApAsset) s.createCriteria(GlamSiteApAsset.class)
                                                .add(Expression.eq("apAssetSerial", value)).uniqueResult();
            String serial = "";
            String site = "";
            Integer asset_id = 0;
            try {
                site = glamSiteApAsset.getAccessPointId();
                serial = glamSiteApAsset.getApAssetSerial();
                // When the linked schema asset is absent, this throws after site and serial are
                // already read, so the inner check never runs and the checks below decide the
                // result.
                asset_id = glamSiteApAsset.getGlamSchemaAsset().getAssetId();




                    if(site != null && serial != null){
                        if(!site.isEmpty() && !serial.isEmpty()){
                            Site site1 = new Site(serial, site);
                            return true;
                        }
                    }else{
                        System.out.println("Couldn't add to site. Empty or Null");
                    }

            }catch(Exception ex){
                System.out.println("Exception caught with Sites");
                ex.printStackTrace();
            }
            // Whenever the inner block did not return true, these checks give false: a null site
            // or serial returns false, and so does a non-null site, whether empty or not.
            if(site == null){
                System.out.println("Site is null");
                return false;
            }
            if(serial == null){
                System.out.println("Serial is null");
                return false;
            }

            if(site !=null){
                if(site.isEmpty()){
                    System.out.println("SITE IS EMPTY");
                    return false;
                }else{
                    System.out.println("Site " + site +" FOUND");
                    return false;
                }
            }
            if(serial !=null){
                if(serial.isEmpty()){
                    System.out.println("SERIAL IS EMPTY");
                    return false;
                }else{
                    System.out.println("Serial " + serial + " FOUND");
                    return true;
                }
            }

        }catch(Exception ex){
            ex.printStackTrace();

        }finally {
            if (s != null){
                if (s.getTransaction() != null && s.getTransaction().isActive()){
                    s.getTransaction().rollback();
                }
                s.close();
            }
        }

        // Reached only after the outer catch, so callers must treat null as a failed lookup.
        return null;
    }

}
