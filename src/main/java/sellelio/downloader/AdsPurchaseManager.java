/*
 * Keeps one shared connection to the Play billing service and tracks a single ad-removal
 * subscription. startConnection must run first: it builds the BillingClient, and the setup
 * callback then marks the manager ready, asynchronously loads SKU details into skuDetailsMap and
 * queries subscriptions. Purchases reported through onPurchasesUpdated or found by hasPurchased
 * build up in the purchases list, which later calls search before asking the client again. The
 * connecting flag stops overlapping connection attempts and is cleared by both the setup and
 * disconnect callbacks.
 */
package sellelio.downloader;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdsPurchaseManager implements com.android.billingclient.api.BillingClientStateListener, com.android.billingclient.api.PurchasesUpdatedListener {
  /**
   * Lazily created by getInstance, so every screen shares the same client, purchase cache and
   * price map.
   */
  private static AdsPurchaseManager instance;
  private com.android.billingclient.api.BillingClient billingClient;
  private final List<com.android.billingclient.api.Purchase> purchases = new ArrayList<>();
  private final HashMap<String, com.android.billingclient.api.SkuDetails> skuDetailsMap = new HashMap<>();
  private boolean connecting;

  /**
   * Package-visible and read by the settings screen to decide whether the store can be used; it is
   * cleared by each new startConnection and set again once setup finishes.
   */
  boolean ready;

  private AdsPurchaseManager() { }

  public static synchronized AdsPurchaseManager getInstance() {
    if (instance == null) {
      instance = new AdsPurchaseManager();
    }
    return instance;
  }

  @Override
  public void onBillingServiceDisconnected() {
    connecting = false;
  }

  @Override
  public void onBillingSetupFinished(int responseCode) {
    connecting = false;
    // ready turns true before the SKU query below answers, so getPrice can still return null for a
    // short time after this.
    this.ready = true;
    List<String> skuList = new ArrayList<>();
    skuList.add("remove_ads_1");
    com.android.billingclient.api.SkuDetailsParams.Builder params = com.android.billingclient.api.SkuDetailsParams.newBuilder();
    params.setSkusList(skuList).setType("subs");
    billingClient.querySkuDetailsAsync(params.build(), new com.android.billingclient.api.SkuDetailsResponseListener(){
      @Override
      public void onSkuDetailsResponse(int responseCode, List<com.android.billingclient.api.SkuDetails> skuDetailsList) {
        // 0 is the billing library's OK code; on any other code the map keeps whatever it held
        // before.
        if (responseCode == 0 && skuDetailsList != null) {
          for (com.android.billingclient.api.SkuDetails sku : skuDetailsList){
            skuDetailsMap.put(sku.getSku(), sku);
          }
        }
      }
    });
    billingClient.queryPurchases("subs");
  }

  @Override
  public void onPurchasesUpdated(final int responseCode, final List<com.android.billingclient.api.Purchase> purchasesList) {
    if (responseCode == 0 && purchasesList != null) {
      for (com.android.billingclient.api.Purchase purchase : purchasesList) {
        // Skipping purchases already in the list keeps repeated updates from adding duplicates.
        if (!purchases.contains(purchase)){
          purchases.add(purchase);
        }
      }
    }
  }

  public void purchaseAdsRemoval(Activity activity){
      launchPurchase(activity, "remove_ads_1");
  }

  public void launchPurchase(Activity activity, String sku){
    // Uses billingClient, so startConnection must have run first; the result comes back through
    // onPurchasesUpdated.
    com.android.billingclient.api.BillingFlowParams params = com.android.billingclient.api.BillingFlowParams.newBuilder().setSku(sku).setType("subs").build();
    billingClient.launchBillingFlow(activity, params);
  }

  /**
   * Returns true whenever the show_ads preference is true (its default), and otherwise only while
   * no ad-removal subscription is found.
   */
  public boolean shouldShowAds(Context context){
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_ads", true) || !isAdsRemoved();
  }

  public boolean hasPurchased(String sku){
    // Checks the cached purchases first and only then queries the client, adding each new result
    // to the cache. If billingClient is still null because startConnection never ran, the
    // NullPointerException is caught and false is returned.
    try{
      for (com.android.billingclient.api.Purchase purchase : purchases) {
        if (purchase.getSku().equals(sku)) {
          return true;
        }
      }

      com.android.billingclient.api.Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases("subs");
      if (purchasesResult.getResponseCode() == 0) {
        if (purchasesResult.getPurchasesList() == null) {
          return false;
        }
        for (com.android.billingclient.api.Purchase purchase : purchasesResult.getPurchasesList()) {
          if (!purchases.contains(purchase)){
            purchases.add(purchase);
          }
          if (purchase.getSku().equals(sku)) {
            return true;
          }
        }
      }

      return false;
    }catch (NullPointerException e){
      return false;
    }
  }

  public String getPrice(String sku){
    try{
      // A SKU whose details have not arrived yet gives a null map entry; the resulting
      // NullPointerException is caught, so null is returned.
      return skuDetailsMap.get(sku).getPrice();
    }catch (NullPointerException e){
      return null;
    }
  }

  public void startConnection(Context context){
    // While a connection attempt is pending, further calls do nothing. A later call after setup or
    // disconnect replaces the client with a new one.
    if (!connecting){
        connecting = true;
        ready = false;
        billingClient = com.android.billingclient.api.BillingClient.newBuilder(context).setListener(this).build();
        billingClient.startConnection(this);
    }
  }

  public boolean isAdsRemoved(){
    return hasPurchased("remove_ads_1");
  }

  public String getAdsRemovedPrice(){
    return getPrice("remove_ads_1");
  }
}
