/*
 * Keeps one shared list of forms; setAllForms swaps the reference, and getCurrentForms hands out
 * that same list object, so changes made by any caller are seen by all.
 */
package team.uplink.app.model.manager;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.objects.Form;

public class FormsManager {

    private static FormsManager sFormsManager;
    private List<Form> mAllForms = new ArrayList<>();


    private FormsManager() {
    }

    public static FormsManager getInstance() {
        if (sFormsManager == null) {
            sFormsManager = new FormsManager();
        }
        return sFormsManager;
    }

    public List<Form> getCurrentForms () {
        return mAllForms;
    }

    public void setAllForms(List<Form> forms) {
        mAllForms = forms;
    }

}
