/*
 * Animates a ProgressBar up to, or down to, a target value one unit at a time. Each call starts an
 * AsyncTask whose background loop publishes a value and then sleeps sleepTime ms. Published values
 * are applied to the bar on the UI thread, and onPostExecute sets the exact target at the end.
 */
package nl.privavan.view;

import android.os.AsyncTask;
import android.widget.ProgressBar;

public class ProgressBarAnimator {

    public static void animateProgressBarUp(ProgressBar barView, int percentage) {
        // The default step delay is 10 ms, so animating up to 50 takes about 500 ms.
        animateProgressBarUp(barView, percentage, 10);
    }

    public static void animateProgressBarUp(final ProgressBar barView, final int percentage, final int sleepTime) {
        if (barView != null) {
            // Animate
            new AsyncTask<Void, Integer, Void>() {
                @Override
                protected Void doInBackground(Void... arg0) {
                    // Publishes 0 through percentage - 1, always starting from 0 whatever the bar
                    // showed before; a percentage of 0 or less publishes nothing.
                    for (int i=0;i<percentage;i++) {
                        // Increase one step every sleepTime milliseconds
                        publishProgress(i);
                        try {
                            Thread.sleep(sleepTime);
                        } catch (InterruptedException e) {
                            // An interrupted sleep only prints the trace, and the loop goes on
                            // with the next step.
                            e.printStackTrace();
                        }
                    }
                    return null;
                }
    
                @Override
                protected void onProgressUpdate(Integer... values) {
                    barView.setProgress(values[0]);
                }
    
                @Override
                protected void onPostExecute(Void result) {
                    // Sets the final value, since the loop stops one short of percentage.
                    barView.setProgress(percentage);
                }
    
            }.execute();
        } else {
            // Thrown synchronously on the calling thread, before any task starts.
            throw new IllegalStateException("barView mag niet null zijn.");
        }
    }

    public static void animateProgressBarDown(ProgressBar barView, int percentage) {
        animateProgressBarDown(barView, percentage, 10);
    }

    public static void animateProgressBarDown(final ProgressBar barView, final int percentage, final int sleepTime) {
        if (barView != null) {
            // Animate
            new AsyncTask<Void, Integer, Void>() {
                @Override
                protected Void doInBackground(Void... arg0) {
                    // Example with max 100 and percentage 40: 60 steps publish 100 down to 41,
                    // then onPostExecute sets 40; a percentage at or above max skips the loop.
                    int countDown = barView.getMax() - percentage;
                    for (int i=0;i<countDown;i++) {
                        // Decrease one step every sleepTime milliseconds
                        publishProgress(barView.getMax() - i);
                        try {
                            Thread.sleep(sleepTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    return null;
                }
    
                @Override
                protected void onProgressUpdate(Integer... values) {
                    barView.setProgress(values[0]);
                }
    
                @Override
                protected void onPostExecute(Void result) {
                    // Applies the target even when the loop ran zero times.
                    barView.setProgress(percentage);
                }
    
            }.execute();
        } else {
            throw new IllegalStateException("barView mag niet null zijn.");
        }
    }
    
}
