/*
 * Pairs int arrays with named positions into them. Each array field holds a list of int values.
 * Each index constant gives the position of one value in the array its name starts with, so
 * windowAttrs[windowAttrsIndex10] reads the value at position 10 of windowAttrs. The class has no
 * methods and no other state, and the static initializer sets every field once, the index
 * constants first and the arrays after them. No assignment reads another field, so their order has
 * no effect on any value. Every index constant is below the length of its array, and each array
 * lists its values in ascending order.
 */
package app.res;

// Styleable attribute arrays; each int field is a position in the array its name starts with.
public final class StyleableIds {
    /**
     * Each index constant's value equals the number at the end of its name, so iconAttrsIndex5 is
     * 5, and that value is set only in the static block. Because these finals get their value
     * there rather than from an initializer, they are not constant expressions. Other classes read
     * them at run time instead of taking a copy of the value, and they cannot be used as case
     * labels in a switch.
     */
    public static final int iconAttrsIndex5;
    public static final int textInputAttrsIndex6;
    /**
     * windowAttrs has 29 entries, and its constants name positions 0 and 2 through 28. Position 1
     * has no name here, and windowAttrsIndex28 points at the last entry.
     */
    public static final int windowAttrsIndex10;
    public static final int scrollAttrsIndex0;
    public static final int textInputAttrsIndex7;
    public static final int windowAttrsIndex11;
    public static final int textAppearanceAttrsIndex0;
    public static final int scrollAttrsIndex1;
    public static final int textInputAttrsIndex8;
    public static final int windowAttrsIndex12;
    public static final int textAppearanceAttrsIndex1;
    public static final int textInputAttrsIndex9;
    public static final int windowAttrsIndex13;
    public static final int textAppearanceAttrsIndex2;
    public static final int switchAttrsIndex0;
    public static final int textInputAttrsIndex10;
    public static final int windowAttrsIndex14;
    public static final int textAppearanceAttrsIndex3;
    public static final int switchAttrsIndex1;
    public static final int textInputAttrsIndex11;
    public static final int windowAttrsIndex15;
    public static final int textAppearanceAttrsIndex4;
    public static final int switchAttrsIndex2;
    public static final int textInputAttrsIndex12;
    public static final int windowAttrsIndex16;
    public static final int textAppearanceAttrsIndex5;
    public static final int switchAttrsIndex3;
    public static final int textInputAttrsIndex13;
    public static final int windowAttrsIndex17;
    public static final int switchAttrsIndex4;
    public static final int textInputAttrsIndex14;
    public static final int windowAttrsIndex18;
    /**
     * checkableAttrs holds two values, so checkableAttrsIndex0 and checkableAttrsIndex1 cover the
     * whole array. Its first value, 16842960, is also position 0 of imageAttrs, position 1 of
     * switchAttrs and position 2 of compoundAttrs. Each array is its own literal, so editing the
     * value in one leaves the others unchanged.
     */
    public static final int checkableAttrsIndex0;
    public static final int switchAttrsIndex5;
    public static final int textInputAttrsIndex15;
    public static final int windowAttrsIndex19;
    public static final int checkableAttrsIndex1;
    public static final int textInputAttrsIndex16;
    public static final int windowAttrsIndex20;
    /**
     * compoundAttrs has 23 entries, and its constants name every position from 0 to 22.
     */
    public static final int compoundAttrsIndex0;
    public static final int windowAttrsIndex21;
    public static final int toolbarAttrsIndex0;
    public static final int compoundAttrsIndex1;
    public static final int chipAttrsIndex0;
    public static final int windowAttrsIndex22;
    public static final int toolbarAttrsIndex1;
    public static final int compoundAttrsIndex2;
    public static final int chipAttrsIndex1;
    public static final int windowAttrsIndex23;
    public static final int toolbarAttrsIndex2;
    public static final int compoundAttrsIndex3;
    public static final int chipAttrsIndex2;
    public static final int windowAttrsIndex24;
    public static final int toolbarAttrsIndex3;
    public static final int compoundAttrsIndex4;
    public static final int chipAttrsIndex3;
    public static final int windowAttrsIndex25;
    public static final int compoundAttrsIndex5;
    public static final int chipAttrsIndex4;
    public static final int windowAttrsIndex26;
    /**
     * spinnerAttrs has four entries, and only positions 1 to 3 are named. Position 0 must keep its
     * place so that these three still read the values they are numbered for.
     */
    public static final int spinnerAttrsIndex1;
    public static final int compoundAttrsIndex6;
    public static final int windowAttrsIndex27;
    public static final int spinnerAttrsIndex2;
    public static final int compoundAttrsIndex7;
    public static final int sliderAttrsIndex0;
    public static final int windowAttrsIndex28;
    public static final int spinnerAttrsIndex3;
    public static final int compoundAttrsIndex8;
    public static final int sliderAttrsIndex1;
    public static final int compoundAttrsIndex9;
    public static final int sliderAttrsIndex2;
    public static final int buttonAttrsIndex0;
    public static final int menuAttrsIndex0;
    public static final int compoundAttrsIndex10;
    public static final int sliderAttrsIndex3;
    public static final int buttonAttrsIndex1;
    public static final int menuAttrsIndex1;
    public static final int compoundAttrsIndex11;
    public static final int sliderAttrsIndex4;
    public static final int buttonAttrsIndex2;
    public static final int menuAttrsIndex2;
    public static final int compoundAttrsIndex12;
    public static final int sliderAttrsIndex5;
    public static final int menuAttrsIndex3;
    public static final int compoundAttrsIndex13;
    public static final int sliderAttrsIndex6;
    public static final int imageAttrsIndex0;
    public static final int menuAttrsIndex4;
    public static final int compoundAttrsIndex14;
    public static final int sliderAttrsIndex7;
    public static final int imageAttrsIndex1;
    public static final int menuAttrsIndex5;
    public static final int compoundAttrsIndex15;
    public static final int sliderAttrsIndex8;
    public static final int imageAttrsIndex2;
    /**
     * mainAttrs has 29 entries but names only 16 positions: 0 to 3, 7, 9, 10, 13, 15, 17, 20, 22
     * and 25 to 28. The unnamed entries still hold their slots, and deleting one would move every
     * named position after it down by one.
     */
    public static final int mainAttrsIndex0;
    public static final int menuAttrsIndex6;
    public static final int compoundAttrsIndex16;
    public static final int sliderAttrsIndex9;
    public static final int mainAttrsIndex1;
    public static final int compoundAttrsIndex17;
    public static final int sliderAttrsIndex10;
    public static final int mainAttrsIndex2;
    /**
     * actionBarAttrs has 11 entries, with positions 1 to 6, 8 and 9 named and positions 0, 7 and
     * 10 unnamed. Its position 0 holds 16842804, the same value that opens menuAttrs.
     */
    public static final int actionBarAttrsIndex1;
    public static final int compoundAttrsIndex18;
    public static final int sliderAttrsIndex11;
    public static final int mainAttrsIndex3;
    public static final int actionBarAttrsIndex2;
    public static final int compoundAttrsIndex19;
    public static final int sliderAttrsIndex12;
    public static final int mainAttrsIndex7;
    public static final int actionBarAttrsIndex3;
    public static final int compoundAttrsIndex20;
    public static final int sliderAttrsIndex13;
    public static final int mainAttrsIndex9;
    public static final int actionBarAttrsIndex4;
    public static final int compoundAttrsIndex21;
    public static final int mainAttrsIndex10;
    public static final int actionBarAttrsIndex5;
    public static final int compoundAttrsIndex22;
    /**
     * dialogAttrs has 13 entries, with positions 0 to 5 and 10 to 12 named. Its last two values,
     * 2130903182 and 2130903334, are also at positions 7 and 10 of actionBarAttrs.
     */
    public static final int dialogAttrsIndex0;
    public static final int mainAttrsIndex13;
    public static final int actionBarAttrsIndex6;
    public static final int dialogAttrsIndex1;
    public static final int mainAttrsIndex15;
    public static final int actionBarAttrsIndex8;
    /**
     * ratingAttrs has nine entries, and only positions 1, 5, 7 and 8 are named, so
     * ratingAttrsIndex8 reads the last value, 2130903316.
     */
    public static final int ratingAttrsIndex1;
    public static final int dialogAttrsIndex2;
    public static final int mainAttrsIndex17;
    public static final int actionBarAttrsIndex9;
    public static final int ratingAttrsIndex5;
    public static final int dialogAttrsIndex3;
    public static final int mainAttrsIndex20;
    public static final int ratingAttrsIndex7;
    public static final int dialogAttrsIndex4;
    public static final int mainAttrsIndex22;
    /**
     * fontAttrs, paddingAttrs and dividerAttrs each hold a single value, so position 0 is the only
     * index any of them has.
     */
    public static final int fontAttrsIndex0;
    public static final int ratingAttrsIndex8;
    public static final int dialogAttrsIndex5;
    public static final int mainAttrsIndex25;
    public static final int dialogAttrsIndex10;
    public static final int mainAttrsIndex26;
    /**
     * gridAttrs has nine entries, and gridAttrsIndex0 through gridAttrsIndex8 name all of them.
     */
    public static final int gridAttrsIndex0;
    /**
     * seekBarAttrs has three entries. Positions 0 and 2 are named, and position 1, holding
     * 16843465, is not.
     */
    public static final int seekBarAttrsIndex0;
    public static final int dialogAttrsIndex11;
    public static final int mainAttrsIndex27;
    public static final int gridAttrsIndex1;
    public static final int seekBarAttrsIndex2;
    public static final int dialogAttrsIndex12;
    public static final int mainAttrsIndex28;
    public static final int gridAttrsIndex2;
    public static final int gridAttrsIndex3;
    public static final int progressAttrsIndex0;
    public static final int windowAttrsIndex0;
    public static final int paddingAttrsIndex0;
    public static final int gridAttrsIndex4;
    public static final int progressAttrsIndex1;
    public static final int windowAttrsIndex2;
    public static final int gridAttrsIndex5;
    public static final int windowAttrsIndex3;
    public static final int dividerAttrsIndex0;
    public static final int gridAttrsIndex6;
    public static final int textInputAttrsIndex0;
    public static final int windowAttrsIndex4;
    public static final int gridAttrsIndex7;
    public static final int textInputAttrsIndex1;
    public static final int windowAttrsIndex5;
    /**
     * iconAttrs has six entries, with positions 0 and 2 to 5 named. Its first two values match the
     * first two of mainAttrs, and its last, 2130903364, is also the last entry of mainAttrs.
     */
    public static final int iconAttrsIndex0;
    public static final int gridAttrsIndex8;
    public static final int textInputAttrsIndex2;
    public static final int windowAttrsIndex6;
    public static final int iconAttrsIndex2;
    public static final int textInputAttrsIndex3;
    public static final int windowAttrsIndex7;
    public static final int iconAttrsIndex3;
    /**
     * tabAttrs has four entries, and only 0 and 3 are named. Position 0 holds 16842931, the same
     * value as the single entry of paddingAttrs.
     */
    public static final int tabAttrsIndex0;
    public static final int textInputAttrsIndex4;
    public static final int windowAttrsIndex8;
    public static final int iconAttrsIndex4;
    public static final int tabAttrsIndex3;
    public static final int textInputAttrsIndex5;
    public static final int windowAttrsIndex9;
    /**
     * The array fields are final only as references, and their elements can still be written.
     * Because each field is public and static, a write to any element changes what every reader of
     * that array sees for the rest of the run.
     */
    public static final int[] actionBarAttrs;
    public static final int[] buttonAttrs;
    public static final int[] checkableAttrs;
    public static final int[] chipAttrs;
    public static final int[] compoundAttrs;
    public static final int[] dialogAttrs;
    public static final int[] dividerAttrs;
    public static final int[] fontAttrs;
    public static final int[] gridAttrs;
    public static final int[] iconAttrs;
    public static final int[] imageAttrs;
    public static final int[] mainAttrs;
    public static final int[] menuAttrs;
    public static final int[] paddingAttrs;
    public static final int[] progressAttrs;
    public static final int[] ratingAttrs;
    public static final int[] scrollAttrs;
    public static final int[] seekBarAttrs;
    public static final int[] sliderAttrs;
    public static final int[] spinnerAttrs;
    public static final int[] switchAttrs;
    public static final int[] tabAttrs;
    public static final int[] textAppearanceAttrs;
    public static final int[] textInputAttrs;
    public static final int[] toolbarAttrs;
    public static final int[] windowAttrs;

