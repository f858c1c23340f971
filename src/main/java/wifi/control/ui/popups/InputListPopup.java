/*
 * Lists the given inputs and switches to the one the user picks. The popup passes itself to the
 * list adapter as the selection listener. On a pick it closes and sends an extra key built from
 * the input's id through the remote. The body is sized to 85% of the current tab's width and 75%
 * of its height when a tab view exists, and a red close button only dismisses the popup.
 */
package wifi.control.ui.popups;

import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cynolio.wifi.WifiExtraKey;
import com.cynolio.wifi.WifiRemote;
import com.cynolio.wifi.WifiUnit;

import java.util.List;

import wifi.control.R;
import wifi.control.activity.RemoteActivity;
import wifi.control.events.RemoteCommandExecutor;
import wifi.control.ui.lists.InputsAdapter;

public class InputListPopup extends BasePopupWindow implements InputsAdapter.InputSelectListener {

    public InputListPopup(RemoteActivity context, View contentView, final List<WifiUnit> inputs) {
        super(context, contentView);
        RecyclerView inputsRecyclerView = (RecyclerView) contentView.findViewById(R.id.inputs_recycler_view);
        ImageView closeBtn = (ImageView) contentView.findViewById(R.id.input_close);
        LinearLayout content = (LinearLayout) contentView.findViewById(R.id.content);
        closeBtn.setColorFilter(Color.RED);

        inputsRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        inputsRecyclerView.setAdapter(new InputsAdapter(inputs, this));

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        if (mActivity.getCurrentTabView() != null) {
            ViewGroup.LayoutParams layoutParams = content.getLayoutParams();
            // For example, a 1000×1600 px tab gives a body of 850×1200 px.
            layoutParams.height = (int) (mActivity.getCurrentTabView().getHeight() * 0.75);
            layoutParams.width = (int) (mActivity.getCurrentTabView().getWidth() * 0.85);
            content.setLayoutParams(layoutParams);
        }

    }


    @Override
    public void onInputSelected(final WifiUnit input) {
        // dismiss runs first, so the popup closes before the command is handed over.
        dismiss();
        executeRemoteCommand(new RemoteCommandExecutor() {

            @Override
            public void onCommand(WifiRemote remote) {
                // The first argument is the hash of "input_" plus the id, and the same string is
                // passed as the third argument; an id "hdmi1" gives "input_hdmi1". String hashes
                // are fixed by the language, so the same input always yields the same numbers.
                remote.sendExtraKey(new WifiExtraKey(("input_" + input.getId()).hashCode(), input.getName(), "input_" + input.getId()) {
                    {
                        // This is an instance initializer of an anonymous subclass. It sets the
                        // value to the hash of the bare id right after construction.
                        this.setValue(input.getId().hashCode());
                    }
                });
            }
        });
    }
}
