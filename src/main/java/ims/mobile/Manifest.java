package ims.mobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Permission name string used to guard access to the data.
     */
    public static final class permission {
        /**
         * Permission to access the data.
         */
        public static final String ACCESS_DATA="ims.mobile.db.Target.ACCESS_DATA";
    }
}
