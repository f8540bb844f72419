/*
 * Feeds a home-screen collection widget with one row per event from CalendarHandler. The factory
 * loads the events in onCreate and again in every onDataSetChanged, each time asking for the
 * events at the current moment. getViewAt turns the entry at a position into a row with title,
 * location, icon, time span and a repeat marker. Events without a known icon get a grey copy of
 * the default icon, built once in onCreate.
 */
package com.welnolix.service;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.welnolix.Debug;
import com.welnolix.R;
import com.welnolix.handler.CalendarHandler;
import com.welnolix.object.Instance;
import com.welnolix.util.Utils;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

//WidgetListService extends RemoteViewsService, thus creating RemoteViewsFactory
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class WidgetListService extends RemoteViewsService
{
	@Override
	public RemoteViewsFactory onGetViewFactory( Intent intent )
	{
		return (new CalendarRemoteViewsFactory( this.getApplicationContext(), intent ));
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	class CalendarRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory
	{
		// Store the context and list of items
		int 			appWidgetId;
		Context 		context;
		List<Instance> 		instances;
		CalendarHandler 	calendarHandler;
		Bitmap 			defaultIcon;

		public CalendarRemoteViewsFactory(Context context, Intent intent)
		{
			this.context 		= context;
			// The default of 0 equals AppWidgetManager.INVALID_APPWIDGET_ID; the id only appears
			// in the debug message.
			appWidgetId 		= intent.getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, 0 );
		}

		@Override
		public void onCreate(){

			// CalendarHandler
			calendarHandler       	= CalendarHandler.getInstance();
			instances	    = calendarHandler.getEvents(DateTime.now());

			// Default icon, tinted grey
			int resource_id		= Utils.resourceForIcon( context.getResources().getInteger(R.integer.default_icon_not_set) );
			Bitmap bmp		= BitmapFactory.decodeResource(context.getResources(), resource_id);

			// Drawing through a SRC_ATOP colour filter onto a fresh ARGB bitmap turns each pixel
			// into the grey 0xFF707070 at the icon's own alpha, so the shape survives.
			defaultIcon		= Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas		= new Canvas(defaultIcon);

			Paint paint		= new Paint();
			paint.setColorFilter(new PorterDuffColorFilter(0xFF707070, PorterDuff.Mode.SRC_ATOP));
			canvas.drawBitmap(bmp, 0f, 0f, paint);
		}

		@Override
		public void onDestroy(){
		}

		@Override
		public void onDataSetChanged()
		{
			Debug.print("AppWidget Dataset changed, update list of events: " + appWidgetId );
			instances	= calendarHandler.getEvents(DateTime.now());
		}

		@Override
		public int getCount(){
			// A null event list yields an empty widget rather than a failure in getViewAt.
			return (instances == null ? 0 : instances.size());
		}

		@Override
		public RemoteViews getViewAt( int position )
		{
			Instance instance	= instances.get( position );
			RemoteViews row_view	= new RemoteViews( context.getPackageName(), R.layout.row_app_widget );

			row_view.setTextViewText( R.id.title, instance.title );
			row_view.setTextViewText( R.id.location, instance.location );

			int resource_id = Utils.resourceForIcon(instance.icon);
			if( resource_id > 0){
				row_view.setImageViewResource(R.id.icon, resource_id);
			}else{
				row_view.setImageViewBitmap(R.id.icon, defaultIcon);
			}

			// Order matters: the all-day text set next overrides this one, since the last
			// setTextViewText on a view wins.
			row_view.setTextViewText( R.id.date_start_till_end, getDisplayTime(instance) );

			if( instance.allDay ){
				row_view.setTextViewText( R.id.date_start_till_end, getString(R.string.all_day) );
			}

			// INVISIBLE rather than GONE keeps the marker's space, so rows line up whether or not
			// they repeat.
			row_view.setViewVisibility( R.id.repeats, instance.isRecurring() ? View.VISIBLE : View.INVISIBLE);

			//position
			Intent intent		        = new Intent();
			intent.putExtra( "position", position );
			// The row carries only its position; Android merges this into the click template set
			// on the collection, so the click handler can read the tapped position.
			row_view.setOnClickFillInIntent( R.id.row, intent );

			return( row_view );
		}

		@Override
		public RemoteViews getLoadingView(){
			// Null lets the widget host show its default loading view.
			return(null);
		}

		@Override
		public int getViewTypeCount(){
			return(1);
		} // always return 1

		@Override
		public long getItemId(int position){
			return(position);
		}

		@Override
		public boolean hasStableIds(){
			// Ids are just positions, so after a reload the same id can name a different event.
			return(false);
		} // IDs can change

		protected String getDisplayTime(Instance instance)
		{
			DateTime start_time      	= new DateTime( instance.dtStart );
			DateTime finish	  	= new DateTime( instance.dtEnd );

			String display_time_start	= start_time.toString("HH:mm");
			String display_time_finish	= finish.toString("HH:mm");

			// All day, measured from today's midnight: the widget shows today's events
			DateTime start_of_day	= new LocalDate().toDateTimeAtStartOfDay();
			// Example: an event from 22:00 yesterday to 10:00 today shows "... - 10:00".
			if(start_time.isBefore(start_of_day) ){
				display_time_start = "...";
			}

			DateTime next_start_of_day = start_of_day.plusDays(1);
			// An end exactly at the next midnight is not after it and still shows "00:00". An
			// event running past both edges, such as yesterday 22:00 to tomorrow 02:00, gives the
			// all-day text.
			if(finish.isAfter(next_start_of_day)){
				display_time_finish = "...";
				if( display_time_start.equals("...") ){
					return( getString(R.string.all_day) );
				}
			}

			return( display_time_start + " - " + display_time_finish );
		}
	}
}
