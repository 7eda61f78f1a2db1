/*
 * Carries one purchase update as a result code and a data string.
 */
package mojo.iap;

import mojo.Base;

public final class PurchaseTransaction
extends Base
{

  public String data;

  public int resultCode;

  public PurchaseTransaction() {}
}
