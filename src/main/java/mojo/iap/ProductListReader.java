/*
 * Reads a product count, builds that many Products with ids equal to their index, and installs the
 * array into Product.products only after all are read.
 */
package mojo.iap;

import mojo.BitStreamReader;
import mojo.Datum;

public final class ProductListReader
extends Datum
{

  @Override
  public final void readDatum(BitStreamReader in)
  {
    int numProducts = in.readShort();
    Product[] products = new Product[numProducts];
    for (int i = 0; i < numProducts; i++) {
      Product product = new Product();
      product.id = (byte)i;
      product.readDatum(in);
      products[i] = product;
    }

    Product.products = products;
  }
}
