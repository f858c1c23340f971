/*
 * Lets the user rename the current remote and change its IP address. The current name and IP are
 * shown as hints, which are filled in through the service. On OK, any empty field takes its hint
 * as text, the popup closes, and the service is asked to store the name and IP. A text watcher
 * keeps the IP field a prefix of a valid dotted IPv4 address by reverting any edit that breaks the
 * pattern.
 */
package wifi.control.ui.popups;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Pattern;

import wifi.control.R;
import wifi.control.activity.RemoteActivity;
import wifi.control.model.WifiRemoteDetails;
import wifi.control.service.RemoteService;
import wifi.control.service.RemoteServiceCommandExecutor;

public class DetailsEditPopup extends BasePopupWindow {

    public static final Pattern PARTIAL_IP_ADDRESS = Pattern.compile("^((25[0-5]|2[0-4][0-9]|[0-1][0-9]{2}|[1-9][0-9]|[0-9])\\.){0,3}(25[0-5]|2[0-4][0-9]|[0-1][0-9]{2}|[1-9][0-9]|[0-9])?$");

    public DetailsEditPopup(final RemoteActivity context, View contentView) {
        super(context, contentView);
        final EditText nameEditText = (EditText) contentView.findViewById(R.id.name_input);
        final EditText ipEditText = (EditText) contentView.findViewById(R.id.ip_input);
        executeServiceCommand(new RemoteServiceCommandExecutor() {
            @Override
            public void onCommand(RemoteService remoteService) {
                WifiRemoteDetails remote = remoteService.retrieveCurrentRemoteFromPreff();
                if (remote != null) {
                    nameEditText.setHint(remote.getName());
                    ipEditText.setHint(remote.getIp());
                }
            }
        });
        TextView cancelBtn = (TextView) contentView.findViewById(R.id.button_cancel);
        TextView okBtn = (TextView) contentView.findViewById(R.id.button_ok);
        LinearLayout content = (LinearLayout) contentView.findViewById(R.id.content);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty field keeps the current value: its hint is copied in, so the service
                // gets the old value rather than an empty string.
                if (nameEditText.getText().length() == 0) {
                    String hint = nameEditText.getHint().toString();
                    nameEditText.setText(hint);
                }
                // setText on the IP field also runs the watcher below, so the hinted address is
                // kept only if it passes the pattern; otherwise it is reverted to the last
                // accepted text.
                if (ipEditText.getText().length() == 0) {
                    String hint = ipEditText.getHint().toString();
                    ipEditText.setText(hint);
                }

                dismiss();
                // The text is read into finals at click time, after dismiss, because the later
                // service callback needs them.
                final String name = nameEditText.getText().toString();
                final String ip = ipEditText.getText().toString();
                executeServiceCommand(new RemoteServiceCommandExecutor() {
                    @Override
                    public void onCommand(RemoteService remoteService) {
                        remoteService.changeRemoteDetails(name, ip);
                    }
                });
            }
        });
        ipEditText.addTextChangedListener(new TextWatcher() {
            // Holds the last text that matched. The empty start value matches the pattern, so a
            // bad first keystroke reverts the field to empty.
            private String mPreviousText = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reject edits that would not lead to a valid IP address by restoring the last valid text
                if (!PARTIAL_IP_ADDRESS.matcher(s).matches()) {
                    s.replace(0, s.length(), mPreviousText);
                } else {
                    mPreviousText = s.toString();
                }
            }

        });
        if (mActivity.getCurrentTabView() != null) {
            ViewGroup.LayoutParams layoutParams = content.getLayoutParams();
            // Same sizing as the other popups: 85% of the tab width, truncated to whole pixels.
            layoutParams.width = (int) (mActivity.getCurrentTabView().getWidth() * 0.85);
            content.setLayoutParams(layoutParams);
        }
    }
}
