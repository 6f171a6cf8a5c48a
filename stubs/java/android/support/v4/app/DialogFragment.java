// Stand-in for the Android support library's DialogFragment (android.support.v4.app): its Host is
// a platform android.app.DialogFragment that shows the dialog when added without a container.
package android.support.v4.app;

import android.app.Dialog;

public class DialogFragment extends Fragment {
    public int show(FragmentTransaction transaction, String tag) {
        return host.show(transaction.t, tag);
    }

    public Dialog getDialog() {
        return host.getDialog();
    }
}
