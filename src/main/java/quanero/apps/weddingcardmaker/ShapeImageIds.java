/*
 * Static tables of drawable resource ids, twelve card backgrounds for each of the three card
 * shapes and twelve stickers. Position i in each table holds the resource numbered i + 1, so index
 * 0 of horizontalIds is bg_horizontal_1. The arrays are public, static and not final, so any class
 * can read them and could also replace them.
 */
package quanero.apps.weddingcardmaker;

/**
 * Drawable ids of the card backgrounds for each shape and of the stickers.
 */
public class ShapeImageIds {

    /**
     * Backgrounds for the horizontal shape, the gallery the home screen opens with key 1.
     */
    public static Integer[] horizontalIds = {
            R.drawable.bg_horizontal_1,
            R.drawable.bg_horizontal_2,
            R.drawable.bg_horizontal_3,
            R.drawable.bg_horizontal_4,
            R.drawable.bg_horizontal_5,
            R.drawable.bg_horizontal_6,
            R.drawable.bg_horizontal_7,
            R.drawable.bg_horizontal_8,
            R.drawable.bg_horizontal_9,
            R.drawable.bg_horizontal_10,
            R.drawable.bg_horizontal_11,
            R.drawable.bg_horizontal_12
    };

    /**
     * Backgrounds for the vertical shape, key 2 on the home screen.
     */
    public static Integer[] verticalIds = {
            R.drawable.bg_vertical_1,
            R.drawable.bg_vertical_2,
            R.drawable.bg_vertical_3,
            R.drawable.bg_vertical_4,
            R.drawable.bg_vertical_5,
            R.drawable.bg_vertical_6,
            R.drawable.bg_vertical_7,
            R.drawable.bg_vertical_8,
            R.drawable.bg_vertical_9,
            R.drawable.bg_vertical_10,
            R.drawable.bg_vertical_11,
            R.drawable.bg_vertical_12
    };

    /**
     * Backgrounds for the square shape, key 3 on the home screen.
     */
    public static Integer[] squareIds = {
            R.drawable.bg_square_1,
            R.drawable.bg_square_2,
            R.drawable.bg_square_3,
            R.drawable.bg_square_4,
            R.drawable.bg_square_5,
            R.drawable.bg_square_6,
            R.drawable.bg_square_7,
            R.drawable.bg_square_8,
            R.drawable.bg_square_9,
            R.drawable.bg_square_10,
            R.drawable.bg_square_11,
            R.drawable.bg_square_12
    };

    /**
     * One sticker table, not one per shape; it also holds twelve entries, indexed from 0 like the
     * others.
     */
    public static Integer[] stickerIds = {
            R.drawable.sticker_1,
            R.drawable.sticker_2,
            R.drawable.sticker_3,
            R.drawable.sticker_4,
            R.drawable.sticker_5,
            R.drawable.sticker_6,
            R.drawable.sticker_7,
            R.drawable.sticker_8,
            R.drawable.sticker_9,
            R.drawable.sticker_10,
            R.drawable.sticker_11,
            R.drawable.sticker_12
    };
}
