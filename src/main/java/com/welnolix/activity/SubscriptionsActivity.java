/*
 * Lists extensions from the local database and lets a subscriber add or remove each one, while
 * anyone without the subscription is sent into the Play billing purchase flow. The activity binds
 * to the billing service when created and listens on the app's Otto bus only while resumed.
 * Refresh events reload the list cursor or fill the buy button. A row tap marks that row busy and
 * calls the server; on success the app's subscription cache is refreshed, and an ExtensionsUpdated
 * event clears the busy markers and reloads the list.
 */
package com.welnolix.activity;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.welnolix.App;
import com.welnolix.C;
import com.welnolix.Database;
import com.welnolix.Debug;
import com.welnolix.R;
import com.welnolix.object.ExtensionsUpdated;
import com.welnolix.object.WelnolixResponse;
import com.welnolix.object.WelnolixSubscription;
import com.welnolix.object.InAppDetailsData;
import com.welnolix.object.ProductDetailsRefreshed;
import com.welnolix.object.PurchaseDataRefreshed;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SubscriptionsActivity extends BetterWallpaperActivity implements ServiceConnection, AdapterView.OnItemClickListener {
    /**
     * Matches the purchase flow's result in onActivityResult.
     */
    private static final int REQUEST_CODE_BUY = 2020;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; startPurchase calls it
     * directly.
     */
    private IInAppBillingService billingService;
    /**
     * True only when bindService accepted the binding, so onDestroy unbinds only then; unbinding a
     * connection that was never bound throws.
     */
    private boolean bound = false;
    private Database db;
    private ListView subscriptions;
    private ExtensionAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.subscriptions_activity);

        db = Database.getInstance(this);

        subscriptions = (ListView) findViewById(R.id.subscriptions);

        // Bind to the in-app service
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        bound = bindService(serviceIntent, this, BIND_AUTO_CREATE);

        // Here we prepare our list view
        adapter = new ExtensionAdapter(this, db.getExtensions(), 0);
        subscriptions.setAdapter(adapter);
        subscriptions.setOnItemClickListener(this);
    }

    @Override
    public int getMenuButtonId() {
        return R.id.menu_subcriptions;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        billingService = IInAppBillingService.Stub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        billingService = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hook into the otto event bus
        app.getOttoBus().register(this);
        // Refresh the details
        app.refreshSubscriptionsDetails();
    }

    @Override
    protected void onPause() {
        app.getOttoBus().unregister(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (bound) {
            unbindService(this);
        }
        // Closes the adapter's last cursor.
        adapter.changeCursor(null);
        super.onDestroy();
    }

    /**
     * Starts purchasing process.
     *
     * @param productId item id to buy
     */
    private void startPurchase(String productId) {
        Debug.print("Starting purchase for: " + productId);

        try {
            // A random payload for each purchase; nothing in this class keeps it for later checks.
            String uuid = UUID.randomUUID().toString();
            // Requests a subscription ("subs") buy intent through billing API version 3. Any
            // response code other than 0 ends the purchase here with no message to the user.
            Bundle data = billingService.getBuyIntent(3, getPackageName(), productId, "subs", uuid);
            int response = data.getInt("RESPONSE_CODE");
            if (response == 0) {
                PendingIntent pendingIntent = data.getParcelable("BUY_INTENT");
                // The result comes back to onActivityResult under REQUEST_CODE_BUY; the empty
                // Intent and zero flags add nothing to the launch.
                startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE_BUY, new Intent(), 0, 0, 0);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handling resume from purchase process
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_BUY) {
            // The response code and signature are only logged and are not checked here.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == RESULT_OK) {
                Debug.print("data: " + purchaseData);
                Debug.print("intent data: " + data.getExtras().toString());
                Debug.print("signature: " + dataSignature);

                // Refresh the data
                app.refreshPurchaseData();
            } else {
                Debug.print("resultCode: " + resultCode + ", " + responseCode);
                Debug.print("intent data: " + data.getExtras().toString());
            }
        }
    }

    /**
     * Helper function used to initialise the product buy button
     *
     * @param button button to set up
     * @param details product shown on the button
     */
    private void populateBuyButton(Button button, InAppDetailsData details) {
        // The product id is stored as a tag and read back in the click, so one listener serves any
        // product.
        button.setText(details.getTitle() + " " + details.getPrice());
        button.setTag(R.id.tag_product_id, details.getProductId());
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String productId = (String) v.getTag(R.id.tag_product_id);
                startPurchase(productId);
            }
        });
    }

    @Subscribe
    public void onPurchaseDataRefreshed(PurchaseDataRefreshed e) {
        refreshList();
    }

    @Subscribe
    public void onProductDetailsRefreshed(ProductDetailsRefreshed e) {
        // Null until the product details have loaded; the button is left unchanged until then.
        InAppDetailsData details = app.getInAppSubscription();
        if (details != null) {
            populateBuyButton((Button) findViewById(R.id.buy), details);
        }
    }

    @Subscribe
    public void onExtensionUpdated(ExtensionsUpdated e) {
        // Clears every busy marker at once, including rows whose requests are still running.
        adapter.busyIds.clear();
        refreshList();
    }

    private void refreshList() {
        adapter.changeCursor(db.getExtensions());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {
        // The toggle runs only when the purchase data holds the C.SUBSCRIPTION_ID product. Missing
        // purchase data or a different product both start the purchase flow.
        if (app.getInAppPurchaseData() != null) {
            if (C.SUBSCRIPTION_ID.equals(app.getInAppPurchaseData().getProductId())) {
                // We can start the add/remove
                Cursor c = (Cursor) adapter.getItem(position);
                if (c != null) {
                    // The row is marked busy before the request so notifyDataSetChanged below
                    // shows its spinner.
                    adapter.busyIds.add(id);
                    // is_added 0 adds the extension. Any other value removes it, and the local
                    // wallpapers are deleted at once, before the server confirms.
                    if (c.getInt(c.getColumnIndex("is_added")) == 0) {
                        // launch call to fancalserver
                        app.getWelnolixService().addSubscriptions(new WelnolixSubscription(String.valueOf(id)), App.getUuid(), C.API.getExtensionIdentifier(), new ExtensionCallback(id));
                    } else {
                        db.removeWallpapersForExtension(String.valueOf(id));
                        app.getWelnolixService().removeSubscription(String.valueOf(id), App.getUuid(), C.API.getExtensionIdentifier(), new ExtensionCallback(id));
                    }
                    adapter.notifyDataSetChanged();
                }
            } else {
                startPurchase(C.SUBSCRIPTION_ID);
            }
        } else {
            startPurchase(C.SUBSCRIPTION_ID);
        }
    }

    /**
     * success keeps the busy marker, which the later ExtensionsUpdated event clears. failure
     * removes only this id; the long is boxed to Long, so remove(Object) runs, not remove(int
     * index).
     */
    class ExtensionCallback implements Callback<WelnolixResponse> {
        private long id;

        public ExtensionCallback(long id) {
            this.id = id;
        }

        public void success(WelnolixResponse welnolixResponse, Response response) {
            // Force a refresh of the cache
            app.getSubscriptions(true);
        }

        public void failure(RetrofitError retrofitError) {
            adapter.busyIds.remove(id);
            adapter.notifyDataSetChanged();
        }
    }

    class ExtensionAdapter extends CursorAdapter {
        /**
         * Row ids with a request in flight; a row tapped twice is listed twice, and remove drops
         * one entry at a time.
         */
        List<Long> busyIds = new ArrayList<Long>();

        public ExtensionAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The holder is stored under a tag id so bindView does not have to look up child views
            // again.
            View v = LayoutInflater.from(context).inflate(R.layout.subscription_button, parent, false);
            ViewHolder vh = new ViewHolder();
            vh.title = (TextView) v.findViewById(R.id.title);
            vh.busy = (ProgressBar) v.findViewById(R.id.busy);
            vh.icon = (ImageView) v.findViewById(R.id.icon);
            v.setTag(R.id.tag_view_holder, vh);
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder vh = (ViewHolder) view.getTag(R.id.tag_view_holder);

            // CursorAdapter needs an _id column, and its value is the id that onItemClick passes
            // in, so the busyIds keys match it.
            long id = cursor.getLong(0);
            vh.title.setText(cursor.getString(cursor.getColumnIndex("title")));
            // A busy row shows the spinner in place of its icon.
            vh.icon.setVisibility(busyIds.contains(id) ? View.INVISIBLE : View.VISIBLE);
            vh.busy.setVisibility(busyIds.contains(id) ? View.VISIBLE : View.INVISIBLE);
            int isAdded = cursor.getInt(cursor.getColumnIndex("is_added"));
            // is_added 1 shows the tick and any other value shows the plus sign, matching the add
            // or remove choice in onItemClick.
            vh.icon.setImageResource(isAdded == 1 ? R.drawable.tickbox_on : R.drawable.ic_plus);
        }

        class ViewHolder {
            TextView title;
            ProgressBar busy;
            ImageView icon;
        }
    }
}
