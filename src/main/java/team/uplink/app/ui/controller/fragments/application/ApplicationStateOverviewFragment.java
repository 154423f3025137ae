/*
 * Shows a spinner of all application states and keeps it in step with the state of one topic.
 * newInstance stores the topic and an optional state id in the fragment arguments, onCreateView
 * reads them back, and onViewCreated builds the spinner with the matching state preselected.
 * Choosing an item sends the topic and the chosen state id through
 * ApplicationsManager.updateApplicationState. onApplicationUpdated moves the selection when an
 * update for the same topic arrives, detaching the selection listener while it does so. It indexes
 * mStates, so initSpinner must have run first.
 */
package team.uplink.app.ui.controller.fragments.application;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import java.util.List;

import team.uplink.app.R;
import team.uplink.app.model.manager.db.DbApplicationsManager;
import team.uplink.app.model.manager.messages.ApplicationsManager;
import team.uplink.app.model.objects.Application;
import team.uplink.app.model.objects.ApplicationState;
import team.uplink.app.ui.controller.adapters.application.StatesSpinAdapter;
import team.uplink.app.ui.objects.views.NDSpinner;

public class ApplicationStateOverviewFragment extends Fragment {

    private static final String STATE_ID_KEY = "state_id";
    private static final String TOPIC_KEY = "topic";

    private LayoutInflater mInflater;

    private NDSpinner mStatesSpinner;
    private StatesSpinAdapter mStateSpinAdapter;

    private View mResultView;
    private View mOptionsView;

    private String mStateId;
    private String mTopic;

    List<ApplicationState> mStates;

    /**
     * A public no-argument constructor lets the fragment framework recreate the fragment; topic
     * and state id come back from the arguments Bundle, not from constructor parameters.
     */
    public ApplicationStateOverviewFragment(){
    }

    public static ApplicationStateOverviewFragment newInstance(String topic, ApplicationState applicationState) {
        ApplicationStateOverviewFragment f = new ApplicationStateOverviewFragment();
        Bundle args = new Bundle(1);
        args.putString(TOPIC_KEY, topic);
        // A null state stores a null id, so initSpinner finds no match and leaves the selection
        // index at -1.
        if (applicationState == null) {
            args.putString(STATE_ID_KEY, null);
        }
        else {
            args.putString(STATE_ID_KEY, applicationState.getId());
        }

        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mInflater = inflater;

        View v = inflater.inflate(R.layout.application_status_overview_details, container, false);

        // Retrieve the state ID, if it is passed in.
        mStateId = getArguments().getString(STATE_ID_KEY);
        // getArguments() must be non-null here; an instance made through newInstance always has
        // them, but one built with the bare constructor and no arguments would throw a
        // NullPointerException.
        mTopic = getArguments().getString(TOPIC_KEY);
        mStatesSpinner = v.findViewById(R.id.states_spinner);

        return v;
    }


    @Override
    public void onViewCreated(View v, Bundle b) {
        super.onViewCreated(v, b);
        initSpinner();
    }

    private void initSpinner() {
        // The list is kept in a field because the selection listener and onApplicationUpdated turn
        // spinner positions back into state ids through it.
        mStates = DbApplicationsManager.getAllApplicationStates();
        // Stays -1 when there is no id or no match; with states whose ids are a, b, c and a stored
        // id of b, the loop stops at 1.
        int selectedState = -1;
        if (mStateId != null) {
            int i;
            for (i = 0; i < mStates.size(); i++) {
                if (mStates.get(i).getId().equals(mStateId)) {
                    selectedState = i;
                    break;
                }
            }
        }

        // True only when the stored id matched one of the loaded states.
        boolean isCertified = selectedState != -1;
        // The adapter gets its own second call to getAllApplicationStates, while the listener
        // indexes mStates, so position i means the same state only if both calls return the states
        // in the same order.
        mStateSpinAdapter = new StatesSpinAdapter(getActivity(), R.layout.spinner_text_item,
                DbApplicationsManager.getAllApplicationStates(), true, isCertified);
        mStatesSpinner.setAdapter(mStateSpinAdapter);

        // The second argument turns off the selection animation.
        mStatesSpinner.setSelection(selectedState, false);

        mStatesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Update the state on the server
                mStateId = mStates.get(i).getId();
                // mStateId is updated before the call, so a later onApplicationUpdated or lookup
                // starts from the chosen state.
                ApplicationsManager.updateApplicationState(null, mTopic, mStateId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    public void onApplicationUpdated(Application app) {
        // Ignores null applications, applications without a state or topic, and updates for any
        // topic other than this fragment's, including when this fragment has no topic.
        if (app == null || app.getState() == null || app.getTopic() == null || (mTopic == null || !mTopic.equals(app.getTopic()))) {
            return;
        }
        mStateId = app.getState().getId();
        // The listener is removed before the selection moves and a new one with the same behaviour
        // is attached afterwards.
        mStatesSpinner.setOnItemSelectedListener(null);
        int selectedState = -1;
        if (mStateId != null) {
            for (int i = 0; i < mStates.size(); i++) {
                if (mStates.get(i).getId().equals(mStateId)) {
                    selectedState = i;
                    break;
                }
            }
        }

        // Selects the position found by the same id search as initSpinner, or -1 when the new
        // state id is not in mStates.
        mStatesSpinner.setSelection(selectedState, false);
        mStatesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Update the state on the server
                mStateId = mStates.get(i).getId();
                ApplicationsManager.updateApplicationState(null, mTopic, mStateId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

}
