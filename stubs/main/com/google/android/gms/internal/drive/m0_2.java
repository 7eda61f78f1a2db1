package com.google.android.gms.internal.drive;

import app.metadata.MetadataField;

/**
 * Stand-in for a Play services Drive metadata field table (not rebuilt here): only the fields that
 * FieldRegistry registers, each under its own name.
 */
public final class m0_2 {
   public static final MetadataField a = new MetadataField("m0.a");
   public static final MetadataField b = new MetadataField("m0.b");
}
