/*
 * Bridges a billing implementation to game-side listeners through one shared instance. Each
 * subclass constructor registers itself as that instance. The static callbacks then post an event
 * to it via GameHost.postEvent, but only while it has a listener; with none, the event is dropped.
 * Transaction events carry a PurchaseTransaction with a result code and a data string, while open
 * and restore events carry no data.
 */
package mojo.iap;

import mojo.EventListener;
import mojo.EventTarget;
import mojo.GameHost;
import mojo.Platform;

import net.hexage.reaper.MainActivity;

public abstract class PurchaseService
extends EventTarget
{

  private static PurchaseService instance;

  public static final int EVENT_OPEN_FAILED = 1;

  public static final int EVENT_OPEN_COMPLETED = 2;

  public static final int EVENT_RESTORE_FAILED = 3;

  public static final int EVENT_RESTORE_COMPLETED = 4;

  public static final int EVENT_UPDATE_TRANSACTION = 5;

  protected boolean billingSupported;

  private static void dispatchDeferredEvent(EventTarget target, int eventType, Object data)
  {
    GameHost.postEvent(target, eventType, data);
  }

  public static void openComplete()
  {
    // billingSupported is set before the listener check, so isOpen turns true even when no one
    // hears the event; openFailed leaves it unchanged.
    instance.billingSupported = true;
    if (instance.hasAnyListener()) {
      dispatchDeferredEvent(instance, EVENT_OPEN_COMPLETED, null);
    }
  }

  public static void openFailed()
  {
    if (instance.hasAnyListener()) {
      dispatchDeferredEvent(instance, EVENT_OPEN_FAILED, null);
    }
  }

  public static void purchaseCompleted(String data)
  {
    if (instance.hasAnyListener()) {
      PurchaseTransaction transaction = new PurchaseTransaction();
      (transaction.resultCode) = 0;
      (transaction.data) = data;
      MainActivity activity = Platform.activity;
      System.currentTimeMillis();
      dispatchDeferredEvent(instance, EVENT_UPDATE_TRANSACTION, transaction);
    }
  }

  public static void purchaseFailed(String data)
  {
    // Failures without an explicit code use 3, while purchaseCompleted uses 0, so listeners can
    // tell the two apart by resultCode.
    purchaseFailed(data, 3);
  }

  public static void purchaseFailed(String data, int resultCode)
  {
    if (instance.hasAnyListener()) {
      PurchaseTransaction transaction = new PurchaseTransaction();
      (transaction.resultCode) = resultCode;
      (transaction.data) = data;
      dispatchDeferredEvent(instance, EVENT_UPDATE_TRANSACTION, transaction);
    }
  }

  public static void restoreComplete()
  {
    if (instance.hasAnyListener()) {
      dispatchDeferredEvent(instance, EVENT_RESTORE_COMPLETED, null);
    }
  }

  public static void restoreFailed()
  {
    if (instance.hasAnyListener()) {
      dispatchDeferredEvent(instance, EVENT_RESTORE_FAILED, null);
    }
  }

  public static void updateTransaction(PurchaseTransaction transaction)
  {
    if (instance.hasAnyListener()) {
      dispatchDeferredEvent(instance, EVENT_UPDATE_TRANSACTION, transaction);
    }
  }

  public static void updateTransactions(PurchaseTransaction[] transactionArray)
  {
    if (instance.hasAnyListener()) {
      // One UPDATE_TRANSACTION event is posted per element, in array order; an empty array posts
      // nothing.
      for (int i = 0; i < transactionArray.length; i++) {
        PurchaseTransaction transaction = transactionArray[i];
        dispatchDeferredEvent(instance, EVENT_UPDATE_TRANSACTION, transaction);
      }
    }
  }

  public PurchaseService()
  {
    // The most recently constructed subclass replaces any earlier one; the static methods above
    // throw NullPointerException if they are called before any construction.
    instance = this;
  }

  public boolean canMakePayments()
  {
    return true;
  }

  /**
   * Adds the listener once: a listener already there is not added twice.
   */
  public void ensureListener(EventListener listener)
  {
    removeListener(listener);
    addListener(listener);
  }

  public final boolean isOpen()
  {
    return billingSupported;
  }

  public abstract void open();

  public abstract void requestPurchase(String sku);

  public abstract void requestRestore(boolean data);
}
