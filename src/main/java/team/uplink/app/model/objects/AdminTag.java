package team.uplink.app.model.objects;

/**
 * Class to hold the admin tags used for permission checks.
 */
public final class AdminTag {

    /**
     * Tag for checking if a user has admin permission
     */
    public static final String ADMIN = "ADMINADMINADMINADMINADMINADMINADMINADMINADMINADM";


    /**
     * Tag for checking if a user has user management permission
     */
    public static final String USER = "LkH9vtMwZcqM8sB3aPZ4NvVXtbBUoFJez9rHNo93cRbdnmGh";


    /**
     * Tag for checking if a user has filer management permission
     */
    public static final String DATA = "tNHQ5EGW3hetCTtKHgZH6RRN2z2gN6nJNQsmsnNGa9GGZF99";


    /**
     * Tag for checking if a user has group management permission
     */
    public static final String GROUP = "kAV7bevL9pptMQAKMQEYWP6397x3U7dbjVZFus99WWEBBtKe";


    /**
     * Tag for checking if a user has message management permission
     */
    public static final String MESSAGE = "mMpSwGTfHm7csGuZ2NYAKSppzoS3qJAs68kwMc4WXBLN2gbi";


    /**
     * Tag for checking if a user has news management permission
     */
    public static final String NEWS = "QKu6XwrKnbZeBsYa9NHZUcch77iporGb2S2un4zb4itXVFkX";


    /**
     * Tag for checking if a user has pinboard management permission
     */
    public static final String PINBOARD = "cn4Dtd9YC8RwP8Z8kpiB3992d6WwxQ68ZN6ZtBhw4HjYNAG5";


    /**
     * Tag for checking if a user has suggestion management permission
     */
    public static final String SUGGESTION = "nYrKkQ8t8yoz3QssCgM3Ds7S9JYQgRuCTDGdas8ZYrQMTEWL";


    /**
     * Tag for checking if a user has subscription tag management permission
     */
    public static final String TAG = "kYD9H5PCKMAm6Nnvd2HSHRhUWcQzvsur5wvpFrqT2jaQvLAe";


    /**
     * Tag for checking if a user has opinion management permission
     */
    public static final String OPINIONS = "UybAVspbbx9JGs4P7sMKwcXJLAd9ZL7hYcFbM62oSYZ2XJSw";
}
