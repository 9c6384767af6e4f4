/*
 * Supplies fixed lookup data and no behaviour: groups of integer ids held in int arrays, plus int
 * positions that pick single entries out of those arrays. Every field is public static final and
 * is assigned exactly once in the single static initializer, which the JVM runs the first time any
 * field of the class is read. A caller pairs the two kinds of field through the shared number n
 * and reads STYLEABLE_n[STYLEABLE_n_INDEX_m]. A position only makes sense against the array with
 * the same n. All state is class-wide and is shared by every reader.
 */
package app.res;

/**
 * Styled attribute sets and the positions of single attributes inside them.
 * Each {@code STYLEABLE_n} array lists attribute resource ids; each
 * {@code STYLEABLE_n_INDEX_m} constant is the position of one attribute in that array.
 */
public abstract class ResourceIds {
    /**
     * Index fields are declared blank and assigned in the static block rather than at their
     * declaration. Under the Java rules that means they are not compile-time constants: they
     * cannot serve as switch case labels, and other classes read their values at run time instead
     * of copying the number in. Each one receives the number its name ends in, so
     * STYLEABLE_11_INDEX_3 is 3. STYLEABLE_11 has 8 entries, and the eight constants here cover
     * its positions 0 through 7 with none left over.
     */
    public static final int STYLEABLE_11_INDEX_0;
    public static final int STYLEABLE_11_INDEX_1;
    public static final int STYLEABLE_11_INDEX_2;
    public static final int STYLEABLE_11_INDEX_3;
    public static final int STYLEABLE_11_INDEX_4;
    public static final int STYLEABLE_11_INDEX_5;
    public static final int STYLEABLE_11_INDEX_6;
    public static final int STYLEABLE_11_INDEX_7;
    /**
     * STYLEABLE_13 holds two ids, so only positions 0 and 1 exist. For example,
     * STYLEABLE_13[STYLEABLE_13_INDEX_1] evaluates to STYLEABLE_13[1], which is 2130903607. Any
     * index of 2 or more on this array throws ArrayIndexOutOfBoundsException.
     */
    public static final int STYLEABLE_13_INDEX_0;
    public static final int STYLEABLE_13_INDEX_1;
    /**
     * STYLEABLE_21 has 11 entries, and these constants cover positions 0 through 10. An index
     * constant belongs to one array only. Position 1 here holds 2130903364, but in STYLEABLE_11
     * the same id sits at position 3. So STYLEABLE_21_INDEX_1 used on STYLEABLE_11 would silently
     * read 16843919 instead.
     */
    public static final int STYLEABLE_21_INDEX_0;
    public static final int STYLEABLE_21_INDEX_1;
    public static final int STYLEABLE_21_INDEX_2;
    public static final int STYLEABLE_21_INDEX_3;
    public static final int STYLEABLE_21_INDEX_4;
    public static final int STYLEABLE_21_INDEX_5;
    public static final int STYLEABLE_21_INDEX_6;
    public static final int STYLEABLE_21_INDEX_7;
    public static final int STYLEABLE_21_INDEX_8;
    public static final int STYLEABLE_21_INDEX_9;
    public static final int STYLEABLE_21_INDEX_10;
    /**
     * STYLEABLE_23 has 13 entries, while these constants stop at position 11. Position 12, which
     * holds 2130903803, has no named constant in this class. Position 0 holds 16843840, an id that
     * also appears near the end of the 168 range in several other arrays.
     */
    public static final int STYLEABLE_23_INDEX_0;
    public static final int STYLEABLE_23_INDEX_1;
    public static final int STYLEABLE_23_INDEX_2;
    public static final int STYLEABLE_23_INDEX_3;
    public static final int STYLEABLE_23_INDEX_4;
    public static final int STYLEABLE_23_INDEX_5;
    public static final int STYLEABLE_23_INDEX_6;
    public static final int STYLEABLE_23_INDEX_7;
    public static final int STYLEABLE_23_INDEX_8;
    public static final int STYLEABLE_23_INDEX_9;
    public static final int STYLEABLE_23_INDEX_10;
    public static final int STYLEABLE_23_INDEX_11;
    /**
     * STYLEABLE_26 has 42 entries. The constants cover positions 0 through 37 and 39 through 41,
     * and position 38, holding 2130903803, has no name. Because every value is a raw position,
     * inserting or removing an id in the middle of STYLEABLE_26 shifts every later entry, and all
     * later INDEX values would have to be renumbered to match. For example, dropping position 5
     * would leave STYLEABLE_26_INDEX_39 pointing at the entry that used to be at 40.
     */
    public static final int STYLEABLE_26_INDEX_0;
    public static final int STYLEABLE_26_INDEX_1;
    public static final int STYLEABLE_26_INDEX_2;
    public static final int STYLEABLE_26_INDEX_3;
    public static final int STYLEABLE_26_INDEX_4;
    public static final int STYLEABLE_26_INDEX_5;
    public static final int STYLEABLE_26_INDEX_6;
    public static final int STYLEABLE_26_INDEX_7;
    public static final int STYLEABLE_26_INDEX_8;
    public static final int STYLEABLE_26_INDEX_9;
    public static final int STYLEABLE_26_INDEX_10;
    public static final int STYLEABLE_26_INDEX_11;
    public static final int STYLEABLE_26_INDEX_12;
    public static final int STYLEABLE_26_INDEX_13;
    public static final int STYLEABLE_26_INDEX_14;
    public static final int STYLEABLE_26_INDEX_15;
    public static final int STYLEABLE_26_INDEX_16;
    public static final int STYLEABLE_26_INDEX_17;
    public static final int STYLEABLE_26_INDEX_18;
    public static final int STYLEABLE_26_INDEX_19;
    public static final int STYLEABLE_26_INDEX_20;
    public static final int STYLEABLE_26_INDEX_21;
    public static final int STYLEABLE_26_INDEX_22;
    public static final int STYLEABLE_26_INDEX_23;
    public static final int STYLEABLE_26_INDEX_24;
    public static final int STYLEABLE_26_INDEX_25;
    public static final int STYLEABLE_26_INDEX_26;
    public static final int STYLEABLE_26_INDEX_27;
    public static final int STYLEABLE_26_INDEX_28;
    public static final int STYLEABLE_26_INDEX_29;
    public static final int STYLEABLE_26_INDEX_30;
    public static final int STYLEABLE_26_INDEX_31;
    public static final int STYLEABLE_26_INDEX_32;
    public static final int STYLEABLE_26_INDEX_33;
    public static final int STYLEABLE_26_INDEX_34;
    public static final int STYLEABLE_26_INDEX_35;
    public static final int STYLEABLE_26_INDEX_36;
    public static final int STYLEABLE_26_INDEX_37;
    public static final int STYLEABLE_26_INDEX_39;
    public static final int STYLEABLE_26_INDEX_40;
    public static final int STYLEABLE_26_INDEX_41;
    /**
     * STYLEABLE_27 has 7 entries, and all seven positions are named. Its ids 2130903797 and
     * 2130903817 sit here at positions 4 and 6. In STYLEABLE_69 the same two ids sit at positions
     * 1 and 2, so the two arrays need separate constants even for shared ids.
     */
    public static final int STYLEABLE_27_INDEX_0;
    public static final int STYLEABLE_27_INDEX_1;
    public static final int STYLEABLE_27_INDEX_2;
    public static final int STYLEABLE_27_INDEX_3;
    public static final int STYLEABLE_27_INDEX_4;
    public static final int STYLEABLE_27_INDEX_5;
    public static final int STYLEABLE_27_INDEX_6;
    /**
     * Both arrays are short and fully covered: STYLEABLE_29 has positions 0 and 1, and
     * STYLEABLE_30 has positions 0 to 2. STYLEABLE_30_INDEX_1 selects 2130903660, which is also
     * the only entry of STYLEABLE_95. There that id is reached with STYLEABLE_95_INDEX_0.
     */
    public static final int STYLEABLE_29_INDEX_0;
    public static final int STYLEABLE_29_INDEX_1;
    public static final int STYLEABLE_30_INDEX_0;
    public static final int STYLEABLE_30_INDEX_1;
    public static final int STYLEABLE_30_INDEX_2;
    /**
     * STYLEABLE_44 holds 2130903124 and 2130903125. STYLEABLE_46 holds only 2130903124, so
     * STYLEABLE_44_INDEX_0 and STYLEABLE_46_INDEX_0 are both 0 and select the same id from
     * different arrays. STYLEABLE_44_INDEX_1 is valid only for STYLEABLE_44, because
     * STYLEABLE_46[1] would throw ArrayIndexOutOfBoundsException.
     */
    public static final int STYLEABLE_44_INDEX_0;
    public static final int STYLEABLE_44_INDEX_1;
    /**
     * STYLEABLE_45 has 17 entries. The constants cover positions 0 through 12, then 15 and 16.
     * Positions 13 and 14 hold 2130903800 and 2130903803, which are exactly the two ids in
     * STYLEABLE_75. Code needing them here has no named constant to use.
     */
    public static final int STYLEABLE_45_INDEX_0;
    public static final int STYLEABLE_45_INDEX_1;
    public static final int STYLEABLE_45_INDEX_2;
    public static final int STYLEABLE_45_INDEX_3;
    public static final int STYLEABLE_45_INDEX_4;
    public static final int STYLEABLE_45_INDEX_5;
    public static final int STYLEABLE_45_INDEX_6;
    public static final int STYLEABLE_45_INDEX_7;
    public static final int STYLEABLE_45_INDEX_8;
    public static final int STYLEABLE_45_INDEX_9;
    public static final int STYLEABLE_45_INDEX_10;
    public static final int STYLEABLE_45_INDEX_11;
    public static final int STYLEABLE_45_INDEX_12;
    public static final int STYLEABLE_45_INDEX_15;
    public static final int STYLEABLE_45_INDEX_16;
    public static final int STYLEABLE_46_INDEX_0;
    public static final int STYLEABLE_47_INDEX_0;
    public static final int STYLEABLE_47_INDEX_1;
    /**
     * STYLEABLE_50 has three entries, 16843017, 16843264 and 2130903454, in that order. So
     * STYLEABLE_50_INDEX_2 reaches 2130903454.
     */
    public static final int STYLEABLE_50_INDEX_0;
    public static final int STYLEABLE_50_INDEX_1;
    public static final int STYLEABLE_50_INDEX_2;
    /**
     * STYLEABLE_54 holds the same three ids, 2130903720, 2130903722 and 2130903723, as the last
     * three entries of STYLEABLE_21, but at shifted positions. STYLEABLE_54_INDEX_0 is 0 and
     * STYLEABLE_21_INDEX_8 is 8, yet both reach 2130903720 in their own arrays. Mixing the two
     * sets of constants reads the wrong entry or runs past the three-entry array.
     */
    public static final int STYLEABLE_54_INDEX_0;
    public static final int STYLEABLE_54_INDEX_1;
    public static final int STYLEABLE_54_INDEX_2;
    /**
     * STYLEABLE_65 has four entries, 2130903103 through 2130903106, and every position from 0 to 3
     * is named.
     */
    public static final int STYLEABLE_65_INDEX_0;
    public static final int STYLEABLE_65_INDEX_1;
    public static final int STYLEABLE_65_INDEX_2;
    public static final int STYLEABLE_65_INDEX_3;
    /**
     * STYLEABLE_67 holds only 16843296, so 0 is its one valid position. The same id also appears
     * at position 2 of STYLEABLE_101, which has no index constants here.
     */
    public static final int STYLEABLE_67_INDEX_0;
    /**
     * STYLEABLE_68 has 21 entries. The constants cover positions 0 through 16, then 19 and 20.
     * Positions 17 and 18 hold 2130903800 and 2130903803, the same pair that goes unnamed in
     * STYLEABLE_45 and STYLEABLE_118.
     */
    public static final int STYLEABLE_68_INDEX_0;
    public static final int STYLEABLE_68_INDEX_1;
    public static final int STYLEABLE_68_INDEX_2;
    public static final int STYLEABLE_68_INDEX_3;
    public static final int STYLEABLE_68_INDEX_4;
    public static final int STYLEABLE_68_INDEX_5;
    public static final int STYLEABLE_68_INDEX_6;
    public static final int STYLEABLE_68_INDEX_7;
    public static final int STYLEABLE_68_INDEX_8;
    public static final int STYLEABLE_68_INDEX_9;
    public static final int STYLEABLE_68_INDEX_10;
    public static final int STYLEABLE_68_INDEX_11;
    public static final int STYLEABLE_68_INDEX_12;
    public static final int STYLEABLE_68_INDEX_13;
    public static final int STYLEABLE_68_INDEX_14;
    public static final int STYLEABLE_68_INDEX_15;
    public static final int STYLEABLE_68_INDEX_16;
    public static final int STYLEABLE_68_INDEX_19;
    public static final int STYLEABLE_68_INDEX_20;
    /**
     * STYLEABLE_69 has three entries, 2130903190, 2130903797 and 2130903817, and all three
     * positions are named.
     */
    public static final int STYLEABLE_69_INDEX_0;
    public static final int STYLEABLE_69_INDEX_1;
    public static final int STYLEABLE_69_INDEX_2;
    /**
     * STYLEABLE_70 has 10 entries, but its constants start at 1. Positions 0 and 5, holding
     * 16843277 and 2130903708, have no name. The values are raw array positions, not a count of
     * named entries, so STYLEABLE_70_INDEX_6 is 6 even though it is only the fifth constant.
     */
    public static final int STYLEABLE_70_INDEX_1;
    public static final int STYLEABLE_70_INDEX_2;
    public static final int STYLEABLE_70_INDEX_3;
    public static final int STYLEABLE_70_INDEX_4;
    public static final int STYLEABLE_70_INDEX_6;
    public static final int STYLEABLE_70_INDEX_7;
    public static final int STYLEABLE_70_INDEX_8;
    public static final int STYLEABLE_70_INDEX_9;
    /**
     * STYLEABLE_71 has 10 entries, all named. Its first four ids, 16843191 to 16843194, also sit
     * at positions 1 to 4 of STYLEABLE_68. So STYLEABLE_71_INDEX_0, which is 0, and
     * STYLEABLE_68_INDEX_1, which is 1, select the same id 16843191.
     */
    public static final int STYLEABLE_71_INDEX_0;
    public static final int STYLEABLE_71_INDEX_1;
    public static final int STYLEABLE_71_INDEX_2;
    public static final int STYLEABLE_71_INDEX_3;
    public static final int STYLEABLE_71_INDEX_4;
    public static final int STYLEABLE_71_INDEX_5;
    public static final int STYLEABLE_71_INDEX_6;
    public static final int STYLEABLE_71_INDEX_7;
    public static final int STYLEABLE_71_INDEX_8;
    public static final int STYLEABLE_71_INDEX_9;
    /**
     * STYLEABLE_73 and STYLEABLE_74 are built from identical contents, 2130903167 and 2130904009,
     * but as two separate array objects. Their index constants have equal values, yet a write into
     * one array is not seen through the other.
     */
    public static final int STYLEABLE_73_INDEX_0;
    public static final int STYLEABLE_73_INDEX_1;
    public static final int STYLEABLE_74_INDEX_0;
    public static final int STYLEABLE_74_INDEX_1;
    /**
     * STYLEABLE_75 is the two-entry array holding 2130903800 at position 0 and 2130903803 at
     * position 1.
     */
    public static final int STYLEABLE_75_INDEX_0;
    public static final int STYLEABLE_75_INDEX_1;
    /**
     * STYLEABLE_76 and STYLEABLE_77 share 16844159 and 2130903611 at positions 1 and 2. They
     * differ only at position 0, which holds 16843958 in the first and 16842804 in the second.
     */
    public static final int STYLEABLE_76_INDEX_0;
    public static final int STYLEABLE_76_INDEX_1;
    public static final int STYLEABLE_76_INDEX_2;
    public static final int STYLEABLE_77_INDEX_0;
    public static final int STYLEABLE_77_INDEX_1;
    public static final int STYLEABLE_77_INDEX_2;
    /**
     * STYLEABLE_79, STYLEABLE_95 and STYLEABLE_100 each hold a single id, so their one constant is
     * 0 and any other index throws.
     */
    public static final int STYLEABLE_79_INDEX_0;
    public static final int STYLEABLE_95_INDEX_0;
    public static final int STYLEABLE_100_INDEX_0;
    /**
     * STYLEABLE_102 has 10 entries, and every position from 0 to 9 is named.
     * STYLEABLE_102[STYLEABLE_102_INDEX_5] reads 2130903302.
     */
    public static final int STYLEABLE_102_INDEX_0;
    public static final int STYLEABLE_102_INDEX_1;
    public static final int STYLEABLE_102_INDEX_2;
    public static final int STYLEABLE_102_INDEX_3;
    public static final int STYLEABLE_102_INDEX_4;
    public static final int STYLEABLE_102_INDEX_5;
    public static final int STYLEABLE_102_INDEX_6;
    public static final int STYLEABLE_102_INDEX_7;
    public static final int STYLEABLE_102_INDEX_8;
    public static final int STYLEABLE_102_INDEX_9;
    /**
     * STYLEABLE_106 has 8 entries, all named. Position 0 holds 16843039, and positions 4 and 5
     * hold 2130903110 and 2130903111, a pair that also opens STYLEABLE_126 after its first entry.
     */
    public static final int STYLEABLE_106_INDEX_0;
    public static final int STYLEABLE_106_INDEX_1;
    public static final int STYLEABLE_106_INDEX_2;
    public static final int STYLEABLE_106_INDEX_3;
    public static final int STYLEABLE_106_INDEX_4;
    public static final int STYLEABLE_106_INDEX_5;
    public static final int STYLEABLE_106_INDEX_6;
    public static final int STYLEABLE_106_INDEX_7;
    /**
     * STYLEABLE_116 has 16 entries. The constants cover positions 0 through 10, plus 12 and 14.
     * Positions 11, 13 and 15, holding 16844165, 2130903446 and 2130903922, have no name. Its last
     * four ids also appear in STYLEABLE_17.
     */
    public static final int STYLEABLE_116_INDEX_0;
    public static final int STYLEABLE_116_INDEX_1;
    public static final int STYLEABLE_116_INDEX_2;
    public static final int STYLEABLE_116_INDEX_3;
    public static final int STYLEABLE_116_INDEX_4;
    public static final int STYLEABLE_116_INDEX_5;
    public static final int STYLEABLE_116_INDEX_6;
    public static final int STYLEABLE_116_INDEX_7;
    public static final int STYLEABLE_116_INDEX_8;
    public static final int STYLEABLE_116_INDEX_9;
    public static final int STYLEABLE_116_INDEX_10;
    public static final int STYLEABLE_116_INDEX_12;
    public static final int STYLEABLE_116_INDEX_14;
    public static final int STYLEABLE_117_INDEX_0;
    /**
     * STYLEABLE_118 has 63 entries, the most of any array that has index constants. The constants
     * cover positions 0 through 52 and 55 through 62. Positions 53 and 54 hold 2130903800 and
     * 2130903803.
     */
    public static final int STYLEABLE_118_INDEX_0;
    public static final int STYLEABLE_118_INDEX_1;
    public static final int STYLEABLE_118_INDEX_2;
    public static final int STYLEABLE_118_INDEX_3;
    public static final int STYLEABLE_118_INDEX_4;
    public static final int STYLEABLE_118_INDEX_5;
    public static final int STYLEABLE_118_INDEX_6;
    public static final int STYLEABLE_118_INDEX_7;
    public static final int STYLEABLE_118_INDEX_8;
    public static final int STYLEABLE_118_INDEX_9;
    public static final int STYLEABLE_118_INDEX_10;
    public static final int STYLEABLE_118_INDEX_11;
    public static final int STYLEABLE_118_INDEX_12;
    public static final int STYLEABLE_118_INDEX_13;
    public static final int STYLEABLE_118_INDEX_14;
    public static final int STYLEABLE_118_INDEX_15;
    public static final int STYLEABLE_118_INDEX_16;
    public static final int STYLEABLE_118_INDEX_17;
    public static final int STYLEABLE_118_INDEX_18;
    public static final int STYLEABLE_118_INDEX_19;
    public static final int STYLEABLE_118_INDEX_20;
    public static final int STYLEABLE_118_INDEX_21;
    public static final int STYLEABLE_118_INDEX_22;
    public static final int STYLEABLE_118_INDEX_23;
    public static final int STYLEABLE_118_INDEX_24;
    public static final int STYLEABLE_118_INDEX_25;
    public static final int STYLEABLE_118_INDEX_26;
    public static final int STYLEABLE_118_INDEX_27;
    public static final int STYLEABLE_118_INDEX_28;
    public static final int STYLEABLE_118_INDEX_29;
    public static final int STYLEABLE_118_INDEX_30;
    public static final int STYLEABLE_118_INDEX_31;
    public static final int STYLEABLE_118_INDEX_32;
    public static final int STYLEABLE_118_INDEX_33;
    public static final int STYLEABLE_118_INDEX_34;
    public static final int STYLEABLE_118_INDEX_35;
    public static final int STYLEABLE_118_INDEX_36;
    public static final int STYLEABLE_118_INDEX_37;
    public static final int STYLEABLE_118_INDEX_38;
    public static final int STYLEABLE_118_INDEX_39;
    public static final int STYLEABLE_118_INDEX_40;
    public static final int STYLEABLE_118_INDEX_41;
    public static final int STYLEABLE_118_INDEX_42;
    public static final int STYLEABLE_118_INDEX_43;
    public static final int STYLEABLE_118_INDEX_44;
    public static final int STYLEABLE_118_INDEX_45;
    public static final int STYLEABLE_118_INDEX_46;
    public static final int STYLEABLE_118_INDEX_47;
    public static final int STYLEABLE_118_INDEX_48;
    public static final int STYLEABLE_118_INDEX_49;
    public static final int STYLEABLE_118_INDEX_50;
    public static final int STYLEABLE_118_INDEX_51;
    public static final int STYLEABLE_118_INDEX_52;
    public static final int STYLEABLE_118_INDEX_55;
    public static final int STYLEABLE_118_INDEX_56;
    public static final int STYLEABLE_118_INDEX_57;
    public static final int STYLEABLE_118_INDEX_58;
    public static final int STYLEABLE_118_INDEX_59;
    public static final int STYLEABLE_118_INDEX_60;
    public static final int STYLEABLE_118_INDEX_61;
    public static final int STYLEABLE_118_INDEX_62;
    /**
     * STYLEABLE_119 has three entries, 16842804, 2130903376 and 2130903377, and all three are
     * named.
     */
    public static final int STYLEABLE_119_INDEX_0;
    public static final int STYLEABLE_119_INDEX_1;
    public static final int STYLEABLE_119_INDEX_2;
    /**
     * Each array field is final, so the reference can never be replaced, but Java final does not
     * freeze elements. Any code can assign, for example, STYLEABLE_1[0], and every later reader of
     * the class sees the changed value. Only some arrays have matching index constants, namely
     * those numbered 11, 13, 21, 23, 26, 27, 29, 30, 44 to 47, 50, 54, 65, 67 to 71, 73 to 77, 79,
     * 95, 100, 102, 106 and 116 to 119. All other arrays must be indexed by literal position.
     */
    public static final int[] STYLEABLE_1;
    public static final int[] STYLEABLE_2;
    public static final int[] STYLEABLE_3;
    public static final int[] STYLEABLE_4;
    public static final int[] STYLEABLE_5;
    public static final int[] STYLEABLE_6;
    public static final int[] STYLEABLE_7;
    public static final int[] STYLEABLE_8;
    public static final int[] STYLEABLE_9;
    public static final int[] STYLEABLE_10;
    public static final int[] STYLEABLE_11;
    public static final int[] STYLEABLE_12;
    public static final int[] STYLEABLE_13;
    public static final int[] STYLEABLE_14;
    public static final int[] STYLEABLE_15;
    public static final int[] STYLEABLE_16;
    public static final int[] STYLEABLE_17;
    public static final int[] STYLEABLE_18;
    public static final int[] STYLEABLE_19;
    public static final int[] STYLEABLE_20;
    public static final int[] STYLEABLE_21;
    public static final int[] STYLEABLE_22;
    public static final int[] STYLEABLE_23;
    public static final int[] STYLEABLE_24;
    public static final int[] STYLEABLE_25;
    public static final int[] STYLEABLE_26;
    public static final int[] STYLEABLE_27;
    public static final int[] STYLEABLE_28;
    public static final int[] STYLEABLE_29;
    public static final int[] STYLEABLE_30;
    public static final int[] STYLEABLE_31;
    public static final int[] STYLEABLE_32;
    public static final int[] STYLEABLE_33;
    public static final int[] STYLEABLE_34;
    public static final int[] STYLEABLE_35;
    public static final int[] STYLEABLE_36;
    public static final int[] STYLEABLE_37;
    public static final int[] STYLEABLE_38;
    public static final int[] STYLEABLE_39;
    public static final int[] STYLEABLE_40;
    public static final int[] STYLEABLE_41;
    public static final int[] STYLEABLE_42;
    public static final int[] STYLEABLE_43;
    public static final int[] STYLEABLE_44;
    public static final int[] STYLEABLE_45;
    public static final int[] STYLEABLE_46;
    public static final int[] STYLEABLE_47;
    public static final int[] STYLEABLE_48;
    public static final int[] STYLEABLE_49;
    public static final int[] STYLEABLE_50;
    public static final int[] STYLEABLE_51;
    public static final int[] STYLEABLE_52;
    public static final int[] STYLEABLE_53;
    public static final int[] STYLEABLE_54;
    public static final int[] STYLEABLE_55;
    public static final int[] STYLEABLE_56;
    public static final int[] STYLEABLE_57;
    public static final int[] STYLEABLE_58;
    public static final int[] STYLEABLE_59;
    public static final int[] STYLEABLE_60;
    public static final int[] STYLEABLE_61;
    public static final int[] STYLEABLE_62;
    public static final int[] STYLEABLE_63;
    public static final int[] STYLEABLE_64;
    public static final int[] STYLEABLE_65;
    public static final int[] STYLEABLE_66;
    public static final int[] STYLEABLE_67;
    public static final int[] STYLEABLE_68;
    public static final int[] STYLEABLE_69;
    public static final int[] STYLEABLE_70;
    public static final int[] STYLEABLE_71;
    public static final int[] STYLEABLE_72;
    public static final int[] STYLEABLE_73;
    public static final int[] STYLEABLE_74;
    public static final int[] STYLEABLE_75;
    public static final int[] STYLEABLE_76;
    public static final int[] STYLEABLE_77;
    public static final int[] STYLEABLE_78;
    public static final int[] STYLEABLE_79;
    public static final int[] STYLEABLE_80;
    public static final int[] STYLEABLE_81;
    public static final int[] STYLEABLE_82;
    public static final int[] STYLEABLE_83;
    public static final int[] STYLEABLE_84;
    public static final int[] STYLEABLE_85;
    public static final int[] STYLEABLE_86;
    public static final int[] STYLEABLE_87;
    public static final int[] STYLEABLE_88;
    public static final int[] STYLEABLE_89;
    public static final int[] STYLEABLE_90;
    public static final int[] STYLEABLE_91;
    public static final int[] STYLEABLE_92;
    public static final int[] STYLEABLE_93;
    public static final int[] STYLEABLE_94;
    public static final int[] STYLEABLE_95;
    public static final int[] STYLEABLE_96;
    public static final int[] STYLEABLE_97;
    public static final int[] STYLEABLE_98;
    public static final int[] STYLEABLE_99;
    public static final int[] STYLEABLE_100;
    public static final int[] STYLEABLE_101;
    public static final int[] STYLEABLE_102;
    public static final int[] STYLEABLE_103;
    public static final int[] STYLEABLE_104;
    public static final int[] STYLEABLE_105;
    public static final int[] STYLEABLE_106;
    public static final int[] STYLEABLE_107;
    public static final int[] STYLEABLE_108;
    public static final int[] STYLEABLE_109;
    public static final int[] STYLEABLE_110;
    public static final int[] STYLEABLE_111;
    public static final int[] STYLEABLE_112;
    public static final int[] STYLEABLE_113;
    public static final int[] STYLEABLE_114;
    public static final int[] STYLEABLE_115;
    public static final int[] STYLEABLE_116;
    public static final int[] STYLEABLE_117;
    public static final int[] STYLEABLE_118;
    public static final int[] STYLEABLE_119;
    public static final int[] STYLEABLE_120;
    public static final int[] STYLEABLE_121;
    public static final int[] STYLEABLE_122;
    public static final int[] STYLEABLE_123;
    public static final int[] STYLEABLE_124;
    public static final int[] STYLEABLE_125;
    public static final int[] STYLEABLE_126;
    public static final int[] STYLEABLE_127;
    public static final int[] STYLEABLE_128;

