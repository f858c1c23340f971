/*
 * Warns the user about the full keyboard and lets them choose. The cancel button sends the
 * full-keyboard button key through the remote and then closes. The OK button only closes. The body
 * takes 85% of the current tab's width when a tab view exists.
 */
package wifi.control.ui.popups;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynolio.wifi.WifiFeature;
import com.cynolio.wifi.WifiRemote;

import wifi.control.R;
import wifi.control.activity.RemoteActivity;
import wifi.control.events.RemoteCommandExecutor;

public class KeyboardWarningPopup extends BasePopupWindow {
    public KeyboardWarningPopup(final RemoteActivity context, View contentView) {
        super(context, contentView);
        TextView cancelBtn = (TextView) contentView.findViewById(R.id.button_cancel);
        TextView okBtn = (TextView) contentView.findViewById(R.id.button_ok);
        LinearLayout content = (LinearLayout) contentView.findViewById(R.id.content);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The key goes out through the remote before dismiss. This type is not in the base
                // class's ad list, so closing it shows no interstitial.
                executeRemoteCommand(new RemoteCommandExecutor() {

                    @Override
                    public void onCommand(WifiRemote wifiRemote) {
                        wifiRemote.sendButtonKey(WifiFeature.FULL_KEYBOARD);
                    }
                });
                dismiss();
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        if (mActivity.getCurrentTabView() != null) {
            ViewGroup.LayoutParams layoutParams = content.getLayoutParams();
            // The cast truncates, so a 1001 px tab gives an 850 px body.
            layoutParams.width = (int) (mActivity.getCurrentTabView().getWidth() * 0.85);
            content.setLayoutParams(layoutParams);
        }
    }
}
