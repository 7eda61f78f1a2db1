/*
 * Describes one in-app product and holds the static table of all products that ProductListReader
 * fills. Lookups scan that table in order and return the first match or null. They need the list
 * to have been read first. Each entry's fields come from readDatum, except id, which the reader
 * sets from the entry's position.
 */
package mojo.iap;

import mojo.Base;
import mojo.BitStreamReader;
import mojo.Platform;

public class Product
extends Base
{

  static Product[] products;

  public static final int TYPE_DURABLE = 0;
  public static final int TYPE_CONSUMABLE = 1;
  public static final int TYPE_NOTFORSALE = 2;

  public byte id;

  public byte type;
  public byte tier;

  public String name;
  public String sku;
  public String title;
  public String price;
  public int priceMillis;

  public boolean personalized;

  public Product() {}

  @Deprecated
  public static Product findProductByID(int id)
  {
    for (int i = 0; i < (products).length; i++) {
      Product product = products[i];
      if (id == (product.id)) {
        return product;
      }
    }
    return null;
  }

  public static Product findProductByName(String s)
  {
    for (int i = 0; i < (products).length; i++) {
      Product product = products[i];
      if (Platform.stringsEqual(s, product.name)) {
        return product;
      }
    }
    return null;
  }

  public static Product findProductBySKU(String sku)
  {
    for (int i = 0; i < (products).length; i++) {
      Product product = products[i];
      if (Platform.stringsEqual(sku, product.sku)) {
        return product;
      }
    }
    return null;
  }

  public static Product[] getProducts()
  {
    return products;
  }

  @Deprecated
  public int getId()
  {
    return id;
  }

  public String getName()
  {
    return name;
  }

  public String getPrice()
  {
    return price;
  }

  public String getSKU()
  {
    return sku;
  }

  public String getTitle()
  {
    return title;
  }

  public boolean isConsumable()
  {
    return type == TYPE_CONSUMABLE;
  }

  public boolean isDurable()
  {
    return type == TYPE_DURABLE;
  }

  /**
   * Only types 0 and 1 count; TYPE_NOTFORSALE or any other byte value makes this false.
   */
  public boolean isPurchasable()
  {
    return type == TYPE_DURABLE || type == TYPE_CONSUMABLE;
  }

  public void readDatum(BitStreamReader in)
  {
    type = (byte)in.readByte();
    tier = (byte)in.readByte();
    name = in.readAscii();
    title = in.readAscii();
    // The SKU defaults to the name and is replaced only when the higher of the two flag bits is
    // set.
    sku = name;
    // The two bits read are shifted left once, so read bit 0 lands in flags bit 1. Reading 2 gives
    // flags 4: personalized is false, and a separate SKU follows.
    int flags = in.readBits(2) << 1;
    personalized = (flags >> 1 & 0x1) != 0;
    if ((flags >> 2 & 0x1) != 0) {
      sku = in.readAscii();
    }
  }
}
