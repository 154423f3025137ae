/*
 * Provides one static check that returns true for any form request, null included.
 */
package team.uplink.app.model;

import team.uplink.app.model.objects.FormRequest;

public class CustomHelper {

    public static boolean showFormRequest(FormRequest formRequest){
        return true;
    }
}
