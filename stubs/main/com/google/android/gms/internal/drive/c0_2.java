/*
 * Declares 43 shared MetadataField constants, created once when the class loads, each built from a
 * string of the class prefix and its own field name.
 */
package com.google.android.gms.internal.drive;

import app.metadata.MetadataField;

/**
 * Stand-in for a Play services Drive metadata field table (not rebuilt here): only the fields that
 * FieldRegistry registers, each under its own name.
 */
public final class c0_2 {
   public static final MetadataField a = new MetadataField("c0.a");
   public static final MetadataField b = new MetadataField("c0.b");
   public static final MetadataField c = new MetadataField("c0.c");
   public static final MetadataField d = new MetadataField("c0.d");
   public static final MetadataField e = new MetadataField("c0.e");
   public static final MetadataField f = new MetadataField("c0.f");
   public static final MetadataField g = new MetadataField("c0.g");
   public static final MetadataField h = new MetadataField("c0.h");
   public static final MetadataField i = new MetadataField("c0.i");
   public static final MetadataField j = new MetadataField("c0.j");
   public static final MetadataField k = new MetadataField("c0.k");
   public static final MetadataField l = new MetadataField("c0.l");
   public static final MetadataField m = new MetadataField("c0.m");
   public static final MetadataField n = new MetadataField("c0.n");
   public static final MetadataField o = new MetadataField("c0.o");
   public static final MetadataField p = new MetadataField("c0.p");
   public static final MetadataField q = new MetadataField("c0.q");
   public static final MetadataField r = new MetadataField("c0.r");
   public static final MetadataField s = new MetadataField("c0.s");
   public static final MetadataField t = new MetadataField("c0.t");
   public static final MetadataField u = new MetadataField("c0.u");
   public static final MetadataField v = new MetadataField("c0.v");
   public static final MetadataField w = new MetadataField("c0.w");
   public static final MetadataField x = new MetadataField("c0.x");
   public static final MetadataField y = new MetadataField("c0.y");
   public static final MetadataField z = new MetadataField("c0.z");
   public static final MetadataField A = new MetadataField("c0.A");
   public static final MetadataField B = new MetadataField("c0.B");
   public static final MetadataField C = new MetadataField("c0.C");
   public static final MetadataField D = new MetadataField("c0.D");
   public static final MetadataField E = new MetadataField("c0.E");
   public static final MetadataField F = new MetadataField("c0.F");
   public static final MetadataField G = new MetadataField("c0.G");
   public static final MetadataField H = new MetadataField("c0.H");
   public static final MetadataField I = new MetadataField("c0.I");
   public static final MetadataField J = new MetadataField("c0.J");
   public static final MetadataField K = new MetadataField("c0.K");
   public static final MetadataField L = new MetadataField("c0.L");
   public static final MetadataField M = new MetadataField("c0.M");
   public static final MetadataField N = new MetadataField("c0.N");
   public static final MetadataField O = new MetadataField("c0.O");
   public static final MetadataField P = new MetadataField("c0.P");
   public static final MetadataField Q = new MetadataField("c0.Q");
}
