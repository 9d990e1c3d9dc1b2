// Stand-in for the support library class, built on the platform class android.app.ActionBar,
// because the served AARs lack the obfuscated members these sources call.
package android.support.v7.app;

/** Wraps the platform action bar under the one-letter method names the callers use. */
public class ActionBar {

    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** Shows the bar. */
    public void a() {
        bar.show();
    }

    /** Shows no custom view in the bar. */
    public void b() {
        bar.setDisplayShowCustomEnabled(false);
    }

    /** Shows the up arrow; selecting it delivers android.R.id.home. */
    public void a(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** Shows the title. */
    public void b(boolean showTitle) {
        bar.setDisplayShowTitleEnabled(showTitle);
    }

    /** Shows the app icon or logo. */
    public void c(boolean showHome) {
        bar.setDisplayShowHomeEnabled(showHome);
    }

    public void a(CharSequence title) {
        bar.setTitle(title);
    }
}
