/*
 * Final setup screen. It inflates the setup_complete layout, and its done button asks the hosting
 * SetupActivity to finish setup.
 */
package setup;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.taltano.tasks.R;
import com.taltano.tasks.setup.SetupActivity;

public class SetupFragment extends Fragment {
    private Activity activity;
    private Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = getActivity();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View inflate = layoutInflater.inflate(R.layout.setup_complete, viewGroup, false);
        ((Button) inflate.findViewById(R.id.setup_complete_done)).setOnClickListener(new View.OnClickListener() {
            // The host is cast to SetupActivity on each tap, so a fragment placed in any other
            // activity throws ClassCastException here.
            @Override
            public void onClick(View view) {
                ((SetupActivity) SetupFragment.this.getActivity()).finishSetup();
            }
        });
        return inflate;
    }
}
