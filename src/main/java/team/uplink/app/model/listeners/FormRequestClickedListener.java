package team.uplink.app.model.listeners;

import team.uplink.app.model.objects.FormRequest;
import team.uplink.app.model.objects.enums.FormRequestState;

/**
 * Told when the user opens a form request (or sick report) or changes its state from the list.
 */
public interface FormRequestClickedListener {

    void onRequestClicked(FormRequest formRequest);

    void onUpdateRequest(String formRequestId, FormRequestState state);
}
