/*
 * Holds a single fixed string constant for tags, MASTER_TAG.
 */
package team.uplink.app.model.util;

public class TagUtils {

    public static final String MASTER_TAG = "nq72nmE4qXg77rcV8SzZbCgBnivrcVPcaBHV2HpNhbvvLdJ4";
}
