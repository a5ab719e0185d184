/*
 * Shows four buttons; each calls its Listener method and then dismisses the dialog. The listener
 * comes only through the constructor. When the system re-creates the fragment through the
 * no-argument constructor, there is nothing to call, so the dialog closes itself.
 */
package com.syrorex.welrofen.projection;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.syrorex.welrofen.R;

/** Lets the user pick how to project: wired display, cast, hologram or cinema projector. */
public class ProjectDialogFragment extends DialogFragment {
    public interface Listener {
        void onChooseWired();
        void onChooseCast();
        void onChooseHologram();
        void onChooseCinema();
    }

    private final Listener listener;

    /**
     * The listener is kept only in a field and is not saved in the fragment's arguments.
     */
    public ProjectDialogFragment(Listener listener) { this.listener = listener; }

    /** For the fragment manager, which re-creates the dialog (after a rotation) without a listener. */
    public ProjectDialogFragment() { this(null); }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (listener == null) {
            // Nothing to route a choice to: the re-created dialog closes itself.
            dismissAllowingStateLoss();
            // With no view to show, the re-created dialog only dismisses.
            return null;
        }
        View v = inflater.inflate(R.layout.dialog_project, container, false);
        bind(v, R.id.btnWired, listener::onChooseWired);
        bind(v, R.id.btnCast, listener::onChooseCast);
        bind(v, R.id.btnHologram, listener::onChooseHologram);
        bind(v, R.id.btnCinema, listener::onChooseCinema);
        return v;
    }

    private void bind(View root, int id, Runnable choice) {
        root.findViewById(id).setOnClickListener(b -> {
            // The choice runs before dismiss, so a listener that throws leaves the dialog open.
            choice.run();
            dismiss();
        });
    }
}
