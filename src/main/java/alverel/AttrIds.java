/*
 * Holds six fixed groups of integer attribute identifiers as public static arrays. Each group
 * lists its values in ascending order.
 */
package alverel;

public final class AttrIds {

  public static final int[] ATTRS_A = new int[] {16843071, 16843072, 2130968727, 2130968728,
      2130968729, 2130968731, 2130968732, 2130968733, 2130968872, 2130968873, 2130968875,
      2130968876, 2130968878 };

  /**
   * The first value, 16843173, is also the first entry of ATTRS_F.
   */
  public static final int[] ATTRS_B = new int[] {16843173, 16843551, 2130968628 };

  public static final int[] ATTRS_C =
      new int[] {2130969107, 2130969108, 2130969109, 2130969110, 2130969111, 2130969112,
          2130969113 };

  public static final int[] ATTRS_D =
      new int[] {16844082, 16844083, 16844095, 16844143, 16844144, 2130969105, 2130969114,
          2130969115, 2130969116, 2130969798 };

  public static final int[] ATTRS_E = new int[] {16843165, 16843166, 16843169, 16843170,
      16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050 ,16844051 };

  public static final int[] ATTRS_F = new int[] {16843173, 16844052 };
}
