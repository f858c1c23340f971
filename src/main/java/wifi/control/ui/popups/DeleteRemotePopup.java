/*
 * Asks the user to confirm deleting the current remote. The constructor reads the current remote's
 * name through the service to fill the confirmation text. Cancel only closes the popup, while OK
 * asks the service to delete the current remote and then closes. The body is sized to 85% of the
 * current tab's width when a tab view exists.
 */
package wifi.control.ui.popups;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import wifi.control.R;
import wifi.control.activity.RemoteActivity;
import wifi.control.model.WifiRemoteDetails;
import wifi.control.service.RemoteService;
import wifi.control.service.RemoteServiceCommandExecutor;

public class DeleteRemotePopup extends BasePopupWindow {

    public DeleteRemotePopup(final RemoteActivity context, View contentView) {
        super(context, contentView);
        final TextView title = (TextView) contentView.findViewById(R.id.confirm_text);
        // A one-element array lets the anonymous callback write the name. The text below gets the
        // remote's name only if the callback has run by then; otherwise it keeps the default
        // "this".
        final String[] name = {"this"};
        executeServiceCommand(new RemoteServiceCommandExecutor() {
            @Override
            public void onCommand(RemoteService remoteService) {
                WifiRemoteDetails remote = remoteService.retrieveCurrentRemoteFromPreff();
                if (remote != null) {
                    name[0] = remote.getName();
                }
            }
        });
        // The confirmation string is a format pattern that takes the remote's name as its single
        // argument.
        title.setText(String.format(mActivity.getResources().getString(R.string.delete_remote_confirmation), name[0]));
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
                executeServiceCommand(new RemoteServiceCommandExecutor() {
                    @Override
                    public void onCommand(RemoteService remoteService) {
                        remoteService.deleteCurrentRemote();
                    }
                });
                // This popup is in the base class's ad list, so closing it here also shows the
                // interstitial.
                dismiss();
            }
        });
        if (mActivity.getCurrentTabView() != null) {
            ViewGroup.LayoutParams layoutParams = content.getLayoutParams();
            // The cast truncates: a 1001 px tab gives 850.85, so the body is 850 px wide.
            layoutParams.width = (int) (mActivity.getCurrentTabView().getWidth() * 0.85);
            content.setLayoutParams(layoutParams);
        }
    }
}
