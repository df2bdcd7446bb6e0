/*
 * Parses a dotted version string of the form type.major.minor into a key type and one packed int.
 * The type sits in bits 16 and up, major in bits 8 to 15 and minor in bits 0 to 7, and an "x"
 * fills its field with 0xff. appliesTo compares key types only, so two checks match by type
 * whatever their versions.
 */
package com.elranix.glam.utils;

public class KeyVersionCheck {

    private static final int IDX_KEY_TYPE = 0;
    private static final int IDX_MAJOR = 1;
    private static final int IDX_MINOR = 2;

    private int keyType = 0;
    private int keyVersion = 0;

    /**
     * A missing or unparsable part is skipped silently and leaves its bits at 0, and parts after
     * the third are ignored. Example: "2.3.x" gives 0x20000 | 0x300 | 0xff = 0x203FF. Fields are
     * OR-ed in, so a second call merges both versions' bits instead of replacing them.
     */
    public void init(String version) {
        if (version != null) {
            String[] details = version.split("\\.");
            for (int i = 0; i < details.length; i++) {
                int value;
                switch (i) {
                    case IDX_KEY_TYPE:
                        try {
                            value = Integer.parseInt(details[i]);
                            keyType = value;
                            keyVersion |= (value << 0x10);
                        } catch (NumberFormatException ignored) {
                        }
                        break;

                    // Major and minor each get one byte, so a number above 255 overlaps the bits
                    // of the neighbouring field.
                    case IDX_MAJOR:
                        try {
                            if (details[i].equals("x")) {
                                keyVersion |= (0xff << 0x08);
                            } else {
                                value = Integer.parseInt(details[i]);
                                keyVersion |= (value << 0x08);
                            }
                        } catch (NumberFormatException ignored) {
                        }
                        break;

                    case IDX_MINOR:
                        try {
                            if (details[i].equals("x")) {
                                keyVersion |= (0xff << 0);
                            } else {
                                value = Integer.parseInt(details[i]);
                                keyVersion |= value;
                            }
                        } catch (NumberFormatException ignored) {
                        }
                        break;
                }
            }
        }
    }

    public boolean appliesTo(KeyVersionCheck other) {
        return keyType == other.keyType;
    }

    public int getVersion() {
        return keyVersion;
    }

    public int getKeyType() {
        return keyType;
    }
}
