// Stands in for android.support.v4.app.Fragment (Android support library v4): the platform's
// android.app.Fragment does all the work.
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
