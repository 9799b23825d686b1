package quanero.apps.weddingcardmaker;

/**
 * Landscape twin of ShareActivity, opened after a landscape card is saved; the manifest gives it its
 * landscape orientation.
 */
public class LandScapeShareActivity extends ShareActivity {
}
