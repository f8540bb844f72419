/*
 * The host's part of a run under Robolectric: the backend's address as the app's endpoint, and
 * the calendar, contacts and billing stand-ins registered for the app. Used by the start and the
 * tests only.
 */
package com.welnolix.host;

import android.app.Application;
import android.content.ComponentName;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.io.IOException;

public class Host {

    /** Starts the backend and points the app's endpoint at it; before the App is created. */
    public static Backend endpoint() throws IOException {
        Backend backend = Backend.get();
        System.setProperty("welnolix.endpoint", backend.url());
        return backend;
    }

    /** Registers the phone's providers and the Play Store's billing service for this run. */
    public static BillingStandIn install(Application app) {
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar");
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, "com.android.contacts");
        BillingStandIn billing = new BillingStandIn();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
        return billing;
    }
}
