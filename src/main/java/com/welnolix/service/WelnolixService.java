/*
 * Declares the REST endpoints for Retrofit to implement. Each method maps to one URL whose {name}
 * segments are filled from the matching @Path arguments, and @Body objects are serialised as the
 * request body. Every endpoint has a callback form, which returns at once and later delivers the
 * WelnolixResponse or a failure to the Callback. Four of them also have a synchronous form that
 * returns the response directly. All endpoints except registerDevice and postLanguages are scoped
 * by both a device id and an extension id.
 */
package com.welnolix.service;

import com.welnolix.object.WelnolixLanguage;
import com.welnolix.object.WelnolixLogin;
import com.welnolix.object.WelnolixPushRegistration;
import com.welnolix.object.WelnolixRegistration;
import com.welnolix.object.WelnolixResponse;
import com.welnolix.object.WelnolixSubscription;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;

/**
 * All API Methods belong in here
 */
public interface WelnolixService
{
	// List events
	@GET("/extensions/get_events/{device_id}/{extension_id}.json")
	void getEvents(@Path("device_id") String device_id, @Path("extension_id") String extension_id, Callback<WelnolixResponse> callback);

	/**
	 * Synchronous twin of the call above. It blocks the calling thread until the response arrives,
	 * so it must not run on the main thread. In Retrofit 1 a failure surfaces as a thrown
	 * RetrofitError rather than through a callback.
	 */
	@GET("/extensions/get_events/{device_id}/{extension_id}.json")
	WelnolixResponse getEvents(@Path("device_id") String device_id, @Path("extension_id") String extension_id);

	// List extensions
	@GET("/extensions/get_list/{device_id}/{extension_id}.json")
	void getExtensions(@Path("device_id") String device_id, @Path("extension_id") String extension_id, Callback<WelnolixResponse> callback);

	/**
	 * Blocking variant of getExtensions, with the same threading and error rules as the
	 * synchronous getEvents.
	 */
	@GET("/extensions/get_list/{device_id}/{extension_id}.json")
	WelnolixResponse getExtensions(@Path("device_id") String device_id, @Path("extension_id") String extension_id);

	// Login extension
	@POST("/devices/login/{device_id}/{extension_id}.json")
	void login(@Body WelnolixLogin obj, @Path("device_id") String device_id, @Path("extension_id") String extension_id, Callback<WelnolixResponse> callback);

	// Devices - registration
	@POST("/devices/add.json")
	void registerDevice(@Body WelnolixRegistration obj, Callback<WelnolixResponse> callback);

	// Devices - Set push registration id
	@POST("/devices/set_push_regid/{device_id}/{extension_id}.json")
	void setPushRegId(@Body WelnolixPushRegistration obj, @Path("device_id") String device_id, @Path("extension_id") String extension_id, Callback<WelnolixResponse> callback);

	// Devices - change language
	@POST("/devices/set_language/{device_id}")
	void postLanguages(@Body WelnolixLanguage obj, @Path("device_id") String device_id, Callback<WelnolixResponse> callback);

	// Subscriptions - remove all
	@GET("/subscriptions/remove_all/{device_id}/{extension_id}.json")
	void removeAllSubscriptions(@Path("device_id") String device_id, @Path("extension_id") String extension_id, Callback<WelnolixResponse> callback);

	// Subscriptions - add
	@POST("/subscriptions/add/{device_id}/{extension_id}.json")
	void addSubscriptions(@Body WelnolixSubscription obj, @Path("device_id") String device_id, @Path("extension_id") String extension_id, Callback<WelnolixResponse> callback);

	// Subscription - remove 1 subscription
	@GET("/subscriptions/remove/{subscription_id}/{device_id}/{extension_id}.json")
	void removeSubscription(@Path("subscription_id") String subscription_id, @Path("device_id") String device_id, @Path("extension_id") String extension_id, Callback<WelnolixResponse> callback);

	// Subscription - get all subscriptions
	@GET("/devices/get_subscriptions/{device_id}/{extension_id}.json")
	WelnolixResponse getSubscriptions(@Path("device_id") String device_id, @Path("extension_id") String extension_id);

	/**
	 * Callback form of getSubscriptions; the blocking form is declared just above.
	 */
	@GET("/devices/get_subscriptions/{device_id}/{extension_id}.json")
	void getSubscriptions(@Path("device_id") String device_id, @Path("extension_id") String extension_id, Callback<WelnolixResponse> callback);

	// Downloads - History
	@GET("/wallpapers/history/{limit}/{last_date}/{device_id}/{extension_id}.json")
	void getHistory(@Path("limit") int limit , @Path("last_date") String last_date, @Path("device_id") String device_id, @Path("extension_id") String extension_id, Callback<WelnolixResponse> callback);

	/**
	 * Blocking variant of getHistory. limit is written into the path as its decimal text, so 20
	 * becomes the "20" segment, and last_date is placed as given.
	 */
	@GET("/wallpapers/history/{limit}/{last_date}/{device_id}/{extension_id}.json")
	WelnolixResponse getHistory(@Path("limit") int limit , @Path("last_date") String last_date, @Path("device_id") String device_id, @Path("extension_id") String extension_id);
}
