/*
 * Collects a PIN for a remote and hands it back to RemoteActivity to finish connecting. setRemote
 * must supply the remote first. onCreateView binds the input and wires both the keyboard send
 * action and the send button to store the text as the remote's password and call
 * connectRemoteAfterPinEntry. onResume clears the field and raises the soft keyboard; onDetach
 * lowers it and drops the remote reference.
 */
package wifi.control.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cynolio.wifi.WifiRemote;

import wifi.control.R;
import wifi.control.activity.RemoteActivity;

public class PinFragment extends Fragment {
    /**
     * Bound in onCreateView; onResume relies on that having run first.
     */
    private TextInputEditText  mPinInput;
    /**
     * Null until setRemote and again after onDetach; both send paths do nothing while it is null.
     */
    private WifiRemote mRemote;

    public void setRemote(WifiRemote remote) {
        mRemote = remote;
    }

    @Override
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public void onResume() {
        // The field is cleared and the keyboard toggled only when focus is gained; toggleSoftInput
        // flips the keyboard's state rather than forcing it shown.
        if (mPinInput.requestFocus()) {
            mPinInput.setText(null);
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
        super.onResume();
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_pin, container, false);
        final FrameLayout sendPin = (FrameLayout) v.findViewById(R.id.button_send_pin);
        mPinInput = (TextInputEditText) v.findViewById(R.id.pin_entry);

        mPinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Only the IME send action is consumed; returning false for any other action
                // leaves it to default handling.
                if (mRemote != null && actionId == EditorInfo.IME_ACTION_SEND) {
                    mRemote.setPassword(mPinInput.getText().toString());
                    ((RemoteActivity) getActivity()).connectRemoteAfterPinEntry(mRemote);
                    handled = true;
                }

                return handled;
            }
        });

        // Same path as the send action, for a tap on the button instead.
        sendPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRemote != null) {
                    mRemote.setPassword(mPinInput.getText().toString());
                    ((RemoteActivity) getActivity()).connectRemoteAfterPinEntry(mRemote);
                }
            }
        });

        return v;
    }

    @Override
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public void onDetach() {
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
        // Clearing the remote turns any later click or send action into a no-op.
        mRemote = null;
        super.onDetach();
    }
}
