/*
 * Callback contract grouping seven methods: list deliveries for forms and form requests, plus
 * per-request created, deleted and updated notifications carrying only ids.
 */
package team.uplink.app.mqtt.handler.form;

import java.util.List;

import team.uplink.app.model.objects.Form;
import team.uplink.app.model.objects.FormRequest;
import team.uplink.app.model.objects.enums.FormRequestState;

public interface FormsHandler {
    void handleAllFormRequests(List<FormRequest> formRequests);

    void handleAllForms(List<Form> forms);

    void handleFormRequestCreated(String formRequestId);

    void handleFormRequestDeleted(String formRequestId);

    /**
     * Besides the request id, the new FormRequestState is passed alongside it.
     */
    void handleFormRequestUpdated(String formRequestId, FormRequestState state);

    void handleMyFormRequests(List<FormRequest> formRequests);

    /**
     * Unlike handleAllForms, this receives only form id strings, not Form objects.
     */
    void handleMyForms(List<String> formIds);
}
