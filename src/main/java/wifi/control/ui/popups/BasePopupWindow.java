/*
 * Base for the app's popups. Each popup fills the window, uses the shared popup animation and
 * keeps the owning activity, and all service work is sent through that activity. Remote commands
 * are wrapped as service commands. For the delete, details-edit and shortcut popups, any dismiss
 * listener is wrapped so that the activity shows an interstitial ad after the caller's listener
 * runs.
 */
package wifi.control.ui.popups;

import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import wifi.control.R;
import wifi.control.activity.RemoteActivity;
import wifi.control.events.RemoteCommandExecutor;
import wifi.control.service.RemoteService;
import wifi.control.service.RemoteServiceCommandExecutor;

public class BasePopupWindow extends PopupWindow {

    protected RemoteActivity mActivity;

    public BasePopupWindow(RemoteActivity context, View contentView) {
        // The final true makes the window focusable, so it takes input while it is shown.
        super(contentView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);
        setAnimationStyle(R.style.PopupAnimation);
        setOutsideTouchable(false);
        mActivity = context;
        // This call goes through the override below, so the three listed subclasses show the ad on
        // dismiss even if they never set a listener of their own. mActivity must be assigned
        // before this point.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }

    public void executeRemoteCommand(final RemoteCommandExecutor cmd) {
        // The remote command runs only once the activity hands over the service, which then
        // forwards it.
        executeServiceCommand(new RemoteServiceCommandExecutor() {
            @Override
            public void onCommand(RemoteService remoteService) {
                remoteService.executeRemoteCommand(cmd);
            }
        });
    }
    public void executeServiceCommand(final RemoteServiceCommandExecutor cmd){
        mActivity.executeServiceCommand(cmd);
    }

    @Override
    public void setOnDismissListener(final OnDismissListener onDismissListener) {
        if (this instanceof DeleteRemotePopup ||
                this instanceof DetailsEditPopup ||
                this instanceof ShortcutPopup) {
            super.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss() {
                    onDismissListener.onDismiss();
                    mActivity.showInterstitialAd();
                }
            });
        } else {
            super.setOnDismissListener(onDismissListener);
        }
    }
}
