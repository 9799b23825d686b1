package quanero.apps.weddingcardmaker.exitpage_new;

/**
 * Placeholder entries: the exit page's six app slots when there is no exit ads file. The names and
 * package ids are made up and point at no real apps.
 */
class FallbackAds {

    /**
     * Entry i of appNames goes with entry i of playStoreLinks, so both arrays keep the same length
     * and order.
     */
    static final String[] appNames = {
            "App One",
            "App Two",
            "App Three",
            "App Four",
            "App Five",
            "App Six"
    };

    /**
     * Same order as appNames.
     */
    static final String[] playStoreLinks = {
            "https://play.google.com/store/apps/details?id=com.example.placeholder.one",
            "https://play.google.com/store/apps/details?id=com.example.placeholder.two",
            "https://play.google.com/store/apps/details?id=com.example.placeholder.three",
            "https://play.google.com/store/apps/details?id=com.example.placeholder.four",
            "https://play.google.com/store/apps/details?id=com.example.placeholder.five",
            "https://play.google.com/store/apps/details?id=com.example.placeholder.six"
    };
}
