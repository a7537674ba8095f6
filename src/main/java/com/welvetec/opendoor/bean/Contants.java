package com.welvetec.opendoor.bean;

public final class Contants {

    /**
     * Lock generations, in order: a later edition compares above an earlier one.
     */
    public enum DeviceEdition {
        /**
         * Ordinal order is the edition order, so a new edition must be added at the end.
         */
        V1,
        V2;

        /**
         * The edition of a firmware text such as "V1.0.0" or "V2.1.3"; null when unknown.
         */
        public static DeviceEdition getEdition(String firmwareVersion) {
            if (firmwareVersion != null) {
                for (DeviceEdition edition : values()) {
                    // Trimmed and upper-cased, so " v2.1" gives V2. The dot is required, so "V2"
                    // alone gives null and "V10.0" does not match V1.
                    if (firmwareVersion.trim().toUpperCase().startsWith(edition.name() + ".")) {
                        return edition;
                    }
                }
            }
            return null;
        }

        /** V1 locks have no card reader protocol. */
        public boolean isSupportWrtieCard() {
            // Every edition after V1 returns true.
            return this != V1;
        }
    }
}
