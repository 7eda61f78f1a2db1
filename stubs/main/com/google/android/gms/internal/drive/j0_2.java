package com.google.android.gms.internal.drive;

import app.metadata.MetadataField;

/**
 * Stand-in for a Play services Drive metadata field table (not rebuilt here): only the fields that
 * FieldRegistry registers, each under its own name.
 */
public final class j0_2 {
   public static final MetadataField a = new MetadataField("j0.a");
   public static final MetadataField b = new MetadataField("j0.b");
   public static final MetadataField c = new MetadataField("j0.c");
   public static final MetadataField d = new MetadataField("j0.d");
   public static final MetadataField e = new MetadataField("j0.e");
   public static final MetadataField f = new MetadataField("j0.f");
}