    static {
        // Each assignment in this block gives one final field its only value. A field declared
        // above with no assignment here, or assigned twice, is a compile-time error, so adding a
        // constant means adding both a declaration and one assignment.
        iconAttrsIndex5 = 5;
        textInputAttrsIndex6 = 6;
        windowAttrsIndex10 = 10;
        scrollAttrsIndex0 = 0;
        textInputAttrsIndex7 = 7;
        windowAttrsIndex11 = 11;
        textAppearanceAttrsIndex0 = 0;
        scrollAttrsIndex1 = 1;
        textInputAttrsIndex8 = 8;
        windowAttrsIndex12 = 12;
        textAppearanceAttrsIndex1 = 1;
        textInputAttrsIndex9 = 9;
        windowAttrsIndex13 = 13;
        textAppearanceAttrsIndex2 = 2;
        switchAttrsIndex0 = 0;
        textInputAttrsIndex10 = 10;
        windowAttrsIndex14 = 14;
        textAppearanceAttrsIndex3 = 3;
        switchAttrsIndex1 = 1;
        textInputAttrsIndex11 = 11;
        windowAttrsIndex15 = 15;
        textAppearanceAttrsIndex4 = 4;
        switchAttrsIndex2 = 2;
        textInputAttrsIndex12 = 12;
        windowAttrsIndex16 = 16;
        textAppearanceAttrsIndex5 = 5;
        switchAttrsIndex3 = 3;
        textInputAttrsIndex13 = 13;
        windowAttrsIndex17 = 17;
        switchAttrsIndex4 = 4;
        textInputAttrsIndex14 = 14;
        windowAttrsIndex18 = 18;
        checkableAttrsIndex0 = 0;
        switchAttrsIndex5 = 5;
        textInputAttrsIndex15 = 15;
        windowAttrsIndex19 = 19;
        checkableAttrsIndex1 = 1;
        textInputAttrsIndex16 = 16;
        windowAttrsIndex20 = 20;
        compoundAttrsIndex0 = 0;
        windowAttrsIndex21 = 21;
        toolbarAttrsIndex0 = 0;
        compoundAttrsIndex1 = 1;
        chipAttrsIndex0 = 0;
        windowAttrsIndex22 = 22;
        toolbarAttrsIndex1 = 1;
        compoundAttrsIndex2 = 2;
        chipAttrsIndex1 = 1;
        windowAttrsIndex23 = 23;
        toolbarAttrsIndex2 = 2;
        compoundAttrsIndex3 = 3;
        chipAttrsIndex2 = 2;
        windowAttrsIndex24 = 24;
        toolbarAttrsIndex3 = 3;
        compoundAttrsIndex4 = 4;
        chipAttrsIndex3 = 3;
        windowAttrsIndex25 = 25;
        compoundAttrsIndex5 = 5;
        chipAttrsIndex4 = 4;
        windowAttrsIndex26 = 26;
        spinnerAttrsIndex1 = 1;
        compoundAttrsIndex6 = 6;
        windowAttrsIndex27 = 27;
        spinnerAttrsIndex2 = 2;
        compoundAttrsIndex7 = 7;
        sliderAttrsIndex0 = 0;
        windowAttrsIndex28 = 28;
        spinnerAttrsIndex3 = 3;
        compoundAttrsIndex8 = 8;
        sliderAttrsIndex1 = 1;
        compoundAttrsIndex9 = 9;
        sliderAttrsIndex2 = 2;
        buttonAttrsIndex0 = 0;
        menuAttrsIndex0 = 0;
        compoundAttrsIndex10 = 10;
        sliderAttrsIndex3 = 3;
        buttonAttrsIndex1 = 1;
        menuAttrsIndex1 = 1;
        compoundAttrsIndex11 = 11;
        sliderAttrsIndex4 = 4;
        buttonAttrsIndex2 = 2;
        menuAttrsIndex2 = 2;
        compoundAttrsIndex12 = 12;
        sliderAttrsIndex5 = 5;
        menuAttrsIndex3 = 3;
        compoundAttrsIndex13 = 13;
        sliderAttrsIndex6 = 6;
        imageAttrsIndex0 = 0;
        menuAttrsIndex4 = 4;
        compoundAttrsIndex14 = 14;
        sliderAttrsIndex7 = 7;
        imageAttrsIndex1 = 1;
        menuAttrsIndex5 = 5;
        compoundAttrsIndex15 = 15;
        sliderAttrsIndex8 = 8;
        imageAttrsIndex2 = 2;
        mainAttrsIndex0 = 0;
        menuAttrsIndex6 = 6;
        compoundAttrsIndex16 = 16;
        sliderAttrsIndex9 = 9;
        mainAttrsIndex1 = 1;
        compoundAttrsIndex17 = 17;
        sliderAttrsIndex10 = 10;
        mainAttrsIndex2 = 2;
        actionBarAttrsIndex1 = 1;
        compoundAttrsIndex18 = 18;
        sliderAttrsIndex11 = 11;
        mainAttrsIndex3 = 3;
        actionBarAttrsIndex2 = 2;
        compoundAttrsIndex19 = 19;
        sliderAttrsIndex12 = 12;
        mainAttrsIndex7 = 7;
        actionBarAttrsIndex3 = 3;
        compoundAttrsIndex20 = 20;
        sliderAttrsIndex13 = 13;
        mainAttrsIndex9 = 9;
        actionBarAttrsIndex4 = 4;
        compoundAttrsIndex21 = 21;
        mainAttrsIndex10 = 10;
        actionBarAttrsIndex5 = 5;
        compoundAttrsIndex22 = 22;
        dialogAttrsIndex0 = 0;
        mainAttrsIndex13 = 13;
        actionBarAttrsIndex6 = 6;
        dialogAttrsIndex1 = 1;
        mainAttrsIndex15 = 15;
        actionBarAttrsIndex8 = 8;
        ratingAttrsIndex1 = 1;
        dialogAttrsIndex2 = 2;
        mainAttrsIndex17 = 17;
        actionBarAttrsIndex9 = 9;
        ratingAttrsIndex5 = 5;
        dialogAttrsIndex3 = 3;
        mainAttrsIndex20 = 20;
        ratingAttrsIndex7 = 7;
        dialogAttrsIndex4 = 4;
        mainAttrsIndex22 = 22;
        fontAttrsIndex0 = 0;
        ratingAttrsIndex8 = 8;
        dialogAttrsIndex5 = 5;
        mainAttrsIndex25 = 25;
        dialogAttrsIndex10 = 10;
        mainAttrsIndex26 = 26;
        gridAttrsIndex0 = 0;
        seekBarAttrsIndex0 = 0;
        dialogAttrsIndex11 = 11;
        mainAttrsIndex27 = 27;
        gridAttrsIndex1 = 1;
        seekBarAttrsIndex2 = 2;
        dialogAttrsIndex12 = 12;
        mainAttrsIndex28 = 28;
        gridAttrsIndex2 = 2;
        gridAttrsIndex3 = 3;
        progressAttrsIndex0 = 0;
        windowAttrsIndex0 = 0;
        paddingAttrsIndex0 = 0;
        gridAttrsIndex4 = 4;
        progressAttrsIndex1 = 1;
        windowAttrsIndex2 = 2;
        gridAttrsIndex5 = 5;
        windowAttrsIndex3 = 3;
        dividerAttrsIndex0 = 0;
        gridAttrsIndex6 = 6;
        textInputAttrsIndex0 = 0;
        windowAttrsIndex4 = 4;
        gridAttrsIndex7 = 7;
        textInputAttrsIndex1 = 1;
        windowAttrsIndex5 = 5;
        iconAttrsIndex0 = 0;
        gridAttrsIndex8 = 8;
        textInputAttrsIndex2 = 2;
        windowAttrsIndex6 = 6;
        iconAttrsIndex2 = 2;
        textInputAttrsIndex3 = 3;
        windowAttrsIndex7 = 7;
        iconAttrsIndex3 = 3;
        tabAttrsIndex0 = 0;
        textInputAttrsIndex4 = 4;
        windowAttrsIndex8 = 8;
        iconAttrsIndex4 = 4;
        tabAttrsIndex3 = 3;
        textInputAttrsIndex5 = 5;
        windowAttrsIndex9 = 9;
        // Inserting a value into an array moves everything after it up by one. For example, if a
        // value went in at position 5 of mainAttrs, position 7 would then hold what is now at 6,
        // and mainAttrsIndex7 would read that value. Every constant at or past the insertion point
        // would need raising by one to keep pointing at the same value.
        mainAttrs = new int[] { 2130903093, 2130903094, 2130903095, 2130903135, 2130903136, 2130903137, 2130903138, 2130903139, 2130903140, 2130903143, 2130903156, 2130903157, 2130903170, 2130903195, 2130903196, 2130903197, 2130903198, 2130903199, 2130903207, 2130903212, 2130903236, 2130903246, 2130903261, 2130903279, 2130903280, 2130903318, 2130903321, 2130903355, 2130903364 };
        paddingAttrs = new int[] { 16842931 };
        dividerAttrs = new int[] { 16843071 };
        iconAttrs = new int[] { 2130903093, 2130903094, 2130903118, 2130903195, 2130903321, 2130903364 };
        // textAppearanceAttrs has six entries, all named. Its position 1 value, 16843156, also
        // sits at position 2 of switchAttrs and position 4 of compoundAttrs.
        textAppearanceAttrs = new int[] { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
        checkableAttrs = new int[] { 16842960, 16843161 };
        // toolbarAttrs starts with 16843161, which is also the last entry of checkableAttrs, and
        // all four of its positions are named.
        toolbarAttrs = new int[] { 16843161, 16843849, 16843850, 16843851 };
        spinnerAttrs = new int[] { 16843033, 2130903312, 2130903353, 2130903354 };
        menuAttrs = new int[] { 16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667 };
        actionBarAttrs = new int[] { 16842804, 2130903088, 2130903089, 2130903090, 2130903091, 2130903092, 2130903180, 2130903182, 2130903215, 2130903224, 2130903334 };
        fontAttrs = new int[] { 2130903082 };
        // Position 0 of gridAttrs, 16842927, equals position 0 of windowAttrs, and its position 5,
        // 2130903157, equals position 11 of mainAttrs.
        gridAttrs = new int[] { 16842927, 16842948, 16843046, 16843047, 16843048, 2130903157, 2130903159, 2130903241, 2130903301 };
        tabAttrs = new int[] { 16842931, 16842996, 16842997, 16843137 };
        scrollAttrs = new int[] { 16843436, 16843437 };
        switchAttrs = new int[] { 16842766, 16842960, 16843156, 16843230, 16843231, 16843232 };
        // Thirteen of these values are below 2130903053 and ten are at or above it, still in
        // ascending order. Since every position has a constant, an insertion anywhere shifts some
        // of them. Inserting at position 13, for instance, moves the value now at 22 to a position
        // 23 that no constant names.
        compoundAttrs = new int[] { 16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130903053, 2130903071, 2130903072, 2130903084, 2130903134, 2130903201, 2130903202, 2130903248, 2130903300, 2130903369 };
        ratingAttrs = new int[] { 16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130903278, 2130903316 };
        seekBarAttrs = new int[] { 16843126, 16843465, 2130903251 };
        progressAttrs = new int[] { 2130903252, 2130903255 };
        // textInputAttrs has 17 entries, named by textInputAttrsIndex0 to textInputAttrsIndex16.
        // If one value were removed, the length would drop to 16 and equal textInputAttrsIndex16.
        // Indexing with that constant would then throw ArrayIndexOutOfBoundsException.
        textInputAttrs = new int[] { 16842970, 16843039, 16843296, 16843364, 2130903117, 2130903133, 2130903144, 2130903194, 2130903203, 2130903216, 2130903281, 2130903282, 2130903290, 2130903291, 2130903317, 2130903322, 2130903375 };
        chipAttrs = new int[] { 16842930, 16843126, 16843131, 16843362, 2130903261 };
        // sliderAttrs has 14 entries, and sliderAttrsIndex0 to sliderAttrsIndex13 name each of
        // them.
        sliderAttrs = new int[] { 16843044, 16843045, 16843074, 2130903303, 2130903311, 2130903326, 2130903327, 2130903331, 2130903347, 2130903348, 2130903349, 2130903370, 2130903371, 2130903372 };
        dialogAttrs = new int[] { 16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 2130903182, 2130903334 };
        // Positions 5 to 10 of windowAttrs hold the same six values as positions 3 to 8 of
        // mainAttrs, so windowAttrsIndex5 and mainAttrsIndex3 read equal values. The two arrays
        // are separate, so editing one leaves the other unchanged.
        windowAttrs = new int[] { 16842927, 16843072, 2130903105, 2130903119, 2130903120, 2130903135, 2130903136, 2130903137, 2130903138, 2130903139, 2130903140, 2130903236, 2130903237, 2130903238, 2130903244, 2130903245, 2130903261, 2130903318, 2130903319, 2130903320, 2130903355, 2130903356, 2130903357, 2130903358, 2130903359, 2130903360, 2130903361, 2130903362, 2130903363 };
        // buttonAttrs has three entries, and buttonAttrsIndex0 to buttonAttrsIndex2 name all of
        // them.
        buttonAttrs = new int[] { 16842964, 2130903096, 2130903097 };
        // imageAttrs is assigned last, but because nothing in this block reads another array,
        // moving its assignment earlier would change no value.
        imageAttrs = new int[] { 16842960, 16842994, 16842995 };
    }
}
