/*
 * Integer storage-type constants; Json (256) stands apart from 0–2.
 */
package cn.garretix.sdk;

public class StorageTypeX {
    public static final int App = 0;
    public static final int Assets = 1;
    public static final int Absolute = 2;
    public static final int Json = 256;
}
