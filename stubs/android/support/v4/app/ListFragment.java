// Stands in for android.support.v4.app.ListFragment (Android support library v4): the platform's
// android.app.ListFragment does all the work.
package android.support.v4.app;

public class ListFragment extends android.app.ListFragment {
}