    static {
        // The JVM runs this block once, during class initialization, and executes its statements
        // in textual order: all index assignments first, then the array creations. Java's
        // definite-assignment rule requires each blank final above to be assigned exactly once
        // here. Moving an assignment out of this block, or repeating one, fails to compile.
        STYLEABLE_11_INDEX_0 = 0;
        STYLEABLE_11_INDEX_1 = 1;
        STYLEABLE_11_INDEX_2 = 2;
        STYLEABLE_11_INDEX_3 = 3;
        STYLEABLE_11_INDEX_4 = 4;
        STYLEABLE_11_INDEX_5 = 5;
        STYLEABLE_11_INDEX_6 = 6;
        STYLEABLE_11_INDEX_7 = 7;
        STYLEABLE_13_INDEX_0 = 0;
        STYLEABLE_13_INDEX_1 = 1;
        STYLEABLE_21_INDEX_0 = 0;
        STYLEABLE_21_INDEX_1 = 1;
        STYLEABLE_21_INDEX_2 = 2;
        STYLEABLE_21_INDEX_3 = 3;
        STYLEABLE_21_INDEX_4 = 4;
        STYLEABLE_21_INDEX_5 = 5;
        STYLEABLE_21_INDEX_6 = 6;
        STYLEABLE_21_INDEX_7 = 7;
        STYLEABLE_21_INDEX_8 = 8;
        STYLEABLE_21_INDEX_9 = 9;
        STYLEABLE_21_INDEX_10 = 10;
        STYLEABLE_23_INDEX_0 = 0;
        STYLEABLE_23_INDEX_1 = 1;
        STYLEABLE_23_INDEX_2 = 2;
        STYLEABLE_23_INDEX_3 = 3;
        STYLEABLE_23_INDEX_4 = 4;
        STYLEABLE_23_INDEX_5 = 5;
        STYLEABLE_23_INDEX_6 = 6;
        STYLEABLE_23_INDEX_7 = 7;
        STYLEABLE_23_INDEX_8 = 8;
        STYLEABLE_23_INDEX_9 = 9;
        STYLEABLE_23_INDEX_10 = 10;
        STYLEABLE_23_INDEX_11 = 11;
        STYLEABLE_26_INDEX_0 = 0;
        STYLEABLE_26_INDEX_1 = 1;
        STYLEABLE_26_INDEX_2 = 2;
        STYLEABLE_26_INDEX_3 = 3;
        STYLEABLE_26_INDEX_4 = 4;
        STYLEABLE_26_INDEX_5 = 5;
        STYLEABLE_26_INDEX_6 = 6;
        STYLEABLE_26_INDEX_7 = 7;
        STYLEABLE_26_INDEX_8 = 8;
        STYLEABLE_26_INDEX_9 = 9;
        STYLEABLE_26_INDEX_10 = 10;
        STYLEABLE_26_INDEX_11 = 11;
        STYLEABLE_26_INDEX_12 = 12;
        STYLEABLE_26_INDEX_13 = 13;
        STYLEABLE_26_INDEX_14 = 14;
        STYLEABLE_26_INDEX_15 = 15;
        STYLEABLE_26_INDEX_16 = 16;
        STYLEABLE_26_INDEX_17 = 17;
        STYLEABLE_26_INDEX_18 = 18;
        STYLEABLE_26_INDEX_19 = 19;
        STYLEABLE_26_INDEX_20 = 20;
        STYLEABLE_26_INDEX_21 = 21;
        STYLEABLE_26_INDEX_22 = 22;
        STYLEABLE_26_INDEX_23 = 23;
        STYLEABLE_26_INDEX_24 = 24;
        STYLEABLE_26_INDEX_25 = 25;
        STYLEABLE_26_INDEX_26 = 26;
        STYLEABLE_26_INDEX_27 = 27;
        STYLEABLE_26_INDEX_28 = 28;
        STYLEABLE_26_INDEX_29 = 29;
        STYLEABLE_26_INDEX_30 = 30;
        STYLEABLE_26_INDEX_31 = 31;
        STYLEABLE_26_INDEX_32 = 32;
        STYLEABLE_26_INDEX_33 = 33;
        STYLEABLE_26_INDEX_34 = 34;
        STYLEABLE_26_INDEX_35 = 35;
        STYLEABLE_26_INDEX_36 = 36;
        STYLEABLE_26_INDEX_37 = 37;
        STYLEABLE_26_INDEX_39 = 39;
        STYLEABLE_26_INDEX_40 = 40;
        STYLEABLE_26_INDEX_41 = 41;
        STYLEABLE_27_INDEX_0 = 0;
        STYLEABLE_27_INDEX_1 = 1;
        STYLEABLE_27_INDEX_2 = 2;
        STYLEABLE_27_INDEX_3 = 3;
        STYLEABLE_27_INDEX_4 = 4;
        STYLEABLE_27_INDEX_5 = 5;
        STYLEABLE_27_INDEX_6 = 6;
        STYLEABLE_29_INDEX_0 = 0;
        STYLEABLE_29_INDEX_1 = 1;
        STYLEABLE_30_INDEX_0 = 0;
        STYLEABLE_30_INDEX_1 = 1;
        STYLEABLE_30_INDEX_2 = 2;
        STYLEABLE_44_INDEX_0 = 0;
        STYLEABLE_44_INDEX_1 = 1;
        STYLEABLE_45_INDEX_0 = 0;
        STYLEABLE_45_INDEX_1 = 1;
        STYLEABLE_45_INDEX_2 = 2;
        STYLEABLE_45_INDEX_3 = 3;
        STYLEABLE_45_INDEX_4 = 4;
        STYLEABLE_45_INDEX_5 = 5;
        STYLEABLE_45_INDEX_6 = 6;
        STYLEABLE_45_INDEX_7 = 7;
        STYLEABLE_45_INDEX_8 = 8;
        STYLEABLE_45_INDEX_9 = 9;
        STYLEABLE_45_INDEX_10 = 10;
        STYLEABLE_45_INDEX_11 = 11;
        STYLEABLE_45_INDEX_12 = 12;
        STYLEABLE_45_INDEX_15 = 15;
        STYLEABLE_45_INDEX_16 = 16;
        STYLEABLE_46_INDEX_0 = 0;
        STYLEABLE_47_INDEX_0 = 0;
        STYLEABLE_47_INDEX_1 = 1;
        STYLEABLE_50_INDEX_0 = 0;
        STYLEABLE_50_INDEX_1 = 1;
        STYLEABLE_50_INDEX_2 = 2;
        STYLEABLE_54_INDEX_0 = 0;
        STYLEABLE_54_INDEX_1 = 1;
        STYLEABLE_54_INDEX_2 = 2;
        STYLEABLE_65_INDEX_0 = 0;
        STYLEABLE_65_INDEX_1 = 1;
        STYLEABLE_65_INDEX_2 = 2;
        STYLEABLE_65_INDEX_3 = 3;
        STYLEABLE_67_INDEX_0 = 0;
        STYLEABLE_68_INDEX_0 = 0;
        STYLEABLE_68_INDEX_1 = 1;
        STYLEABLE_68_INDEX_2 = 2;
        STYLEABLE_68_INDEX_3 = 3;
        STYLEABLE_68_INDEX_4 = 4;
        STYLEABLE_68_INDEX_5 = 5;
        STYLEABLE_68_INDEX_6 = 6;
        STYLEABLE_68_INDEX_7 = 7;
        STYLEABLE_68_INDEX_8 = 8;
        STYLEABLE_68_INDEX_9 = 9;
        STYLEABLE_68_INDEX_10 = 10;
        STYLEABLE_68_INDEX_11 = 11;
        STYLEABLE_68_INDEX_12 = 12;
        STYLEABLE_68_INDEX_13 = 13;
        STYLEABLE_68_INDEX_14 = 14;
        STYLEABLE_68_INDEX_15 = 15;
        STYLEABLE_68_INDEX_16 = 16;
        STYLEABLE_68_INDEX_19 = 19;
        STYLEABLE_68_INDEX_20 = 20;
        STYLEABLE_69_INDEX_0 = 0;
        STYLEABLE_69_INDEX_1 = 1;
        STYLEABLE_69_INDEX_2 = 2;
        STYLEABLE_70_INDEX_1 = 1;
        STYLEABLE_70_INDEX_2 = 2;
        STYLEABLE_70_INDEX_3 = 3;
        STYLEABLE_70_INDEX_4 = 4;
        STYLEABLE_70_INDEX_6 = 6;
        STYLEABLE_70_INDEX_7 = 7;
        STYLEABLE_70_INDEX_8 = 8;
        STYLEABLE_70_INDEX_9 = 9;
        STYLEABLE_71_INDEX_0 = 0;
        STYLEABLE_71_INDEX_1 = 1;
        STYLEABLE_71_INDEX_2 = 2;
        STYLEABLE_71_INDEX_3 = 3;
        STYLEABLE_71_INDEX_4 = 4;
        STYLEABLE_71_INDEX_5 = 5;
        STYLEABLE_71_INDEX_6 = 6;
        STYLEABLE_71_INDEX_7 = 7;
        STYLEABLE_71_INDEX_8 = 8;
        STYLEABLE_71_INDEX_9 = 9;
        STYLEABLE_73_INDEX_0 = 0;
        STYLEABLE_73_INDEX_1 = 1;
        STYLEABLE_74_INDEX_0 = 0;
        STYLEABLE_74_INDEX_1 = 1;
        STYLEABLE_75_INDEX_0 = 0;
        STYLEABLE_75_INDEX_1 = 1;
        STYLEABLE_76_INDEX_0 = 0;
        STYLEABLE_76_INDEX_1 = 1;
        STYLEABLE_76_INDEX_2 = 2;
        STYLEABLE_77_INDEX_0 = 0;
        STYLEABLE_77_INDEX_1 = 1;
        STYLEABLE_77_INDEX_2 = 2;
        STYLEABLE_79_INDEX_0 = 0;
        STYLEABLE_95_INDEX_0 = 0;
        STYLEABLE_100_INDEX_0 = 0;
        STYLEABLE_102_INDEX_0 = 0;
        STYLEABLE_102_INDEX_1 = 1;
        STYLEABLE_102_INDEX_2 = 2;
        STYLEABLE_102_INDEX_3 = 3;
        STYLEABLE_102_INDEX_4 = 4;
        STYLEABLE_102_INDEX_5 = 5;
        STYLEABLE_102_INDEX_6 = 6;
        STYLEABLE_102_INDEX_7 = 7;
        STYLEABLE_102_INDEX_8 = 8;
        STYLEABLE_102_INDEX_9 = 9;
        STYLEABLE_106_INDEX_0 = 0;
        STYLEABLE_106_INDEX_1 = 1;
        STYLEABLE_106_INDEX_2 = 2;
        STYLEABLE_106_INDEX_3 = 3;
        STYLEABLE_106_INDEX_4 = 4;
        STYLEABLE_106_INDEX_5 = 5;
        STYLEABLE_106_INDEX_6 = 6;
        STYLEABLE_106_INDEX_7 = 7;
        STYLEABLE_116_INDEX_0 = 0;
        STYLEABLE_116_INDEX_1 = 1;
        STYLEABLE_116_INDEX_2 = 2;
        STYLEABLE_116_INDEX_3 = 3;
        STYLEABLE_116_INDEX_4 = 4;
        STYLEABLE_116_INDEX_5 = 5;
        STYLEABLE_116_INDEX_6 = 6;
        STYLEABLE_116_INDEX_7 = 7;
        STYLEABLE_116_INDEX_8 = 8;
        STYLEABLE_116_INDEX_9 = 9;
        STYLEABLE_116_INDEX_10 = 10;
        STYLEABLE_116_INDEX_12 = 12;
        STYLEABLE_116_INDEX_14 = 14;
        STYLEABLE_117_INDEX_0 = 0;
        STYLEABLE_118_INDEX_0 = 0;
        STYLEABLE_118_INDEX_1 = 1;
        STYLEABLE_118_INDEX_2 = 2;
        STYLEABLE_118_INDEX_3 = 3;
        STYLEABLE_118_INDEX_4 = 4;
        STYLEABLE_118_INDEX_5 = 5;
        STYLEABLE_118_INDEX_6 = 6;
        STYLEABLE_118_INDEX_7 = 7;
        STYLEABLE_118_INDEX_8 = 8;
        STYLEABLE_118_INDEX_9 = 9;
        STYLEABLE_118_INDEX_10 = 10;
        STYLEABLE_118_INDEX_11 = 11;
        STYLEABLE_118_INDEX_12 = 12;
        STYLEABLE_118_INDEX_13 = 13;
        STYLEABLE_118_INDEX_14 = 14;
        STYLEABLE_118_INDEX_15 = 15;
        STYLEABLE_118_INDEX_16 = 16;
        STYLEABLE_118_INDEX_17 = 17;
        STYLEABLE_118_INDEX_18 = 18;
        STYLEABLE_118_INDEX_19 = 19;
        STYLEABLE_118_INDEX_20 = 20;
        STYLEABLE_118_INDEX_21 = 21;
        STYLEABLE_118_INDEX_22 = 22;
        STYLEABLE_118_INDEX_23 = 23;
        STYLEABLE_118_INDEX_24 = 24;
        STYLEABLE_118_INDEX_25 = 25;
        STYLEABLE_118_INDEX_26 = 26;
        STYLEABLE_118_INDEX_27 = 27;
        STYLEABLE_118_INDEX_28 = 28;
        STYLEABLE_118_INDEX_29 = 29;
        STYLEABLE_118_INDEX_30 = 30;
        STYLEABLE_118_INDEX_31 = 31;
        STYLEABLE_118_INDEX_32 = 32;
        STYLEABLE_118_INDEX_33 = 33;
        STYLEABLE_118_INDEX_34 = 34;
        STYLEABLE_118_INDEX_35 = 35;
        STYLEABLE_118_INDEX_36 = 36;
        STYLEABLE_118_INDEX_37 = 37;
        STYLEABLE_118_INDEX_38 = 38;
        STYLEABLE_118_INDEX_39 = 39;
        STYLEABLE_118_INDEX_40 = 40;
        STYLEABLE_118_INDEX_41 = 41;
        STYLEABLE_118_INDEX_42 = 42;
        STYLEABLE_118_INDEX_43 = 43;
        STYLEABLE_118_INDEX_44 = 44;
        STYLEABLE_118_INDEX_45 = 45;
        STYLEABLE_118_INDEX_46 = 46;
        STYLEABLE_118_INDEX_47 = 47;
        STYLEABLE_118_INDEX_48 = 48;
        STYLEABLE_118_INDEX_49 = 49;
        STYLEABLE_118_INDEX_50 = 50;
        STYLEABLE_118_INDEX_51 = 51;
        STYLEABLE_118_INDEX_52 = 52;
        STYLEABLE_118_INDEX_55 = 55;
        STYLEABLE_118_INDEX_56 = 56;
        STYLEABLE_118_INDEX_57 = 57;
        STYLEABLE_118_INDEX_58 = 58;
        STYLEABLE_118_INDEX_59 = 59;
        STYLEABLE_118_INDEX_60 = 60;
        STYLEABLE_118_INDEX_61 = 61;
        STYLEABLE_118_INDEX_62 = 62;
        STYLEABLE_119_INDEX_0 = 0;
        STYLEABLE_119_INDEX_1 = 1;
        STYLEABLE_119_INDEX_2 = 2;
        // STYLEABLE_1 has 29 entries, listed in ascending order. There are no index constants for
        // it, so a reader must use literal positions, where 0 yields 2130903101 and 28 yields
        // 2130903955.
        STYLEABLE_1 = new int[]{2130903101, 2130903108, 2130903109, 2130903279, 2130903280, 2130903281, 2130903282, 2130903283,
                2130903284, 2130903322, 2130903339, 2130903340, 2130903364, 2130903466, 2130903473, 2130903479,
                2130903480, 2130903483, 2130903497, 2130903515, 2130903633, 2130903704, 2130903751, 2130903759,
                2130903760, 2130903851, 2130903854, 2130903944, 2130903955};
        // STYLEABLE_2 holds only 16842931. The same id is also the first entry of STYLEABLE_40 and
        // STYLEABLE_62.
        STYLEABLE_2 = new int[]{16842931};
        STYLEABLE_3 = new int[]{16843071};
        // STYLEABLE_4 has length 0. A loop over it runs zero times, and any index at all throws
        // ArrayIndexOutOfBoundsException. Every read of the field returns this same empty array
        // object.
        STYLEABLE_4 = new int[0];
        STYLEABLE_5 = new int[]{2130903101, 2130903108, 2130903235, 2130903466, 2130903854, 2130903955};
        STYLEABLE_6 = new int[]{2130903386, 2130903503};
        STYLEABLE_7 = new int[]{16842994, 2130903162, 2130903163, 2130903621, 2130903622, 2130903700, 2130903813, 2130903815};
        STYLEABLE_8 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
        STYLEABLE_9 = new int[]{16842960, 16843161};
        STYLEABLE_10 = new int[]{16843161, 16843849, 16843850, 16843851};
        // With the constants above, STYLEABLE_11[STYLEABLE_11_INDEX_3] evaluates to
        // STYLEABLE_11[3], which is 2130903364, and STYLEABLE_11_INDEX_7 reaches the last entry,
        // 2130903845.
        STYLEABLE_11 = new int[]{16842964, 16843919, 16844096, 2130903364, 2130903387, 2130903608, 2130903609, 2130903845};
        STYLEABLE_12 = new int[]{2130903839, 2130903840, 2130903842, 2130903843};
        STYLEABLE_13 = new int[]{2130903606, 2130903607};
        STYLEABLE_14 = new int[]{16843033, 2130903829, 2130903942, 2130903943};
        STYLEABLE_15 = new int[]{16843074, 2130903938, 2130903939, 2130903940};
        STYLEABLE_16 = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
        STYLEABLE_17 = new int[]{16842804, 2130903095, 2130903096, 2130903097, 2130903098, 2130903099, 2130903348, 2130903349,
                2130903350, 2130903351, 2130903353, 2130903354, 2130903355, 2130903356, 2130903367, 2130903415,
                2130903437, 2130903446, 2130903538, 2130903611, 2130903894, 2130903922};
        STYLEABLE_18 = new int[]{16842839, 16842926, 2130903040, 2130903041, 2130903042, 2130903043, 2130903044, 2130903045,
                2130903046, 2130903047, 2130903048, 2130903049, 2130903050, 2130903051, 2130903052, 2130903054,
                2130903055, 2130903056, 2130903057, 2130903058, 2130903059, 2130903060, 2130903061, 2130903062,
                2130903063, 2130903064, 2130903065, 2130903066, 2130903067, 2130903068, 2130903069, 2130903070,
                2130903071, 2130903072, 2130903076, 2130903077, 2130903078, 2130903079, 2130903080, 2130903094,
                2130903137, 2130903155, 2130903156, 2130903157, 2130903158, 2130903159, 2130903165, 2130903166,
                2130903189, 2130903198, 2130903243, 2130903244, 2130903245, 2130903246, 2130903247, 2130903248,
                2130903249, 2130903256, 2130903257, 2130903264, 2130903294, 2130903336, 2130903337, 2130903338,
                2130903341, 2130903343, 2130903358, 2130903359, 2130903361, 2130903362, 2130903363, 2130903479,
                2130903495, 2130903617, 2130903618, 2130903619, 2130903620, 2130903623, 2130903624, 2130903625,
                2130903626, 2130903627, 2130903628, 2130903629, 2130903630, 2130903631, 2130903728, 2130903729,
                2130903730, 2130903750, 2130903752, 2130903764, 2130903767, 2130903768, 2130903769, 2130903786,
                2130903791, 2130903792, 2130903793, 2130903826, 2130903827, 2130903861, 2130903905, 2130903907,
                2130903908, 2130903909, 2130903911, 2130903912, 2130903913, 2130903914, 2130903917, 2130903918,
                2130903958, 2130903959, 2130903960, 2130903961, 2130904013, 2130904029, 2130904030, 2130904031,
                2130904032, 2130904033, 2130904034, 2130904035, 2130904036, 2130904037, 2130904038};
        STYLEABLE_19 = new int[]{2130903102, 2130903112, 2130903114, 2130903481, 2130903668, 2130903709, 2130904012};
        STYLEABLE_20 = new int[]{16843065, 2130903471, 2130903498, 2130903680, 2130903806, 2130903808, 2130903969, 2130903972,
                2130903974};
        STYLEABLE_21 = new int[]{2130903110, 2130903364, 2130903399, 2130903400, 2130903401, 2130903402, 2130903403, 2130903474,
                2130903720, 2130903722, 2130903723};
        STYLEABLE_22 = new int[]{2130903110, 2130903364, 2130903507, 2130903510, 2130903512, 2130903513, 2130903516, 2130903528,
                2130903529, 2130903530, 2130903537, 2130903676};
        STYLEABLE_23 = new int[]{16843840, 2130903110, 2130903126, 2130903127, 2130903128, 2130903129, 2130903130, 2130903132,
                2130903133, 2130903134, 2130903458, 2130903800, 2130903803};
        STYLEABLE_24 = new int[]{2130903081};
        STYLEABLE_25 = new int[]{16843071, 16843072, 2130903176, 2130903177, 2130903178, 2130903180, 2130903181, 2130903182,
                2130903285, 2130903286, 2130903288, 2130903289, 2130903291};
        // As a traced example, STYLEABLE_26[STYLEABLE_26_INDEX_7] is STYLEABLE_26[7]. That is
        // 2130903192, the first entry after the seven ids in the 168 range at positions 0 to 6.
        // Position 41, reached by STYLEABLE_26_INDEX_41, holds the final entry, 2130903923.
        STYLEABLE_26 = new int[]{16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130903192, 2130903193,
                2130903196, 2130903197, 2130903199, 2130903200, 2130903201, 2130903203, 2130903204, 2130903205,
                2130903206, 2130903207, 2130903208, 2130903209, 2130903214, 2130903215, 2130903216, 2130903218,
                2130903228, 2130903229, 2130903230, 2130903231, 2130903232, 2130903233, 2130903234, 2130903378,
                2130903472, 2130903485, 2130903489, 2130903776, 2130903800, 2130903803, 2130903810, 2130903919,
                2130903923};
        STYLEABLE_27 = new int[]{2130903191, 2130903210, 2130903211, 2130903212, 2130903797, 2130903816, 2130903817};
        STYLEABLE_28 = new int[]{2130903499, 2130903501, 2130903502};
        STYLEABLE_29 = new int[]{2130903224, 2130903227};
        STYLEABLE_30 = new int[]{2130903225, 2130903660, 2130903798};
        STYLEABLE_31 = new int[]{2130903239, 2130903240, 2130903292, 2130903389, 2130903390, 2130903391, 2130903392, 2130903393,
                2130903394, 2130903395, 2130903671, 2130903781, 2130903783, 2130903846, 2130903944, 2130903945,
                2130903957};
        STYLEABLE_32 = new int[]{2130903550, 2130903551};
        STYLEABLE_33 = new int[]{16843173, 16843551, 16844359, 2130903082, 2130903534};
        STYLEABLE_34 = new int[]{16843015, 2130903160, 2130903167, 2130903168};
        STYLEABLE_35 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
                16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556,
                16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130903086, 2130903121,
                2130903122, 2130903123, 2130903185, 2130903275, 2130903347, 2130903417, 2130903418, 2130903419,
                2130903420, 2130903421, 2130903422, 2130903423, 2130903424, 2130903425, 2130903426, 2130903427,
                2130903428, 2130903429, 2130903431, 2130903432, 2130903433, 2130903434, 2130903435, 2130903552,
                2130903553, 2130903554, 2130903555, 2130903556, 2130903557, 2130903558, 2130903559, 2130903560,
                2130903561, 2130903562, 2130903563, 2130903564, 2130903565, 2130903566, 2130903567, 2130903568,
                2130903569, 2130903570, 2130903571, 2130903572, 2130903573, 2130903574, 2130903575, 2130903576,
                2130903577, 2130903578, 2130903579, 2130903580, 2130903581, 2130903582, 2130903583, 2130903584,
                2130903585, 2130903586, 2130903587, 2130903588, 2130903589, 2130903590, 2130903591, 2130903592,
                2130903593, 2130903595, 2130903596, 2130903597, 2130903598, 2130903599, 2130903600, 2130903601,
                2130903602, 2130903694, 2130903695, 2130903737, 2130903744, 2130903978, 2130903980, 2130904014};
        STYLEABLE_36 = new int[]{16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16843039, 16843040,
                16843071, 16843072, 16843699, 16843700, 16843840, 2130903121, 2130903122, 2130903123, 2130903185,
                2130903272, 2130903275, 2130903417, 2130903418, 2130903419, 2130903420, 2130903421, 2130903422,
                2130903423, 2130903424, 2130903425, 2130903426, 2130903427, 2130903428, 2130903429, 2130903431,
                2130903432, 2130903433, 2130903434, 2130903435, 2130903544, 2130903552, 2130903553, 2130903554,
                2130903555, 2130903556, 2130903557, 2130903558, 2130903559, 2130903560, 2130903561, 2130903562,
                2130903563, 2130903564, 2130903565, 2130903566, 2130903567, 2130903568, 2130903569, 2130903570,
                2130903571, 2130903572, 2130903573, 2130903574, 2130903575, 2130903576, 2130903577, 2130903578,
                2130903579, 2130903580, 2130903581, 2130903582, 2130903583, 2130903584, 2130903585, 2130903586,
                2130903587, 2130903588, 2130903589, 2130903590, 2130903591, 2130903592, 2130903593, 2130903595,
                2130903596, 2130903597, 2130903598, 2130903599, 2130903600, 2130903601, 2130903602, 2130903605};
        STYLEABLE_37 = new int[]{2130903277, 2130903748};
        STYLEABLE_38 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
                16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554,
                16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
                2130903086, 2130903121, 2130903122, 2130903123, 2130903185, 2130903275, 2130903334, 2130903347,
                2130903417, 2130903418, 2130903419, 2130903420, 2130903421, 2130903422, 2130903423, 2130903424,
                2130903425, 2130903426, 2130903427, 2130903428, 2130903429, 2130903431, 2130903432, 2130903433,
                2130903434, 2130903435, 2130903552, 2130903553, 2130903554, 2130903555, 2130903556, 2130903557,
                2130903558, 2130903559, 2130903560, 2130903561, 2130903562, 2130903563, 2130903564, 2130903565,
                2130903566, 2130903567, 2130903568, 2130903569, 2130903570, 2130903571, 2130903572, 2130903573,
                2130903574, 2130903575, 2130903576, 2130903577, 2130903578, 2130903579, 2130903580, 2130903581,
                2130903582, 2130903583, 2130903584, 2130903585, 2130903586, 2130903587, 2130903588, 2130903589,
                2130903590, 2130903591, 2130903592, 2130903593, 2130903595, 2130903596, 2130903597, 2130903598,
                2130903599, 2130903600, 2130903601, 2130903602, 2130903694, 2130903695, 2130903737, 2130903744,
                2130903978, 2130903980};
        STYLEABLE_39 = new int[]{2130903533, 2130903844};
        STYLEABLE_40 = new int[]{16842931, 2130903547, 2130903548, 2130903549, 2130903594, 2130903603, 2130903604};
        STYLEABLE_41 = new int[]{2130903093, 2130903316, 2130903317, 2130903318, 2130903319, 2130903320, 2130903321, 2130903323,
                2130903324};
        STYLEABLE_42 = new int[]{2130903091, 2130903092, 2130903115, 2130903242, 2130903352, 2130903456, 2130903825, 2130903926};
        STYLEABLE_43 = new int[]{2130903238, 2130903364, 2130903396, 2130903472, 2130903810, 2130903814};
        STYLEABLE_44 = new int[]{2130903124, 2130903125};
        // STYLEABLE_45[STYLEABLE_45_INDEX_15] reads 2130903810, and STYLEABLE_45_INDEX_16 reaches
        // the last entry, 2130904008. The two unnamed positions just before them are 13 and 14.
        STYLEABLE_45 = new int[]{16842766, 2130903110, 2130903111, 2130903136, 2130903364, 2130903378, 2130903404, 2130903405,
                2130903472, 2130903482, 2130903670, 2130903758, 2130903776, 2130903800, 2130903803, 2130903810,
                2130904008};
        STYLEABLE_46 = new int[]{2130903124};
        STYLEABLE_47 = new int[]{2130903524, 2130903613};
        STYLEABLE_48 = new int[]{2130903438, 2130903439, 2130903440, 2130903441, 2130903442, 2130903443, 2130903444};
        STYLEABLE_49 = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130903436, 2130903445, 2130903446, 2130903447,
                2130903998};
        STYLEABLE_50 = new int[]{16843017, 16843264, 2130903454};
        STYLEABLE_51 = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
                16844049, 16844050, 16844051};
        STYLEABLE_52 = new int[]{16843173, 16844052};
        STYLEABLE_53 = new int[]{2130903084, 2130903153, 2130903293, 2130903313, 2130903718, 2130903777, 2130903778, 2130903779,
                2130904022};
        STYLEABLE_54 = new int[]{2130903720, 2130903722, 2130903723};
        STYLEABLE_55 = new int[]{16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
                16843560, 16843770, 16843840, 2130903315, 2130903455, 2130903694, 2130903696, 2130903978, 2130903980};
        STYLEABLE_56 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
                16843840, 2130903315, 2130903455, 2130903694, 2130903696, 2130903978, 2130903980, 2130904024,
                2130904025, 2130904026, 2130904027};
        STYLEABLE_57 = new int[]{2130903315, 2130903347, 2130903455, 2130903531, 2130903696, 2130903737, 2130903739, 2130903740,
                2130903741, 2130903742, 2130903818, 2130903978};
        STYLEABLE_58 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
                16843840, 2130903315, 2130903455, 2130903694, 2130903696, 2130903978, 2130903980, 2130904023,
                2130904024, 2130904025, 2130904026};
        STYLEABLE_59 = new int[]{2130903455, 2130903696, 2130903697, 2130903698, 2130903711, 2130903713, 2130903714, 2130903982,
                2130903983, 2130903984};
        STYLEABLE_60 = new int[]{16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702,
                2130903121, 2130903122, 2130903123, 2130903185, 2130903275, 2130903552, 2130903553, 2130903554,
                2130903555, 2130903556, 2130903557, 2130903558, 2130903559, 2130903560, 2130903561, 2130903562,
                2130903563, 2130903564, 2130903565, 2130903566, 2130903567, 2130903568, 2130903569, 2130903570,
                2130903571, 2130903572, 2130903573, 2130903574, 2130903575, 2130903576, 2130903577, 2130903578,
                2130903579, 2130903580, 2130903581, 2130903582, 2130903584, 2130903585, 2130903586, 2130903587,
                2130903588, 2130903589, 2130903590, 2130903591, 2130903592, 2130903593, 2130903595, 2130903596,
                2130903597, 2130903598, 2130903599, 2130903600, 2130903601, 2130903602, 2130903669, 2130903673,
                2130903679, 2130903683};
        STYLEABLE_61 = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130903340, 2130903342, 2130903674, 2130903809};
        STYLEABLE_62 = new int[]{16842931, 16842996, 16842997, 16843137};
        STYLEABLE_63 = new int[]{2130903496, 2130903500};
        STYLEABLE_64 = new int[]{16843436, 16843437};
        STYLEABLE_65 = new int[]{2130903103, 2130903104, 2130903105, 2130903106};
        STYLEABLE_66 = new int[]{2130903637, 2130903638, 2130903639, 2130903640, 2130903641};
        STYLEABLE_67 = new int[]{16843296};
        // STYLEABLE_68[STYLEABLE_68_INDEX_19] reads 2130903847 and STYLEABLE_68_INDEX_20 reads
        // 2130903848. The unnamed positions 17 and 18 hold the STYLEABLE_75 pair.
        STYLEABLE_68 = new int[]{16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130903110, 2130903111, 2130903301,
                2130903364, 2130903483, 2130903486, 2130903487, 2130903488, 2130903490, 2130903491, 2130903776,
                2130903800, 2130903803, 2130903847, 2130903848};
        STYLEABLE_69 = new int[]{2130903190, 2130903797, 2130903817};
        // STYLEABLE_70[STYLEABLE_70_INDEX_6] reads 2130903766. Position 5, just before it, holds
        // 2130903708 and has no named constant.
        STYLEABLE_70 = new int[]{16843277, 2130903325, 2130903326, 2130903327, 2130903328, 2130903708, 2130903766, 2130904039,
                2130904040, 2130904041};
        STYLEABLE_71 = new int[]{16843191, 16843192, 16843193, 16843194, 2130903508, 2130903517, 2130903518, 2130903525,
                2130903526, 2130903530};
        STYLEABLE_72 = new int[]{16843237, 2130903179, 2130903192, 2130903194, 2130903195, 2130903196, 2130903776, 2130903800,
                2130903803, 2130903841, 2130903847, 2130903848};
        STYLEABLE_73 = new int[]{2130903167, 2130904009};
        STYLEABLE_74 = new int[]{2130903167, 2130904009};
        STYLEABLE_75 = new int[]{2130903800, 2130903803};
        STYLEABLE_76 = new int[]{16843958, 16844159, 2130903611};
        STYLEABLE_77 = new int[]{16842804, 16844159, 2130903611};
        STYLEABLE_78 = new int[]{2130903226, 2130903532};
        STYLEABLE_79 = new int[]{2130903703};
        STYLEABLE_80 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
        STYLEABLE_81 = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
                16843235, 16843236, 16843237, 16843375, 2130903053, 2130903073, 2130903075, 2130903083, 2130903278,
                2130903490, 2130903491, 2130903710, 2130903807, 2130903963};
        STYLEABLE_82 = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130903756, 2130903849};
        STYLEABLE_83 = new int[]{2130903685, 2130903686, 2130903687, 2130903688, 2130903689, 2130903690};
        STYLEABLE_84 = new int[]{2130903086, 2130903347, 2130903693, 2130903695, 2130903737, 2130903978};
        STYLEABLE_85 = new int[]{2130903712, 2130903715};
        STYLEABLE_86 = new int[]{2130903089, 2130903314, 2130903544, 2130903691, 2130903694, 2130903811};
        STYLEABLE_87 = new int[]{2130903329, 2130903545};
        STYLEABLE_88 = new int[]{2130903891, 2130903892, 2130903893};
        STYLEABLE_89 = new int[]{16842964, 16842973, 16843039, 2130903364, 2130903465, 2130903507, 2130903509, 2130903511,
                2130903512, 2130903513, 2130903514, 2130903517, 2130903518, 2130903519, 2130903520, 2130903521,
                2130903522, 2130903523, 2130903527, 2130903530, 2130903676, 2130903800, 2130903803};
        STYLEABLE_90 = new int[]{2130903222, 2130903890};
        STYLEABLE_91 = new int[]{2130903344, 2130903345, 2130903346, 2130903610, 2130903665, 2130903672, 2130903699, 2130903706,
                2130903716, 2130903965, 2130903966, 2130903967};
        STYLEABLE_92 = new int[]{16843126, 16843465, 2130903717};
        STYLEABLE_93 = new int[]{2130903838};
        STYLEABLE_94 = new int[]{16842972, 16843551, 2130903583, 2130903694, 2130904014};
        STYLEABLE_95 = new int[]{2130903660};
        STYLEABLE_96 = new int[]{2130903681, 2130904011};
        STYLEABLE_97 = new int[]{2130903719, 2130903725};
        STYLEABLE_98 = new int[]{16842948, 16842987, 16842993, 2130903409, 2130903410, 2130903411, 2130903412, 2130903413,
                2130903546, 2130903775, 2130903824, 2130903830};
        STYLEABLE_99 = new int[]{2130903504};
        STYLEABLE_100 = new int[]{2130903131};
        STYLEABLE_101 = new int[]{16842970, 16843039, 16843296, 16843364, 2130903228, 2130903271, 2130903330, 2130903459,
                2130903492, 2130903543, 2130903761, 2130903762, 2130903784, 2130903785, 2130903850, 2130903858,
                2130904015};
        STYLEABLE_102 = new int[]{2130903296, 2130903297, 2130903298, 2130903299, 2130903300, 2130903302, 2130903303, 2130903304,
                2130903305, 2130903306};
        STYLEABLE_103 = new int[]{2130903285, 2130903286, 2130903287, 2130903288, 2130903289, 2130903290, 2130903291, 2130903800,
                2130903803, 2130903847, 2130903848};
        STYLEABLE_104 = new int[]{16842766, 16842788, 16843078, 16843486, 16843487, 2130903462, 2130903463, 2130903535, 2130903536,
                2130903927, 2130903928, 2130903929, 2130903930, 2130903931, 2130903935, 2130903936, 2130903937,
                2130903941, 2130903969, 2130903970, 2130903971, 2130903973};
        STYLEABLE_105 = new int[]{2130903820, 2130903821, 2130903822};
        STYLEABLE_106 = new int[]{16843039, 2130903074, 2130903087, 2130903107, 2130903110, 2130903111, 2130903364, 2130903666};
        STYLEABLE_107 = new int[]{16842930, 16843126, 16843131, 16843362, 2130903751};
        STYLEABLE_108 = new int[]{16842960, 2130903276};
        // STYLEABLE_109 is built with exactly the same six ids, in the same order, as STYLEABLE_8,
        // but it is a distinct array object. Neither has index constants.
        STYLEABLE_109 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
        STYLEABLE_110 = new int[]{16843161};
        STYLEABLE_111 = new int[]{2130903331};
        STYLEABLE_112 = new int[]{16843044, 16843045, 16843074, 2130903812, 2130903828, 2130903859, 2130903860, 2130903862,
                2130903932, 2130903933, 2130903934, 2130903968, 2130903975, 2130903976};
        // STYLEABLE_113 holds only 2130904009, the id that STYLEABLE_73 and STYLEABLE_74 keep at
        // position 1.
        STYLEABLE_113 = new int[]{2130904009};
        STYLEABLE_114 = new int[]{16842754, 16842994, 16843087};
        STYLEABLE_115 = new int[]{2130903863, 2130903864, 2130903865, 2130903866, 2130903867, 2130903868, 2130903869, 2130903870,
                2130903871, 2130903872, 2130903873, 2130903874, 2130903875, 2130903876, 2130903877, 2130903878,
                2130903879, 2130903880, 2130903881, 2130903882, 2130903883, 2130903884, 2130903885, 2130903887,
                2130903888, 2130903889};
        STYLEABLE_116 = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
                16843108, 16843692, 16844165, 2130903437, 2130903446, 2130903894, 2130903922};
        STYLEABLE_117 = new int[]{2130903920};
        // STYLEABLE_118[STYLEABLE_118_INDEX_55] reads 2130903833, the entry right after the
        // unnamed 2130903800 and 2130903803 at positions 53 and 54. STYLEABLE_118_INDEX_62 reaches
        // the last entry, 2130903857.
        STYLEABLE_118 = new int[]{16842766, 16842906, 16843088, 2130903142, 2130903143, 2130903144, 2130903145, 2130903146,
                2130903147, 2130903148, 2130903149, 2130903150, 2130903151, 2130903152, 2130903307, 2130903308,
                2130903309, 2130903310, 2130903311, 2130903312, 2130903370, 2130903371, 2130903372, 2130903373,
                2130903374, 2130903375, 2130903379, 2130903380, 2130903381, 2130903382, 2130903383, 2130903384,
                2130903385, 2130903388, 2130903467, 2130903468, 2130903469, 2130903470, 2130903475, 2130903476,
                2130903477, 2130903478, 2130903732, 2130903733, 2130903734, 2130903735, 2130903736, 2130903745,
                2130903746, 2130903747, 2130903753, 2130903754, 2130903755, 2130903800, 2130903803, 2130903833,
                2130903834, 2130903835, 2130903836, 2130903837, 2130903855, 2130903856, 2130903857};
        STYLEABLE_119 = new int[]{16842804, 2130903376, 2130903377};
        STYLEABLE_120 = new int[]{16842927, 16843072, 2130903161, 2130903236, 2130903237, 2130903279, 2130903280, 2130903281,
                2130903282, 2130903283, 2130903284, 2130903633, 2130903634, 2130903667, 2130903676, 2130903701,
                2130903702, 2130903751, 2130903851, 2130903852, 2130903853, 2130903944, 2130903946, 2130903947,
                2130903948, 2130903949, 2130903950, 2130903951, 2130903953, 2130903954};
        STYLEABLE_121 = new int[]{16842804, 16842965, 16842998, 16843071, 16843072, 16843087, 2130903110};
        STYLEABLE_122 = new int[]{16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560,
                16843770, 16843840};
        STYLEABLE_123 = new int[]{16842960, 2130903100, 2130903273, 2130903274, 2130903360, 2130903545, 2130903692, 2130903737,
                2130903831, 2130903977, 2130903979};
        STYLEABLE_124 = new int[]{2130903276, 2130903771, 2130903772, 2130903773, 2130903774};
        STYLEABLE_125 = new int[]{16842752, 16842970, 2130903721, 2130903724, 2130903924};
        STYLEABLE_126 = new int[]{16842964, 2130903110, 2130903111};
        STYLEABLE_127 = new int[]{16842948};
        // This is the last assignment in the static block. Once it finishes, class initialization
        // is complete and every field holds the value set here. STYLEABLE_128 has no index
        // constants, and its first id, 16842960, also opens STYLEABLE_9, STYLEABLE_108 and
        // STYLEABLE_123.
        STYLEABLE_128 = new int[]{16842960, 16842994, 16842995};
    }
}
