// Stand-in for the analytics SDK (not part of this project): the application's context.
package ir.dorravo.l0;

import android.content.Context;

public final class AppContext {
    public final Context context;

    public AppContext(Context context) {
        this.context = context;
    }
}
