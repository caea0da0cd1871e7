package ru.brivivel.app;

/**
 * View id values kept as mutable static ints. Each value must equal the id in the packaged
 * resources, or lookups by these fields fail.
 */
public abstract class IdRes {
    public static int id7f0800d0 = 2131230928;
    public static int id7f0800d1 = 2131230929;
    public static int id7f0800d2 = 2131230930;
    public static int id7f0800d3 = 2131230931;
    public static int id7f0800d4 = 2131230932;
    public static int id7f0800d5 = 2131230933;
    public static int id7f0800d6 = 2131230934;
    public static int id7f0800d7 = 2131230935;
    public static int id7f0800d8 = 2131230936;
    public static int id7f0800d9 = 2131230937;
    public static int id7f0800da = 2131230938;
    public static int id7f0800db = 2131230939;
    public static int id7f0800dc = 2131230940;
    public static int id7f0800dd = 2131230941;
    public static int id7f0800de = 2131230942;
    public static int id7f0800df = 2131230943;
    public static int id7f0800e0 = 2131230944;
    public static int id7f0800e1 = 2131230945;
    public static int id7f0800e2 = 2131230946;
    public static int id7f0800e3 = 2131230947;
    public static int id7f0800e4 = 2131230948;
    public static int id7f0800e5 = 2131230949;
    public static int id7f0800e6 = 2131230950;
    public static int id7f0800e7 = 2131230951;
    public static int id7f0800e8 = 2131230952;
    public static int id7f0800e9 = 2131230953;
    public static int id7f0800ea = 2131230954;
    public static int id7f0800eb = 2131230955;
    public static int id7f0800ec = 2131230956;
    public static int id7f0800ed = 2131230957;
    public static int id7f0800ee = 2131230958;
}
