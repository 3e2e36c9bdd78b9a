/*
 * Stand-in for the obfuscated support library's ActionBar: wraps the framework action bar.
 * a() shows it, b() shows its title, c(b) shows the home icon, a(b) shows Up on the home button,
 * b(b) lets the home button be pressed, a(resId) sets the title from a string resource.
 */
package android.support.v7.app;

public class ActionBar {

    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void a() {
        bar.show();
    }

    public void b() {
        bar.setDisplayShowTitleEnabled(true);
    }

    public void c(boolean showHome) {
        bar.setDisplayShowHomeEnabled(showHome);
    }

    public void a(boolean homeAsUp) {
        bar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    public void b(boolean homeEnabled) {
        bar.setHomeButtonEnabled(homeEnabled);
    }

    public void a(int titleRes) {
        bar.setTitle(titleRes);
    }
}
