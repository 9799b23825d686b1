package quanero.apps.weddingcardmaker;

/**
 * Portrait twin of CropImageActivityLandScape, opened for portrait and square cards; the manifest
 * gives it its portrait orientation.
 */
public class CropImageActivity extends CropImageActivityLandScape {
}
