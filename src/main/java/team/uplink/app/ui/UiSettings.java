package team.uplink.app.ui;

/**
 * Switches of the user interface that are fixed when the app is built.
 */
public class UiSettings {

    /**
     * True: PDF files are shown in the app's own viewer; false: they are handed to another app.
     */
    public static boolean SHOW_PDF_IN_APP = true;
}
