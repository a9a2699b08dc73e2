package sellelio.downloader;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One shared instance holds the billing client, the known purchases and the sku details; every
 * lookup uses the "subs" type and the "remove_ads_1" sku.
 */
public class AdsPurchaseManager implements com.android.billingclient.api.d, com.android.billingclient.api.h {
  private static AdsPurchaseManager instance;
  private com.android.billingclient.api.b billingClient;
  private final List<com.android.billingclient.api.g> purchases = new ArrayList<>();
  private final HashMap<String, com.android.billingclient.api.i> skuDetailsMap = new HashMap<>();
  private boolean connecting;

  boolean ready;

  private AdsPurchaseManager() { }

  /**
   * Synchronized so that concurrent first calls create only one instance.
   */
  public static synchronized AdsPurchaseManager getInstance() {
    if (instance == null) {
      instance = new AdsPurchaseManager();
    }
    return instance;
  }

  @Override
  public void a() {
    // Clearing connecting lets startConnection build a new client.
    connecting = false;
  }

  @Override
  public void a(int responseCode) {
    connecting = false;
    // ready turns true here whatever responseCode is.
    this.ready = true;
    List<String> skuList = new ArrayList<>();
    skuList.add("remove_ads_1");
    com.android.billingclient.api.j.a params = com.android.billingclient.api.j.c();
    params.a(skuList).a("subs");
    billingClient.a(params.a(), new com.android.billingclient.api.k(){
      @Override
      public void a(int responseCode, List<com.android.billingclient.api.i> skuDetailsList) {
        if (responseCode == 0 && skuDetailsList != null) {
          for (com.android.billingclient.api.i sku : skuDetailsList){
            skuDetailsMap.put(sku.a(), sku);
          }
        }
      }
    });
    billingClient.a("subs");
  }

  @Override
  public void a(final int responseCode, final List<com.android.billingclient.api.g> purchasesList) {
    if (responseCode == 0 && purchasesList != null) {
      for (com.android.billingclient.api.g purchase : purchasesList) {
        // The contains check keeps a purchase from being listed twice when both this callback and
        // hasPurchased add it.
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
    com.android.billingclient.api.e params = com.android.billingclient.api.e.h().a(sku).b("subs").a();
    billingClient.a(activity, params);
  }

  public boolean shouldShowAds(Context context){
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_ads", true) || !isAdsRemoved();
  }

  public boolean hasPurchased(String sku){
    try{
      // Cached purchases are checked first; only a miss queries the client again, and new results
      // are cached.
      for (com.android.billingclient.api.g purchase : purchases) {
        if (purchase.a().equals(sku)) {
          return true;
        }
      }

      com.android.billingclient.api.g.a purchasesResult = billingClient.a("subs");
      if (purchasesResult.a() == 0) {
        if (purchasesResult.b() == null) {
          return false;
        }
        for (com.android.billingclient.api.g purchase : purchasesResult.b()) {
          if (!purchases.contains(purchase)){
            purchases.add(purchase);
          }
          if (purchase.a().equals(sku)) {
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
      return skuDetailsMap.get(sku).b();
    }catch (NullPointerException e){
      return null;
    }
  }

  public void startConnection(Context context){
    // The flag keeps a second client from being built while one connection is pending; ready stays
    // false until a(int) runs.
    if (!connecting){
        connecting = true;
        ready = false;
        billingClient = com.android.billingclient.api.b.a(context).a(this).a();
        billingClient.a(this);
    }
  }

  public boolean isAdsRemoved(){
    return hasPurchased("remove_ads_1");
  }

  public String getAdsRemovedPrice(){
    return getPrice("remove_ads_1");
  }
}
