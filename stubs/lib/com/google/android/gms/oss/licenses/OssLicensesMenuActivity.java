// Stand-in for com.google.android.gms:play-services-oss-licenses (OssLicensesMenuActivity), written
// from the app's callers. An AppCompatActivity whose view (built in code) is a ListView of the
// open-source libraries the app is built with, named in LIBRARIES below (the runtime dependencies
// of /work/main/pom.xml, with their versions). Its title is the one given to the static
// setActivityTitle(String), else the Intent's "title" extra, else the default. The manifest must
// declare this activity for startActivity to find it.
package com.google.android.gms.oss.licenses;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

public class OssLicensesMenuActivity extends AppCompatActivity {

    private static final String[] LIBRARIES = {
            "Android Jetpack (AndroidX): activity, appcompat, biometric, cardview, constraintlayout,"
                    + " coordinatorlayout, core, drawerlayout, dynamicanimation, exifinterface, fragment,"
                    + " lifecycle, multidex, preference, recyclerview, swiperefreshlayout, tracing,"
                    + " transition, viewpager, viewpager2, work",
            "Android Support Library: percent 28.0.0",
            "Material Components for Android 1.4.0",
            "Kotlin Standard Library",
            "Gson 2.10.1",
            "Eclipse Paho MQTT client 1.2.5",
            "OkHttp 4.12.0",
            "autolink 0.10.0",
            "Apache Commons Lang 3.14.0",
            "Apache Commons IO 2.16.1",
            "JetBrains annotations 24.1.0",
            "Dexter 6.2.3",
            "Glide 4.16.0",
            "Android-Iconics 4.0.2 (core, views)",
            "Iconics FontAwesome typeface 5.9.0.0",
            "Iconics Community Material typeface 3.7.95.4",
            "Material Dialogs 0.9.6.0",
            "MaterialProgressBar 1.4.2",
            "Emoji (vanniktech) 0.6.0, iOS emoji 0.6.0",
            "Firebase Cloud Messaging 24.1.0",
            "Android-Job (Evernote) 1.4.2",
            "Android View Animations 2.4, Easing 2.4",
            "MaterialDateTimePicker 4.2.3",
            "ProcessPhoenix 2.1.2",
            "Email Intent Builder 2.0.0",
            "Coil 2.4.0 (base, gif, svg, video)",
            "AndroidSVG 1.4",
            "ExoPlayer 2.19.1 (core, ui, common, datasource)",
            "Android PdfViewer 3.2.0-beta.3, PdfiumAndroid 1.9.2",
    };

    private static String sTitle;

    public static void setActivityTitle(String title) {
        sTitle = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = sTitle != null ? sTitle : getIntent().getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, LIBRARIES));
        setContentView(list);
    }
}
