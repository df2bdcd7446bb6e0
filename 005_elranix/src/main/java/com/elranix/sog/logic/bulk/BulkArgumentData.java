/*
 * Carries the bulk upload arguments (column layout, optional start and end, device types and
 * heading flag) to and from a query-string form. The builder collects values and build copies them
 * into an instance; encode writes the set values as key=value pairs joined by "&", and decode
 * parses that form back through the builder. Only values are URL-encoded, because the keys are
 * fixed constants.
 */
package com.elranix.sog.logic.bulk;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class BulkArgumentData {

    private static final String KEY_COLUMNS = "columns";
    private static final String KEY_START = "start";
    private static final String KEY_END = "end";
    private static final String KEY_DEVICE_TYPES = "deviceTypes";
    private static final String KEY_HEADING = "heading";

    /**
     * Final and put into the encoded form unconditionally; the other fields are package-visible
     * and not final, so they can change after construction.
     */
    private final String columns;
    String start;
    String end;
    String deviceTypes;
    Boolean heading;

    private String encodeValue(String value) {
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
    }

    public String encode() {
        // A HashMap gives no fixed key order, so the joined pairs can come out in any order;
        // decode matches by key and does not depend on that order.
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put(KEY_COLUMNS, columns);
        if(StringUtils.isNotEmpty(start)){
            requestParams.put(KEY_START, start);
        }
        if(StringUtils.isNotEmpty(end)){
            requestParams.put(KEY_END, end);
        }
        if(StringUtils.isNotEmpty(deviceTypes)){
            requestParams.put(KEY_DEVICE_TYPES, deviceTypes);
        }
        // heading is written only when set, and false is kept as "false" rather than dropped,
        // unlike the empty strings skipped above.
        if(heading != null){
            requestParams.put(KEY_HEADING, heading.toString());
        }

        // For columns "asset_serial,start" and heading true the result holds
        // "columns=asset_serial%2Cstart" and "heading=true" joined by "&"; encoding the comma and
        // any "&" or "=" inside values keeps the splits in decode unambiguous.
        return requestParams.keySet().stream()
                .map(key -> key + "=" + encodeValue(requestParams.get(key)))
                .collect(Collectors.joining("&"));
    }



    /**
     * This is a time based file
     */
    public boolean validDateRange() {
        // Both bounds must be non-empty; a start without an end does not count as a range.
        return StringUtils.isNotEmpty(start) && StringUtils.isNotEmpty(end);
    }

    protected BulkArgumentData(BulkArgumentDataBuilder builder) {
        this.columns = builder.columns;
        this.start = builder.start;
        this.end = builder.end;
        this.deviceTypes = builder.deviceTypes;
        this.heading = builder.heading;
    }

    public String getColumns() {
        return columns;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    public String getDeviceTypes() {
        return deviceTypes;
    }

    public Boolean getHeading() {
        return heading;
    }

    public static final class BulkArgumentDataBuilder {
        private final String columns;
        String start;
        String end;
        String deviceTypes;
        Boolean heading;

        public BulkArgumentDataBuilder(String columns) {
            this.columns = columns;
        }

        public BulkArgumentDataBuilder setStart(String start) {
            this.start = start;
            return this;
        }

        public BulkArgumentDataBuilder setEnd(String end) {
            this.end = end;
            return this;
        }

        public BulkArgumentDataBuilder setDeviceTypes(String value) {
            this.deviceTypes = value;
            return this;
        }

        public BulkArgumentDataBuilder setHeading(Boolean heading) {
            this.heading = heading;
            return this;
        }

        public BulkArgumentData build() {
            return new BulkArgumentData(this);
        }


        private static String decodeValue(String value) {
            try {
                return URLDecoder.decode(value, StandardCharsets.UTF_8.toString());
            } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Splits on "&" and then on "=", decoding only the value; unknown keys are ignored and key
         * matching ignores case. Absent keys leave columns as "" and the other fields null, which
         * encode skips again.
         */
        public static BulkArgumentData decode(String data) {
            String[] queryArgs = data.split("&");
            String columns = "";
            String start = null;
            String end = null;
            String deviceTypes = null;
            Boolean heading = null;
            for (String queryArg : queryArgs) {
                String[] valuePair = queryArg.split("=");
                String key = valuePair[0];
                String value = decodeValue(valuePair[1]);
                if (KEY_COLUMNS.equalsIgnoreCase(key)) {
                    columns = value;
                } else if (KEY_START.equalsIgnoreCase(key)) {
                    start = value;
                } else if (KEY_END.equalsIgnoreCase(key)) {
                    end = value;
                } else if (KEY_DEVICE_TYPES.equalsIgnoreCase(key)) {
                    deviceTypes = value;
                } else if (KEY_HEADING.equalsIgnoreCase(key)) {
                    // Boolean.valueOf yields true only for "true" in any letter case; any other
                    // text becomes false, not null.
                    heading = Boolean.valueOf(value);
                }
            }

            BulkArgumentDataBuilder builder = new BulkArgumentDataBuilder(columns);
            builder.setStart(start);
            builder.setEnd(end);
            builder.setDeviceTypes(deviceTypes);
            builder.setHeading(heading);
            return builder.build();
        }

    }


}
