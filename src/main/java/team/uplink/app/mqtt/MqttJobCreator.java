/*
 * Maps job tags to new job instances for the Evernote android-job library; the MqttPeriodicJob
 * case uses that class's TAG constant and the other cases use string literals.
 */
package team.uplink.app.mqtt;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class MqttJobCreator implements JobCreator {

    @Override
    public Job create(String tag) {
        switch (tag) {
            case "MqttDefaultMessageJob":
                return new MqttDefaultMessageJob();
            case "job_mqtt_tag":
                return new MqttSyncJob();
            case "MqttDailyJob":
                return new MqttDailyJob();
            case MqttPeriodicJob.TAG:
                return new MqttPeriodicJob();
            default:
                return null;
        }

    }

}
